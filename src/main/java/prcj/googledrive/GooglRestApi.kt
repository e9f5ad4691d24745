/*
 * Wraps the Google Drive v3 REST client for one account, with one cached instance per email and
 * per choice of full Drive or the app data folder. The companion's build functions create an
 * instance, run init and keep it only if init succeeds. Init must run first, because it sets the
 * lateinit drive, context and spaces fields. Init also records the root folder id in the account
 * record in the database. query pages through file listings, retrieve and retrieveById turn Drive
 * File objects into plain maps through toMap, and publicPermission makes sure a file has an
 * "anyone with the link" permission.
 */
package prcj.googledrive

import android.accounts.Account
import android.app.Activity
import android.content.Context

import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.DateTime
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import com.google.api.services.drive.model.Permission

import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.getDb
import prcj.common.toast

class GooglRestApi {
    lateinit var drive: Drive
    lateinit var context: Context
    /**
     * Chooses both the OAuth scope in init and the spaces value that query sends with each list
     * request.
     */
    private  var appDataFolder = false

    companion object {
        /**
         * These field sets are the strings callers pass to setFields, while fieldList names the
         * keys that toMap copies.
         */
        var fieldSet1 = "id, name, mimeType, modifiedTime, size"
        var fieldSet2 = "id, name, mimeType, modifiedTime, size, thumbnailLink"
        var fieldSet3 = "id, name, mimeType, modifiedTime, size, parents"
        var fieldList = "id, name, mimeType, modifiedTime, size, parents, owners, trashed, thumbnailLink".split(", ")
        /**
         * Holds instances for the whole process, keyed by email alone or by email plus
         * "_appDataFolder"; only instances whose init succeeded are stored here.
         */
        private var instances = HashMap<String, GooglRestApi>()

        val mimeType_Folder = "application/vnd.google-apps.folder"

        /**
         * Looks up the key without the suffix, so it only finds instances built with appDataFolder
         * false.
         */
        fun apiExists(email: String): Boolean {
            return instances[email] != null
        }

        fun getGooglRestApi(context: Context, email: String, appDataFolder: Boolean = false): GooglRestApi {
            // A failed init, which logged its cause, throws here for the caller to report
            return buildGooglRestApi(context, email, appDataFolder) ?: throw Exception("Google Drive API init failed for $email")
        }

        fun buildGooglRestApi(context: Context, email: String, appDataFolder: Boolean = false): GooglRestApi? {
            val key = "$email${if (appDataFolder) "_appDataFolder" else ""}"
            instances[key]?.let {
                return it
            }

            val instance = GooglRestApi()
            if (instance.init(context, email, appDataFolder).rc == 0) {
                instances[key] = instance
                return instance
            }
            return null
        }

        /**
         * Builds a HashMap from the non-null fields in fieldList and skips "trashed". Other
         * non-primitive values are flattened, and file type and source keys are added. The
         * declared return type is Any, but the result is always this map.
         */
        fun toMap(drvFile: File, src_id: String): Any {
            val item = HashMap<String, Any?>()
            var isFolder = false
            for (field in fieldList) {
                var k = field
                var o = drvFile.get(k)
                o?.let {
                    if (k == "trashed")
                        return@let
                    if (k == "parents") {
                        // Only the first parent is kept, and it is stored under "pid" instead of
                        // "parents".
                        o = (o as ArrayList<String>)[0]
                        k = "pid"
                    }
                    else if (o !is String && o !is Long && o !is Boolean) {
                        // A DateTime becomes its epoch milliseconds; any other object, such as the
                        // owners list, becomes its toString text.
                        o = if (o is DateTime) (o as DateTime).value else o.toString()
                    }
                    item[k] = o
                    if (k == "mimeType" && mimeType_Folder == o) {
                        item["isFolder"] = true
                        isFolder = true
                    }
                }
            }

            val typ  = drvFile.mimeType;
            // The folder check comes first, because the folder MIME type would otherwise fall to
            // Other; "image/png" maps to Image, and "application/pdf" maps to PDF.
            val type = when {
                isFolder               -> FileType.Folder.value
                typ.startsWith("image/") -> FileType.Image.value
                typ.startsWith("video/") -> FileType.Video.value
                typ.startsWith("audio/") -> FileType.Audio.value
                typ == "application/pdf" -> FileType.PDF.value
                else                 -> FileType.Other.value
            }
            item["fileType"] = type
            // The Drive file id is reused as the path, since Drive items are addressed by id.
            item["path"] = drvFile.id
            item["src_type"] = FileSrcType.Drive.value
            item["src_id"] = src_id
            return item
        }

        /**
         * DateTime's toString produces an RFC 3339 timestamp for the given epoch milliseconds.
         */
        fun timeStampToString(ts: Long): Rslt {
            val time = DateTime(ts)
            return Rslt.ok(time.toString())
        }
    }

    lateinit var email: String
    public lateinit var spaces: String

    fun init(context: Context, email: String, appDataFolder: Boolean): Rslt {
        return try {
            this.email  = email
            this.context = context
            this.appDataFolder = appDataFolder
            this.spaces = if (appDataFolder) "appDataFolder" else "drive" ;
            val scopes = ArrayList<String>()
            if (appDataFolder) {
                scopes.add(DriveScopes.DRIVE_APPDATA);
            }
            else {
                scopes.add(DriveScopes.DRIVE);
            }
            val credential = GoogleAccountCredential.usingOAuth2(
                context, scopes
            )

            // Lets the credential retry token requests with exponential backoff.
            credential.backOff = ExponentialBackOff()
            val acc = Account(email, "com.google")
            credential.selectedAccount = acc
            drive = Drive.Builder(AndroidHttp.newCompatibleTransport(),
                JacksonFactory.getDefaultInstance(),
                credential
            ).build()
            // This is the first authenticated call, so a missing user consent surfaces here as
            // UserRecoverableAuthIOException.
            val root = drive.files().get("root").execute()
            // The root id is saved under "appDataFolder" or "root" depending on the mode; the
            // access token is stored only for full Drive access.
            val acct = context.getDb().getAcct(email, "")
            if (appDataFolder)
                acct["appDataFolder"] = root.id
            else {
                acct["root"] = root.id
                acct["access_token"] = credential.token;
            }
            context.getDb().putAcct(email, acct, "")
            Rslt.ok()
        }
        catch (ex: UserRecoverableAuthIOException) {
            if (context is Activity) {
                // Launches the consent screen with request code -1, so no result returns to
                // onActivityResult, and the user must call again afterwards.
                context.startActivityForResult(ex.intent, -1)
                context.toast("Please try again")
            }
            // An error result here keeps buildGooglRestApi from caching the instance.
            Rslt.err("Please try again")
        }
        catch (e: Throwable) {
            context.toast(e.message)
            Util.log(e)
            Rslt.ex(e)
        }
    }

    fun retrieveById(id: String, fields: String): Rslt {
        try {
            val resp = drive.files().get(id).setFields(fields).execute()
            // Maps the file with an empty src_id.
            return if (resp == null) Rslt.ok() else Rslt.ok(toMap(resp, ""))
        }
        catch (e: Exception) {
            return Rslt.ex(e)
        }
    }

    fun retrieve(qry: String, fields: String): Rslt {
        // A query with no list, the 404 case or an error, is answered as it is
        val rslt = query(qry, fields)
        val files = rslt.data as ArrayList<File>? ?: return rslt
        val list = ArrayList<Any>()
        files.forEach { list.add(toMap(it, "")) }
        return Rslt.ok(list)
    }

    /**
     * Reads the "anyoneWithLink" permission first. An existing writer satisfies either request,
     * while an existing reader satisfies only readOnly. For example, readOnly false with an
     * existing reader goes on to create a writer permission.
     */
    fun publicPermission(id: String, readOnly: Boolean): Rslt {
        try {
            val role = if (readOnly) "reader" else "writer"
            try {
                val permission = drive.permissions().get(id, "anyoneWithLink").execute();
                if (permission != null && (permission.role == "writer" || permission.role == role)) {
                    Util.log("Permission already exists");
                    return Rslt.ok();
                }
            } catch (ge: GoogleJsonResponseException) {
                // Only a 404 means the permission is absent and falls through to creation; any
                // other HTTP error is returned.
                if (ge.details.code != 404)
                    return Rslt.ex(ge)

                // Permission does not exist yet
            }
            val newPermission = Permission()
                .setType("anyone")
                .setRole(role)
                .setAllowFileDiscovery(false)

            drive.permissions().create(id, newPermission).execute();
            Util.log("Permission granted");
            return Rslt.ok()
        }
        catch (e: Exception) {
            return Rslt.ex(e)
        }
    }

    /**
     * Collects all pages into one list of File objects. An empty pageToken marks the first
     * request, and the loop ends once Drive returns no nextPageToken.
     */
    fun query(qry: String?, flds: String): Rslt {
        var flds = flds
        try {
            // "id, name" becomes "files(id, name)", and nextPageToken is appended so that paging
            // works.
            if (!flds.startsWith("files(")) flds = "files($flds)"
            val fileList = ArrayList<File>()
            var lastTotal = 0;
            var tot = 0;
            var pageToken: String? = ""
            while (pageToken != null) {
                val req = drive.files().list()
                    .setFields("$flds, nextPageToken")
                    .setSpaces(spaces)
                    .setCorpora("user")
                    .setPageSize(1000)
                // A null query lists every item in the configured spaces.
                if (qry != null)     req.q = qry
                if (pageToken != "") req.pageToken = pageToken
                val result = req.execute()
                result.files?.let {
                    tot += it.size
                    // Report progress roughly every 1000 items
                    if (tot - lastTotal > 1000) {
                        context.toast("Drive Items queried $tot")
                        lastTotal = tot
                    }
                    fileList.addAll(result.files)
                }
                pageToken = result.nextPageToken
            }
            return Rslt.ok(fileList)
        }
        catch (e: Throwable) {
            // A 404 from listing yields an ok result with no data.
            if (e is GoogleJsonResponseException && e.details.code == 404) {
                return Rslt.ok()
            }
            Util.log(e)
            return Rslt.ex(e)
        }
    }
}
