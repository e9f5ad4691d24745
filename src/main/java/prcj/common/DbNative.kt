package prcj.common

import android.webkit.JavascriptInterface

/**
 * Native_Db: the page's access to a Db. Row data travels as Buff.stringify text, as Db stores it.
 */
class DbNative(val db: Db) {
    @JavascriptInterface
    fun createTable(tname: String) = db.createTable(tname)

    @JavascriptInterface
    fun get(tname: String, id: String): String? = db.getAsStr(tname, id)

    @JavascriptInterface
    fun put(tname: String, id: String, data: String) = db.put(tname, id, data)

    @JavascriptInterface
    fun del(tname: String, id: String) = db.del(tname, id)

    @JavascriptInterface
    fun getAll(tname: String): String = Buff.stringify(db.getAll(tname))

    // parms: Buff.stringify of the list of values for the query's ? marks
    @JavascriptInterface
    fun retrieveRows(sql: String, parms: String?): String {
        // A null parms means no values. Each value is sent as its text, so [1, "a", 2.5] becomes
        // "1", "a", "2.5".
        val values = parms?.let { Buff.parse(it) as List<*>? }?.map { it.toString() }
        return Buff.stringify(db.retrieveRows(sql, values?.toTypedArray()))
    }
}
