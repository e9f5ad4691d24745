package prcj

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import prcj.app.MyMainActivity
import prcj.common.Appl
import prcj.common.FileType
import prcj.common.service.BackgroundService
import java.io.File

class IntentTest : AppTest() {
    // A sharing app's provider: each content://shared/<path> answers with its file path
    class SharedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(uri.path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun shared(name: String): Uri {
        val file = File(app.filesDir, name)
        file.writeText(name)
        // The absolute file path becomes the URI path, which is what the provider answers with.
        return Uri.parse("content://shared" + file.path)
    }

    @Test
    fun sharedItemsLandInActionIntents() {
        Robolectric.setupContentProvider(SharedFiles::class.java, "shared")
        val image = shared("a.jpg")
        start(Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image))
        // Each action intent holds the URI, its file type, the action and the resolved path.
        assertEquals(listOf(image, FileType.Image.value, Intent.ACTION_SEND, image.path), main.actionIntents.single().toList())

        val several = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(shared("b.pdf"), Uri.parse("file:///x/c.bin")))
        controller.newIntent(several)
        idle()
        assertEquals(listOf(FileType.PDF.value, FileType.Other.value), main.actionIntents.drop(1).map { it[1] })
        assertEquals(Intent.ACTION_SEND_MULTIPLE, main.actionIntents[2][2])
        assertNull(main.actionIntents[2][3])
        // Kept intents are announced to the page through onActionIntent.
        assertEquals("javascript:onActionIntent()", shadowOf(main.mWebView).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, shared("d.txt")))
        // The text/plain share is added too: one intent from start, two from the multiple share,
        // then this one.
        assertEquals(4, main.actionIntents.size)
    }

    @Test
    fun linksAndDataOpenTheMainPage() {
        start()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://prcj.in/open/a%2Fb%20c")))
        // The part after /open/ is passed on as data, still percent-encoded.
        assertEquals("file:///android_asset/main.html?data=a%2Fb%20c", shadowOf(main.mWebView).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("data", "d"))
        assertEquals("file:///android_asset/main.html?data=d", shadowOf(main.mWebView).lastLoadedUrl)
    }

    @Test
    fun broadcastsOpenTheActivityAndTheService() {
        // setPackage limits these broadcasts to this app's receivers.
        app.sendBroadcast(Intent(Appl.ACTION_MAIN).setPackage(app.packageName).putExtra("data", "m"))
        app.sendBroadcast(Intent(Appl.ACTION_BACKGROUND).setPackage(app.packageName).putExtra("data", "b"))
        idle()
        val activity = shadowOf(app).nextStartedActivity
        assertEquals(MyMainActivity::class.java.name, activity.component!!.className)
        assertEquals("m", activity.getStringExtra("data"))
        // The activity is started from outside an activity, which requires FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, activity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        val service = shadowOf(app).nextStartedService
        assertEquals(BackgroundService::class.java.name, service.component!!.className)
        assertEquals("b", service.getStringExtra("data"))
    }
}
