package prcj

import android.accounts.Account
import android.accounts.AccountManager
import com.microsoft.identity.client.PublicClientApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import prcj.common.ActivityResult
import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.Buff
import prcj.common.FileSrcType
import prcj.common.getDb
import prcj.dropbox.DropboxApi
import prcj.onedrive.OneDriveApi
import java.util.Date

// Dropbox and OneDrive up to their servers, which cannot be reached from here
class DropboxOneDriveTest : AppTest() {
    @Test
    fun dropboxSignInNeedsTheAppsScheme() {
        start()
        ok(call("BasicPlug", "InitFirebase", mapOf("dropboxAppKey" to "key1")))
        val answer = callDefer("DropboxPlug", "SignIn")
        assertEquals(-2L, answer["rc"])
        assertTrue(answer["msg"] as String, (answer["msg"] as String).contains("db-key1"))
        assertNotNull(ActivityResult.onResumeActivityResult)
        // back from the browser without a token: nothing is kept
        controller.pause().resume()
        assertNull(ActivityResult.onResumeActivityResult)
        assertNull(getDb(app).ctrl.getAsMap("dbox_accounts"))
        ok(call("DropboxPlug", "SignOut"))
    }

    @Test
    fun dropboxFilesAndResources() {
        start()
        assertEquals("", BaseFile.getFile(app, FileSrcType.Dropbox.value, "a@example.com", "/").path)
        getDb(app).ctrl.put("dbox_accounts", hashMapOf("b@example.com" to hashMapOf("access_token" to "t")))
        val error = runCatching { DropboxApi.getDropboxApi(app, "a@example.com") }.exceptionOrNull()!!
        assertEquals("No data for access_token a@example.com", error.message)
        assertEquals("b@example.com", DropboxApi.getDropboxApi(app, "b@example.com").email)

        assertEquals(-1L, call("DropboxResourcePlug", "LoadResources")["rc"])
        assertEquals(-1L, callDefer("DropboxResourcePlug", "GetTimeStamp", "www.zip")["rc"])
        assertEquals(-1L, callDefer("DropboxResourcePlug", "Download", listOf("www.zip", "www.zip"))["rc"])
    }

    @Test
    fun oneDriveSignIn() {
        config("onedriveAppKey" to "od1")
        start()
        shadowOf(AccountManager.get(app)).addAccount(Account("a@example.com", "com.microsoft.workaccount"))
        ok(callDefer("OneDrivePlug", "SignIn", "a@example.com"))
        val saved = getDb(app).ctrl.getAsMap("onedrive_accounts")!!["a@example.com"] as Map<*, *>
        assertEquals("a@example.com", saved["email"])
        assertTrue((saved["expiresOn"] as Date).after(Date()))
        // an account the device and the stand-in do not know
        assertEquals(-1L to "No OneDrive account u@example.com", callDefer("OneDrivePlug", "SignIn", "u@example.com").let { it["rc"] to it["msg"] })

        for (choice in listOf(null, "b@example.com")) {
            val deferId = "i$choice"
            Buff.parse(main.callDefer(deferId, "OneDrivePlug", "SignIn", Buff.bytify(null)))
            PublicClientApplication.chooseAccount(choice)
            val answer = resolved(deferId)!!
            if (choice == null) assertEquals(-1L to "Canceled", answer["rc"] to answer["msg"]) else ok(answer)
        }
        ok(callDefer("OneDrivePlug", "SignIn", "b@example.com"))
        ok(call("OneDrivePlug", "SignOut"))

        val api = OneDriveApi.getOneDriveApi(app, "b@example.com")
        assertEquals("https://graph.microsoft.com/v1.0/drive/items/x", api.drive!!.getItems("x").buildRequest().requestUrl.toString())
        assertEquals(api, OneDriveApi.getOneDriveApi(app, "b@example.com"))
        OneDriveApi.instances.clear()
    }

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
        Thread(prcj.common.service.AllSync(app)).apply { start(); join() }
        // the Drive sign-in answers on the main thread
        waitFor { logged("AllSyn doProcess finally") }
        assertTrue(logged("No OneDrive account c@example.com"))
        assertTrue(logged("ApiException: 4"))
        assertTrue(logged("AllSyn doProcess starting"))
        assertEquals(listOf("x.txt"), local.list()!!.toList())
    }
}
