/*
 * Provides f1, which ignores a1 and returns a constant string.
 */
package prcj.common

object static1
{
    fun f1(a1:Int) : String
    {
        return ""
    }

}
