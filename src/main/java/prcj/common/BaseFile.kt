/*
 * Defines the abstract file or folder handle that every file source shares. Subclasses supply the
 * listing, transfer, deletion and thumbnail operations, while the shared fields hold the source
 * id, path and metadata. The companion factory turns a src_type number into a subclass instance
 * loaded by class name, then calls setup to store the context, id and path before setApi runs.
 * getThumbnailStream serves a cached thumbnail file when one exists; otherwise it fetches the
 * thumbnail from the source and wraps the stream so its bytes fill the cache.
 */
package prcj.common

import android.content.Context
import com.dropbox.core.DbxException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap

/** Base class for DeviceFile, DriveFile, DropboxFile and OneDriveFile */
abstract class BaseFile : Buffable {
  var src_id   :  String?= null  // user id or account in File Source
  lateinit var path : String     // full path of this file or folder
  var name     :  String?= null  // short name of this file or folder
  var parent   :  String?= null  // parent folder
  var exists   :  Boolean=false  // flag indicate if this file exists or not
  var fileType :      Int   =-1  // file type
  var size     :     Long   =-1  // file size in bytes
  var modifiedTime  : Long  =-1  // last modification time
  
  /**
   * Computed from fileType on every read, so it follows whatever value a subclass stores there.
   */
  val isFolder: Boolean
    get() = (fileType == FileType.Folder.value)

  lateinit var context: Context
  
  abstract val src_type: Int      // file source type
  
  abstract fun ensureSignIn(callBack: JUtil.RsltUnit<Rslt>)

  abstract fun createFolder(): Rslt

  abstract fun delete(deleteContent:Boolean=true): Rslt

  abstract fun download(tempFile: String, progressListener: ProgressListener):  Rslt

  @Throws(DbxException::class, IOException::class)
  abstract fun getThumbnail(map: HashMap<String, Any>):  Rslt

  abstract fun list(): Rslt

  abstract fun listAsMap(): Rslt

  abstract fun folderList(): Rslt

  abstract fun fileInfo(): Rslt

  abstract fun upload(inFile: File, progressListener: ProgressListener):  Rslt

  abstract fun setApi() // set api instance

  /**
   * setApi runs last, so a subclass can use context, src_id and path when it builds its API
   * instance.
   */
  fun setup(context: Context, src_id: String?, path: String) {
    this.context = context
    this.src_id = src_id
    this.path = path 
    setApi()
  }

  companion object {
    private var classArr: Array<Class<*>?>? = null // child class for each src_type, loaded once
    
    fun getFile(context: Context, map: HashMap<String, *>): BaseFile {
      return getFile(context, Util.getInt(map, "src_type"), Util.getStr(map, "src_id"), Util.getString(map, "path"))
    }

    /** create BaseFile with parent and name */
    fun getFile(context: Context, parentFile: BaseFile, name: String): BaseFile {
      // Joins the parent path and name with '/'; the three-argument getFile then collapses "//" to
      // "/", so parent "/a/" with name "b" gives "/a//b" and then "/a/b".
      val file = getFile(context, parentFile.src_type, parentFile.src_id, parentFile.path + "/" + name)
      file.name = name
      return file
    }

    /** create instance of correct child class */
    fun getFile(context: Context, src_type: Int, src_id: String?, pth: String): BaseFile {
      // Only the range between the Device and OneDrive values is checked here; a type inside that
      // range still fails below if its class could not be loaded.
      if ((src_type < FileSrcType.Device.value) || (src_type > FileSrcType.OneDrive.value))
        throw Error("Invalid src_type " + src_type + " for " + src_id + " and " + pth)

      if (classArr == null) {
        // The array has five slots indexed directly by src_type, so every src_type value must stay
        // within 0..4.
        classArr = arrayOfNulls(5)
        for (i in 0..4) { classArr!![i] = null }
        // Each class is loaded in its own try, so a failed load leaves only that slot null and the
        // other sources still work.
        try { classArr!![FileSrcType.Device.value]  = Class.forName("prcj.common.DeviceFile") } catch (e: Exception) { }
        try { classArr!![FileSrcType.Drive.value]   = Class.forName("prcj.googledrive.DriveFile") } catch (e: Exception) { }
        try { classArr!![FileSrcType.Dropbox.value] = Class.forName("prcj.dropbox.DropboxFile") } catch (e: Exception) { }
        try { classArr!![FileSrcType.OneDrive.value] = Class.forName("prcj.onedrive.OneDriveFile") } catch (e: Exception) { }
      }
      val cls = classArr!![src_type] ?: throw Exception("No BaseFile class found for src_type " + src_type)

      // newInstance requires a public no-argument constructor in each subclass.
      val file = cls.newInstance() as BaseFile
      file.context = context
      file.setup(context, src_id, pth.replace("//", "/"))
      return file
    }
    
    @Throws(DbxException::class, IOException::class)
    fun getThumbnailStream(context: Context, fileData: String): InputStream? {
      // The hex string must decode to a map holding src_type, src_id and path; the same map is
      // also passed on to getThumbnail.
      val map = Buff.parseHex(fileData) as HashMap<String, Any>
      val src_type = Util.getInt(map, "src_type")
      val src_id = Util.getStr(map, "src_id")
      val path = Util.getString(map, "path")
      // Builds the cache file name from src_type, src_id (empty when null) and path, with slashes
      // turned into underscores; for example 2, "abc" and "/pics/a.png" give "2abc_pics_a.png".
      val fl = (src_type.toString() + (src_id ?: "") + path).replace("/", "_")
      // ".jpg" is appended only when there is no dot anywhere in the whole name, so a dot inside
      // src_id also prevents it.
      val fileName = if (fl.indexOf(".") == -1) "$fl.jpg" else fl
      
      val file = File(Appl.thumb_cache, fileName)

      // On a cache hit, no file object is created and no request is made to the source.
      if (file.exists()) return FileInputStream(file)

      val rslt = getFile(context, src_type, src_id, path).getThumbnail(map)
      // A nonzero rc is logged and null is returned, so callers must handle a missing thumbnail.
      if (rslt.rc != 0) {
        Util.log(rslt.msg)
        return null
      }
      
      // On success, rslt.data must hold an InputStream.
      val stream = rslt.data as InputStream
      // store the thumbnail bytes in the cache once read
      val unit = object : JUtil.RsltUnit<ByteArray> {
        override fun done(bytes: ByteArray) {
          file.writeBytes(bytes)
        }
      }
      // The caller reads through the wrapper; the cache file is written only when
      // CachedInputStream invokes done.
      return CachedInputStream(stream, unit)
    }
  }
}
