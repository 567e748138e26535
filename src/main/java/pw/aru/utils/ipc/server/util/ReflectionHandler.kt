/*
 * Exposes an object's public methods as a read-only map from method name to a handler that serves
 * one call over a DataPipe. Which methods qualify is decided once, at construction, by their
 * parameter and return types. Each handler reads the arguments from the pipe in declaration order,
 * invokes the method, then writes any non-null result in the same binary layout. Handlers ignore
 * the Socket.
 */
package pw.aru.utils.ipc.server.util

import java.lang.reflect.Array
import java.lang.reflect.Method
import java.net.Socket

import kotlin.collections.AbstractMap

import pw.aru.utils.io.DataPipe

/**
 * Methods declared on Any are hidden, except that allowObjectAccess admits toString and hashCode.
 */
class ReflectionHandler(private val obj: Any, allowObjectAccess: Boolean = false)
    : AbstractMap<String, (Socket, DataPipe) -> Unit>() {

    // Overloaded methods are left out, only names with a single match are exposed
    internal val methods = obj.javaClass.methods
        .filter { m ->
            (m.declaringClass != Any::class.java || allowObjectAccess &&
                    (m.name == "toString" || m.name == "hashCode")) &&
                    isTypeValid(m.returnType) &&
                    m.parameterTypes.all { isTypeValid(it) }
        }
        .groupBy { it.name }
        .mapNotNull { it.value.singleOrNull() }

    override val entries: Set<Map.Entry<String, (Socket, DataPipe) -> Unit>> by lazy {
        methods.mapTo(mutableSetOf()) {
            object : Map.Entry<String, (Socket, DataPipe) -> Unit> {
                override val key: String = it.name
                /**
                 * The handler closure is built on first access to this entry's value.
                 */
                override val value: (Socket, DataPipe) -> Unit by lazy { methodHandler(it) }
            }
        }
    }

    /**
     * Exceptions from invoke propagate to the caller, and a void or null result writes nothing.
     */
    internal fun methodHandler(method: Method): (Socket, DataPipe) -> Unit = { _, io ->
        val params = method.parameterTypes.map { readType(it, io) }
        val r = method.invoke(obj, *params.toTypedArray())
        if (r != null) writeObject(r, io)
    }

    /**
     * Accepts primitives (void included), String, a top-level DataPipe, and arrays of accepted
     * types, but rejects DataPipe inside arrays and boxed types.
     */
    private fun isTypeValid(c: Class<*>, insideArray: Boolean = false): Boolean =
        if ((insideArray || c != DataPipe::class.java) && !c.isPrimitive && c != String::class.java) {
            c.isArray && isTypeValid(c.componentType, true)
        } else true

    private fun readType(c: Class<*>, io: DataPipe): Any = when {
        // A DataPipe parameter consumes no bytes and receives the pipe itself.
        c == DataPipe::class.java -> io
        c == Boolean::class.javaPrimitiveType -> io.readBoolean()
        c == Byte::class.javaPrimitiveType -> io.readByte()
        c == Char::class.javaPrimitiveType -> io.readChar()
        c == Short::class.javaPrimitiveType -> io.readShort()
        c == Int::class.javaPrimitiveType -> io.readInt()
        c == Float::class.javaPrimitiveType -> io.readFloat()
        c == Long::class.javaPrimitiveType -> io.readLong()
        c == Double::class.javaPrimitiveType -> io.readDouble()
        c == String::class.java -> io.readString()
        c.isArray && isTypeValid(c.componentType) -> {
            val t = c.componentType
            // Arrays are length-prefixed: an int[] of size 3 reads one Int, then three Ints.
            val size = io.readInt()
            if (size < 0) throw IllegalStateException("$size is not a valid array size")
            val elements = ArrayList<Any>()
            for (i in 0 until size) elements.add(readType(t, io))
            // For a primitive component this creates a primitive array, and Array.set unboxes into
            // it.
            val array = Array.newInstance(t, elements.size)
            elements.forEachIndexed { i, e -> Array.set(array, i, e) }
            array
        }
        else -> throw IllegalStateException("$c is not a valid input type")
    }

    private fun writeObject(obj: Any, io: DataPipe) {
        when (obj) {
            is DataPipe -> {
            }
            is Boolean -> io.writeBoolean(obj)
            is Byte -> io.writeByte(obj.toInt())
            is Char -> io.writeChar(obj.toInt())
            is Short -> io.writeShort(obj.toInt())
            is Int -> io.writeInt(obj)
            is Float -> io.writeFloat(obj)
            is Long -> io.writeLong(obj)
            is Double -> io.writeDouble(obj)
            is String -> io.writeString(obj)
            else -> if (obj.javaClass.isArray && isTypeValid(obj.javaClass.componentType)) {
                // This mirrors readType, writing the length first and then each element
                // recursively.
                val size = Array.getLength(obj)
                io.writeInt(size)
                for (i in 0 until size) writeObject(Array.get(obj, i), io)
            } else {
                throw IllegalStateException("$obj is not a valid return type")
            }
        }
    }
}
