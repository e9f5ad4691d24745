package prcj

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.Buff
import prcj.common.DbNative
import prcj.common.getDb

class BridgeTest : AppTest() {
    @Test
    fun plugsDataListsEveryPlugWithItsMethods() {
        start()
        val plugs = Buff.parse(main.plugsData()) as Map<*, *>
        assertEquals(setOf("BasicPlug", "FilePlug", "GalleryPlug", "BaseFilePlug", "GoogleDrivePlug",
            "DropboxPlug", "DropboxResourcePlug", "OneDrivePlug"), plugs.keys)
        val basic = plugs["BasicPlug"] as Map<*, *>
        // methods answer at once; deferMethods answer later through callBack.resolve.
        assertTrue((basic["methods"] as List<*>).containsAll(listOf("BuildConfig", "ShowDailogWebView", "CallServer")))
        assertTrue((basic["deferMethods"] as List<*>).containsAll(listOf("AskPermission", "Download", "CallServerDefer")))
    }

    @Test
    fun callAnswersWithRsltText() {
        start()
        assertEquals("1970", ok(call("BasicPlug", "FormatDate", listOf(0L, "yyyy"))))
        val unknown = call("BasicPlug", "NoSuchMethod")
        // An unknown method answers rc -2 through both call and callDefer.
        assertEquals(-2L, unknown["rc"])
        assertEquals(-2L, (Buff.parse(main.callDefer("x", "BasicPlug", "NoSuchMethod", Buff.bytify(null))) as Map<*, *>)["rc"])
    }

    @Test
    fun callDeferAnswersThroughResolveOnce() {
        start()
        val answer = callDefer("GalleryPlug", "CreateThumbnail", "no/such.jpg")
        assertEquals(-1L, answer["rc"])
        // The defer answer is announced by loading a javascript: URL with its id.
        assertEquals("javascript:callBack.resolve('d1')", shadowOf(main.mWebView).lastLoadedUrl)
        // The resolved data is handed over once, so a second read finds nothing.
        assertNull(main.getResolveData("d1"))
    }

    // what the bridge's Buff text writes, it reads back as it was
    @Test
    fun buffReadsBackWhatItWrote() {
        val back = Buff.parse(Buff.stringify(listOf(ByteArray(0), "after", 0.1f, 0.0123456789))) as List<*>
        // A float 0.1f reads back as the double 0.1, not its widened binary value.
        assertEquals(0, (back[0] as ByteArray).size)
        assertEquals(listOf("after", 0.1, 0.0123456789), back.drop(1))
    }

    @Test
    fun nativeDbReachesTheAppsDb() {
        start()
        val native = shadowOf(main.mWebView).getJavascriptInterface("Native_Db") as DbNative
        native.createTable("notes")
        native.put("notes", "n1", Buff.stringify(hashMapOf("text" to "hello")))
        assertEquals("hello", getDb(app).getAsMap("notes", "n1")!!["text"])
        getDb(app).getTbl("notes").put("n2", hashMapOf("text" to "again"))
        assertEquals("again", (Buff.parse(native.get("notes", "n2")!!) as Map<*, *>)["text"])
        val rows = Buff.parse(native.retrieveRows("Select id From notes Where id > ?", Buff.stringify(listOf("n1")))) as List<*>
        assertEquals(listOf(mapOf("id" to "n2")), rows)
        // 4294967301 is 2^32 + 5, beyond Int, so it must stay a Long both through Native_Db and
        // the app's own db.
        assertEquals(listOf(mapOf("n" to 4294967301L)), Buff.parse(native.retrieveRows("Select 4294967301 As n", null)))
        assertEquals(4294967301L, getDb(app).retrieve("Select 4294967301")[0][0])
        native.del("notes", "n1")
        assertEquals(setOf("n2"), (Buff.parse(native.getAll("notes")) as Map<*, *>).keys)
    }
}
