package prcj

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.api.client.util.DateTime
import com.google.api.services.drive.model.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.getDb
import prcj.googledrive.DriveFile
import prcj.googledrive.GooglRestApi

// Google sign-in runs on the stand-in; Drive's servers cannot be reached from here
class GoogleDriveTest : AppTest() {
    private fun deviceAccount(email: String) = shadowOf(AccountManager.get(app)).addAccount(Account(email, "com.google"))

    private fun signedIn(email: String) {
        assertEquals(email, Appl.email)
        assertTrue(getDb(app).ctrl.getAsMap("accounts")!!.containsKey(email))
    }

    private fun idToken(secondsLeft: Long) = "e30." + Base64.encodeToString(
        JSONObject().put("exp", System.currentTimeMillis() / 1000 + secondsLeft).toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + "."

    @Test
    fun silentSignInForAKnownAccount() {
        config("revoke_access" to true)
        start()
        Appl.webClientId = "web-client"
        deviceAccount("a@example.com")
        ok(callDefer("GoogleDrivePlug", "SignIn", "a@example.com"))
        signedIn("a@example.com")
        val claims = JSONObject(String(Base64.decode(Appl.idToken!!.split('.')[1], Base64.URL_SAFE)))
        assertEquals("a@example.com" to "web-client", claims.getString("email") to claims.getString("aud"))
        assertEquals("a@example.com", (ok(call("BasicPlug", "GetCurrAcct")) as Map<*, *>)["email"])
        ok(call("BasicPlug", "FirebaseSignIn", listOf("ok", "no")))
        idle()
        assertTrue(shadowOf(main.mWebView).lastLoadedUrl.contains(Appl.idToken!!))

        ok(call("GoogleDrivePlug", "SignOut"))
        assertNull(Appl.email ?: Appl.idToken ?: GoogleSignIn.getLastSignedInAccount(app))
        // revoked: a device account still answers, one that only signed in here does not
        shadowOf(AccountManager.get(app)).removeAllAccounts()
        Buff.parse(main.callDefer("again", "GoogleDrivePlug", "SignIn", Buff.bytify("a@example.com")))
        idle()
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadowOf(main).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun interactiveSignIn() {
        start()
        for (choice in listOf<String?>(null, "b@example.com")) {
            val deferId = "in$choice"
            Buff.parse(main.callDefer(deferId, "GoogleDrivePlug", "SignIn", Buff.bytify(null)))
            idle()
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(9001, request.requestCode)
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
        assertEquals(idToken(3600).length, Appl.idToken!!.length)
        val expiring = idToken(50)
        Appl.idToken = expiring
        ok(callDefer("GoogleDrivePlug", "EnsureToken", "a@example.com"))
        assertNotEquals(expiring, Appl.idToken)
        signedIn("a@example.com")
        assertEquals(1_700_000_000_000, DateTime.parseRfc3339(ok(call("GoogleDrivePlug", "TimeStampToString", 1_700_000_000_000)) as String).value)
    }

    @Test
    fun driveCallsReportTheUnreachableServer() {
        start()
        deviceAccount("a@example.com")
        ok(callDefer("GoogleDrivePlug", "SignIn", "a@example.com"))
        for ((method, arg) in listOf("InitApi" to null, "Query" to listOf("a@example.com", false, "name = 'x'", "files(id)"),
                "RetrieveById" to listOf("a@example.com", true, "id1", "id"), "PublicPermission" to listOf("a@example.com", "id1", true),
                "RetrieveByName" to mapOf("src_id" to "a@example.com", "path" to "root/x.txt"))) {
            val answer = call("GoogleDrivePlug", method, arg)
            assertEquals(method, -2L, answer["rc"])
        }
        assertTrue(logged("UnknownHostException"))
        for (src in listOf(FileSrcType.Drive, FileSrcType.Dropbox, FileSrcType.OneDrive)) {
            val answer = call("BaseFilePlug", "FileList", mapOf("src_type" to src.value, "src_id" to "a@example.com", "path" to "/"))
            assertEquals(-2L, answer["rc"])
            assertTrue(answer["msg"] as String, (answer["msg"] as String).contains(mapOf(FileSrcType.Drive to "DriveFile", FileSrcType.Dropbox to "DropboxApi", FileSrcType.OneDrive to "OneDriveApi")[src]!!))
        }
    }

    @Test
    fun driveFilesAsTheyLook() {
        val folder = File().setId("f1").setName("Photos").setMimeType("application/vnd.google-apps.folder")
            .setParents(arrayListOf("root1")).setModifiedTime(DateTime(1_700_000_000_000)).setTrashed(false)
        assertEquals(mapOf("id" to "f1", "name" to "Photos", "mimeType" to "application/vnd.google-apps.folder", "isFolder" to true,
            "pid" to "root1", "modifiedTime" to 1_700_000_000_000, "fileType" to FileType.Folder.value, "path" to "f1",
            "src_type" to FileSrcType.Drive.value, "src_id" to "a@example.com"), GooglRestApi.toMap(folder, "a@example.com"))
        val pdf = File().setId("p1").setName("a.pdf").setMimeType("application/pdf").setSize(12)
        assertEquals(FileType.PDF.value to 12L, (GooglRestApi.toMap(pdf, "") as Map<*, *>).let { it["fileType"] to it["size"] })

        start()
        val byName = DriveFile()
        byName.setup(app, "a@example.com", "parent1/name.txt")
        runCatching { byName.selfRetrieve() }
        assertEquals("parent1" to "name.txt", byName.pid to byName.name)
    }
}
