package prcj

import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.Appl
import prcj.common.getDb
import java.io.File

class StartTest : AppTest() {
    private fun page() = shadowOf(main.mWebView).lastLoadedUrl
    private fun zip(name: String) = File(Appl.downloadDir, name)

    private fun resources(versionCode: Int) {
        zip("www.zip").writeText("w")
        zip("svg.zip").writeText("s")
        getDb(app).ctrl.put("tsResource", hashMapOf("www" to hashMapOf("versionCode" to versionCode)))
        config("srv_url" to "http://127.0.0.1:1")
    }

    @Test
    fun appStartsOnTheStartupPage() {
        // A tsResource whose www entry is not a map is removed, and the startup page opens.
        getDb(app).ctrl.put("tsResource", hashMapOf("www" to "x"))
        start()
        assertEquals("file:///android_asset/startup/startup.html", page())
        assertNull(getDb(app).ctrl.getAsMap("tsResource"))
        val web = shadowOf(main.mWebView)
        assertNotNull(web.getJavascriptInterface("Native_Main"))
        assertNotNull(web.getJavascriptInterface("Native_Db"))
        assertTrue(File(app.filesDir, "download").isDirectory)
    }

    @Test
    fun resourcesOfThisVersionOpenTheMainPage() {
        resources(Appl.versionCode)
        // With resources of the running version the main page opens, and the intent's data extra
        // is URL-encoded into the query: "a b" becomes data=a%20b.
        start(Intent().putExtra("data", "a b"))
        assertEquals("file:///android_asset/main.html?data=a%20b", page())
        assertTrue(zip("www.zip").exists())
    }

    @Test
    fun resourcesOfAnOlderVersionAreDeleted() {
        // Resources of an older version delete both zips and fall back to the startup page.
        resources(Appl.versionCode - 1)
        start()
        assertFalse(zip("www.zip").exists())
        assertFalse(zip("svg.zip").exists())
        assertEquals("file:///android_asset/startup/startup.html", page())
    }

    @Test
    fun wwwFolderBuildsWwwZip() {
        val folder = File(app.filesDir, "www")
        File(folder, "js").mkdirs()
        File(folder, "js/app.js").writeText("var a = 1")
        config("www_folder" to folder.path)
        zip("svg.zip").writeText("s")
        start()
        assertEquals("file:///android_asset/main.html", page())
        val www = net.lingala.zip4j.ZipFile(zip("www.zip"))
        assertEquals("var a = 1", www.getInputStream(www.getFileHeader("js/app.js")).reader().readText())
    }

    @Test
    fun configJsonCountsOnlyWithTheBuiltInKey() {
        config("debugTools" to "Y", "srv_url" to "http://127.0.0.1:2")
        assertEquals("http://127.0.0.1:2", Appl.srv_url)
        Appl.srv_url = null
        // A config.json with a key other than the built-in one is ignored, so srv_url stays null.
        config("key" to "another", "srv_url" to "http://127.0.0.1:3")
        assertNull(Appl.srv_url)
    }

    @Test
    fun reloadLoadsTheMainPageAgain() {
        start()
        main.reload()
        idle()
        assertEquals("file:///android_asset/main.html", page())
        main.mWebView.loadUrl("about:blank")
        // An ACTION_RELOAD intent reloads the main page, just as reload() does.
        controller.newIntent(Intent(Appl.ACTION_RELOAD))
        idle()
        assertEquals("file:///android_asset/main.html", page())
    }

    @Test
    fun backKeyAsksThePage() {
        start()
        main.onBackPressed()
        val web = shadowOf(main.mWebView)
        // Back asks the page through onBack.back(). An answer of "1" keeps the activity; "0"
        // finishes it.
        assertEquals("onBack.back();", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertFalse(main.isFinishing)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(main.isFinishing)
    }

    @Test
    fun destroyClosesTheAppSuiteDb() {
        start()
        val db = prcj.common.Db(main, "db_7", 1)
        val sqlite = db.writableDatabase
        main.appSuiteDb = db
        // Destroying the activity closes the suite database and clears the field.
        controller.destroy()
        assertNull(main.appSuiteDb)
        assertFalse(sqlite.isOpen)
    }

    @Test
    fun backgroundScheduleSchedulesTheJob() {
        config("bg_schedule" to true)
        start()
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        // bg_schedule schedules exactly one job, with INTERVAL as its minimum latency.
        assertEquals(Appl.INTERVAL, jobs.single().minLatencyMillis)
        assertTrue(Appl.job_scheduled)
    }
}
