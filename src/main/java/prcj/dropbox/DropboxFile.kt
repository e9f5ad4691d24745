/*
 * Represents one path in a Dropbox account as a BaseFile and carries out each operation through
 * the Dropbox SDK files client, which it fetches again through DropboxApi on every use. Most
 * operations first call selfRetrieve, which copies server metadata into name, path, size, type and
 * exists. Operations that change the server call it again afterwards so the object shows the new
 * state. Children produced by listing share the parent's context and src_id and are filled
 * straight from the listing metadata. Upload, download, delete and createFolder log errors and
 * return them as Rslt.ex, while list, folderList, fileInfo, isEmpty and getThumbnail let
 * exceptions propagate.
 */
package prcj.dropbox

import com.dropbox.core.DbxException
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.files.DbxUserFilesRequests
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.FolderMetadata
import com.dropbox.core.v2.files.GetMetadataErrorException
import com.dropbox.core.v2.files.LookupError
import com.dropbox.core.v2.files.Metadata
import com.dropbox.core.v2.files.WriteMode

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date

import prcj.common.Appl
import prcj.common.BaseFile
import prcj.common.FileSrcType
import prcj.common.FileType
import prcj.common.JUtil
import prcj.common.ProgressListener
import prcj.common.Rslt
import prcj.common.Util

class DropboxFile() : BaseFile() {
    override val src_type: Int get() {
        return FileSrcType.Dropbox.value
    }

    val api: DropboxApi
        get() {
            // src_id must be set before any Dropbox call, because the !! throws otherwise.
            return DropboxApi.getDropboxApi(context, src_id!!)
        }

    val files: DbxUserFilesRequests
        get() {
            val dbxClient = api.sDbxClient
            return dbxClient.files()
        }

    /**
     * for getting the file corresponding to a represented path string
     */
    constructor(parentFile: DropboxFile, path: String) : this() {
        this.context = parentFile.context
        this.src_id = parentFile.src_id
        this.path = path
    }

    override fun setApi() {
        // The Dropbox API addresses the root folder as an empty path rather than "/".
        if (path.equals("/")) {
            path = ""
        }
    }


    override fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>) {
        callBack.done(Rslt.ok())
    }

    override fun upload(inFile: File, progressListener: ProgressListener): Rslt {
        try {
            // The upload goes to path itself, so path must already name the destination file; name
            // keeps the local file name unless server metadata replaces it.
            this.name = inFile.name
            selfRetrieve()
            // OVERWRITE replaces any existing file at path, and the local last-modified time is
            // sent as the client-modified date.
            val uploader =
                files.uploadBuilder(path).withClientModified(Date(inFile.lastModified()))
                    .withMode(WriteMode.OVERWRITE).start()
            FileInputStream(inFile).use { inStream -> uploader.uploadAndFinish(
                inStream,
                IOUtil.ProgressListener { bytesWritten ->
                    val size = inFile.length()
                    // A zero-length file is divided by 1 so the percentage cannot divide by zero;
                    // for a nonzero size, 512 of 2048 bytes gives 25.
                    val total = if (size == 0L) 1L else size
                    val prc = (100 * bytesWritten / total).toInt()
                    progressListener.onProgress(bytesWritten, prc)
                }
            ) }
            // Refreshes the object to pick up the size and modified time that the server recorded.
            selfRetrieve()
            return Rslt.ok()
        } catch (t: Throwable) {
            Util.log(t)
            return Rslt.ex(t)
        }
    }

    override fun download(tempFile: String, progressListener: ProgressListener): Rslt {
        try {
            selfRetrieve()
            if (!exists) {
                return Rslt.err("File does not exist for Download")
            }

            val downloader = files.downloadBuilder(path).start()
            // The download is written into Appl.cacheDir under the given name, and the resulting
            // File is returned in the Rslt.
            val file = File(Appl.cacheDir, tempFile)
            FileOutputStream(file).use { outStream -> downloader.download(outStream, IOUtil.ProgressListener { bytesDownloaded ->
                val prc = (100 * bytesDownloaded / size).toInt()
                progressListener.onProgress(bytesDownloaded, prc)
            }) }
            return Rslt.ok(file)
        } catch (t: Throwable) {
            Util.log(t)
            return Rslt.ex(t)
        }
    }

    override fun delete(deleteContent: Boolean): Rslt {
        try {
            selfRetrieve()
            // Deleting a path that does not exist counts as success.
            if (!this.exists) {
                return Rslt.ok()
            }
            if (this.isFolder && !deleteContent) {
                // A non-empty folder without deleteContent is left in place and still reports ok;
                // only the log records it.
                if (!isEmpty) {
                    Util.log("Folder $path is not empty")
                    return Rslt.ok()
                }
            }
            files.deleteV2(path)
            // After the delete, selfRetrieve meets NOT_FOUND and sets exists to false instead of
            // throwing.
            selfRetrieve()
            return Rslt.ok()
        } catch (t: Throwable) {
            Util.log(t)
            return Rslt.ex(t)
        }

    }

    override fun createFolder(): Rslt {
        try {
            selfRetrieve()
            // Anything already at path, including a file, is returned unchanged.
            if (!exists) {
                files.createFolderV2(path).metadata
                selfRetrieve()
                return Rslt.ok(this)
            }
            return Rslt.ok(this)
        } catch (t: Throwable) {
            Util.log(t)
            return Rslt.ex(t)
        }

    }

    override fun list(): Rslt {
        val fileList = ArrayList<DropboxFile>()
        // Follows the cursor page by page until hasMore is false, so large folders are fully
        // listed.
        var result = files.listFolderBuilder(this.path).start()
        while (true) {
            for (metadata in result.entries) {
                val childPath = metadata.pathDisplay
                val childFile = DropboxFile(this, childPath)
                // The child is filled from the listing entry, so no extra metadata request is
                // made.
                childFile.setFile(metadata)
                fileList.add(childFile)
            }
            if (!result.hasMore) {
                return Rslt.ok(fileList)
            }
            result = files.listFolderContinue(result.cursor)
        }
    }

    override fun folderList(): Rslt {
        val fileList = ArrayList<DropboxFile>()
        var result = files.listFolderBuilder(this.path).start()
        while (true) {
            for (metadata in result.entries) {
                // Only folder entries are kept.
                if (metadata is FolderMetadata) {
                    val childPath = metadata.pathDisplay
                    val childFile = DropboxFile(this, childPath)
                    childFile.setFile(metadata)
                    fileList.add(childFile)
                }
            }
            if (!result.hasMore) {
                return Rslt.ok(fileList)
            }
            result = files.listFolderContinue(result.cursor)
        }
    }

    override fun fileInfo(): Rslt {
        selfRetrieve()
        if (exists) {
            return Rslt.ok(buffData)
        }
        // A missing path gives ok with no data.
        return Rslt.ok()
    }

    override fun listAsMap(): Rslt {
        val o = list()
        if (o.rc != 0) {
            return o
        }
        val fileList = o.data as ArrayList<DropboxFile>
        val map = HashMap<String, DropboxFile>()

        for (df in fileList) {
            val name = df.name as String
            // Entries that share a name replace earlier ones in the map.
            map[name] = df
        }
        return Rslt.ok(map)
    }

    val isEmpty: Boolean
        @Throws(DbxException::class)
        get() {
            // Only the first page is read; the result is true when that page has no entries.
            val result = files.listFolderBuilder(this.path).start()
            return result.entries.size == 0
        }


    fun selfRetrieve() {
        try {
            val metaData = files.getMetadata(
                path
            )
            if (metaData != null) {
                setFile(metaData)
            }
        } catch (e: GetMetadataErrorException) {
            // exists is cleared for any metadata error, but only NOT_FOUND is absorbed and all
            // other errors are rethrown; other fields keep their earlier values.
            exists = false
            if (e.errorValue.pathValue != LookupError.NOT_FOUND) {
                throw e
            }
        }
    }

    @Throws(DbxException::class)
    override fun getThumbnail(map: HashMap<String, Any>): Rslt {
        val thumbnail = files.getThumbnail(path)
        // The stream is returned unread, so the caller must consume and close it.
        val inputStream = thumbnail.inputStream
        return Rslt.ok(inputStream)
    }

    private fun setFile(metaData: Metadata) {
        exists = true
        this.name = metaData.name
        this.path = metaData.pathDisplay
        // The parent comes from the path, e.g. "/a/b.txt" gives "/a".
        this.parent = File(path).parent
        if (metaData is FileMetadata) {
            this.modifiedTime = metaData.serverModified.time
            this.size = metaData.size
            // Files get the modified time, size and a type derived from the name; folders only get
            // the folder type, and their size and modifiedTime keep whatever they held.
            this.fileType = Util.getFileType(this.name!!)
        } else if (metaData is FolderMetadata) {
            this.fileType = FileType.Folder.value
        }
    }

    override val buffData: Any get() {
        val data = HashMap<String, Any?>()
        data.put("name", name as String)
        data.put("path", path)
        data.put("modifiedTime", modifiedTime)
        data.put("size", size)
        data.put("exists", exists)
        data.put("fileType", fileType)
        data.put("src_type", FileSrcType.Dropbox.value)
        data.put("src_id", src_id)
        return data
    }
}
