/*
 * Runs a TCP server that accepts sockets on its own listening thread and hands each socket to the
 * executor. The executor task greets the client, then serves one-byte opcodes until the client
 * sends 0. Opcodes 1 to 4 are built in: repeat the greeting, list call names, list extension
 * opcodes, and run a named call. Any other opcode is looked up in the extensions map. From the
 * moment a call or extension function gets the socket and the shared pipe, it owns the wire
 * format. The socket is bound and the listener started during construction, and close stops the
 * executor, the listener and the socket.
 */
package pw.aru.utils.ipc.server

import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import pw.aru.utils.io.DataPipe
import pw.aru.utils.io.DataPipeStream

class IPCServer(
        val serverName: String,
        port: Int,
        private val calls: Map<String, (Socket, DataPipe) -> Unit>,
        private val executor: ExecutorService = Executors.newCachedThreadPool { thread(start = false, name = "$serverName/SocketThread-%d") { it.run() } },
        private val extensions: Map<Byte, (Socket, DataPipe) -> Unit> = emptyMap(),
        backlog: Int = 50
) : Closeable {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(IPCServer::class.java)
    }

    // Declared before the listener thread so the socket is already bound when that thread starts
    // and calls accept.
    private val server = ServerSocket(port, backlog)

    private val thread = thread(
            name = "$serverName/ListeningThread"
    ) {
        try {
            // Checked once per accepted connection; a blocked accept ends when close() closes the
            // server socket, which throws a SocketException caught below.
            while (!executor.isShutdown) {
                val socket = server.accept()
                executor.execute {
                    try {
                        // use closes the socket when the handler returns or throws, so every exit
                        // path, op 0 included, ends the connection.
                        socket.use {
                            val io = DataPipeStream(socket.inputStream, socket.outputStream)

                            // handshake: magic, server name, ack marker
                            io.writeInt(0x0800CAFE)
                                    .writeString(serverName)
                                    .writeShort(0xDEAD)

                            // The client answers the greeting with a boolean; false gets -1, and
                            // the connection closes without entering the opcode loop.
                            if (io.readBoolean()) {
                                io.write(1)

                                loop@while (true) {
                                    val op = io.readByte()

                                    when (op) {
                                        0.toByte() -> break@loop
                                        1.toByte() -> {
                                            io.writeInt(0x0800CAFE)
                                                    .writeString(serverName)
                                                    .writeShort(0xDEAD)
                                        }
                                        2.toByte() -> {
                                            // Status 1, then the count, then each name, so the
                                            // client knows how many strings follow.
                                            io.write(1).writeInt(calls.size)
                                            for (key in calls.keys) {
                                                io.writeString(key)
                                            }
                                        }
                                        3.toByte() -> {
                                            io.write(1).writeInt(extensions.size)
                                            for (key in extensions.keys) {
                                                io.writeByte(key)
                                            }
                                        }
                                        4.toByte() -> {
                                            // Status 2 is sent before the key is read. Then comes
                                            // -2 for an unknown name, or 1 followed by the call,
                                            // which handles the rest of the exchange itself.
                                            io.write(2)
                                            val key = io.readString()
                                            val call = calls[key]

                                            if (call == null) {
                                                io.write(-2)
                                            } else {
                                                call(socket, io.write(1))
                                            }
                                        }
                                        else -> {
                                            // op is never 0 to 4 here. An unknown opcode gets -1
                                            // and the loop reads the next one; a known one gets 3
                                            // before its extension runs.
                                            val extension = extensions[op]
                                            if (extension == null) {
                                                io.write(-1)
                                            } else {
                                                io.write(3)
                                                extension(socket, io)
                                            }
                                        }
                                    }
                                }
                            } else {
                                io.write(-1)
                            }
                        }
                    } catch (ex: Exception) {
                        // A failure in one connection is logged and ends only that socket's task;
                        // the listener keeps accepting.
                        logger.error("SocketHandler of socket $socket of server $serverName caught an exception:", ex)
                    }
                }
            }
        } catch (ignored: InterruptedException) {
        } catch (ignored: SocketException) {
        }
    }

    override fun close() {
        // Shutdown comes first so the listener's loop condition fails. Closing the server socket
        // then unblocks accept. Handlers that are already running are not interrupted.
        executor.shutdown()
        thread.interrupt()
        server.close()
    }
}
