package prcj

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import prcj.common.BaseFile
import prcj.common.DocFile
import prcj.common.FileType
import java.io.File

// BaseFilePlug over the device's own files (src_type Device)
class DeviceFileTest : AppTest() {
    private val root by lazy { File(DocFile.PrimaryStorage, "files").apply { mkdirs() } }
    /**
     * src_type 1 is Device; any extra pairs are added to the map.
     */
    private fun device(path: String, vararg more: Pair<String, Any>) = mapOf("src_type" to 1, "path" to path) + more
    private fun names(answer: Map<*, *>) = (ok(answer) as List<*>).map { (it as Map<*, *>)["name"] }.toSet()

    @Test
    fun listsAndInfo() {
        start()
        File(root, "a.txt").writeText("abc")
        File(root, "sub").mkdirs()
        val info = ok(call("BaseFilePlug", "FileInfo", device(File(root, "a.txt").path))) as Map<*, *>
        // path and modifiedTime change from run to run, so they are left out.
        assertEquals(mapOf("name" to "a.txt", "size" to 3L, "fileType" to FileType.Other.value.toLong(), "src_type" to 1L), info - "path" - "modifiedTime")
        // A missing file answers ok with null data, a missing folder answers rc -1 and an unknown
        // src_type rc -2.
        assertNull(ok(call("BaseFilePlug", "FileInfo", device(File(root, "none").path))))
        assertEquals(setOf("a.txt", "sub"), names(call("BaseFilePlug", "FileList", device(root.path))))
        assertEquals(setOf("sub"), names(call("BaseFilePlug", "FolderList", device(root.path))))
        assertEquals(-1L, call("BaseFilePlug", "FileList", device(File(root, "none").path))["rc"])
        assertEquals(-2L, call("BaseFilePlug", "FileList", mapOf("src_type" to 9, "path" to "/"))["rc"])

        // the root offers phone and SD card storage when there is a card
        val card = DocFile.SDCard
        assertEquals(mapOf("Phone" to DocFile.PrimaryStorage, "SD Card" to card),
            (ok(call("BaseFilePlug", "FileList", device("/"))) as List<*>).associate { (it as Map<*, *>)["name"] to it["path"] })
        // Below the bridge the root lists BaseFile values keyed by name.
        assertEquals(File(card!!).path, (BaseFile.getFile(app, 1, null, "/").listAsMap().data as Map<*, *>)["SD Card"].let { (it as BaseFile).path })
        // a folder on the card before the card's folder was granted
        assertEquals(-1L, call("BaseFilePlug", "CreateFolder", device(File(card, "new").path))["rc"])
        DocFile.SDCard = null
        try {
            // Without a card, the root lists primary storage's own entries.
            assertTrue(names(call("BaseFilePlug", "FileList", device("/"))).contains("files"))
        } finally {
            // The card is put back even when the check fails, so later tests see it.
            DocFile.SDCard = card
        }
    }

    @Test
    fun copyInAndOut() {
        start()
        // 30000 bytes, each the low byte of its index.
        val inFile = File(app.filesDir, "in.bin").apply { writeBytes(ByteArray(30000) { it.toByte() }) }
        ok(call("BaseFilePlug", "CreateFolder", device(File(root, "up/deep").path)))
        assertTrue(File(root, "up/deep").isDirectory)
        val target = File(root, "up/deep/in.bin")
        ok(call("BaseFilePlug", "Upload", device(target.path, "inFile" to inFile.path)))
        assertArrayEquals(inFile.readBytes(), target.readBytes())
        idle()
        // After the upload, a message appears in mMessageLayout once the main looper runs.
        assertEquals(View.VISIBLE, main.mMessageLayout.visibility)
        assertTrue((main.mMessageLayout.getChildAt(0) as TextView).text.startsWith("Upload in.bin 2"))

        // Download carries the source's modification time over to the copy.
        target.setLastModified(1_600_000_000_000)
        val out = File(app.filesDir, "out/copy.bin")
        out.parentFile!!.mkdirs()
        ok(call("BaseFilePlug", "Download", device(target.path, "outFile" to out.path)))
        assertArrayEquals(inFile.readBytes(), out.readBytes())
        assertEquals(1_600_000_000_000, out.lastModified())
        assertArrayEquals(inFile.readBytes(), ok(call("BaseFilePlug", "ReadFileBytes", device(target.path))) as ByteArray)
    }

    @Test
    fun delete() {
        start()
        File(root, "d/e").mkdirs()
        File(root, "d/e/f.txt").writeText("f")
        File(root, "empty").mkdirs()
        ok(call("BaseFilePlug", "Delete", device(File(root, "d/e/f.txt").path)))
        assertFalse(File(root, "d/e/f.txt").exists())
        File(root, "d/e/g.txt").writeText("g")
        // A folder with content is deleted together with its content.
        ok(call("BaseFilePlug", "Delete", device(File(root, "d").path)))
        assertFalse(File(root, "d").exists())
        ok(call("BaseFilePlug", "Delete", device(File(root, "empty").path)))
        assertFalse(File(root, "empty").exists())
        // Deleting a missing path still answers ok.
        ok(call("BaseFilePlug", "Delete", device(File(root, "none").path)))
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun thumbnail() {
        start()
        val photo = File(root, "p.jpg")
        android.graphics.Bitmap.createBitmap(512, 256, android.graphics.Bitmap.Config.ARGB_8888)
            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, photo.outputStream())
        val bytes = ok(call("BaseFilePlug", "GetThumbnail", device(photo.path))) as ByteArray
        // A photo 512 wide gives a thumbnail 256 wide.
        assertEquals(256, android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
        assertEquals(-1L, call("BaseFilePlug", "GetThumbnail", device(File(root, "none.jpg").path))["rc"])
    }
}
