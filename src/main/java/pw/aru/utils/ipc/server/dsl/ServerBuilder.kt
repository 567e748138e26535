/*
 * Collects an IPC server's setup: a name, an executor factory, and handlers keyed by call name or
 * opcode, each run on a T receiver with a DataPipe; duplicate keys and the protocol's four
 * reserved opcodes are rejected.
 */
package pw.aru.utils.ipc.server.dsl

import pw.aru.utils.io.DataPipe
import pw.aru.utils.ipc.proto.Protocol
import pw.aru.utils.ipc.server.util.threadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class ServerBuilder<T : Any>(private val protocol: Protocol) {
    companion object {
        /**
         * Shared by every builder, so default names are numbered in order: "server=0", then
         * "server=1".
         */
        val count = AtomicInteger()
    }

    var serverName = "server=${count.getAndIncrement()}"

    /**
     * The lambda reads serverName only when invoked, so a later rename still shows in thread
     * names.
     */
    var executor: () -> ExecutorService = {
        Executors.newCachedThreadPool(
            threadFactory(nameFormat = "$serverName/ExecutingThread-%d")
        )
    }

    var calls = mutableMapOf<String, T.(DataPipe) -> Unit>()

    var extensions = mutableMapOf<Byte, T.(DataPipe) -> Unit>()

    fun call(key: String, block: T.(DataPipe) -> Unit) {
        if (key in calls) error("Key '$key' already exists.")
        calls[key] = block
    }

    fun extension(opcode: Byte, block: T.(DataPipe) -> Unit) {
        check(opcode != protocol.opExit.toByte() && opcode != protocol.opCall.toByte() && opcode != protocol.opList.toByte() && opcode != protocol.opListExt.toByte()) {
            "Opcode '0x${opcode.toString(16)}' is a reserved opcode by the Protocol."
        }

        if (opcode in extensions) error("Opcode '0x${opcode.toString(16)}' already exists.")
        extensions[opcode] = block
    }
}
