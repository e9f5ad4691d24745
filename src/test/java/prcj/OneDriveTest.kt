package prcj

import android.accounts.Account
import android.accounts.AccountManager
import android.widget.TextView
import com.microsoft.identity.client.PublicClientApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.BaseFile
import prcj.common.Buff
import prcj.common.FileSrcType
import prcj.common.Util
import prcj.common.getDb
import prcj.onedrive.OneDriveApi
import java.awt.image.BufferedImage
import java.util.Date
import javax.imageio.ImageIO

// OneDrive's sign-in on the stand-in, its files on the stand-in server (stubs/cloud)
class OneDriveTest : AppTest() {
    @Test
    fun oneDriveSignIn() {
        config("onedriveAppKey" to "od1")
        start()
        shadowOf(AccountManager.get(app)).addAccount(Account("a@example.com", "com.microsoft.workaccount"))
        ok(callDefer("OneDrivePlug", "SignIn", "a@example.com"))
        // A signed-in account is saved in the ctrl table under onedrive_accounts, keyed by email,
        // with an expiry later than now.
        val saved = getDb(app).ctrl.getAsMap("onedrive_accounts")!!["a@example.com"] as Map<*, *>
        assertEquals("a@example.com", saved["email"])
        assertTrue((saved["expiresOn"] as Date).after(Date()))
        // an account the device and the stand-in do not know
        assertEquals(-1L to "No OneDrive account u@example.com", callDefer("OneDrivePlug", "SignIn", "u@example.com").let { it["rc"] to it["msg"] })

        // A null choice cancels the account picker, and the call then resolves with rc -1 and
        // "Canceled". Each pass uses its own defer id so the two answers are read apart.
        for (choice in listOf(null, "b@example.com")) {
            val deferId = "i$choice"
            Buff.parse(main.callDefer(deferId, "OneDrivePlug", "SignIn", Buff.bytify(null)))
            // Picks the account in the interactive sign-in that the call opened.
            PublicClientApplication.chooseAccount(choice)
            val answer = resolved(deferId)!!
            if (choice == null) assertEquals(-1L to "Canceled", answer["rc"] to answer["msg"]) else ok(answer)
        }
        ok(callDefer("OneDrivePlug", "SignIn", "b@example.com"))
        ok(call("OneDrivePlug", "SignOut"))

        // OneDriveApi keeps one client per account email, so asking again with the same email
        // returns the same object.
        val api = OneDriveApi.getOneDriveApi(app, "b@example.com")
        assertEquals("https://graph.microsoft.com/v1.0/drive/items/x", api.drive!!.getItems("x").buildRequest().requestUrl.toString())
        assertEquals(api, OneDriveApi.getOneDriveApi(app, "b@example.com"))
        // a new token, from a silent sign-in, makes a new client
        ok(callDefer("OneDrivePlug", "SignIn", "b@example.com"))
        assertNotSame(api, OneDriveApi.getOneDriveApi(app, "b@example.com"))
        // Clears the shared client cache so this account's client is not left over for other
        // tests.
        OneDriveApi.instances.clear()
    }

    @Test
    fun oneDriveFilesOnTheStandInServer() {
        // The server keeps OneDrive items as plain files under cloud()/graph, so the test reads
        // and seeds them there directly.
        val items = java.io.File(cloud(), "graph")
        config("onedriveAppKey" to "od1")
        start()
        Buff.parse(main.callDefer("in", "OneDrivePlug", "SignIn", Buff.bytify(null)))
        PublicClientApplication.chooseAccount("b@example.com")
        ok(resolved("in")!!)
        fun od(path: String) = hashMapOf<String, Any>("src_type" to FileSrcType.OneDrive.value, "src_id" to "b@example.com", "path" to path)
        // Later calls use the path that CreateFolder answers with, not the literal "/Docs".
        val docs = (ok(call("BaseFilePlug", "CreateFolder", od("/Docs"))) as Map<*, *>)["path"] as String
        // A 600x300 image, so the thumbnail's size can be checked further on.
        val photo = java.io.File(app.filesDir, "p.png").apply { ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        ok(call("BaseFilePlug", "Upload", od("$docs/p.png") + ("inFile" to photo.path)))
        // An upload shows "Upload <name> <size>" in the message strip.
        assertEquals("Upload p.png " + Util.fileSizeStr(photo.length()), (main.mMessageLayout.getChildAt(0) as TextView).text)
        assertArrayEquals(photo.readBytes(), java.io.File(items, "Docs/p.png").readBytes())
        // A file put straight into the folder on the server must show up in the listing without
        // being uploaded.
        java.io.File(items, "Docs/more.txt").writeText("more")

        val list = ok(call("BaseFilePlug", "FileList", od(docs))) as List<*>
        assertEquals(setOf("p.png", "more.txt"), list.map { (it as Map<*, *>)["name"] }.toSet())
        assertEquals(listOf("Docs"), (ok(call("BaseFilePlug", "FolderList", od("/"))) as List<*>).map { (it as Map<*, *>)["name"] })
        val info = ok(call("BaseFilePlug", "FileInfo", od("$docs/more.txt"))) as Map<*, *>
        assertEquals(4L, info["size"])
        // FileInfo on a missing item answers null, not an error.
        assertNull(ok(call("BaseFilePlug", "FileInfo", od("$docs/none.txt"))))
        val out = java.io.File(app.filesDir, "more.out")
        ok(call("BaseFilePlug", "Download", od(info["path"] as String) + ("outFile" to out.path)))
        // Download sets the local file's modified time to the item's modifiedTime.
        assertEquals("more" to info["modifiedTime"], out.readText() to out.lastModified())
        val thumb = BaseFile.getThumbnailStream(main, Buff.hexify(list.first { (it as Map<*, *>)["name"] == "p.png" }))!!.readBytes()
        // The 600x300 photo comes back as a 176x88 thumbnail, which keeps the 2:1 ratio.
        assertEquals(176 to 88, ImageIO.read(thumb.inputStream()).let { it.width to it.height })

        // delete(false) answers rc 0 yet leaves the folder and more.txt in place. The Delete call
        // below removes the whole folder.
        assertEquals(0, BaseFile.getFile(app, od(docs)).delete(false).rc)
        assertTrue(java.io.File(items, "Docs/more.txt").exists())
        ok(call("BaseFilePlug", "Delete", od(docs)))
        assertFalse(java.io.File(items, "Docs").exists())
    }

    // accounts that are not signed in
    @Test
    fun allSyncSignsInItsCloudSourcesAndStopsWhenItCannotList() {
        config("onedriveAppKey" to "od1")
        val local = java.io.File(app.filesDir, "l").apply { mkdirs() }
        java.io.File(local, "x.txt").writeText("x")
        getDb(app).getTbl("sync_q").put("q1", hashMapOf("sync_type" to "copy", "bg_sync" to true,
            "src_folder" to hashMapOf("src_type" to 1, "path" to local.path),
            "dest_folder" to hashMapOf("src_type" to FileSrcType.OneDrive.value, "src_id" to "c@example.com", "path" to "/")))
        getDb(app).getTbl("sync_q").put("q2", hashMapOf("sync_type" to "copy", "bg_sync" to true,
            "src_folder" to hashMapOf("src_type" to FileSrcType.Drive.value, "src_id" to "d@example.com", "path" to "/"),
            "dest_folder" to hashMapOf("src_type" to 1, "path" to local.path)))
        // AllSync runs on its own thread, and the test joins it before checking the log.
        Thread(prcj.common.service.AllSync(app)).apply { start(); join() }
        // the Drive sign-in answers on the main thread
        waitFor { logged("AllSyn doProcess finally") }
        // Each queue fails at sign-in and the run still reaches its finally. The local folder is
        // left with only x.txt, so nothing came in from Drive.
        assertTrue(logged("No OneDrive account c@example.com"))
        assertTrue(logged("ApiException: 4"))
        assertTrue(logged("AllSyn doProcess starting"))
        assertEquals(listOf("x.txt"), local.list()!!.toList())
    }
}
