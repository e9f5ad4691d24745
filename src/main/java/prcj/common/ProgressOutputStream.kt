/*
 * The output-side counterpart of ProgressInputStream: every write adds its byte count before
 * forwarding to the wrapped stream, and the monitor hears the total each time more than 10000
 * bytes have accumulated since the last report. The one-argument constructor leaves the monitor
 * null, so the counting still happens but nothing is reported. flush and close log the running
 * total.
 */
package prcj.common

import java.io.IOException
import java.io.OutputStream

class ProgressOutputStream : OutputStream {
    private var os : OutputStream? = null
    private var len = 0L
    private var prevLen = 0L
    private var monitor: Monitor? = null

    constructor(os: OutputStream) {
        this.os = os
    }

    constructor(os: OutputStream, monitor: Monitor) {
        this.os = os
        this.monitor = monitor
    }

    override fun write(i: Int) {
        len++
        progress()
        os!!.write(i)
    }

    override fun write(b: ByteArray) {
        len += b.size
        progress()
        os!!.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        // The parameter len shadows the counter, so this.len is required here; writing len += len
        // would not compile, because parameters are read-only.
        this.len += len
        progress()
        os!!.write(b, off, len)
    }

    override fun flush() {
        Util.log("ProgressOutputStream flush: $len")
        os!!.flush()
    }

    @Throws(IOException::class)
    override fun close() {
        Util.log("ProgressOutputStream close: $len")
        os!!.close()
    }

    fun progress() {
        if (len - prevLen > 10000) {
            monitor?.done(len)
            prevLen = len
        }
    }

    interface Monitor {
        fun done(len: Long)
    }
}
