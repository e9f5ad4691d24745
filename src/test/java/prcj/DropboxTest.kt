package prcj

import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import prcj.common.ActivityResult
import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.Buff
import prcj.common.DocFile
import prcj.common.FileSrcType
import prcj.common.Util
import prcj.common.getDb
import prcj.dropbox.DropboxApi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// Dropbox's sign-in (its AuthActivity and the browser), files and the app's resources on the stand-in server (stubs/cloud)
class DropboxTest : AppTest() {
    /**
     * The server keeps Dropbox files under cloud()/dropbox, so results can be checked on disk.
     */
    private val items by lazy { File(cloud(), "dropbox") }

    private fun dbox(path: String) = hashMapOf<String, Any>("src_type" to FileSrcType.Dropbox.value, "src_id" to "a@example.com", "path" to path)

    /**
     * Returns the defer id; dropboxBrowser finishes the sign-in for the account, or backs out when
     * it is null.
     */
    private fun signIn(key: String, account: String?): String {
        items.mkdirs()
        start()
        ok(call("BasicPlug", "InitFirebase", mapOf("dropboxAppKey" to key)))
        Buff.parse(main.callDefer("in", "DropboxPlug", "SignIn", Buff.bytify(account)))
        dropboxBrowser(account)
        return "in"
    }

    @Test
    fun signInAndOut() {
        ok(resolved(signIn("local-dropbox-key", "a@example.com"))!!)
        val saved = getDb(app).ctrl.getAsMap("dbox_accounts")!!["a@example.com"] as Map<*, *>
        // Signing in also makes the account the app's current email.
        assertEquals(listOf("a@example.com", "a", "a@example.com"), listOf(saved["email"], saved["displayName"], Appl.email))
        // the token kept is the one the server gave the account
        assertEquals("a@example.com", DropboxApi.getDropboxApi(app, "a@example.com").sDbxClient.users().currentAccount.email)
        ok(call("DropboxPlug", "SignOut"))
    }

    // the browser back without a sign-in, a key that the manifest has no scheme for, an account with no token
    @Test
    fun signInErrors() {
        assertEquals(-1L, resolved(signIn("local-dropbox-key", null))!!["rc"])
        // A failed sign-in leaves no pending activity result and saves no account.
        assertNull(ActivityResult.onResumeActivityResult ?: getDb(app).ctrl.getAsMap("dbox_accounts"))

        ok(call("BasicPlug", "InitFirebase", mapOf("dropboxAppKey" to "key1")))
        val answer = callDefer("DropboxPlug", "SignIn")
        assertEquals(-2L, answer["rc"])
        // The message names the scheme "db-" plus the key.
        assertTrue(answer["msg"] as String, (answer["msg"] as String).contains("db-key1"))

        getDb(app).ctrl.put("dbox_accounts", hashMapOf("b@example.com" to hashMapOf("access_token" to "t")))
        val list = call("BaseFilePlug", "FileList", dbox("/"))
        // A token is saved only for another account, so the error names the account that was asked
        // for.
        assertTrue(list["msg"] as String, (list["msg"] as String).contains("No data for access_token a@example.com"))
    }

    @Test
    fun filesOnTheStandInServer() {
        ok(resolved(signIn("local-dropbox-key", "a@example.com"))!!)
        val docs = (ok(call("BaseFilePlug", "CreateFolder", dbox("/Docs"))) as Map<*, *>)["path"] as String
        val photo = File(app.filesDir, "p.png").apply { ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        ok(call("BaseFilePlug", "Upload", dbox("$docs/p.png") + ("inFile" to photo.path)))
        idle()
        assertEquals("Upload p.png " + Util.fileSizeStr(photo.length()), (main.mMessageLayout.getChildAt(0) as TextView).text)
        val uploaded = File(items, "Docs/p.png")
        assertArrayEquals(photo.readBytes(), uploaded.readBytes())
        // Dropbox keeps whole seconds, so the time is cut to the second.
        assertEquals(photo.lastModified() / 1000 * 1000, uploaded.lastModified())
        File(items, "Docs/more.txt").writeText("more")

        // paths are found without regard to case
        val list = ok(call("BaseFilePlug", "FileList", dbox("/docs"))) as List<*>
        assertEquals(setOf("p.png", "more.txt"), list.map { (it as Map<*, *>)["name"] }.toSet())
        assertEquals(listOf("Docs"), (ok(call("BaseFilePlug", "FolderList", dbox("/"))) as List<*>).map { (it as Map<*, *>)["name"] })
        val info = ok(call("BaseFilePlug", "FileInfo", dbox("/DOCS/More.txt"))) as Map<*, *>
        assertEquals(4L to "/Docs/more.txt", info["size"] to info["path"])
        assertNull(ok(call("BaseFilePlug", "FileInfo", dbox("$docs/none.txt"))))
        val out = File(app.filesDir, "more.out")
        ok(call("BaseFilePlug", "Download", dbox(info["path"] as String) + ("outFile" to out.path)))
        assertEquals("more" to info["modifiedTime"], out.readText() to out.lastModified())
        assertEquals("File does not exist for Download", call("BaseFilePlug", "Download", dbox("$docs/none.txt") + ("outFile" to out.path))["msg"])
        // The list entry, hexified, names the file; 600x300 gives 64x32, keeping the 2:1 shape.
        val thumb = BaseFile.getThumbnailStream(main, Buff.hexify(list.first { (it as Map<*, *>)["name"] == "p.png" }))!!.readBytes()
        assertEquals(64 to 32, ImageIO.read(thumb.inputStream()).let { it.width to it.height })

        // more entries than one page holds
        repeat(101) { write(File(items, "Docs/many/$it.txt"), "") }
        // All 101 entries come back, though they span more than one page.
        assertEquals(101, (ok(call("BaseFilePlug", "FileList", dbox("/Docs/many"))) as List<*>).size)

        // a folder with content stays unless its content goes too; a missing one counts as deleted
        assertEquals(0, BaseFile.getFile(app, dbox(docs)).delete(false).rc)
        assertTrue(uploaded.exists())
        ok(call("BaseFilePlug", "Delete", dbox(docs)))
        assertFalse(File(items, "Docs").exists())
        // Docs is gone by now, and deleting it still answers ok.
        ok(call("BaseFilePlug", "Delete", dbox(docs)))
    }

    // LoadResources uploads the files under DropboxResources/<folder>, again only those whose time
    // changed (Dropbox keeps whole seconds and finds names without regard to case)
    @Test
    fun resources() {
        items.mkdirs()
        start()
        val res = File(DocFile.PrimaryStorage, "DropboxResources/app")
        val www = write(File(res, "www.zip"), "www", 1_700_000_000_123)
        write(File(res, "svg/Logo.svg"), "svg", 1_700_000_000_123)
        ok(call("DropboxResourcePlug", "LoadResources"))
        // 1_700_000_000_123 is kept as 1_700_000_000_000.
        assertEquals("www" to 1_700_000_000_000, File(items, "app/www.zip").let { it.readText() to it.lastModified() })
        // The server copy changes but the local file's time does not, so it is not uploaded again.
        write(File(items, "app/svg/Logo.svg"), "kept")
        write(www, "www2", 1_700_000_001_123)
        // Cut to the second like the server's times, so the comparison below holds.
        val loaded = System.currentTimeMillis() / 1000 * 1000
        ok(call("DropboxResourcePlug", "LoadResources"))
        assertEquals("kept" to "www2", File(items, "app/svg/Logo.svg").readText() to File(items, "app/www.zip").readText())
        // A missing folder answers rc -1.
        assertEquals(-1L, call("DropboxResourcePlug", "LoadResources", "/none")["rc"])

        val time = ok(callDefer("DropboxResourcePlug", "GetTimeStamp", "www.zip")) as Long
        assertTrue(time >= loaded)
        assertEquals(time, ok(callDefer("DropboxResourcePlug", "Download", listOf("/app/www.zip", "w.zip"))))
        assertEquals("www2", File(Appl.downloadDir, "w.zip").readText())
        // A missing name answers -1 as data, not as rc.
        assertEquals(-1L, ok(callDefer("DropboxResourcePlug", "GetTimeStamp", "none.zip")))
        assertEquals(-1L, ok(callDefer("DropboxResourcePlug", "Download", listOf("none.zip", "n.zip"))))
    }
}
