/*
 * f1 calls static1.f1 with 1 and discards the returned string.
 */
package prcj.common

class cls1()
{
    fun f1()
    {
        static1.f1(1)
    }

}
