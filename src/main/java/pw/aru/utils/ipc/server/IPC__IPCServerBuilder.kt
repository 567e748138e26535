@file:JvmName("IPC")
@file:JvmMultifileClass

package pw.aru.utils.ipc.server

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

fun server(
        serverName: String,
        port: Int,
        executor: ExecutorService = Executors.newCachedThreadPool { thread(start = false, name = "$serverName/SocketThread-%d") { it.run() } },
        block: IPCServerBuilder.() -> Unit
) = IPCServerBuilder().apply(block).run { IPCServer(serverName, port, calls, executor, extensions, backlog) }
