/*
 * Mirrors a local folder tree into Dropbox and serves remote timestamp lookups and downloads to
 * callers. LoadResources is registered as a direct call, while GetTimeStamp and Download are
 * deferred: each returns at once and later resolves its deferId from a background thread. Every
 * entry point calls setup first, which builds the shared client and root path only once. Syncing
 * first collects each remote file's lower-cased path and client-modified time, then SyncFolder
 * walks the local tree and uploads only files whose times differ.
 */
package prcj.dropbox

import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.http.OkHttp3Requestor
import com.dropbox.core.util.IOUtil
import com.dropbox.core.v2.DbxClientV2
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.WriteMode
import prcj.common.Appl
import prcj.common.BasePlug
import prcj.common.DocFile
import prcj.common.Rslt
import prcj.common.Util
import prcj.common.toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.HashMap

class DropboxResourcePlug: BasePlug() {
  init {
    register(::LoadResources)
    deferRegister(::GetTimeStamp)
    deferRegister(::Download)
  }

  lateinit var root: String
  lateinit var sDbxClient: DbxClientV2
  fun setup() {
    // Both lateinit fields are set here only, so any method touching them must call setup first or
    // it throws.
    if (this::sDbxClient.isInitialized) return
    val requestConfig = DbxRequestConfig.newBuilder("prcj.in")
      .withHttpRequestor(OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
      .build()
    // The last dot-separated part of the application id names the Dropbox root, e.g. "a.b.notes"
    // gives "/notes".
    root = "/" + Appl.applId.split('.').let { it[it.size - 1] }
    sDbxClient = DbxClientV2(requestConfig, "YOUR_DROPBOX_ACCESS_TOKEN")
  }

  fun LoadResources(pAny: Any?): Rslt {
    try {
      setup()
      // A non-String argument throws ClassCastException, which the outer catch turns into an error
      // result.
      val folder = if( pAny == null ) root else pAny as String
      val f = sDbxClient.files()

      // Any getMetadata failure, not only absence, is treated as a missing folder and leads to
      // creation.
      val needCreateFolder = try {
        f.getMetadata(folder)
        false
      } catch (t: Throwable) {
        true
      }
      if( needCreateFolder ) {
        f.createFolderV2(folder)
      }

      // The Dropbox path is appended as is, so folder "/notes" maps to PrimaryStorage +
      // "/DropboxResources//notes".
      val dirName = DocFile.PrimaryStorage + "/DropboxResources/" + folder
      val root = File(dirName)
      if( !root.exists() ) return Rslt.err("Folder " + root.path + " not found")

      var listResult = f.listFolderBuilder(folder).apply {
        withRecursive(true)
      }.start()

      val dboxUploadedFiles = HashMap<String, Long>()

      // Listing is paged; the cursor from each page fetches the next until hasMore is false.
      while (true) {
        for (metadata in listResult.entries) {
          if (metadata is FileMetadata) {
            dboxUploadedFiles[metadata.pathLower] = metadata.clientModified.time
          }
        }

        if (listResult.hasMore) {
          listResult = f.listFolderContinue(listResult.cursor)
        } else {
          break
        }
      }

      SyncFolder(root, folder, dboxUploadedFiles, "")

      return Rslt.ok()
    } catch (t: Throwable) {
      Util.log(t)
      return Rslt.err(t.message)
    }
  }

  fun SyncFolder(deviceFolder: File, dboxFolder: String, dboxMap: HashMap<String, Long>, prefix: String) {
    Util.log("Processing folder " + deviceFolder.path)
    val f = sDbxClient.files()
    for(file in deviceFolder.listFiles()) {
      // Each level adds "/" + name, e.g. "" then "/sub" then "/sub/b.png", which is appended to
      // dboxFolder.
      val relPath = prefix + "/" + file.name
      if( file.isDirectory ) {
        SyncFolder(file, dboxFolder, dboxMap, relPath)
      } else {
        val dboxPath = dboxFolder + relPath
        // skip files whose Dropbox copy has the same modification time (the map holds lower-case
        // paths, Dropbox whole seconds)
        if( dboxMap.containsKey(dboxPath.lowercase()) ) {
          val dboxLastUpdated = dboxMap[dboxPath.lowercase()]
          // Drops milliseconds to match the stored time, e.g. 1234567 becomes 1234000.
          val fileLastUpdated = file.lastModified() / 1000 * 1000
          if( dboxLastUpdated != null && dboxLastUpdated == fileLastUpdated ) continue
        }
        main.toast("Loading " + file.name)
        // Setting the client-modified time to the local time makes the next sync skip this file.
        FileInputStream(file).use { inStream -> f.uploadBuilder(dboxPath).apply {
          withClientModified(Date(file.lastModified()))
          withMode(WriteMode.OVERWRITE)
        }.start().uploadAndFinish(inStream) }
      }
    }
  }

  /**
   * The result comes later through resolve; a relative name is placed under root.
   */
  fun GetTimeStamp(deferId: String, pAny: Any?): Rslt {
    Util.runOnThread {
      try {
        setup()
        val f = sDbxClient.files()
        val file = pAny as String
        // A folder path fails the FileMetadata cast and resolves as an error.
        val fi = f.getMetadata(if( file.startsWith("/") ) file else "$root/$file") as FileMetadata
        resolve(deferId, Rslt.ok(fi.serverModified.time))
      } catch (t: Throwable) {
        val msg = t.message
        // a missing file is reported as timestamp -1
        if( msg != null && msg.indexOf("not_found") != -1 ) {
          resolve(deferId, Rslt.ok(-1))
        } else {
          Util.log(t)
          resolve(deferId, Rslt.err(msg))
        }
      }
    }
    return Rslt.ok()
  }

  fun Download(deferId: String, pAny: Any?): Rslt {
    Util.runOnThread {
      try {
        setup()
        val f = sDbxClient.files()
        // Expects a list of remote path then local file name; the file is written into the
        // download directory.
        val args = pAny as List<*>
        val file = args[0] as String
        val saveFile = args[1] as String
        val d = f.downloadBuilder(if( file.startsWith("/") ) file else "$root/$file")
        val outf = FileOutputStream(Appl.downloadDir!!.path + "/" + saveFile)
        // use closes the output stream even if the download throws; progress reports bytes written
        // so far.
        val fi = outf.use { d.start().download(outf, object: IOUtil.ProgressListener {
          override fun onProgress(bytesWritten: Long) {
            main.toast("Downloading ${saveFile}. Downloaded ${Util.fileSizeStr(bytesWritten)}")
          }
        }) }
        resolve(deferId, Rslt.ok(fi.serverModified.time))
      } catch (t: Throwable) {
        val msg = t.message
        // As in GetTimeStamp, a missing remote file resolves as -1 rather than an error.
        if( msg != null && msg.indexOf("not_found") != -1 ) {
          resolve(deferId, Rslt.ok(-1))
        } else {
          Util.log(t)
          resolve(deferId, Rslt.err(msg))
        }
      }
    }
    return Rslt.ok()
  }
}
