package prcj

import android.content.Intent
import cloud.CloudServer
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.dropbox.core.android.AuthActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import prcj.app.MyMainActivity
import prcj.common.ActivityResult
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.MainActivity
import prcj.common.getDb
import prcj.dropbox.DropboxApi
import prcj.googledrive.GooglRestApi
import prcj.onedrive.OneDriveApi
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Runs the app as Android would (the manifest's Application, then MyMainActivity) and calls its
 * plugs the way the page does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Appl get() = RuntimeEnvironment.getApplication() as Appl
    lateinit var controller: ActivityController<MyMainActivity>
    val main: MyMainActivity get() = controller.get()

    fun start(intent: Intent? = null): MyMainActivity {
        // setup takes the activity through create, start and resume, as a launch would.
        controller = Robolectric.buildActivity(MyMainActivity::class.java, intent).setup()
        return main
    }

    // config.json over the built-in config; the built-in key is added unless given
    fun config(vararg values: Pair<String, Any>) {
        // Later entries win, so a "key" in values replaces the built-in one.
        val json = JSONObject(mapOf("key" to Appl.key) + values)
        File(app.getExternalFilesDir("config"), "config.json").writeText(json.toString())
        // Cleared first so keys of an earlier config do not linger.
        Appl.config.clear()
        app.readConfig()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * One fixed default time makes the files of a test equally old; pass a later time to make a
     * change win.
     */
    fun write(file: File, text: String, time: Long = 1_700_000_000_000) =
        file.apply { parentFile!!.mkdirs(); writeText(text); setLastModified(time) }

    // The Drive, Graph and Dropbox stand-in server (stubs/cloud), keeping its items in this test's folder
    fun cloud(): File = File(app.filesDir, "cloud").also { CloudServer.start(it) }

    // Android's and the browser's part of the Dropbox sign-in that the app started: AuthActivity
    // has the browser, signed in to Dropbox as account (null: as no one), open its page and gets
    // the page's redirect back as a new intent, or else the user back without one; then the app's
    // activity resumes
    fun dropboxBrowser(account: String?) {
        // The intent the app started is the one that opens AuthActivity.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        idle()
        val page = URL(shadowOf(auth.get()).nextStartedActivity.dataString).openConnection() as HttpURLConnection
        // Not following redirects leaves the redirect back readable in Location.
        page.instanceFollowRedirects = false
        account?.let { page.setRequestProperty("Cookie", "account=" + URLEncoder.encode(it, "UTF-8")) }
        val redirect = page.getHeaderField("Location")
        if (redirect != null) auth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        else auth.pause().resume().topActivityResumed(true)
        controller.pause().resume()
        idle()
    }

    // Native_Main.call with the argument as the page sends it; the answer as the page reads it
    fun call(plug: String, method: String, arg: Any? = null, activity: MainActivity = main): Map<*, *> =
        Buff.parse(activity.call(plug, method, Buff.bytify(arg))) as Map<*, *>

    private var deferSeq = 0

    // Native_Main.callDefer, then the answer handed on through resolve
    fun callDefer(plug: String, method: String, arg: Any? = null, activity: MainActivity = main, wait: Long = 10000): Map<*, *> {
        // Unique per test, so an earlier call's answer can't be mistaken for this one.
        val deferId = "d" + ++deferSeq
        val started = Buff.parse(activity.callDefer(deferId, plug, method, Buff.bytify(arg))) as Map<*, *>
        // rc 0 only says the call started; Buff numbers parse as Long.
        assertEquals(started.toString(), 0L, started["rc"])
        return resolved(deferId, activity, wait)!!
    }

    fun resolved(deferId: String, activity: MainActivity = main, wait: Long = 10000): Map<*, *>? {
        var data: String? = null
        waitFor(wait) { activity.getResolveData(deferId).also { data = it } != null }
        // An answer must come with a callBack.resolve load, in the dialog's WebView while one is
        // shown and in the main one otherwise.
        assertTrue(data == null || shadowOf(activity.mDailogWebView ?: activity.mWebView).lastLoadedUrl.contains("callBack.resolve('$deferId')"))
        return data?.let { Buff.parse(it) as Map<*, *> }
    }

    // Work on other threads, and what they post to the main thread, until done() or wait ms
    fun waitFor(wait: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + wait
        while (true) {
            // Idling first runs what other threads posted before done() is checked, which happens
            // at least once even with a wait of 0.
            idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(10)
        }
    }

    fun ok(answer: Map<*, *>): Any? {
        assertEquals(answer.toString(), 0L, answer["rc"])
        return answer["data"]
    }

    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    // The app's statics outlive one test in Robolectric's sandbox
    @After
    fun resetApp() {
        getDb(app).close()
        File(app.getExternalFilesDir("config"), "config.json").delete()
        Appl.config.clear()
        app.readConfig()
        Appl.debug = false
        Appl.srv_url = null
        Appl.www_folder = null
        Appl.dropbox_resource = false
        Appl.bg_schedule = false
        Appl.bg_drive_sync = false
        Appl.bg_photo_share_sync = false
        Appl.bg_photo_compress = false
        Appl.bg_location_track = false
        Appl.revoke_access = false
        Appl.job_scheduled = false
        Appl.email = null
        Appl.idToken = null
        Appl.webClientId = null
        Appl.dropboxAppKey = null
        Appl.domainUriPrefix = null
        Appl.oneDriveClientId = null
        OneDriveApi.instances.clear()
        DropboxApi.instances.clear()
        AuthActivity.result = null
        (GooglRestApi::class.java.getDeclaredField("instances").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Handlers left pending by one test would otherwise stay registered in the next.
        ActivityResult.activityResultMap.clear()
        ActivityResult.onResumeActivityResult = null
        // FileProvider keeps the folders of the first app it served; each test has its own
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
