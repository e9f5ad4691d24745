/*
 * Wraps an InputStream and counts the bytes read through it, calling the optional monitor with the
 * running total once more than 10000 bytes have accumulated since the last report.
 */
package prcj.common

import java.io.IOException
import java.io.InputStream

class ProgressInputStream(private val stream: InputStream, private val monitor: Monitor?) :
    InputStream() {
    private var len = 0L
    private var prevLen = 0L

    @Throws(IOException::class)
    override fun read(): Int {
        val c = stream.read()
        len++
        progress()
        return c
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = stream.read(b, off, len)
        if (n > 0) this.len += n
        progress()
        return n
    }

    @Throws(IOException::class)
    override fun close() = stream.close()

    fun progress() {
        // With 8192-byte reads, 8192 is not reported, 16384 is, and the next report comes at
        // 32768.
        if (len - prevLen > 10000) {
            monitor?.done(len)
            prevLen = len
        }
    }

    interface Monitor {
        fun done(len: Long)
    }
}
