/*
 * Exposes the BaseFile operations as named plugin handlers registered at construction. Each
 * handler receives an untyped argument that must be a HashMap. Most handlers build the matching
 * BaseFile subclass from it with main as context and return that operation's Rslt. Upload and
 * Download report progress as toasts, and Download also copies its temporary file to the requested
 * outFile. GetThumbnail and ReadFileBytes act on a local path without building a BaseFile.
 */
package prcj.common

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.util.HashMap

/** Plugin exposing BaseFile operations */
open class BaseFilePlug : BasePlug() {
	
  init {
  	register(::FileInfo)
  	register(::FileList)
    register(::FolderList)
    register(::CreateFolder)
  	register(::Upload)
  	register(::Download)
    register(::Delete)
  	register(::GetThumbnail)
  	register(::ReadFileBytes)
  }

  private fun FileInfo(pAny: Any?): Rslt {
  	// An argument that is not a HashMap makes this cast throw ClassCastException.
  	val map = pAny as HashMap<String, Any>
    val file = BaseFile.getFile(main, map)
    return file.fileInfo()
  }

  private fun FileList(pAny: Any?): Rslt {
    val file = BaseFile.getFile(main, pAny as HashMap<String, Any>)
    return file.list()
  }

  private fun FolderList(pAny: Any?): Rslt {
    val file = BaseFile.getFile(main, pAny as HashMap<String, Any>)
    return file.folderList()
  }


  private fun CreateFolder(pAny: Any?): Rslt {
    val file = BaseFile.getFile(main, pAny as HashMap<String, Any>)
    return file.createFolder()
  }

  private fun Upload(pAny: Any?): Rslt {
    val map = pAny as HashMap<String, Any>
    val file = BaseFile.getFile(main, map)
    val inFile = Util.getString(map, "inFile")
    val inFl = File(inFile)

    val rslt = file.upload(inFl, object: ProgressListener() {
      override fun onProgress(bytesWritten: Long, percent: Int) {
        // A toast appears only after some bytes have been written; the percent value is not used.
        if (bytesWritten > 0L) main.toast("Upload " + inFl.name + " " + Util.fileSizeStr(bytesWritten))
      }
    })

    return rslt
  }

  private fun Download(pAny: Any?): Rslt {
    val map = pAny as HashMap<String, Any>
    val file = BaseFile.getFile(main, map)
    val outFile = Util.getString(map, "outFile")
    val fileName = File(outFile).name
    // Downloads into a temporary file named DownloadTempFile; on success rslt.data must be that
    // File.
    val rslt = file.download("DownloadTempFile", object : ProgressListener() {
            override fun onProgress(bytesWritten: Long, percent: Int) {
              if (bytesWritten > 0L) main.toast("Download " + fileName + " " + Util.fileSizeStr(bytesWritten))
            }
          })
    if (rslt.rc != 0) return rslt
    
    val tempFile = (rslt.data as File).path
    // The copy result is what the caller receives, while the result of setLastModified is
    // discarded.
    val copyRslt = DocFile.copyFile(main, tempFile, outFile, false)
    // Applies the modifiedTime held on this object after the download, and runs whether or not the
    // copy succeeded.
    File(outFile).setLastModified(file.modifiedTime)

    return copyRslt
  }

  private fun Delete(pAny: Any?): Rslt {
    val file = BaseFile.getFile(main, pAny as HashMap<String, Any>)
    // Calls delete with its default deleteContent=true.
    return file.delete()
  }
  
  private fun GetThumbnail(pAny: Any?): Rslt {
    val map = pAny as HashMap<String, Any>
    val path = Util.getString(map, "path")
    // Works on a local path, unlike BaseFile.getThumbnailStream, which goes through the cache and
    // the file sources.
    return Util.extractThumbnail(path)
  }
  
  private fun ReadFileBytes(pAny: Any?): Rslt {
    val map = pAny as HashMap<String, Any>
    val path = Util.getString(map, "path")
    // Reads the whole file into memory; a missing path makes FileInputStream throw
    // FileNotFoundException.
    val bs = Util.readStream(FileInputStream(path))
    return Rslt.ok(bs)
  }


}
