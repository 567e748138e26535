/*
 * Serves one named call, an extension on opcode 16 that doubles a long, and Calculator's methods
 * through reflection. It listens on the port given as the first argument, or on 25800; an argument
 * that is not a number throws.
 */
package pw.aru.utils.ipc.server.example

import pw.aru.utils.ipc.server.server
import pw.aru.utils.ipc.server.util.ReflectionHandler

/**
 * Served as calls through ReflectionHandler.
 */
class Calculator {
    fun add(a: Int, b: Int) = a + b

    fun greet(name: String) = "Hello, $name!"

    fun sort(values: IntArray) = values.sortedArray()

    fun log(message: String) {
        println("log: $message")
    }
}

/**
 * The example server: `mvn -B test-compile exec:java -Dexec.args=<port>`, see README.
 */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 25800
    server("example", port) {
        call("reverse") { _, io -> io.writeString(io.readString().reversed()) }
        extension(16) { _, io -> io.writeLong(io.readLong() * 2) }
        calls.putAll(ReflectionHandler(Calculator()))
    }
    println("example listening on port $port")
}
