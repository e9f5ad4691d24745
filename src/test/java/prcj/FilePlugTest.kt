package prcj

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import prcj.common.Appl
import prcj.common.FileType
import java.io.ByteArrayOutputStream
import java.io.File

class FilePlugTest : AppTest() {
    private val dir by lazy { File(app.filesDir, "fp").apply { mkdirs() } }

    @Test
    fun localFiles() {
        start()
        val a = File(dir, "a.txt").path
        ok(call("FilePlug", "CreateEmptyFile", a))
        assertEquals(0L, File(a).length())
        // "héllo" is 6 bytes in UTF-8 (é takes 2), hence size 6L below.
        ok(call("FilePlug", "WriteFile", listOf(a, "héllo")))
        assertEquals("héllo", ok(call("FilePlug", "ReadFile", a)))
        ok(call("FilePlug", "WriteFile", listOf(File(dir, "b.bin").path, byteArrayOf(1, 2, 3))))
        assertArrayEquals(byteArrayOf(1, 2, 3), ok(call("FilePlug", "ReadFileBytes", File(dir, "b.bin").path)) as ByteArray)
        assertEquals(true, ok(call("FilePlug", "MkDirs", File(dir, "sub/deep").path)))
        // The listing order is not fixed, so it is sorted first.
        assertEquals(listOf("a.txt", "b.bin", "sub"), (ok(call("FilePlug", "FileListSimple", dir.path)) as List<*>).sortedBy { it.toString() })
        assertEquals(listOf("sub"), ok(call("FilePlug", "FolderListSimple", dir.path)))
        // A missing folder, or a file in its place, gives an empty list rather than an error.
        assertEquals(emptyList<Any>(), ok(call("FilePlug", "FileListSimple", File(dir, "none").path)))
        assertEquals(emptyList<Any>(), ok(call("FilePlug", "FileListSimple", a)))
        assertEquals(emptyList<Any>(), ok(call("FilePlug", "FolderListSimple", a)))

        val info = ok(call("FilePlug", "FileInfo", a)) as Map<*, *>
        assertEquals(mapOf("name" to "a.txt", "path" to a, "fileType" to FileType.Other.value.toLong(), "size" to 6L), info - "modifiedTime")
        assertNull(ok(call("FilePlug", "FileInfo", File(dir, "none").path)))

        // With false the source stays; with true it is moved.
        ok(call("FilePlug", "CopyFile", listOf(a, File(dir, "sub/c.txt").path, false)))
        assertTrue(File(a).exists())
        ok(call("FilePlug", "CopyFile", listOf(a, File(dir, "sub/d.txt").path, true)))
        assertFalse(File(a).exists())
        assertEquals("héllo", File(dir, "sub/d.txt").readText())
        ok(call("FilePlug", "RemoveFile", File(dir, "sub/c.txt").path))
        assertFalse(File(dir, "sub/c.txt").exists())

        // The folder itself stays and only its content goes.
        ok(call("FilePlug", "EmptyFolder", dir.path))
        assertTrue(dir.isDirectory)
        assertEquals(0, dir.list()!!.size)
        // ReadFile on a missing file answers rc -2, where FileInfo gives null.
        assertEquals(-2L, call("FilePlug", "ReadFile", a)["rc"])
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun writeImage() {
        start()
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        // One opaque colour in a lossless PNG, so the pixel reads back exactly.
        bitmap.eraseColor(0xff336699.toInt())
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val path = File(dir, "i.png").path
        ok(call("FilePlug", "WriteImage", listOf(path, Base64.encodeToString(png, Base64.DEFAULT))))
        val read = BitmapFactory.decodeFile(path)
        assertEquals(3 to 2, read.width to read.height)
        assertEquals(0xff336699.toInt(), read.getPixel(1, 1))
        // Data that does not decode to an image answers rc -1 and leaves no file behind.
        assertEquals(-1L, call("FilePlug", "WriteImage", listOf(File(dir, "no.png").path, "aGVsbG8="))["rc"])
        assertFalse(File(dir, "no.png").exists())
    }

    @Test
    fun zips() {
        start()
        File(dir, "one.txt").writeText("first")
        File(dir, "two.txt").writeText("second")
        val zip = File(dir, "z.zip").path
        ok(call("FilePlug", "CreateZipFile", mapOf("zipPath" to zip, "inFiles" to listOf(File(dir, "one.txt").path, File(dir, "two.txt").path))))
        // An archive made without a password is still encrypted, with Appl.key.
        assertEquals(true, ok(call("FilePlug", "IsZipEncrypted", mapOf("zipPath" to zip))))
        assertEquals(false, ok(call("FilePlug", "CheckZipPassword", mapOf("zipPath" to zip, "entryName" to "one.txt", "password" to "wrong"))))
        assertEquals(true, ok(call("FilePlug", "CheckZipPassword", mapOf("zipPath" to zip, "entryName" to "one.txt", "password" to Appl.key))))
        // the app's key opens its own archives
        assertEquals("second", ok(call("FilePlug", "ReadZipEntry", mapOf("zipPath" to zip, "entryName" to "two.txt"))))
        // A missing entry answers null.
        assertNull(ok(call("FilePlug", "ReadZipEntry", mapOf("zipPath" to zip, "entryName" to "none.txt"))))

        val out = File(dir, "out")
        ok(call("FilePlug", "UnzipToFolder", listOf(zip, out.path)))
        assertEquals("first", File(out, "one.txt").readText())
        ok(call("FilePlug", "UnzipEntry", listOf(zip, "two.txt", File(dir, "single").path)))
        assertEquals("second", File(dir, "single/two.txt").readText())

        val plain = File(dir, "p.zip").path
        // recreate true starts a new archive; without it the entry is added to the one there.
        ok(call("FilePlug", "WriteZipEntry", mapOf("zipPath" to plain, "entryName" to "a.json", "entryData" to "{}", "recreate" to true)))
        ok(call("FilePlug", "WriteZipEntry", mapOf("zipPath" to plain, "entryName" to "b.json", "entryData" to "[1]")))
        assertEquals(false, ok(call("FilePlug", "IsZipEncrypted", mapOf("zipPath" to plain))))
        assertEquals("{}", ok(call("FilePlug", "ReadZipEntry", mapOf("zipPath" to plain, "entryName" to "a.json"))))
        ok(call("FilePlug", "WriteZipEntry", mapOf("zipPath" to plain, "entryName" to "c.json", "entryData" to "ü", "password" to "pw", "recreate" to true)))
        assertEquals(true, ok(call("FilePlug", "IsZipEncrypted", mapOf("zipPath" to plain))))
        // Recreating with a password drops a.json, so it is no longer found.
        assertNull(ok(call("FilePlug", "ReadZipEntry", mapOf("zipPath" to plain, "entryName" to "a.json", "password" to "pw"))))
        assertEquals("ü", ok(call("FilePlug", "ReadZipEntry", mapOf("zipPath" to plain, "entryName" to "c.json", "password" to "pw"))))
    }
}
