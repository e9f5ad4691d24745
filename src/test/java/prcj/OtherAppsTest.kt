package prcj

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import android.provider.MediaStore
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import prcj.common.AppSuiteActivity
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.DailogWebView
import prcj.common.DbNative
import prcj.common.Notification
import prcj.common.service.BackgroundService
import java.io.File

class OtherAppsTest : AppTest() {
    /**
     * SendIntent wraps its intent in a chooser. This returns the inner intent.
     */
    private fun chosen(): Intent {
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun sendIntent() {
        start()
        val file = File(Appl.downloadDir, "report.pdf")
        file.writeText("%PDF")
        ok(call("BasicPlug", "SendIntent", mapOf("action" to Intent.ACTION_SEND, "fileName" to file.path, "txt" to "Share", "package" to "com.mail")))
        val send = chosen()
        // A file under the download folder is shared as a FileProvider content URI under
        // files/download/.
        assertEquals(Uri.parse("content://prcj.app.fileprovider/files/download/report.pdf"), send.data)
        assertEquals(send.data, send.getParcelableExtra(Intent.EXTRA_STREAM))
        // The intent's type is the same as its mimeType extra.
        assertEquals(send.getStringExtra("mimeType"), send.type)
        assertEquals("com.mail", send.`package`)
        ok(call("BasicPlug", "SendIntent", mapOf("action" to Intent.ACTION_SEND, "message" to "hello")))
        val text = chosen()
        // With only a message and no file, the intent carries plain text.
        assertEquals("text/plain" to "hello", text.type to text.getStringExtra(Intent.EXTRA_TEXT))

        // SendIntentDefer answers rc 0 at once. The picked URI comes later, from the activity
        // result, under the same defer id.
        val started = Buff.parse(main.callDefer("pick", "BasicPlug", "SendIntentDefer", Buff.bytify(mapOf("action" to Intent.ACTION_GET_CONTENT, "type" to "image/*")))) as Map<*, *>
        assertEquals(0L, started["rc"])
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
        assertEquals("content://x/1", ok(resolved("pick")!!))

        val folder = Buff.parse(main.callDefer("tree", "BasicPlug", "SelectFolder", Buff.bytify(null))) as Map<*, *>
        assertEquals(0L, folder["rc"])
        val tree = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.action)
        shadowOf(main).receiveResult(tree.intent, Activity.RESULT_CANCELED, null)
        // A canceled folder pick resolves with null data.
        assertNull(resolved("tree")!!["data"])
    }

    @Test
    fun urlsAndTheStore() {
        start()
        ok(call("BasicPlug", "UriAction", listOf(Intent.ACTION_DIAL, "tel:123")))
        assertEquals("tel:123", shadowOf(main).nextStartedActivity.dataString)
        ok(call("BasicPlug", "LaunchUrl", "https://example.org"))
        assertEquals(Intent.ACTION_VIEW to "https://example.org", shadowOf(main).nextStartedActivity.let { it.action to it.dataString })
        // no store app answers market: links here
        shadowOf(app).checkActivities(true)
        // Adds one browser that handles only http, so RateApp opens the store page over http.
        shadowOf(app.packageManager).addActivityIfNotPresent(android.content.ComponentName("browser", "Browser"))
        shadowOf(app.packageManager).addIntentFilterForActivity(android.content.ComponentName("browser", "Browser"),
            android.content.IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT) })
        ok(call("BasicPlug", "RateApp"))
        assertEquals("http://play.google.com/store/apps/details?id=prcj.app", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun captureImageResolvesTrueOnlyWithThePhoto() {
        start()
        val photo = File(app.filesDir, "photos/p1.jpg")
        // Both passes return RESULT_OK. The call resolves true only when the photo file exists
        // afterwards.
        for (taken in listOf(false, true)) {
            Buff.parse(main.callDefer("cap$taken", "BasicPlug", "CaptureImage", Buff.bytify(photo.path)))
            val capture = shadowOf(main).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
            // The camera writes through a FileProvider URI for the target file under
            // files/photos/.
            assertEquals(Uri.parse("content://prcj.app.fileprovider/files/photos/p1.jpg"), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
            if (taken) photo.writeText("jpeg")
            shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null)
            assertEquals(taken, ok(resolved("cap$taken")!!))
        }
    }

    @Test
    fun createShortCut() {
        start()
        val icon = File(app.filesDir, "icon.png")
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, icon.outputStream())
        assertEquals(true, ok(call("BasicPlug", "CreateShortCut", mapOf("name" to "Notes", "data" to "notes", "id" to "1", "iconFile" to icon.path))))
        // A shortcut without iconFile is still created.
        assertEquals(true, ok(call("BasicPlug", "CreateShortCut", mapOf("name" to "Plain", "data" to "plain", "id" to "2"))))
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts
        // Shortcut ids are the package name followed by the given id, for example "prcj.app" +
        // "1".
        assertEquals(setOf("prcj.app1", "prcj.app2"), pinned.map { it.id }.toSet())
        assertEquals("notes", pinned.first { it.id == "prcj.app1" }.intent!!.getStringExtra("data"))
    }

    @Test
    fun openSuiteAppRunsTheAppWithItsOwnDb() {
        start()
        // OpenSuiteApp takes its parameters as Buff text, not as a map.
        val params = Buff.stringify(mapOf("appSuiteId" to 7, "appUrl" to "file:///android_asset/main.html#suite"))
        ok(call("BasicPlug", "OpenSuiteApp", params))
        // The suite activity is started from the application context, so the intent is read from
        // the app's shadow.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AppSuiteActivity::class.java.name, intent.component!!.className)
        val suiteController = Robolectric.buildActivity(AppSuiteActivity::class.java, intent).setup()
        val suite = suiteController.get()
        assertEquals("file:///android_asset/main.html#suite", shadowOf(suite.mWebView).lastLoadedUrl)
        // The suite gets its own database, named "db_" plus appSuiteId, and Native_Db in its
        // WebView uses that database.
        assertEquals("db_7", suite.appSuiteDb!!.databaseName)
        assertEquals(suite.appSuiteDb, (shadowOf(suite.mWebView).getJavascriptInterface("Native_Db") as DbNative).db)
        // BuildConfig called in the suite activity returns its suite parameters. The id reads back
        // as 7L because Buff numbers come back as Long.
        val build = ok(call("BasicPlug", "BuildConfig", activity = suite)) as Map<*, *>
        assertEquals(7L, (build["appSuiteParams"] as Map<*, *>)["appSuiteId"])
        suiteController.destroy()
    }

    @Test
    fun dialogWebViewGetsDeferredAnswersWhileOpen() {
        start()
        ok(call("BasicPlug", "ShowDailogWebView", "file:///android_asset/main.html"))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as DailogWebView
        assertTrue(dialog.isShowing)
        assertEquals("file:///android_asset/main.html", shadowOf(main.mDailogWebView).lastLoadedUrl)
        callDefer("GalleryPlug", "CreateThumbnail", "none.jpg")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        // Closing the dialog clears mDailogWebView, and GetButtonAction then reports "Cancel".
        assertNull(main.mDailogWebView)
        assertEquals("Cancel", ok(call("BasicPlug", "GetButtonAction")))
    }

    @Test
    fun exitReloadAndNotifications() {
        start()
        ok(call("BasicPlug", "Reload"))
        idle()
        assertEquals("file:///android_asset/main.html", shadowOf(main.mWebView).lastLoadedUrl)
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        ok(call("BasicPlug", "SendNotification", mapOf("message" to "Done")))
        assertEquals("Message" to "Done", nm.allNotifications.single().extras.let { it.getString("android.title") to it.getString("android.text") })
        // The id is Buff.strToNum("Q1"), the same number that ClearNotification "Q1" cancels.
        Notification(null, Buff.strToNum("Q1").toInt(), "Sync", "a", null, null, null, 0, 0, false, main)
        assertEquals(2, nm.size())
        ok(call("BasicPlug", "ClearNotification", "Q1"))
        assertNull(nm.getNotification(Buff.strToNum("Q1").toInt()))
        ok(call("BasicPlug", "Exit"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun serviceCommandStartsTheService() {
        start()
        ok(call("BasicPlug", "ServiceCommand", mapOf("target" to "AllSync")))
        // ServiceCommand starts the service from another thread, so the test waits for it.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        val service = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, service.component!!.className)
        // The service's data extra is the call's argument as Buff text.
        assertEquals(mapOf("target" to "AllSync"), Buff.parse(service.getStringExtra("data")!!))
    }

    @Test
    fun firebase() {
        start()
        val keys = mapOf("applicationId" to "1:23:android:45", "apiKey" to "AIza0", "projectId" to "p1",
            "webClientId" to "web1", "dropboxAppKey" to "dbk", "domainUriPrefix" to "https://p1.page.link")
        ok(call("BasicPlug", "InitFirebase", keys))
        // A second InitFirebase with the same applicationId keeps the FirebaseApp but still takes
        // the new webClientId.
        ok(call("BasicPlug", "InitFirebase", keys + ("webClientId" to "web2")))
        assertEquals("1:23:android:45", FirebaseApp.getInstance().options.applicationId)
        assertEquals("web2" to "dbk", Appl.webClientId to Appl.dropboxAppKey)
        val link = ok(call("BasicPlug", "CreateDynamicLink", mapOf("open" to 1))) as String
        // The link carries the map as Buff.hexify text after /app/.
        assertEquals("https://p1.page.link/?link=https://links.example/app/${Buff.hexify(mapOf("open" to 1))}&apn=prcj.app&efr=1", link)
        Appl.idToken = "tok"
        ok(call("BasicPlug", "FirebaseSignIn", listOf("done", "failed")))
        idle()
        val js = shadowOf(main.mWebView).lastLoadedUrl
        // FirebaseSignIn loads JavaScript that builds a Google credential from Appl.idToken and
        // calls the named success and failure functions.
        assertTrue(js, js.startsWith("javascript:var creds = firebase.auth.GoogleAuthProvider.credential(\"tok\");") && js.contains("done(UserCredential)") && js.contains("}, failed);"))
    }
}
