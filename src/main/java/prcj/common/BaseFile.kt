package prcj.common

import android.content.Context
import com.dropbox.core.DbxException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap

/** Base class for DeviceFile, DriveFile, DropboxFile and OneDriveFile */
abstract class BaseFile : prcj.common.Buffable {
  var src_id   :  String?= null  // user id or account in File Source
  lateinit var path : String     // full path of this file or folder
  var name     :  String?= null  // short name of this file or folder
  var parent   :  String?= null  // parent folder
  var exists   :  Boolean=false  // flag indicate if this file exists or not
  var fileType :      Int   =-1  // file type
  var size     :     Long   =-1  // file size in bytes
  var modifiedTime  : Long  =-1  // last modification time
  
  val isFolder: Boolean
    get() = (fileType == prcj.common.FileType.Folder.value)

  lateinit var context: Context
  
  abstract val src_type: Int      // file source type
  
  abstract fun ensureSignIn(callBack: prcj.common.JUtil.RsltUnit<prcj.common.Rslt>)

  abstract fun createFolder(): prcj.common.Rslt

  abstract fun delete(deleteContent:Boolean=true): prcj.common.Rslt

  abstract fun download(tempFile: String, progressListener: prcj.common.ProgressListener):  prcj.common.Rslt

  @Throws(DbxException::class, IOException::class)
  abstract fun getThumbnail(map: HashMap<String, Any>):  prcj.common.Rslt

  abstract fun list(): prcj.common.Rslt

  abstract fun listAsMap(): prcj.common.Rslt

  abstract fun folderList(): prcj.common.Rslt

  abstract fun fileInfo(): prcj.common.Rslt

  abstract fun upload(inFile: File, progressListener: prcj.common.ProgressListener):  prcj.common.Rslt

  abstract fun setApi() // set api instance

  fun setup(context: Context, src_id: String?, path: String) {
    this.context = context
    this.src_id = src_id
    this.path = path 
    setApi()
  }

  companion object {
    private var classArr: Array<Class<*>?>? = null // child class for each src_type, loaded once
    
    fun getFile(context: Context, map: HashMap<String, *>): BaseFile {
      return getFile(context, prcj.common.Util.getInt(map, "src_type"), prcj.common.Util.getStr(map, "src_id"), prcj.common.Util.getString(map, "path"))
    }

    /** create BaseFile with parent and name */
    fun getFile(context: Context, parentFile: BaseFile, name: String): BaseFile {
      val file = getFile(context, parentFile.src_type, parentFile.src_id, parentFile.path + "/" + name)
      file.name = name
      return file
    }

    /** create instance of correct child class */
    fun getFile(context: Context, src_type: Int, src_id: String?, pth: String): BaseFile {
      if ((src_type < prcj.common.FileSrcType.Device.value) || (src_type > prcj.common.FileSrcType.OneDrive.value))
        throw Error("Invalid src_type " + src_type + " for " + src_id + " and " + pth)

      if (classArr == null) {
        classArr = arrayOfNulls(5)
        for (i in 0..4) { classArr!![i] = null }
        try { classArr!![prcj.common.FileSrcType.Device.value]  = Class.forName("prcj.common.DeviceFile") } catch (e: Exception) { }
        try { classArr!![prcj.common.FileSrcType.Drive.value]   = Class.forName("prcj.googledrive.DriveFile") } catch (e: Exception) { }
        try { classArr!![prcj.common.FileSrcType.Dropbox.value] = Class.forName("prcj.dropbox.DropboxFile") } catch (e: Exception) { }
        try { classArr!![prcj.common.FileSrcType.OneDrive.value] = Class.forName("prcj.onedrive.OneDriveFile") } catch (e: Exception) { }
      }
      val cls = classArr!![src_type] ?: throw Exception("No BaseFile class found for src_type " + src_type)

      val file = cls.newInstance() as BaseFile
      file.context = context
      file.setup(context, src_id, pth.replace("//", "/"))
      return file
    }
    
    @Throws(DbxException::class, IOException::class)
    fun getThumbnailStream(context: Context, fileData: String): InputStream? {
      val map = prcj.common.Buff.parseHex(fileData) as HashMap<String, Any>
      val src_type = prcj.common.Util.getInt(map, "src_type")
      val src_id = prcj.common.Util.getStr(map, "src_id")
      val path = prcj.common.Util.getString(map, "path")
      val fl = (src_type.toString() + (src_id ?: "") + path).replace("/", "_")
      val fileName = if (fl.indexOf(".") == -1) "$fl.jpg" else fl
      
      val file = File(prcj.common.Appl.thumb_cache, fileName)

      if (file.exists()) return FileInputStream(file)

      val rslt = getFile(context, src_type, src_id, path).getThumbnail(map)
      if (rslt.rc != 0) {
        prcj.common.Util.log(rslt.msg)
        return null
      }
      
      val stream = rslt.data as InputStream
      // store the thumbnail bytes in the cache once read
      val unit = object : prcj.common.JUtil.RsltUnit<ByteArray> {
        override fun done(bytes: ByteArray) {
          file.writeBytes(bytes)
        }
      }
      return prcj.common.CachedInputStream(stream, unit)
    }
  }
}
