/*
 * Lets any object hand Buff a substitute value to encode.
 */
package prcj.common

interface Buffable {
    val buffData: Any?
}
