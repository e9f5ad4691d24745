package prcj

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.util.Base64
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.api.client.util.DateTime
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.Buff
import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.getDb
import prcj.googledrive.DriveFile
import prcj.googledrive.GooglRestApi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random

// Google sign-in runs on the stand-in; Drive on the stand-in server (stubs/cloud)
class GoogleDriveTest : AppTest() {
    /**
     * "com.google" is the account type of Google accounts on the device.
     */
    private fun deviceAccount(email: String) = shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))

    private fun signedIn(email: String) {
        assertEquals(email, Appl.email)
        assertTrue(getDb(app).ctrl.getAsMap("accounts")!!.containsKey(email))
    }

    /**
     * A three-part token with an empty signature. Only the middle part matters: base64url JSON
     * holding exp, which is secondsLeft from now in epoch seconds.
     */
    private fun idToken(secondsLeft: Long) = "e30." + Base64.encodeToString(
        JSONObject().put("exp", System.currentTimeMillis() / 1000 + secondsLeft).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + "."

    @Test
    fun silentSignInForAKnownAccount() {
        // With revoke_access set, SignOut also revokes the grant.
        config("revoke_access" to true)
        start()
        // The web client id becomes the token's aud claim, which is checked below.
        Appl.webClientId = "web-client"
        deviceAccount("a@example.com")
        ok(callDefer("GoogleDrivePlug", "SignIn", "a@example.com"))
        signedIn("a@example.com")
        val claims = JSONObject(String(Base64.decode(Appl.idToken!!.split('.')[1], Base64.URL_SAFE)))
        assertEquals("a@example.com" to "web-client", claims.getString("email") to claims.getString("aud"))
        assertEquals("a@example.com", (ok(call("BasicPlug", "GetCurrAcct")) as Map<*, *>)["email"])
        ok(call("BasicPlug", "FirebaseSignIn", listOf("ok", "no")))
        idle()
        // The page loaded after FirebaseSignIn carries the id token in its URL.
        assertTrue(shadowOf(main.mWebView).lastLoadedUrl.contains(Appl.idToken!!))

        ok(call("GoogleDrivePlug", "SignOut"))
        // The elvis chain is null only if all three are null: the email, the id token and the last
        // signed-in account.
        assertNull(Appl.email ?: Appl.idToken ?: GoogleSignIn.getLastSignedInAccount(app))
        // revoked: a device account still answers, one that only signed in here does not
        shadowOf(AccountManager.get(app)).removeAllAccounts()
        // The silent attempt now fails, and SignIn falls back to the account chooser.
        Buff.parse(main.callDefer("again", "GoogleDrivePlug", "SignIn", Buff.bytify("a@example.com")))
        idle()
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun interactiveSignIn() {
        start()
        for (choice in listOf<String?>(null, "b@example.com")) {
            // Each round uses a distinct defer id, so each answer is found on its own.
            val deferId = "in$choice"
            Buff.parse(main.callDefer(deferId, "GoogleDrivePlug", "SignIn", Buff.bytify(null)))
            idle()
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(9001, request.requestCode)
            // Cancelling answers rc -1, while a chosen account resolves the call and signs in.
            if (choice == null) shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
            else shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, GoogleSignInClient.chooseAccount(app, request.intent, choice))
            val answer = resolved(deferId)!!
            if (choice == null) assertEquals(-1L, answer["rc"]) else ok(answer)
        }
        signedIn("b@example.com")
    }

    @Test
    fun ensureToken() {
        start()
        deviceAccount("a@example.com")
        ok(callDefer("GoogleDrivePlug", "SignIn", "a@example.com"))
        Appl.idToken = idToken(3600)
        ok(callDefer("GoogleDrivePlug", "EnsureToken", "a@example.com"))
        // With an hour left, EnsureToken keeps the token. The check compares lengths because a
        // token built again may differ in exp by a second.
        assertEquals(idToken(3600).length, Appl.idToken!!.length)
        val expiring = idToken(50)
        Appl.idToken = expiring
        // With only 50 seconds left, EnsureToken fetches a new token.
        ok(callDefer("GoogleDrivePlug", "EnsureToken", "a@example.com"))
        assertNotEquals(expiring, Appl.idToken)
        signedIn("a@example.com")
        // TimeStampToString gives RFC 3339 text that parses back to the same milliseconds.
        assertEquals(1_700_000_000_000, DateTime.parseRfc3339(ok(call("GoogleDrivePlug", "TimeStampToString", 1_700_000_000_000)) as String).value)
    }

    // the app started and signed in to Drive, on the stand-in server whose items are in the folder returned
    private fun driveSignedIn(): File {
        val items = File(cloud(), "drive")
        start()
        deviceAccount("a@example.com")
        ok(callDefer("GoogleDrivePlug", "SignIn", "a@example.com"))
        return items
    }

    private fun drive(path: String) = hashMapOf<String, Any>("src_type" to FileSrcType.Drive.value, "src_id" to "a@example.com", "path" to path)

    @Test
    fun drivePlugOnTheStandInServer() {
        val items = driveSignedIn()
        ok(call("GoogleDrivePlug", "InitApi"))
        val fields = GooglRestApi.fieldSet3
        val root = ok(call("GoogleDrivePlug", "RetrieveById", listOf("a@example.com", false, "root", fields))) as Map<*, *>
        // Fetching "root" records the root id on the account, under the key "root".
        assertEquals(root["id"], getDb(app).getAcct("a@example.com", "")["root"])
        File(items, "Docs").mkdirs()
        // The apostrophe in this name must survive the quoting in Drive queries.
        File(items, "Docs/it's.txt").writeText("quoted")
        File(items, "Docs/other.txt").writeText("x")
        val folders = ok(call("GoogleDrivePlug", "Query", listOf("a@example.com", false, "mimeType = '${GooglRestApi.mimeType_Folder}' and not trashed", fields))) as List<*>
        val docs = folders.single() as Map<*, *>
        assertEquals("Docs" to root["id"], docs["name"] to docs["pid"])
        val quoted = ok(call("GoogleDrivePlug", "RetrieveByName", drive("${docs["id"]}/it's.txt"))) as Map<*, *>
        // The 6 bytes are "quoted", and pid is the folder's id.
        assertEquals(6L to docs["id"], quoted["size"] to quoted["pid"])
        assertEquals("it's.txt", (ok(call("GoogleDrivePlug", "RetrieveById", listOf("a@example.com", true, quoted["id"], fields))) as Map<*, *>)["name"])
        // a missing name, a missing id, an account that is not signed in
        assertNull(ok(call("GoogleDrivePlug", "RetrieveByName", drive("${docs["id"]}/none.txt"))))
        assertTrue(call("GoogleDrivePlug", "RetrieveById", listOf("a@example.com", false, "missing", fields))["msg"].toString().contains("404 Not Found"))
        val noApi = call("GoogleDrivePlug", "InitApi", "u@example.com")
        // An account that never signed in has no API, so InitApi answers rc -2.
        assertEquals(-2L to true, noApi["rc"] to noApi["msg"].toString().contains("init failed for u@example.com"))
        assertTrue(call("GoogleDrivePlug", "Query", listOf("a@example.com", false, "name = 1", fields))["msg"].toString().contains("Invalid Value"))

        ok(call("GoogleDrivePlug", "PublicPermission", listOf("a@example.com", quoted["id"], true)))
        assertTrue(logged("Permission granted"))
        // Granting again finds the existing public permission and adds none.
        ok(call("GoogleDrivePlug", "PublicPermission", listOf("a@example.com", quoted["id"], true)))
        assertTrue(logged("Permission already exists"))
    }

    @Test
    fun driveFilesOnTheStandInServer() {
        val items = driveSignedIn()
        val docs = (ok(call("BaseFilePlug", "CreateFolder", drive("root/Docs"))) as Map<*, *>)["path"] as String
        // A fixed seed keeps the 300,000 bytes the same on every run.
        val big = File(app.filesDir, "big.bin").apply { writeBytes(Random(1).nextBytes(300_000)) }
        ok(call("BaseFilePlug", "Upload", drive("$docs/big.bin") + ("inFile" to big.path)))
        // progress after the first of two chunks
        assertEquals("Upload big.bin 256.0 KB", (main.mMessageLayout.getChildAt(0) as TextView).text)
        assertArrayEquals(big.readBytes(), File(items, "Docs/big.bin").readBytes())
        val photo = File(app.filesDir, "p.png").apply { ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", this) }
        ok(call("BaseFilePlug", "Upload", drive("$docs/p.png") + ("inFile" to photo.path)))

        val list = ok(call("BaseFilePlug", "FileList", drive(docs))) as List<*>
        assertEquals(setOf("big.bin", "p.png"), list.map { (it as Map<*, *>)["name"] }.toSet())
        assertEquals(listOf("Docs"), (ok(call("BaseFilePlug", "FolderList", drive("/"))) as List<*>).map { (it as Map<*, *>)["name"] })
        val info = ok(call("BaseFilePlug", "FileInfo", drive("$docs/big.bin"))) as Map<*, *>
        assertEquals(300_000L, info["size"])
        val out = File(app.filesDir, "big.out")
        ok(call("BaseFilePlug", "Download", drive(info["path"] as String) + ("outFile" to out.path)))
        // Download sets the local file's modification time to Drive's modifiedTime.
        assertEquals(info["modifiedTime"], out.lastModified())
        assertArrayEquals(big.readBytes(), ok(call("BaseFilePlug", "ReadFileBytes", mapOf("path" to out.path))) as ByteArray)
        // the page's thumbnail of a listed photo, a smaller copy from its thumbnailLink
        val thumb = BaseFile.getThumbnailStream(main, Buff.hexify(list.first { (it as Map<*, *>)["name"] == "p.png" }))!!.readBytes()
        // 600 by 300 comes back as 220 by 110, keeping the 2:1 ratio.
        assertEquals(220 to 110, ImageIO.read(thumb.inputStream()).let { it.width to it.height })
        // an empty file over one that has content
        ok(call("BaseFilePlug", "Upload", drive("$docs/big.bin") + ("inFile" to File(app.filesDir, "empty").apply { writeText("") }.path)))
        // The empty upload replaces the existing content rather than being skipped.
        assertEquals(0L, File(items, "Docs/big.bin").length())

        // without its content a folder that has some stays
        assertEquals(0, BaseFile.getFile(app, drive(docs)).delete(false).rc)
        assertTrue(File(items, "Docs/big.bin").exists())
        ok(call("BaseFilePlug", "Delete", drive(docs)))
        assertFalse(File(items, "Docs").exists())
    }

    @Test
    fun driveFilesAsTheyLook() {
        val folder = com.google.api.services.drive.model.File().setId("f1").setName("Photos").setMimeType("application/vnd.google-apps.folder")
            .setParents(arrayListOf("root1")).setModifiedTime(DateTime(1_700_000_000_000)).setTrashed(false)
        // A folder's path is its id, pid is its first parent, and modifiedTime is in epoch
        // milliseconds.
        assertEquals(mapOf("id" to "f1", "name" to "Photos", "mimeType" to "application/vnd.google-apps.folder", "isFolder" to true,
            "pid" to "root1", "modifiedTime" to 1_700_000_000_000, "fileType" to FileType.Folder.value, "path" to "f1",
            "src_type" to FileSrcType.Drive.value, "src_id" to "a@example.com"), GooglRestApi.toMap(folder, "a@example.com"))
        val pdf = com.google.api.services.drive.model.File().setId("p1").setName("a.pdf").setMimeType("application/pdf").setSize(12)
        // size comes back as a Long, and fileType follows from the mime type.
        assertEquals(FileType.PDF.value to 12L, (GooglRestApi.toMap(pdf, "") as Map<*, *>).let { it["fileType"] to it["size"] })

        start()
        val byName = DriveFile()
        byName.setup(app, "a@example.com", "parent1/name.txt")
        // Only the split of the path is checked, and whatever retrieving does here is ignored.
        runCatching { byName.selfRetrieve() }
        assertEquals("parent1" to "name.txt", byName.pid to byName.name)
    }
}
