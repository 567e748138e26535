/*
 * Declares the typed reads and writes that both ends of a connection exchange. Each read consumes
 * exactly what the matching write produced, so both sides must make the same calls in the same
 * order.
 */
package pw.aru.utils.io

/**
 * A typed binary pipe: big-endian values and Strings as java.io.DataInput/DataOutput read and write them.
 * Every write returns the pipe, so writes chain.
 */
interface DataPipe {
    fun readBoolean(): Boolean
    fun readByte(): Byte
    fun readChar(): Char
    fun readShort(): Short
    fun readInt(): Int
    fun readFloat(): Float
    fun readLong(): Long
    fun readDouble(): Double
    fun readString(): String

    /** Writes one byte, as OutputStream.write does. */
    fun write(b: Int): DataPipe
    fun writeBoolean(v: Boolean): DataPipe
    fun writeByte(v: Int): DataPipe
    /**
     * Widens the byte to Int and delegates, so implementations supply only the Int overload.
     */
    fun writeByte(v: Byte): DataPipe = writeByte(v.toInt())
    fun writeChar(v: Int): DataPipe
    fun writeShort(v: Int): DataPipe
    fun writeInt(v: Int): DataPipe
    fun writeFloat(v: Float): DataPipe
    fun writeLong(v: Long): DataPipe
    fun writeDouble(v: Double): DataPipe
    fun writeString(v: String): DataPipe
}
