/*
 * Exposes file, folder, image and zip operations as handlers that each take one untyped argument
 * and return a Rslt. The init block registers every handler with BasePlug. Arguments arrive as a
 * single path string, a positional List, or a HashMap read by key through Util helpers. Plain file
 * work uses java.io directly, some calls go to DocFile together with main, and all zip work goes
 * to ZipUtil.
 */
package prcj.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class FilePlug : BasePlug() {

  init {
    register(::FileListSimple)
    register(::FolderListSimple)
    register(::FileInfo)
    register(::CreateEmptyFile)
    register(::RemoveFile)
    register(::CopyFile)
    register(::WriteFile)
    register(::WriteImage)
    register(::EmptyFolder)
    register(::ReadFile)
    register(::ReadFileBytes)
    register(::IsZipEncrypted)
    register(::CheckZipPassword)
    register(::ReadZipEntry)
    register(::WriteZipEntry)
    register(::CreateZipFile)
    register(::UnzipToFolder)
    register(::UnzipEntry)
    register(::MkDirs)
  }

  private fun MkDirs(arg: Any?): Rslt {
    val folder = File(arg as String)
    // Returns true early when the path exists, even if it is a plain file. Otherwise it reports
    // whether the folder exists after mkdirs, so the return value of mkdirs itself is not used.
    if (folder.exists()) return Rslt.ok(true)
    folder.mkdirs()
    return Rslt.ok(folder.exists())
  }

  private fun FileListSimple(arg: Any?): Rslt {
    val res = ArrayList<String>()
    val folder = File(arg as String)
    // A missing path or a plain file yields an empty list, not an error.
    if (!folder.isDirectory()) return Rslt.ok(res)
    // Adds bare names rather than full paths, and covers both files and subfolders.
    for (nm in folder.list()) res.add(nm)
    return Rslt.ok(res)
  }

  private fun FolderListSimple(arg: Any?): Rslt {
    val res = ArrayList<String>()
    val folder = File(arg as String)
    if (!folder.isDirectory()) return Rslt.ok(res)
    // The filter keeps only directory entries: for a folder holding a.txt and sub, the result is
    // ["sub"].
    for (nm in folder.list { dir, name -> File(dir, name).isDirectory()}) res.add(nm)
    return Rslt.ok(res)
  }

  private fun FileInfo(arg: Any?): Rslt {
    val path = arg as String
    return DocFile.fileInfo(path)
  }

  private fun CreateEmptyFile(arg: Any?): Rslt {
    val path = arg as String
    // Creates the file by writing zero bytes through DocFile.
    return DocFile.writeFile(main, path, ByteArray(0))
  }

  private fun RemoveFile(arg: Any?): Rslt {
    val path = arg as String
    return DocFile.removeFile(main, path)
  }

  private fun CopyFile(arg: Any?): Rslt {
    val args = arg as List<*>
    val src = args[0] as String
    val dst = args[1] as String
    // Expects a positional list of [source, destination, replace], where index 2 must be a
    // Boolean.
    val replace = args[2] as Boolean
    return DocFile.copyFile(main, src, dst, replace)
  }

  private fun WriteFile(arg: Any?): Rslt {
    val args = arg as List<*>
    val path = args[0] as String
    // args[1] is written as-is when it is a ByteArray; otherwise it is cast to String and encoded
    // as UTF-8 by toByteArray. The use block closes the stream even if the write throws.
    FileOutputStream(path).use { os ->
      if (args[1] is ByteArray) os.write(args[1] as ByteArray)
      else os.write((args[1] as String).toByteArray())
    }
    return Rslt.ok()
  }

  private fun WriteImage(arg: Any?): Rslt {
    val args = arg as List<*>
    // Line breaks in the input are accepted.
    val ba = Base64.decode(args[1] as String, Base64.DEFAULT)
    val ops = BitmapFactory.Options()
    // With this set to false, the decoder returns a full bitmap rather than only its dimensions.
    ops.inJustDecodeBounds = false
    // Bytes that do not decode as an image give an error result, and nothing is written.
    val img = BitmapFactory.decodeByteArray(ba, 0, ba.size, ops) ?: return Rslt.err("Invalid image")
    val path = args[0] as String
    // Always re-encodes as PNG, whatever the source format was.
    FileOutputStream(path).use { os -> img.compress(Bitmap.CompressFormat.PNG, 100, os) }
    return Rslt.ok()
  }

  private fun EmptyFolder(arg: Any?): Rslt {
    val folder = File(arg as String)
    // A missing folder counts as already empty.
    if (!folder.exists()) return Rslt.ok()
    EmptyFolder(folder)
    return Rslt.ok()
  }

  private fun EmptyFolder(folder: File) {
    // listFiles returns null for a non-directory, and the return then ends this branch of the
    // recursion.
    for (file in folder.listFiles() ?: return) {
      // Contents are removed first, so the directory is empty when its own delete runs.
      if (file.isDirectory()) EmptyFolder(file)
      file.delete()
      // Runs a media scan on every removed path, directories included.
      Util.mediaScan(main, file.absolutePath)
    }
  }

  private fun ReadFile(arg: Any?): Rslt {
    val path = arg as String
    // Reads the whole file into memory before decoding it as UTF-8.
    return Rslt.ok(Util.readStream(FileInputStream(path)).toString(Charsets.UTF_8))
  }

  private fun ReadFileBytes(arg: Any?): Rslt {
    val path = arg as String
    return Rslt.ok(Util.readStream(FileInputStream(path)))
  }

  fun IsZipEncrypted(arg: Any?): Rslt {
    val map = arg as HashMap<String, Any>
    // Reads its argument from a map keyed by name, not from a positional list.
    val zipPath = Util.getString(map, "zipPath")
    return Rslt.ok(ZipUtil.isZipEncrypted(zipPath))
  }

  fun CheckZipPassword(arg: Any?): Rslt {
    val map = arg as HashMap<String, Any>
    val zipPath = Util.getString(map, "zipPath")
    val entryName = Util.getString(map, "entryName")
    val password = Util.getStr(map, "password")
    return Rslt.ok(ZipUtil.checkZipPassword(zipPath, entryName, password))
  }

  fun ReadZipEntry(arg: Any?): Rslt {
    val map = arg as HashMap<String, Any>
    val zipPath = Util.getString(map, "zipPath")
    val entryName = Util.getString(map, "entryName")
    val password = Util.getStr(map, "password")
    // Returns the entry's contents as a string.
    return Rslt.ok(ZipUtil.getZipEntryString(zipPath, entryName, password))
  }

  fun WriteZipEntry(arg: Any?): Rslt {
    val map = arg as HashMap<String, Any>
    val zipPath = Util.getString(map, "zipPath")
    val entryName = Util.getString(map, "entryName")
    val entryData = Util.getString(map, "entryData")
    val password = Util.getStr(map, "password")
    val recreate = Util.getBool(map, "recreate")
    // The recreate flag is passed through to ZipUtil unchanged.
    ZipUtil.WriteZipEntry(zipPath, entryName, password, entryData, recreate)
    return Rslt.ok()
  }

  fun CreateZipFile(arg: Any?):Rslt {
    val map = arg as HashMap<String, Any>
    val zipPath = Util.getString(map, "zipPath")
    // Passes the inFiles list to ZipUtil without converting its elements.
    val inFiles = map["inFiles"] as ArrayList<Any?>
    ZipUtil.CreateZipFile(zipPath, inFiles, Appl.key)
    return Rslt.ok()
  }

  fun UnzipToFolder(arg: Any?): Rslt {
    val args = arg as List<*>
    val zipPath = args[0] as String
    val destDir = args[1] as String
    // Expects a positional list of [zipPath, destDir].
    ZipUtil.UnzipToFolder(zipPath, destDir)
    return Rslt.ok()
  }

  fun UnzipEntry(arg: Any?): Rslt {
    val args = arg as List<*>
    val zipPath = args[0] as String
    val entryName = args[1] as String
    val destDir = args[2] as String
    // Passes null in the password position, so no password is supplied.
    ZipUtil.UnzipEntry(zipPath, entryName, null, destDir)
    return Rslt.ok()
  }


}
