/*
 * A uniform result carrying rc, an optional msg and optional data. The factories fix the codes: 0
 * for ok, -1 for err, -2 for an exception rendered through Util.exceptionToString, and 1 for a
 * warning. The bare constructor defaults rc to Int.MAX_VALUE. stringify and bytify both build a
 * map holding rc and only the non-null msg and data, then serialize it through Buff.
 */
package prcj.common

class Rslt(var rc: Int = Int.MAX_VALUE, var msg: String?, var data: Any? = null) {

    companion object {
        fun ok(): Rslt = Rslt(0, null)
        fun ok(data: Any?): Rslt = Rslt(0, null, data = data)
        fun ex(ex: Throwable): Rslt = Rslt(-2, Util.exceptionToString(ex))
        fun err(err: String?): Rslt = Rslt(-1, err)
        fun warn(err: String?): Rslt = Rslt(1, err)

        fun okStr(): String = ok().stringify()
        fun okStr(data: Any): String = ok(data).stringify()
        /**
         * Unlike the other string helpers, this one also logs the exception before serializing it.
         */
        fun exStr(e: Throwable): String {
            Util.log(e)
            return ex(e).stringify()
        }

        fun errStr(e: String): String = err(e).stringify()
    }

    fun stringify(): String {
        val v = HashMap<String, Any>()
        v["rc"] = rc
        msg?.let { v["msg"] = it }
        data?.let { v["data"] = it }
        return Buff.stringify(v)
    }

    fun bytify(): ByteArray {
        val v = HashMap<String, Any>()
        v["rc"] = rc
        msg?.let { v["msg"] = it }
        data?.let { v.put("data", it) }
        return Buff.bytify(v)
    }
}
