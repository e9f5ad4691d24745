/*
 * Wraps zip4j to read, test, extract and write zip archive entries, falling back to Appl.key when
 * no password is passed. Reads flow from getZipEntryStream through getZipEntryBytes to
 * getZipEntryString, and checkZipPassword reuses that stream path to test a password. Writers
 * either rebuild an archive or add one string entry, using AES encryption only when a password is
 * given. CreateResourceZip uses GetAllFiles to rebuild a folder's archive only when some file is
 * newer.
 */
package prcj.common

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod

object ZipUtil {
    fun isZipEncrypted(zipPath: String): Boolean {

        val zf = ZipFile(zipPath)
        return zf.isEncrypted
    }

    fun checkZipPassword(zipPath: String, entryName: String, password: String? = null): Boolean {
        try {
            // Copying the whole entry makes zip4j decrypt it, so a wrong password shows up as an
            // exception inside this try.
            val stream = getZipEntryStream(zipPath, entryName, password)!!
            val astream = ByteArrayOutputStream()

            stream.use { f -> f.copyTo(astream) }
            return true
        } catch (e: ZipException) {
            // Only a wrong-password error maps to false; any other zip error propagates to the
            // caller.
            if (e.type == ZipException.Type.WRONG_PASSWORD) {
                return false
            } else throw e
        } catch (ex: IOException) {
            // zip4j may report a wrong password only through the message text
            if (ex.message != null && ex.message!!.contains("Wrong Password?"))
                return false
            else throw ex
        }
    }

    fun getZipEntryString(zipPath: String, entryName: String, password: String? = null): String? {
        val binary = getZipEntryBytes(zipPath, entryName, password)
        return if (binary != null)
            String(binary, Charsets.UTF_8)
        else null
    }

    fun getZipEntryBytes(zipPath: String, entryName: String, password: String? = null): ByteArray? {
        val stream = getZipEntryStream(zipPath, entryName, password)
        return if (stream != null) {
            val output = Util.readStream(stream)
            // A failure while closing is ignored, so the bytes already read are still returned.
            try {
                stream.close()
            } catch (ex: Exception) {
            }

            output
        } else null
    }

    fun getZipEntryStream(zipPath: String, entryName: String, password: String? = null): InputStream? {
        val zf = ZipFile(zipPath)
        var pw = password
        // A null password falls back to Appl.key, and the password is applied only when the
        // archive reports encryption.
        if (pw == null)
            pw = Appl.key
        if (zf.isEncrypted) {
            zf.setPassword(pw!!.toCharArray())
        }

        val fHeader = zf.getFileHeader(entryName)
        // A missing entry is logged and yields null instead of an exception.
        if (fHeader != null) {
            return zf.getInputStream(fHeader)
        } else
            Util.log("$entryName not found in $zipPath")
        return null
    }

    fun UnzipToFolder(zipPath: String, folder: String, password: String? = null): Rslt {
        val zf = ZipFile(zipPath)
        var pw = password
        if (pw == null)
            pw = Appl.key
        if (zf.isEncrypted) {
            zf.setPassword(pw!!.toCharArray())
        }
        zf.extractAll(folder)
        return Rslt.ok()
    }

    fun UnzipEntry(zipPath: String, entryName: String, password: String?, fileName: String): Rslt {
        val zf = ZipFile(zipPath)
        var pw = password
        if (pw == null)
            pw = Appl.key
        if (zf.isEncrypted) {
            zf.setPassword(pw!!.toCharArray())
        }
        zf.extractFile(entryName, fileName)
        return Rslt.ok()
    }

    fun WriteZipEntry(zipPath: String, entryName: String, password: String?, entryData: String, recreate: Boolean) {
        val f = File(zipPath)
        var zf: ZipFile?

        if (recreate)
            f.delete()

        if (password != null)
            zf = ZipFile(f.absolutePath, password.toCharArray())
        else
            zf = ZipFile(f.absolutePath)


        val parameters = ZipParameters()
        parameters.fileNameInZip = entryName
        // Entries are encrypted with AES only when a password is given; otherwise they are written
        // without encryption.
        if (password != null) {
            parameters.isEncryptFiles = true
            parameters.encryptionMethod = EncryptionMethod.AES
        }

        val inbuff = ByteArrayInputStream(entryData.toByteArray(Charsets.UTF_8))

        zf.addStream(inbuff, parameters)
    }

    fun CreateZipFile(zipPath: String, inFiles: ArrayList<Any?>, password: String?) {
        val f = File(zipPath)
        // Any existing archive at zipPath is removed first, so the new archive holds only inFiles.
        f.delete()

        val inputFiles = ArrayList<File>()

        for (fName in inFiles) {
            // Each element must be a String path; anything else throws ClassCastException.
            inputFiles.add(File(fName as String))
        }

        var zf: ZipFile?
        if (password != null) {
            zf = ZipFile(f.absolutePath, password.toCharArray())
        } else
            zf = ZipFile(f.absolutePath)

        val params = ZipParameters()
        if (password != null) {
            params.isEncryptFiles = true
            params.encryptionMethod = EncryptionMethod.AES
        }
        zf.addFiles(inputFiles, params)
    }

    fun CreateResourceZip(inFolder: String, zipPath: String) {
        val folder = File(inFolder)
        if (!folder.exists()) {
            return
        }
        val dstFile = File(zipPath)
        val input = ArrayList<File>()
        GetAllFiles(folder, input)

        // After this loop, latest holds the newest modification time among all files under
        // inFolder.
        var latest = 0L

        for (f in input) {
            if (f.lastModified() > latest)
                latest = f.lastModified()
        }

        if (dstFile.exists()) {
            // For example, if the newest input is at 1000 and the archive is at 1000, the method
            // returns early; editing a file to 1500 rebuilds the archive.
            if (latest <= dstFile.lastModified())
                return
        }

        //the files are newer, recreate
        dstFile.delete()
        val zf = ZipFile(dstFile.absolutePath)

        zf.addFolder(folder, ZipParameters().apply { isIncludeRootFolder = false })
        // Stamping the archive with the newest input time lets the next call's comparison skip an
        // unchanged folder.
        dstFile.setLastModified(latest)
    }

    /**
     * Recurses depth-first, adding regular files but not directories to files.
     */
    fun GetAllFiles(folder: File, files: MutableList<File>) {
        val fileList = folder.listFiles()
        for (f in fileList) {
            if (f.isDirectory)
                GetAllFiles(f, files)
            else
                files.add(f)
        }
    }

}
