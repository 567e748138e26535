/*
 * Checks the server's wire protocol byte by byte over a loopback socket: the handshake, the
 * listing, call and extension opcodes, and how reflected methods exchange values. The header,
 * connect and call helpers perform the steps every conversation repeats. Every server and socket
 * is added to opened, so closeAll shuts them after each test.
 */
package pw.aru.utils.ipc.server

import java.io.Closeable
import java.net.ServerSocket
import java.net.Socket
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import pw.aru.utils.io.DataPipe
import pw.aru.utils.io.DataPipeStream
import pw.aru.utils.ipc.server.util.ReflectionHandler

class IPCServerTest {
    /**
     * The tests expect only join, sort, skip and pipe to be listed from this class, so the over
     * overloads and list are not served.
     */
    class Served {
        fun join(times: Int, s: String) = s.repeat(times)
        fun sort(values: IntArray) = values.sortedArray()
        fun skip(s: String) {}
        fun pipe(io: DataPipe) = io.writeDouble(io.readDouble() / 2)
        fun over(a: Int) = a
        fun over(a: String) = a
        fun list(values: List<Int>) = values.size
    }

    /**
     * Binds port 0 so the system picks a free port, then closes it so the server can bind that
     * number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val opened = mutableListOf<Closeable>()

    @AfterEach
    fun closeAll() = opened.forEach { it.close() }

    private fun start() = server("test", port) {
        call("echo") { _, io -> io.writeString(io.readString()) }
        extension(16) { _, io -> io.writeInt(io.readInt() + 1) }
        calls.putAll(ReflectionHandler(Served()))
    }.also { opened += it }

    /**
     * This header opens every connection and answers opcode 1: an int, the name passed to server,
     * and a short.
     */
    private fun header(io: DataPipe) {
        assertEquals(0x0800CAFE, io.readInt())
        assertEquals("test", io.readString())
        assertEquals(0xDEAD.toShort(), io.readShort())
    }

    /**
     * The server replies 1 when the client accepts and -1 when it refuses, and it ends the
     * connection after a refusal.
     */
    private fun connect(accept: Boolean = true): Pair<Socket, DataPipe> {
        val socket = Socket("127.0.0.1", port).also { it.soTimeout = 5000; opened += it }
        val io = DataPipeStream(socket.inputStream, socket.outputStream)
        header(io)
        io.writeBoolean(accept)
        assertEquals(if (accept) 1 else -1, io.readByte().toInt())
        return socket to io
    }

    /**
     * Opcode 4 sends a call key; the reply is 2, then 1 when the key is registered, after which
     * the handler reads and writes directly on the stream.
     */
    private fun call(io: DataPipe, key: String): DataPipe {
        io.write(4).writeString(key)
        assertEquals(2, io.readByte().toInt())
        assertEquals(1, io.readByte().toInt())
        return io
    }

    @Test
    fun handshake() {
        start()
        connect()
        assertEquals(-1, connect(accept = false).first.inputStream.read())
    }

    @Test
    fun namedCall() {
        start()
        val (_, io) = connect()
        assertEquals("hi", call(io, "echo").writeString("hi").readString())
        io.write(4).writeString("missing")
        assertEquals(2, io.readByte().toInt())
        assertEquals(-2, io.readByte().toInt())
        assertEquals("again", call(io, "echo").writeString("again").readString())
    }

    @Test
    fun lists() {
        start()
        val (_, io) = connect()
        // Opcode 2 answers 1, an int count and that many call names; opcode 3 answers the same way
        // with extension opcode bytes.
        io.write(2)
        assertEquals(1, io.readByte().toInt())
        assertEquals(setOf("echo", "join", "sort", "skip", "pipe"), List(io.readInt()) { io.readString() }.toSet())
        io.write(3)
        assertEquals(1, io.readByte().toInt())
        assertEquals(listOf<Byte>(16), List(io.readInt()) { io.readByte() })
    }

    @Test
    fun extensions() {
        start()
        val (socket, io) = connect()
        io.write(16).writeInt(41)
        assertEquals(3, io.readByte().toInt())
        assertEquals(42, io.readInt())
        // An opcode with no extension gets -1 and the connection stays usable, as the header
        // request after it shows; opcode 0 closes the connection.
        io.write(17)
        assertEquals(-1, io.readByte().toInt())
        io.write(1)
        header(io)
        io.write(0)
        assertEquals(-1, socket.inputStream.read())
    }

    @Test
    fun reflectedCalls() {
        start()
        val (_, io) = connect()
        assertEquals("abab", call(io, "join").writeInt(2).writeString("ab").readString())
        // skip returns nothing, so nothing comes back and the next call starts cleanly.
        call(io, "skip").writeString("nothing comes back")
        // An array travels as an int length followed by its elements, so sorting 3, 1, 2 reads
        // back as 3, 1, 2, 3.
        call(io, "sort").writeInt(3).writeInt(3).writeInt(1).writeInt(2)
        assertArrayEquals(intArrayOf(3, 1, 2, 3), IntArray(4) { io.readInt() })
        assertEquals(1.5, call(io, "pipe").writeDouble(3.0).readDouble())
    }

    @Test
    fun closeFreesPort() {
        start().close()
        ServerSocket(port).close()
    }

    @Test
    fun builderRules() {
        with(IPCServerBuilder()) {
            call("a") { _, _ -> }
            assertThrows<IllegalStateException> { call("a") { _, _ -> } }
            // The test expects opcodes 0 to 4 to be refused for extensions, along with a repeated
            // opcode and backlog values of 0 and 65536.
            for (op in listOf<Byte>(0, 1, 2, 3, 4)) assertThrows<IllegalStateException> { extension(op) { _, _ -> } }
            extension(5) { _, _ -> }
            assertThrows<IllegalStateException> { extension(5) { _, _ -> } }
            assertThrows<IllegalStateException> { backlog = 0 }
            assertThrows<IllegalStateException> { backlog = 65536 }
        }
    }

    @Test
    fun reflectionListing() {
        val plain = ReflectionHandler(Served()).keys
        assertEquals(setOf("join", "sort", "skip", "pipe"), plain)
        // allowObjectAccess adds only toString and hashCode to the listing.
        assertEquals(setOf("toString", "hashCode"), ReflectionHandler(Served(), allowObjectAccess = true).keys - plain)
    }

    @Test
    fun failingHandlerClosesOnlyItsConnection() {
        start()
        val (socket, io) = connect()
        // A negative array length makes the handler fail; the server closes that connection but
        // keeps accepting new ones.
        call(io, "sort").writeInt(-1)
        assertEquals(-1, socket.inputStream.read())
        connect()
    }
}
