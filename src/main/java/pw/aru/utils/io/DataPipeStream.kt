/*
 * Adapts any InputStream and OutputStream pair, such as a socket's, to DataPipe. Each stream is
 * wrapped once in a DataInputStream or DataOutputStream, and every call is forwarded one to one.
 */
package pw.aru.utils.io

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/**
 * A DataPipe over a pair of streams. Nothing is buffered here: each write reaches the output stream at once.
 */
class DataPipeStream(input: InputStream, output: OutputStream) : DataPipe {
    private val input = DataInputStream(input)
    private val output = DataOutputStream(output)

    /**
     * Reads block until enough bytes arrive, and throw EOFException if the stream ends first.
     */
    override fun readBoolean() = input.readBoolean()
    override fun readByte() = input.readByte()
    override fun readChar() = input.readChar()
    override fun readShort() = input.readShort()
    override fun readInt() = input.readInt()
    override fun readFloat() = input.readFloat()
    override fun readLong() = input.readLong()
    override fun readDouble() = input.readDouble()
    /**
     * Strings use the modified UTF-8 framing of readUTF and writeUTF: a two-byte length, then the
     * encoded bytes.
     */
    override fun readString(): String = input.readUTF()

    /**
     * apply returns this pipe after writing, which is what lets calls chain; write keeps only the
     * low eight bits of b.
     */
    override fun write(b: Int) = apply { output.write(b) }
    override fun writeBoolean(v: Boolean) = apply { output.writeBoolean(v) }
    override fun writeByte(v: Int) = apply { output.writeByte(v) }
    override fun writeChar(v: Int) = apply { output.writeChar(v) }
    override fun writeShort(v: Int) = apply { output.writeShort(v) }
    override fun writeInt(v: Int) = apply { output.writeInt(v) }
    override fun writeFloat(v: Float) = apply { output.writeFloat(v) }
    override fun writeLong(v: Long) = apply { output.writeLong(v) }
    override fun writeDouble(v: Double) = apply { output.writeDouble(v) }
    /**
     * writeUTF throws UTFDataFormatException when the encoded string needs more than 65535 bytes.
     */
    override fun writeString(v: String) = apply { output.writeUTF(v) }
}
