/*
 * Writes, creates and deletes files and folders, sending paths that fall under the removable card
 * through Storage Access Framework DocumentFile trees and all other paths through java.io.File.
 * init must run first: it fills StorageDirectories, which getSDCardPath reads, and sets SDCard, on
 * which onCard decides the route for every operation. For card paths, docStructure resolves the
 * path against the longest granted tree URI stored in the "SDCardPermission" map, and createFile,
 * mkdirs and the removal methods act on its last node or that node's parent. Results come back as
 * Rslt values, and most write, copy and remove methods wrap thrown exceptions into them.
 */
package prcj.common

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Collections
import java.util.regex.Pattern

/**
 * Binds one absolute path to a context; every instance method forwards to the companion with that
 * path, so reassigning path redirects later calls.
 */
class DocFile(var context:Context,file:File) {
  var path:String = file.absolutePath

  fun getOutputStream():Rslt = DocFile.getOutputStream(context,path)
  fun mkdirs():Rslt = DocFile.mkdirs(context,path)
  /**
   * Writing zero bytes creates the file when it is missing.
   */
  fun write():Rslt = DocFile.writeFile(context,path,ByteArray(0))
  fun write(bytes:ByteArray):Rslt = DocFile.writeFile(context,path,bytes)
  fun write(iStream:InputStream):Rslt = DocFile.writeFile(context,path,iStream)

  companion object {
    // Fallback storage roots used when nothing better is known; getSDCardPath also skips
    // candidates listed here.
    private val physicalPaths = arrayListOf(
        "/storage/sdcard1",
        "/storage/extsdcard",
        "/storage/sdcard0/external_sdcard",
        "/mnt/extsdcard",
        "/mnt/sdcard/external_sd",
        "/mnt/external_sd",
        "/mnt/media_rw/sdcard1",
        "/removable/microsd",
        "",
        "/storage/external_SD",
        "",
        "/storage/removable/sdcard1",
        "/data/sdext",
        "/data/sdext2",
        "/data/sdext3",
        "/data/sdext4",
        "/sdcard1",
        "/sdcard2",
        "",
        "",
        ""
    )

    var StoragePrefix = "content://com.android.externalstorage.documents/tree/"
    var PrimaryStorageUrl = StoragePrefix+"primary:"
    var SDCardUrl:String? = null
    // Copies SDCardUrl when the companion loads, so it stays null until init assigns it.
    var DocRootUrl = SDCardUrl
    var SDCard:String? = null
    var PrimaryStorage:String? = null
    // Reading this before init throws, and getSDCardPath reads it.
    lateinit var StorageDirectories:Array<String>

    fun init(context: Context) {
      try {
        // Must come before getSDCardPath, which filters this array.
        StorageDirectories = getStorageDirectories(context)
        PrimaryStorage = Environment.getExternalStorageDirectory().canonicalPath
        SDCard = getSDCardPath()
        if (SDCard == "") SDCard = null
        SDCard?.let{
          // Builds the tree URL from the card folder's last name, so "/storage/ABCD-1234" gives
          // the prefix plus "ABCD-1234:".
          SDCardUrl = StoragePrefix+File(it).name+":"
          DocRootUrl = DocumentFile.fromTreeUri(context, Uri.parse(SDCardUrl))!!.uri.toString()
          // The slash is added only after the URL is built, so File(it).name above still sees the
          // bare folder name.
          if (!SDCard!!.endsWith("/")) SDCard += "/"
        }
        PrimaryStorage?.let{
          if (!it.endsWith("/")) PrimaryStorage += "/"
        }
      } catch (exp:Throwable) {
        Util.log(exp)
      }
    }

    // False before init or when no card was found; because SDCard ends in "/", the card root
    // itself without a slash is not counted as on the card.
    fun onCard(path:String):Boolean = SDCard?.let{
      path.startsWith(it)
    }?:false

    // Returns null when no permission map exists or no granted key prefixes pth; otherwise element
    // 0 is the tree root and each later element is the DocumentFile found for one path segment, or
    // that segment's name when it was not found.
    private fun docStructure(context: Context, pth:String, createParent:Boolean):Array<Any?>? {
      // DocRoot..[DocDir,DocFile,String]..DocDne|DocDir|DocFile
      //    or
      // DocRoot..[DocDir,DocFile,String]..[String,DocDir,DocFile]
      //    or
      // [null]
      val sdCardPermission = getDb(context).ctrl.getAsMap("SDCardPermission") ?: return null

      // Longest permitted tree path that prefixes pth
      var key:String? = null
      // The longest matching key wins: with keys "/storage/X" and "/storage/X/Music", the path
      // "/storage/X/Music/a.mp3" resolves from the second.
      for (ky in sdCardPermission.keys)
        if (pth.startsWith(ky) && (key === null || ky.length > key.length))
          key = ky
      if (key === null) return null

      var docRoot = DocumentFile.fromTreeUri(context, Uri.parse(sdCardPermission.get(key) as String))
      if (pth == key) return arrayOf(docRoot)
      var docInfo:Array<Any?>
      // Skips the key and the separator character after it.
      var spath = pth.substring(key.length+1).split(*charArrayOf())
      docInfo = arrayOfNulls<Any>(spath.size + 1)
      docInfo[0] = docRoot
      spath.forEachIndexed { ix, path ->
        var fld = docRoot?.findFile(path)
        // Only intermediate segments are created; the last one is left for the caller to create as
        // a file or folder.
        if (fld == null && createParent && ix < spath.size - 1)
          fld = docRoot!!.createDirectory(path)
        docRoot = fld
        docInfo[ix + 1] =  fld ?: path
        // A missing node or a file ends the walk, so every later segment is stored only as its
        // name.
        if (docRoot === null || !docRoot!!.isDirectory) {
          docRoot = null
        }
      }
      return docInfo
    }

    private fun docFileFromPath(context: Context,path:String):DocumentFile? {
      // Throws when no granted tree covers the path; gives null when the last segment is still an
      // unresolved name.
      val docInfo = docStructure(context,path,false)!!
      if (docInfo.isEmpty()) return null
      return docInfo[docInfo.size-1] as? DocumentFile
    }

    fun fileInfo(path:String):Rslt {
      val file = File(path)
      // A missing file is reported as success with no data.
      if (!file.exists()) return Rslt.ok()
      val rslt = hashMapOf(
          "name" to file.name,
          "path" to file.path,
          "fileType" to Util.getFileType(file),
          "size" to file.length(),
          "modifiedTime" to file.lastModified())
      return Rslt.ok(rslt)
    }

    private fun mkOutputStream(context:Context, path:String):Rslt {
      try {
        // Passing true lets missing parent folders be created before the file.
        var rslt = createFile(context,path,true)
        if (rslt.rc != 0) return rslt
        var documentFile = rslt.data as DocumentFile?
        return Rslt.ok(context.contentResolver.openOutputStream(documentFile!!.uri))
      }catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
    }
    fun getOutputStream(context: Context,path:String):Rslt {
      try {
        // Card paths go through the content resolver; other paths use FileOutputStream, which
        // truncates an existing file and fails when the parent folder is missing. The caller owns
        // the returned stream and must close it.
        val outputStream = if (onCard(path)) {
          var rslt = mkOutputStream(context,path)
          if (rslt.rc == 0) rslt.data as OutputStream else return rslt
        } else {
          FileOutputStream(path)
        }
        return Rslt.ok(outputStream)
      } catch (exp:Throwable) {
        return Rslt.ex(exp)
      }
    }
    fun writeFile(context:Context,path:String,bytes:ByteArray):Rslt {
      try {
        val rslt = getOutputStream(context,path)
        if (rslt.rc != 0) return rslt
        val outputStream = rslt.data as OutputStream?
        outputStream!!.use { it.write(bytes) }
        Util.mediaScan(context,path)
      }catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
      return Rslt.ok()
    }
    fun writeFile(context:Context,path:String,iStream:InputStream):Rslt {
      try {
        // The outer use closes the input stream even on the early return below, since use is
        // inline and its cleanup still runs.
        iStream.use {
          val rslt = getOutputStream(context,path)
          if (rslt.rc != 0) return rslt
          (rslt.data as OutputStream).use { outputStream ->
            val bsize = 1024*1024
            var bbuf = ByteArray(bsize)
            while (true) {
              val bys = iStream.read(bbuf)
              // Copies in 1 MiB chunks and stops at the first read that returns zero or less.
              if (bys <= 0) break
              outputStream.write(bbuf, 0, bys)
            }
          }
        }
        Util.mediaScan(context,path)
      }catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
      return Rslt.ok()
    }

    fun mkdirs(context:Context,path:String):Rslt {
      if (!onCard(path)) {
        val folder = File(path)
        folder.mkdirs()
        // Success is judged by the folder existing afterwards, so an already existing folder also
        // counts as created.
        if (folder.exists() && folder.isDirectory)
          return Rslt.ok()
        Util.log("Create directory failed "+path)
        return Rslt.err("Create directory failed")
      }
      // Passing true creates missing intermediate folders; only the last segment may still be
      // absent.
      var docInfo = docStructure(context,path,true) ?: return Rslt.err("Create folder failed "+path)
      var dirf = docInfo[docInfo.size - 1]
      if (dirf is DocumentFile && dirf.isDirectory)
        return Rslt.ok(dirf)
      var dirDoc:DocumentFile? = null
      (docInfo[docInfo.size - 2] as? DocumentFile)?.let{ dirDoc = it.createDirectory(dirf as String) }
      return if (dirDoc !== null && dirDoc!!.exists())
        Rslt.ok(dirDoc) else {
        Rslt.err("Create folder failed "+path)
      }
    }
    private fun createFile(context:Context, filePath:String, parentOnly:Boolean):Rslt {
      // Throws when no granted tree covers the path; mkOutputStream catches that.
      var docInfo = docStructure(context,filePath,parentOnly)!!
      var df = docInfo[docInfo.size - 1]
      // An existing file is reused rather than created again.
      if (df is DocumentFile && df.isFile) return Rslt.ok(df)
      var fileDoc: DocumentFile? = null
      (docInfo[docInfo.size - 2] as? DocumentFile)?.let{
        val fname = df as String
        fileDoc = it
            .createFile(Util.getMimeType(fname)!!,fname)
      }
      return if (fileDoc !== null && fileDoc!!.exists())
        Rslt.ok(fileDoc) else {
        Rslt.err("Create file failed "+filePath)
      }
    }
    fun removeFile(context:Context, filePath: String):Rslt {
      try {
        if (!DocFile.onCard(filePath)) {
          // Fails only when delete returns false and the file still exists, so a missing file
          // counts as removed.
          if (!File(filePath).delete() && File(filePath).exists()) return Rslt.err("Delete failed "+filePath)
          Util.mediaScanDelete(context,filePath)
          return Rslt.ok()
        }
        var fileDoc = docFileFromPath(context, filePath)
        fileDoc?.let {
          // A missing entry, or one that is not a file, is skipped silently; the result of delete
          // is not checked.
          if (it.exists() && it.isFile) {
            it.delete()
            Util.mediaScanDelete(context,filePath)
          }
        }
        return Rslt.ok()
      } catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
    }
    fun removeFolder(context:Context,folderPath:String):Rslt {
      try {
        var folder = File(folderPath)
        if (!folder.exists()) return Rslt.ok()

        if (!folder.isDirectory)
          return Rslt.err("$folderPath is not folder")
        // Lists children through java.io.File even on the card, then removes them depth first
        // before the folder itself; the children's results are ignored.
        folder.listFiles().forEach{
          if (it.isDirectory) removeFolder(context,it.absolutePath)
          else removeFile(context,it.absolutePath)
        }
        if (!DocFile.onCard(folderPath)) {
          File(folderPath).delete()
        }else {
          var folder = docFileFromPath(context, folderPath)
          folder?.let {if (it.exists()) it.delete() }
        }
        return Rslt.ok()
      } catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
    }

    fun copyFile(context:Context,inFile:String,outFile:String, move:Boolean):Rslt {
      try {
        // writeFile closes this input stream when it finishes.
        val rslt = writeFile(context,outFile,FileInputStream(inFile))
        if (rslt.rc != 0) return rslt
        if (move) {
          // The source is removed only after a successful write, and the result of that removal is
          // ignored.
          removeFile(context,inFile)
        }
        return Rslt.ok()
      }catch(exp:Throwable) {
        return Rslt.ex(exp)
      }
    }

    fun getSDCardPath():String {
      val externalPath = Environment.getExternalStorageDirectory().absolutePath.trimEnd(*charArrayOf())

      // Drops the primary external storage directory from the candidates.
      val list = StorageDirectories.filter({ it != externalPath })

      val pattern = Pattern.compile("")
      // Takes the first candidate matching the pattern, else the first one not listed in
      // physicalPaths once lowercased, else an empty string.
      var path: String = list.find{ pattern.matcher(it).matches() }
          ?: list.find{ !physicalPaths.contains(it.lowercase()) }
          ?: ""

      // With no choice yet, prefers /storage/sdcard1 when it exists, else the first remaining
      // candidate.
      if (path.trimEnd(*charArrayOf()).length == 0) {
        val f = File("/storage/sdcard1")
        if (f.exists()) return f.absolutePath
        path = list.firstOrNull() ?: ""
      }

      if (path.length == 0) {
        val storagePattern = Pattern.compile("")
        try {
          // As a last resort, scans /storage; the last matching entry wins.
          File("/storage").listFiles()?.forEach{
            if (storagePattern.matcher(it.name).matches()) path = "/storage/"+it.name
          }
        } catch (exp:Exception) {
        }
      }

      return path.trimEnd(*charArrayOf())
    }

    fun getStorageDirectories(context: Context):Array<String> {
      // Final set of paths
      @Suppress("NAME_SHADOWING") val rv = HashSet<String>()
      // Primary physical SD-CARD (not emulated)
      val rawExternalStorage = System.getenv("EXTERNAL_STORAGE")
      // All Secondary SD-CARDs (all exclude primary) separated by ":"
      val rawSecondaryStorages = System.getenv("SECONDARY_STORAGE")
      // Primary emulated SD-CARD
      val rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET")
      if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
        // Device has physical external storage; use plain paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          // Storage roots in front of the app's external files dirs
          context.getExternalFilesDirs(null).filterNotNull().map { it.absolutePath }.forEach {
            // Cuts each app files dir down to its storage root, so
            // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0/".
            rv.add(it.substring(0, it.indexOf("Android/data")))
          }
        }
        else if (TextUtils.isEmpty(rawExternalStorage)) {
          rv.addAll(physicalPaths)
        }
        else if (rawExternalStorage != null) {
          rv.add(rawExternalStorage)
        }
      }
      else {
        // Device has emulated storage; external storage paths should have
        // userId burned into them.
        val path = Environment.getExternalStorageDirectory().absolutePath
        val folders = Pattern.compile("/").split(path)
        val lastFolder = folders[folders.size - 1]
        val isDigit = try {
          Integer.valueOf(lastFolder)
          true
        } catch (e: NumberFormatException) {
          false
        }
        // A numeric last folder is taken as the user id, so "/storage/emulated/0" gives "0" and
        // the entry becomes the target plus "/0".
        val rawUserId = if (isDigit) lastFolder else ""
        // /storage/emulated/[0,1,2,...]
        if (TextUtils.isEmpty(rawUserId))
          rawEmulatedStorageTarget?.let{ rv.add(it) }
        else
          rv.add(rawEmulatedStorageTarget + File.separator + rawUserId)
      }
      if (rawSecondaryStorages != null && TextUtils.isEmpty(rawSecondaryStorages).not()) {
        // All Secondary SD-CARDs SPLIT INTO ARRAY
        val rawSecondaryStoragesArray = rawSecondaryStorages.split(File.pathSeparator.toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        Collections.addAll(rv, *rawSecondaryStoragesArray)
      }
      return rv.map({ it.trimEnd(*charArrayOf()) }).toTypedArray()
    }
  }
}
