/*
 * Adapts Google Drive files and folders to the BaseFile operations (upload, download, create
 * folder, delete, list, info, thumbnail) using the Drive REST client from GooglRestApi. A path is
 * either a Drive file id or "parentId/name"; selfRetrieve resolves it against Drive, and setFile
 * copies the returned metadata into the inherited fields (path, name, exists, type, time, size)
 * and into pid and drvFile. Every mutating operation calls selfRetrieve first, so exists, path and
 * pid reflect the server before it decides between create and update, or returns early. Listings
 * build Drive query strings and wrap each result in a child DriveFile that shares this one's
 * context and src_id. After changes, the parent's row in a local folder cache table is deleted.
 */
package prcj.googledrive

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.api.client.googleapis.media.MediaHttpDownloader
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener
import com.google.api.client.googleapis.media.MediaHttpUploader
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener
import com.google.api.client.http.FileContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.JUtil
import prcj.common.ProgressListener
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.getDb

class DriveFile : BaseFile {
    constructor()
    /**
     * Builds a child entry from a listing result: it inherits context and src_id, and its parent
     * id starts as the parent's path, but setFile then overwrites pid whenever the metadata
     * carries a parents field.
     */
    constructor(parentFile: DriveFile, file: File) :this() {
        this.context = parentFile.context
        this.src_id = parentFile.src_id
        pid = parentFile.path
        setFile(file)
    }
    /**
     * Restores an entry from a map holding src_id and path, where path may be a file id or
     * "parentId/name"; the inherited setup does the rest.
     */
    constructor(context: Context, map: HashMap<String, Any?>) : this(){
        val src_id = Util.getStr(map, "src_id")
        val path = Util.getString(map, "path")
        setup(context,  src_id, path)
    }

    /**
     * Parent folder id. It is lateinit, so reading it before a constructor, selfRetrieve on a
     * two-part path or setFile assigns it throws.
     */
    lateinit var pid: String
    /**
     * Metadata from the last successful lookup; it stays null until setFile runs, and buffData is
     * null while it is.
     */
    var drvFile: File? = null

    override val src_type: Int get() { return FileSrcType.Drive.value }

    fun getApi() : GooglRestApi {
        return GooglRestApi.getGooglRestApi(context, src_id!!)
    }

    /**
     * Reports success at once if buildGooglRestApi returns a client for this src_id. Otherwise it
     * attempts a silent sign-in with the options for that source, and the callback later receives
     * ok, the task's exception, or an error message naming the source.
     */
    override fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>) {
        val src_id = this.src_id!!

        val drvApi = GooglRestApi.buildGooglRestApi(context, src_id)
        if (drvApi != null) {
            callBack.done(Rslt.ok())
            return
        }

        val options: GoogleSignInOptions = GoogleSignIn.getSignInOptions(src_id)
        val gsc = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(context, options)

        gsc.silentSignIn().addOnCompleteListener(object : OnCompleteListener<GoogleSignInAccount> {
            override fun onComplete(task: Task<GoogleSignInAccount>) {
                if (task.isSuccessful) {
                    callBack.done(Rslt.ok())
                } else if (task.exception != null) {
                    callBack.done(Rslt.ex(task.exception!!))
                } else {
                    callBack.done(Rslt.err("Drive log in error $src_id"))
                }
            }

        })
    }
    /**
     * A file that does not exist yet is created under pid; an existing one is updated by its id in
     * path. A zero-length new file is created with metadata only, so no uploader is attached and
     * no progress is reported; an update always sends the media but hooks progress only when the
     * length is above zero.
     */
    override fun upload(inFile: java.io.File, progressListener: ProgressListener): Rslt {
        try {
            selfRetrieve()
            val fileMetadata = File().setName(name)
            val mimeType = fileMetadata.mimeType
            val mediaContent = FileContent(mimeType, inFile)
            var cre: Drive.Files.Create? = null
            var upd: Drive.Files.Update? = null
            var updLstnr: MediaHttpUploader? = null
            val fLen = inFile.length()

            if (!exists) {
                fileMetadata.parents = listOf(pid)
                if (fLen > 0) {
                    cre = getApi().drive.files().create(fileMetadata, mediaContent)
                    updLstnr = cre.mediaHttpUploader
                } else {
                    cre = getApi().drive.files().create(fileMetadata)
                }
            } else {
                upd = getApi().drive.files().update(path, fileMetadata, mediaContent)
                if (fLen > 0) updLstnr = upd.mediaHttpUploader
            }
            // Converts uploader states into the shared listener: in progress sends bytes sent and
            // a percentage (progress 0.42 gives 42), complete sends 0 and 100, and any other state
            // sends 0 and 0.
            updLstnr?.apply {
                this.progressListener = object : MediaHttpUploaderProgressListener {
                    override fun progressChanged(uploader: MediaHttpUploader) {
                        when (uploader.uploadState) {
                            MediaHttpUploader.UploadState.MEDIA_IN_PROGRESS -> {
                                progressListener.onProgress(
                                    uploader.numBytesUploaded,
                                    (uploader.progress * 100).toInt()
                                )
                            }
                            MediaHttpUploader.UploadState.MEDIA_COMPLETE -> {
                                progressListener.onProgress(0, 100)
                            }
                            else -> {
                                progressListener.onProgress(0, 0)
                            }
                        }
                    }
                }
                // Files above 262144 bytes switch to resumable upload in chunks of that size; a
                // 1,000,000 byte file goes as three full chunks plus one of 213568 bytes, while
                // smaller files keep the single direct request.
                if (fLen > 262144) {
                    isDirectUploadEnabled = false
                    chunkSize = 262144
                }
            }
            if (cre != null) {
                // Only the fields in fieldSet1 are returned; setFile then moves path to the new
                // id, so later calls address the stored file rather than the name-based path.
                val file = cre.setFields(GooglRestApi.fieldSet1).execute()
                setFile(file)
            }
            if (upd != null) {
                val file = upd.setFields(GooglRestApi.fieldSet1).execute()
                setFile(file)
            }
            // Drops the parent's cached listing so the next folder read sees the created or
            // updated file.
            clearFolderCache(pid)
            return Rslt.ok(this)
        } catch (ex: Throwable) {
            Util.log(ex)
            return Rslt.ex(ex)
        }
    }
    /**
     * Does nothing if the folder already exists. Otherwise it creates it under pid, stores the new
     * id in path, and re-reads it, so a "parentId/name" path becomes a plain id and the full
     * metadata is loaded through the single-segment branch of selfRetrieve.
     */
    override fun createFolder() : Rslt {
        try {
            selfRetrieve()
            if (exists == false) {
                val fileMetadata = File()
                    .setName(name)
                    .setMimeType(GooglRestApi.mimeType_Folder)
                    .setParents(listOf(pid))
                val file = getApi().drive.files().create(fileMetadata).execute()
                path = file.id
                selfRetrieve()
                clearFolderCache(pid)
            }
            return Rslt.ok(this)
        } catch (ex : Throwable) {
            Util.log(ex)
            return Rslt.ex(ex)
        }
    }
    /**
     * Streams the file into a file named tempFile under Appl.cacheDir in 256 KiB chunks with
     * direct download off, so progress arrives per chunk. A missing file found beforehand returns
     * an error, but a 404 raised during the request returns ok with no data, so callers must check
     * the data.
     */
    override fun download(tempFile: String, progressListener: ProgressListener) : Rslt {
        try {
            selfRetrieve()
            if (!exists) {
                return Rslt.err("File does not exist for Download")
            }
            val req = getApi().drive.files().get(path)
            val dwnLstnr = req.mediaHttpDownloader
            dwnLstnr.apply {
                chunkSize = 262144
                isDirectDownloadEnabled = false
                this.progressListener = object : MediaHttpDownloaderProgressListener {
                    override fun progressChanged(downloader: MediaHttpDownloader) {
                        when (downloader.downloadState) {
                            MediaHttpDownloader.DownloadState.MEDIA_IN_PROGRESS -> {
                                progressListener.onProgress(
                                    downloader.numBytesDownloaded,
                                    (downloader.progress * 100).toInt()
                                )
                            }
                            MediaHttpDownloader.DownloadState.MEDIA_COMPLETE -> {
                                progressListener.onProgress(0, 100)
                            }
                            else -> {
                                progressListener.onProgress(0, 0)
                            }
                        }
                    }
                }
            }
            val tmp = java.io.File(Appl.cacheDir, tempFile)
            // use closes the output stream even when the download throws.
            FileOutputStream(tmp).use { outStream -> req.executeMediaAndDownloadTo(outStream) }
            return Rslt.ok(tmp)
        } catch (e: Throwable) {
            if (e is GoogleJsonResponseException) {
                val err = e.details
                if (err.code == 404) {
                    return Rslt.ok()
                }
            }
            Util.log(e)
            return Rslt.ex(e)
        }
    }
    /**
     * An absent file counts as deleted. A non-empty folder with deleteContent false is only logged
     * and still reported ok, so rc 0 does not prove that anything was removed. Otherwise the
     * parent cache is cleared, the item is deleted, and selfRetrieve refreshes exists, where a 404
     * lookup sets it to false.
     */
    override fun delete(deleteContent: Boolean): Rslt {
        try {
            selfRetrieve()
            if (!exists) return Rslt.ok()
            if (isFolder && !deleteContent) {
                if (!isEmpty()) {
                    Util.log("Folder $path is not empty")
                    return Rslt.ok()
                }
            }
            clearFolderCache(pid)
            getApi().drive.files().delete(path).execute()
            selfRetrieve()
            return Rslt.ok()
        } catch(e : Throwable) {
            Util.log(e)
            return Rslt.ex(e)
        }
    }

    override fun list(): Rslt {
        return list(GooglRestApi.fieldSet2)
    }
    /**
     * The root path "/" lists items in 'root' plus those shared with me; any other path is treated
     * as a folder id, so path "abc" gives "not trashed and 'abc' in parents".
     */
    fun list(fields: String): Rslt {
        var qry = "not trashed "
        qry += if (path == "/") {
            "and ('root' in parents or sharedWithMe)"
        } else {
            "and '$path' in parents"
        }
        return list(qry, fields)
    }
    /**
     * Passes a failing query result through unchanged; otherwise each Drive File becomes a child
     * DriveFile of this folder.
     */
    fun list(qry : String, fields : String): Rslt {
        val files = ArrayList<DriveFile>()
        val rslt = getApi().query(qry, fields)
        if (rslt.rc != 0) {
            return rslt
        }
        val dfiles = rslt.data as ArrayList<File>
        dfiles.forEach {
            files.add(DriveFile(this, it))
        }
        return Rslt.ok(files)
    }
    /**
     * Uses the same parent filter as list, narrowed to the folder MIME type.
     */
    override fun folderList(): Rslt {
        var qry = "not trashed and mimeType = '" + GooglRestApi.mimeType_Folder + "' "
        qry += if (path == "/") {
            "and ('root' in parents or sharedWithMe)"
        } else {
            "and '$path' in parents"
        }
        return list(qry, GooglRestApi.fieldSet2)
    }

    /**
     * Returns the metadata map when the item exists, or ok with no data when it does not.
     */
    override fun fileInfo() : Rslt {
        selfRetrieve()
        return if (exists) Rslt.ok(buffData) else Rslt.ok()
    }

    /**
     * Keys the children by name; Drive allows duplicate names in one folder, so a later entry
     * replaces an earlier one with the same name.
     */
    override fun listAsMap(): Rslt {
        val rslt = list(GooglRestApi.fieldSet1)
        if (rslt.rc != 0) {
            return rslt
        }
        val dfiles = rslt.data as ArrayList<DriveFile>
        val resp = HashMap<String, DriveFile>()
        dfiles.forEach {
            resp[it.name!!] = it
        }
        return Rslt.ok(resp)
    }
    /**
     * A page size of 1 is enough to tell whether any non-trashed child exists. A 404 falls through
     * to false, and other Drive errors are rethrown.
     */
    fun isEmpty(): Boolean {
        try {
            val qry = "not trashed and '$path' in parents"
            val flst = getApi().drive.files().list().setSpaces(getApi().spaces).setCorpora("user").setPageSize(1)
                .setQ(qry).execute().files
            if (flst == null || flst.size == 0) {
                return true;
            }
            return false
        } catch (ge: GoogleJsonResponseException) {
            val err = ge.details
            if (err.code != 404) {
                throw ge
            }
        }
        return false
    }
    /**
     * Looks up a child of pid by name and loads it with setFile; on no match or a 404 only exists
     * changes. Backslashes are escaped before quotes, so the backslash added for a quote is not
     * doubled: O'Neil becomes O\'Neil.
     */
    fun retrieveByName(myName: String) {
        try {

            var nm = myName.replace("\\", "\\\\").replace("'", "\\'") //escape \ and '
            val qry = "not trashed and name = '$nm' and '$pid' in parents"
            val flst = getApi().drive.files().list().setSpaces(getApi().spaces).setCorpora("user").setPageSize(1)
                .setFields("files(${GooglRestApi.fieldSet1})").setQ(qry).execute().files
            if (flst == null || flst.size == 0) {
                exists = false
            } else {
                setFile(flst[0])
            }
        } catch (ge: GoogleJsonResponseException) {
            val err = ge.details
            if (err.code == 404) {
                exists = false
            } else {
                throw ge
            }
        }
    }
    /**
     * A one-segment path is fetched directly as an id. "p1/a.txt" sets pid to p1 and name to
     * a.txt, then searches by name with the same escaping as retrieveByName. A 404 or an empty
     * result sets exists to false, and other Drive errors propagate to the caller.
     */
    fun selfRetrieve() {
        try {
            // path is either a file id or "parentId/name"
            val spl = path.split('/')
            if (spl.size == 1) {
                val o = getApi().drive.files().get(path).setFields(GooglRestApi.fieldSet3).execute()
                setFile(o)
            } else {
                pid = spl[0]
                name = spl[1]
                var myName = spl[1]
                myName = myName.replace("\\", "\\\\").replace("'", "\\'") //escape \ and '
                val qry = "not trashed and name = '$myName' and '$pid' in parents"
                val flst = getApi().drive.files().list().setSpaces(getApi().spaces).setCorpora("user").setPageSize(1)
                    .setFields("files(${GooglRestApi.fieldSet3})").setQ(qry).execute().files
                if (flst == null || flst.size == 0) {
                    exists = false
                } else {
                    setFile(flst[0])
                }
            }
        } catch (ge: GoogleJsonResponseException) {
            val err = ge.details
            if (err.code == 404) {
                exists = false
            } else {
                throw ge
            }
        }
    }

    /**
     * Fetches the map's thumbnailLink with a plain GET. On HTTP 200 it returns the open input
     * stream and leaves the connection open for the caller; otherwise it disconnects and returns
     * the error text, which is also returned when the map has no link.
     */
    override fun getThumbnail(map : HashMap<String,Any>): Rslt  {
        val url = Util.getStr(map, "thumbnailLink")
        if (url != null) {
            val u = URL(url)
            val h = u.openConnection() as HttpURLConnection
            h.requestMethod ="GET"
            if (h.responseCode == HttpURLConnection.HTTP_OK) {
                val inp = h.inputStream
                return Rslt.ok(inp)
            }
            h.disconnect()
        }
        return Rslt.err("Not implemented")
    }

    /**
     * The parent id is updated only when the response includes parents, and size only when it
     * includes size, because which fields appear depends on the requested field set. The type
     * follows the MIME type: the folder type, then the image/, video/ and audio/ prefixes, then
     * PDF, else Other.
     */
    private fun setFile(file: File) {
        drvFile = file
        path = file.id
        if (file.get("parents")!= null) {
            pid = file.parents[0]
        }
        exists = true
        name = file.name
        val mimeType = file.mimeType
        fileType = if (mimeType == GooglRestApi.mimeType_Folder) {
            FileType.Folder.value
        } else {
            if (mimeType.startsWith("image/"))
                FileType.Image.value
            else if (mimeType.startsWith("video/"))
                FileType.Video.value
            else if (mimeType.startsWith("audio/"))
                FileType.Audio.value
            else if (mimeType == "application/pdf")
                FileType.PDF.value
            else
                FileType.Other.value

        }
        // DateTime.value is milliseconds since the epoch.
        modifiedTime = file.modifiedTime.value
        if (file.get("size")  != null) {
            size = file.getSize()
        }
    }

    /**
     * Deletes the row keyed by the folder id from the drive_fldr_cache table. Any failure is
     * swallowed, so a cache problem never fails the file operation that called it.
     */
    private fun clearFolderCache(id: String?) {
        if (id != null) {
            try {
                val tbl = getDb(getApi().context).tbl("drive_fldr_cache", arrayOf("ts"))
                tbl.del(id)
            } catch (ex: Throwable) {}
        }
    }

    /**
     * Converts the last loaded metadata into the map form that GooglRestApi.toMap produces for
     * this source.
     */
    override val buffData: Any? get() {
        val dfile = drvFile ?: return null
        return GooglRestApi.toMap(dfile, src_id!!)
    }

    /**
     * Nothing to set here, because getApi looks up the client for src_id on every call.
     */
    override fun setApi() {}

}
