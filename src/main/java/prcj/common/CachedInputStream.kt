package prcj.common

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads through stream and hands everything read to unit once the end is reached.
 */
class CachedInputStream(private val stream: InputStream, private val unit: JUtil.RsltUnit<ByteArray>) : InputStream() {
    private val cache = ByteArrayOutputStream()
    private var done = false

    override fun read(): Int {
        val c = stream.read()
        // unit gets the bytes only if a read reaches the end; closing earlier never calls it.
        if (c < 0) finish() else cache.write(c)
        return c
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = stream.read(b, off, len)
        if (n < 0) finish() else cache.write(b, off, n)
        return n
    }

    override fun close() {
        stream.close()
    }

    private fun finish() {
        // Reads at the end keep returning -1; done stops a second call to unit.
        if (done) return
        done = true
        unit.done(cache.toByteArray())
    }
}
