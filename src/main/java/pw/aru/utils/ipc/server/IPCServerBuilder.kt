/*
 * Collects calls, extensions and a backlog through a builder block and turns them into an
 * IPCServer that is already listening. The builder rejects duplicate call names and opcodes, and
 * it keeps opcodes 0 to 4 for the server's built-in operations. The server function applies the
 * block to a fresh builder and passes its maps straight to the constructor.
 */
@file:JvmName("IPC")
@file:JvmMultifileClass

package pw.aru.utils.ipc.server

import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import pw.aru.utils.io.DataPipe

class IPCServerBuilder {
    var calls: MutableMap<String, (Socket, DataPipe) -> Unit> = mutableMapOf()
    var extensions: MutableMap<Byte, (Socket, DataPipe) -> Unit> = mutableMapOf()
    var backlog: Int = 50
        set(value) {
            // The accepted range is 1 to 65535 inclusive; 0 or 70000 throws IllegalStateException
            // through error.
            if (1 > value || value > 65535) {
                error("$value is not a valid port")
            }
            field = value
        }

    fun call(key: String, block: (Socket, DataPipe) -> Unit) {
        if (calls.containsKey(key)) {
            error("Key '$key' already exists.")
        }
        calls.put(key, block)
    }

    fun extension(opcode: Byte, block: (Socket, DataPipe) -> Unit) {
        // opcodes handled by the server itself
        if (opcode == 0.toByte() || opcode == 1.toByte() || opcode == 4.toByte() || opcode == 2.toByte() || opcode == 3.toByte()) {
            error("Opcode '0x${opcode.toString(16)}' is a reserved opcode.")
        }

        if (extensions.containsKey(opcode)) {
            error("Opcode '0x${opcode.toString(16)}' already exists.")
        }
        extensions.put(opcode, block)
    }
}

fun server(
        serverName: String,
        port: Int,
        executor: ExecutorService = Executors.newCachedThreadPool { thread(start = false, name = "$serverName/SocketThread-%d") { it.run() } },
        block: IPCServerBuilder.() -> Unit
) = IPCServerBuilder().apply(block).run { IPCServer(serverName, port, calls, executor, extensions, backlog) }
