/*
 * A callback contract reporting the bytes written so far and a percent value.
 */
package prcj.common

abstract class ProgressListener {
    abstract fun onProgress(bytesWritten: Long, percent: Int)
}
