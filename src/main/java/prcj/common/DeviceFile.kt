/*
 * Wraps a java.io.File on local storage in the shared BaseFile interface, so local files can be
 * listed, inspected, written, deleted, given new folders or turned into thumbnails. The
 * two-argument constructor, and setApi after a bare construction with path set, bind the file and
 * call setVals, which copies its current state into the inherited fields. Writes, deletes and
 * folder creation go through DocFile helpers using the context, then call setVals again so cached
 * fields match the disk. Most methods need context set first, since they dereference it with !!.
 */
package prcj.common

import android.content.Context

import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream

class DeviceFile : BaseFile {
    /**
     * Set by the two-argument constructor or by setApi; reading it before either throws
     * UninitializedPropertyAccessException.
     */
    lateinit var file: File
    override val src_type: Int
        get() = FileSrcType.Device.value

    /**
     * Local storage needs no sign-in, so success is reported at once.
     */
    override fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>) {
        callBack.done(Rslt.ok())
    }

    override fun listAsMap(): Rslt {
        val rslt = list()
        if (rslt.rc != 0) {
            return rslt
        }
        // Only reached when list succeeded; the root-with-SD-card branch yields maps, each listed
        // here as the DeviceFile of its path under its own name.
        val alst = rslt.data as ArrayList<*>
        // A HashMap keeps only the last entry for a repeated name.
        val mapAns = HashMap<String, DeviceFile>()

        for (obj in alst) {
            if (obj is Map<*, *>) { mapAns[obj["name"] as String] = DeviceFile(context!!, File(obj["path"] as String)); continue }
            obj as DeviceFile
            val name = obj.name as String
            mapAns[name] = obj
        }
        return Rslt.ok(mapAns)
    }

    /**
     * Leaves file and context unset; the caller must set context and path, then call setApi before
     * any other method.
     */
    constructor()

    constructor(cntxt: Context, fl: File) : this() {
        context = cntxt
        file = fl
        setVals()
    }


    /**
     * Snapshot of the file's state; for a missing file, size and modifiedTime keep whatever values
     * they already had, and fileType comes from the name alone.
     */
    fun setVals() {
        exists = file.exists()
        name = file.name
        path = file.path
        parent = file.parent

        if (exists) {
            size = file.length()
            modifiedTime = file.lastModified()
            fileType = Util.getFileType(file)
        } else {
            fileType = Util.getFileType(file.name)
        }
    }

    /**
     * Reads the disk live rather than the cached fields; a missing file gives 0 for size and
     * modifiedTime.
     */
    override val buffData: Any
        get() {
            val buff = HashMap<String, Any>()
            buff["name"] = file.name
            buff["path"] = file.path
            buff["fileType"] = Util.getFileType(file)
            buff["size"] = file.length()
            buff["modifiedTime"] = file.lastModified()
            buff["src_type"] = FileSrcType.Device.value
            return buff
        }


    override fun list(): Rslt {
        // At the root, offer phone and SD card storage as entries when an SD card is present
        if (path == "/") {
            // With no SD card the root is rewritten to primary storage and this object's path
            // keeps that value afterwards.
            if (DocFile.SDCard == null) {
                path = DocFile.PrimaryStorage!!
            } else {
                val alst = ArrayList<Any>()

                var buff = HashMap<String, Any>()
                buff["name"] = "Phone"
                buff["path"] = DocFile.PrimaryStorage!!
                buff["fileType"] = FileType.Folder.value
                buff["src_type"] = FileSrcType.Device.value
                alst.add(buff)

                buff = HashMap()
                buff["name"] = "SD Card"
                buff["path"] = DocFile.SDCard!!
                buff["fileType"] = FileType.Folder.value
                buff["src_type"] = FileSrcType.Device.value
                alst.add(buff)
                return Rslt.ok(alst)
            }

        }

        val folder = File(path)
        if (!folder.exists()) {
            return Rslt.err(folder.absolutePath + " not found")
        }

        val alst = ArrayList<DeviceFile>()
        // listFiles gives null for a non-directory or an I/O error, which is reported as an empty
        // list.
        val files = folder.listFiles()
        if (files == null) {
            return Rslt.ok(alst)
        }

        for (x in files) {
            alst.add(DeviceFile(context!!, x))
        }
        return Rslt.ok(alst)
    }

    override fun folderList(): Rslt {
        val folder = File(path)
        if (!folder.exists()) {
            return Rslt.err(folder.absolutePath + " not found")
        }

        val alst = ArrayList<DeviceFile>()
        // Same null handling as in list: a plain file or an unreadable folder gives an empty
        // result.
        val files = folder.listFiles() ?: return Rslt.ok(alst)

        for (dir in files) {
            if (!dir.isDirectory) {
                continue
            }
            val df = DeviceFile(context!!, dir)
            df.context = context
            alst.add(df)
        }
        return Rslt.ok(alst)
    }

    override fun fileInfo(): Rslt {
        // A missing file is still ok, just with no data.
        return if (file.exists()) Rslt.ok(buffData) else Rslt.ok()
    }

    /**
     * Rebuilds file from path, so path must already be set.
     */
    override fun setApi() {
        this.file = File(this.path)
        setVals()
    }

    override fun upload(inFile: File, progressListener: ProgressListener): Rslt {
        try {
            val inStream = inFile.inputStream()

            // The output stream comes from DocFile, not from file directly, so writes go through
            // its context-based handling.
            val outRslt = DocFile(context!!, file).getOutputStream()
            if (outRslt.rc != 0) {
                return outRslt
            }
            val outStream = outRslt.data as OutputStream

            inStream.use { outStream.use {
                inStream.copyTo(ProgressOutputStream(outStream, object : ProgressOutputStream.Monitor {
                    // Percent is 100 * bytes written / source length, e.g. 512 of 2048 bytes gives
                    // 25.
                    override fun done(len: Long) = progressListener.onProgress(len, (100 * len / inFile.length()).toInt())
                }))
            } }

            // Scanning lets media listings see the new file; setVals then picks up its new size
            // and time.
            Util.mediaScan(context!!, file.absolutePath)

            setVals()

            return Rslt.ok()
        } catch (ex: Exception) {
            return Rslt.ex(ex)
        }

    }


    /**
     * The local file is handed back as it is; nothing is copied.
     */
    override fun download(tempFile: String, progressListener: ProgressListener): Rslt {
        return Rslt.ok(file)
    }


    override fun delete(deleteContent: Boolean): Rslt {
        val rslt: Rslt
        // Refresh first so exists reflects the disk, not an older snapshot.
        setVals()

        if (!exists) {
            // Deleting something already gone counts as success.
            return Rslt.ok()
        }

        // A non-empty folder without deleteContent is only logged and still returns ok, so rc
        // alone does not show it was kept.
        if (isFolder && !deleteContent) {
            val fl = File(path).list()
            if (fl.isNotEmpty()) {
                Util.log("Folder $path is not empty")
                return Rslt.ok()
            }
        }

        try {
            rslt = if (isFolder) {
                DocFile.removeFolder(context!!, file.absolutePath)
            } else {
                DocFile.removeFile(context!!, file.absolutePath)
            }
            // Refresh so exists turns false after removal.
            setVals()
        } catch (ex: Exception) {
            return Rslt.ex(ex)
        }

        return rslt
    }

    override fun createFolder(): Rslt {
        val rslt = DocFile(context!!, file).mkdirs()

        if (rslt.rc == 0) {
            // Only a successful mkdirs refreshes the cached fields.
            setVals()
        }
        return rslt
    }

    override fun getThumbnail(map: HashMap<String, Any>): Rslt {
        val rslt = Util.extractThumbnail(path)
        if (rslt.rc != 0) {
            return rslt
        }

        // Thumbnail bytes are wrapped in a stream for the caller.
        return Rslt.ok(ByteArrayInputStream(rslt.data as ByteArray))
    }
}
