package prcj.common

import android.content.Context
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.LongSparseArray
import prcj.common.DocFile.Companion.onCard
import prcj.common.DocFile.Companion.PrimaryStorage
import prcj.common.DocFile.Companion.SDCard
import prcj.common.Util.extractThumbnail
import prcj.common.Util.getFileType
import prcj.common.Util.log
import prcj.common.Util.runOnThread
import java.io.File
import java.io.FileOutputStream

object Gallery {
    /**
     * thumbData is filled once by loadThumbData and is read by media ID; thumbMap grows each time
     * a listing finds a cached thumbnail, and getThumbnailUrl checks it first.
     */
    private var thumbData = LongSparseArray<String>()        // Key=mediaID Value=imagePath
    private var thumbMap = HashMap<String, String>()         // Key=filePath Value=thumbPath

    var EXTERNAL_FILES_URI: Uri = MediaStore.Files.getContentUri("external")
    var AUTHORITY_MEDIA: String = MediaStore.AUTHORITY

    /**
     * Get list of all folders.
     */
    fun getAllFolders(context: Context): Rslt {
        try {
            val folderList = ArrayList<String>()

            // Query for empty files, which are representative of folders
            val cursor = context.contentResolver.query(EXTERNAL_FILES_URI, arrayOf(MediaStore.Files.FileColumns.DATA), "_size = 0", null, null)
            if (cursor != null) {
                // Loop through the cursor and add results to list
                while (cursor.moveToNext()) {
                    val path = cursor.getString(0)
                    // This only drops rows whose full path starts with "."; hidden folders deeper
                    // in the tree are kept.
                    if (path.startsWith(".")) continue
                    val candidate = File(path)
                    if (candidate.exists() && candidate.isDirectory) {
                        folderList.add(path)
                    }
                }
                cursor.close()
            }
            return Rslt.ok(folderList)
        } catch (t: Throwable) {
            log(t)
            return Rslt.ex(t)
        }
    }

    /**
     * Get list of paths for root folders in gallery repository.
     */
    fun getRootFolders(context: Context): Rslt {
        try {
            val rootList = ArrayList<String>()
            // Query for empty files
            val cursor = context.contentResolver.query(EXTERNAL_FILES_URI, arrayOf(MediaStore.Files.FileColumns.DATA), "_size = 0", null, null)!!
            // Loop through the cursor and add root folders to return list
            while (cursor.moveToNext()) {
                val path = cursor.getString(0)
                val candidate = File(path)
                val candname = candidate.name
                // Hidden folders are skipped by their name, not by their full path.
                if (candname.startsWith(".")) continue         // Ignore hidden folders
                if (candidate.exists() && candidate.isDirectory) {
                    // list() returns null when the folder cannot be read, so only readable,
                    // non-empty folders are kept as roots.
                    if (candidate.list() != null) {
                        val content = candidate.list()
                        if (content != null && content.isNotEmpty()) {
                            rootList.add(path)
                        }
                    }
                }
            }
            cursor.close()
            rootList.sort()
            // Create return list, skipping paths that start with the last root added
            val returnList = ArrayList<String>()
            // The sentinel begins with a space, and media-store paths are absolute, so no path can
            // start with it; this lets the first sorted path always be kept.
            var lastRoot = " dummy "
            for (path in rootList) {
                // The list is sorted, so a nested folder sorts right after its parent and is
                // dropped because it lies under the parent's path; "/a/b2" is kept after "/a/b".
                if (!"$path/".startsWith("$lastRoot/")) {
                    returnList.add(path)
                    lastRoot = path
                }
            }
            return Rslt.ok(returnList)
        } catch (t: Throwable) {
            log(t)
            return Rslt.ex(t)
        }
    }

    /**
     * Get list of files for specified folder.
     * @param types: concatenation of one or more of:<br>
     * * I: Images
     * * V: Videos
     * * A: Audio
     * * O: Others
     * * F: Folders
     */
    fun fileList(context: Context, folderPath: String, types: String?): Rslt {
        try {
            /*
             * Determine the types of files to be returned.
             * If none were specified, we get all.
             */
            var typ = "IVAOF"
            // An empty or null type string means that every type is returned.
            if (types != null && types != "") typ = types
            val fileImg = typ.contains("I")
            val fileVid = typ.contains("V")
            val fileAud = typ.contains("A")
            val fileOth = typ.contains("O")
            val fileFld = typ.contains("F")
            /*
             * Get the ID of the specified folder.
             */
            val cursor1 = context.contentResolver.query(
                    EXTERNAL_FILES_URI,
                    arrayOf(MediaStore.Files.FileColumns._ID),
                    "_data = ?",
                    arrayOf(folderPath),
                    null) ?: return Rslt.err("Null cursor 1 $folderPath")
            var folderId = -1L
            // If several rows share the same path, the last ID read is the one used.
            while (cursor1.moveToNext()) {
                folderId = cursor1.getLong(0)
            }
            cursor1.close()
            if (folderId == -1L) {
                return Rslt.err("Entry not found for $folderPath")
            }
            /**
             * Cache thumbnails.
             */
            if (thumbData.size() == 0) {
                loadThumbData(context)
            }

            /*
             * Get the children of the folder specified by folderID.
             */
            val cursor2 = context.contentResolver.query(EXTERNAL_FILES_URI, arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA), "parent = $folderId", null, null)
                    ?: return Rslt.err("Null cursor 2 $folderPath")
            /*
             * Scan through the results and create return list.
             */
            val fileList = ArrayList<HashMap<String, Any>>()
            while (cursor2.moveToNext()) {
                val child_id = cursor2.getLong(0)
                val child_path = cursor2.getString(1)
                val child_file = File(child_path)
                // Rows for files that are gone from disk are left out.
                if (!child_file.exists()) continue
                val child_type = getFileType(child_file)
                /*
                 * Check to see whether this file is of a type to be included.
                 */
                if (child_type == FileType.Image.value && !fileImg) continue
                if (child_type == FileType.Video.value && !fileVid) continue
                if (child_type == FileType.Audio.value && !fileAud) continue
                if (child_type == FileType.Other.value && !fileOth) continue
                if (child_type == FileType.Folder.value && !fileFld) continue
                /*
                 * Include this entry for return
                 */
                val hm = HashMap<String, Any>()
                hm["name"] = child_file.name
                hm["path"] = child_path
                hm["fileType"] = child_type
                hm["size"] = child_file.length()
                hm["modifiedTime"] = child_file.lastModified()
                fileList.add(hm)
                /**
                 * Add to thumbnail cache if thumbnail is available
                 */
                if (child_type == FileType.Image.value || child_type == FileType.Video.value || child_type == FileType.Audio.value) {
                    val thumbPath = thumbData[child_id]
                    if (thumbPath != null) {
                        thumbMap[child_path] = thumbPath
                    }
                }
            }
            cursor2.close()
            /*
             * Return the list we have just created.
             */
            return Rslt.ok(fileList)
        } catch (t: Throwable) {
            log(t)
            // Unlike the folder queries, this returns err with only the message, not ex.
            return Rslt.err(t.message)
        }
    }

    /**
     * Get list of specified type.
     * @param fileType E.g. FileType.Image.value
     */
    fun getByType(context: Context, fileType: Int): Rslt {
        try {
            // For any other type, uri is null, and the "!!" below throws; the catch then turns
            // that into an err result.
            val uri: Uri? = when (fileType) {
                FileType.Image.value -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                FileType.Video.value -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                FileType.Audio.value -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                else -> null
            }
            if (thumbData.size() == 0) {
                loadThumbData(context)
            }
            val cursor = context.contentResolver.query(
                    uri!!,
                    arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                    null,
                    null,
                    null)!!
            val fileList = ArrayList<HashMap<String, Any>>()
            while (cursor.moveToNext()) {
                val child_id = cursor.getLong(0)
                val child_path = cursor.getString(1)
                val child_file = File(child_path)
                if (!child_file.exists()) continue
                val hm = HashMap<String, Any>()
                hm["name"] = child_file.name
                hm["path"] = child_path
                hm["fileType"] = fileType
                hm["size"] = child_file.length()
                hm["modifiedTime"] = child_file.lastModified()
                fileList.add(hm)
                val thumbPath = thumbData[child_id]
                if (thumbPath != null) {
                    thumbMap[child_path] = thumbPath
                }
            }
            cursor.close()
            return Rslt.ok(fileList)
        } catch (t: Throwable) {
            log(t)
            return Rslt.err(t.message)
        }
    }

    /**
     * Get file path for specified ContentUri.
     */
    fun getPathByUri(context: Context, uri: Uri): Rslt {
        try {
            var rc = Rslt.ok()
            val query = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            if (query != null) {
                while (query.moveToNext()) {
                    val path = query.getString(0)
                    // When several rows exist, the last path that exists on disk wins. If none
                    // exists, the result is ok with no data.
                    if (File(path).exists()) {
                        rc = Rslt.ok(path)
                    }
                }
                query.close()
            }
            return rc
        } catch (t: Throwable) {
            log(t)
            return Rslt.ex(t)
        }
    }

    /**
     * Load ThumbData.
     */
    private fun loadThumbData(context: Context) {
        try {
            // Images
            var cursor = context.contentResolver.query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Images.Thumbnails.IMAGE_ID,
                            MediaStore.Images.Thumbnails.DATA),
                    null,
                    null,
                    null)!!
            // A new array is made so that image and video thumbnails are merged into one fresh
            // index. A video ID that equals an image ID replaces the image entry.
            thumbData = LongSparseArray()
            while (cursor.moveToNext()) {
                thumbData.put(cursor.getLong(0), cursor.getString(1))
            }
            cursor.close()
            // Videos
            cursor = context.contentResolver.query(
                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Video.Thumbnails.VIDEO_ID,
                            MediaStore.Video.Thumbnails.DATA),
                    null,
                    null,
                    null)!!
            while (cursor.moveToNext()) {
                thumbData.put(cursor.getLong(0), cursor.getString(1))
            }
            cursor.close()
        } catch (t: Throwable) {
            log(t)
        }
    }

    /**
     * Get name of thumbnail file for media file.
     * This name is used to maintain an application cache of thumbnails.
     * @param path Path of source media file
     * @return Name of associated thumbnail file
     */
    fun getThumbName(path: String): String {
        val file = File(path)
        var fname = file.absolutePath
        // This throws if PrimaryStorage is null, even for a path that is on the card.
        if (fname.startsWith(PrimaryStorage!!)) {
            fname = fname.replace(PrimaryStorage!!, "P")
        } else if (onCard(fname)) {
            fname = fname.replace(SDCard!!, "S")
        }
        // The modification time is part of the name, so a changed file gets a new cache entry. For
        // example, with PrimaryStorage "/storage/emulated/0", the path
        // "/storage/emulated/0/DCIM/a.jpg" with mtime 1700 becomes "P_DCIM_a.jpg_1700".
        fname = fname.replace("/", "_") + "_" + file.lastModified()
        return fname
    }

    /**
     * Get URL of thumbnail associated with media file at `mainFile`.
     * @param mainFile Path of source media file
     * @param thumbFile Name of thumbnail file in the thumbnail cache
     * @return URL to be used with <img> tag
     */
    fun getThumbnailUrl(mainFile: String?, thumbFile: String): Rslt {
        var thumbUrl: String?
        if (mainFile == null) {
            // When mainFile is null, only the disk cache is checked; thumbMap and EXIF are not
            // used.
            thumbUrl = if (File(Appl.thumb_cache.toString() + "/" + thumbFile).exists()) {
                Appl.thumb_cache.toString() + "/" + thumbFile
            } else {
                return Rslt.ok()
            }
            return Rslt.ok(thumbUrl)
        }
        /*
         * If original file doesn't exist, return an empty result.
         */
        val file = File(mainFile)
        if (!file.exists()) return Rslt.ok()

        /*
         * Check to see whether we have already added thumbnail info
         * to our thumbnail map.
         */
        thumbUrl = thumbMap[mainFile]
        if (thumbUrl != null) {
            return Rslt.ok(thumbUrl)
        }
        // Both the thumbMap lookup and this cache check come before the slower EXIF read.
        if (File(Appl.thumb_cache.toString() + "/" + thumbFile).exists()) {
            return Rslt.ok(Appl.thumb_cache.toString() + "/" + thumbFile)
        }

        /*
         * Check to see whether an embedded thumbnail exists for this file.
         * If the thumbnail exists, create an URL for it and return that URL.
         */
        try {
            val ei = ExifInterface(mainFile)
            if (ei.hasThumbnail()) {
                val width = ei.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
                val length = ei.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)
                thumbUrl = "file:///exif$mainFile"
                if (width != 0) thumbUrl += "?wh=$width,$length"
            }
        } catch (t: Throwable) {
            return Rslt.ex(t)
        }
        // If there is no embedded thumbnail, thumbUrl is still null, so the result is an ok with
        // no data.
        return Rslt.ok(thumbUrl)
    }

    /**
     * Create a thumbnail for the file at the specified path.
     *
     */
    fun createThumbnail(main: MainActivity, deferId: String, file: String) {

        var path = file
        // Work runs off the caller's thread. The outcome always comes back through main.resolve
        // with deferId, including on failure.
        runOnThread {
            try {
                /*
                 * Strip leading slash from path.
                 */
                if (path.startsWith("/")) {
                    path = path.substring(1)
                }
                /*
                 * Determine  path to created thumbnail.
                 */
                val thumbPath = Appl.thumb_cache.path + "/" + getThumbName(path)
                /*
                 * If the thumbnail already exists, we just return.
                 */
                if (File(thumbPath).exists()) {
                    main.resolve(deferId, Rslt.ok())
                    return@runOnThread
                }
                /*
                 * Create the thumbnail.
                 */
                val thumbRslt = extractThumbnail(path)
                // A nonzero rc is passed straight back to the caller as the result.
                if (thumbRslt.rc != 0) {
                    main.resolve(deferId, thumbRslt)
                    return@runOnThread
                }
                /*
                 * Extraction of thumbnail was successful.
                 * Write the data to the thumbnail cache file.
                 */
                if (thumbRslt.data is ByteArray) {
                    val data = thumbRslt.data as ByteArray
                    FileOutputStream(thumbPath).use { fw -> fw.write(data) }
                    main.resolve(deferId, Rslt.ok())
                } else {
                    main.resolve(deferId, thumbRslt)
                }
            } catch (t: Throwable) {
                log(t)
                main.resolve(deferId, Rslt.err(t.message))
            }
        }
    }
}
