package prcj

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import prcj.common.Buff
import prcj.common.getDb
import prcj.common.service.MediaCompress
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCompressTest : AppTest() {
    private val photos by lazy { File(app.filesDir, "photos").apply { mkdirs() } }
    private val db get() = getDb(app)

    /**
     * The height is half the width. Scattered pixels give the JPEG detail, so its size follows the
     * quality.
     */
    private fun photo(name: String, width: Int, quality: Int) = File(photos, name).apply {
        val bitmap = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888)
        for (x in 0 until width step 7) for (y in 0 until width / 2 step 5) bitmap.setPixel(x, y, x * y * 2654435761.toInt())
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    private fun queue(qid: String, vararg more: Pair<String, Any>) =
        db.getTbl("photo_compress_q").put(qid, hashMapOf<String, Any>("src_folder" to photos.path, "size" to "400", "quality" to "60", *more))

    // a run as the background service starts one, which counts its worker until it ends
    private fun run() {
        MediaCompress.onReceive(app, null)
        // onReceive returns while its worker still runs, and ACTIVE_THREADS reaching 0 marks the
        // end of the run.
        waitFor { MediaCompress.ACTIVE_THREADS == 0 }
    }

    private fun history(id: String) = Buff.parseAsMap(db.retrieve("Select data From photo_compress_h Where id = ?", arrayOf(id)).single()[0] as String)

    @Test
    fun compressesInPlaceOnce() {
        val big = photo("big.jpg", 1000, 100)
        val small = photo("small.JPEG", 100, 10)
        // skip.png holds JPEG data under a .png name. Only the .jpg and .JPEG files get history
        // rows.
        photo("skip.png", 100, 10).renameTo(File(photos, "skip.png"))
        val bigSize = big.length()
        queue("q1")
        run()
        // The photo is scaled to the queue's size of 400, as its width.
        assertEquals(400, BitmapFactory.decodeFile(big.path).width)
        assertTrue(big.length() < bigSize)
        assertEquals("D", history("q1-big.jpg")["status"])
        // The 100-wide photo is already below 400, so it is left alone and marked N.
        assertEquals("N", history("q1-small.JPEG")["status"])
        val once = big.readBytes().toList()
        run()
        assertEquals(once, big.readBytes().toList())
        // The second run neither rewrites the photo nor adds history rows.
        assertEquals(2, db.retrieve("Select id From photo_compress_h Where qid = ?", arrayOf("q1")).size)
    }

    @Test
    fun compressesIntoAnotherFolder() {
        val out = File(app.filesDir, "out")
        photo("a.jpg", 900, 100)
        photo("b.jpg", 900, 100)
        out.mkdirs()
        File(out, "b.jpg").writeText("done before")
        queue("q2", "dest_folder" to out.path)
        run()
        assertEquals(400, BitmapFactory.decodeFile(File(out, "a.jpg").path).width)
        // A file already at the destination is not overwritten.
        assertEquals("done before", File(out, "b.jpg").readText())
        // The source stays as it was.
        assertEquals(900, BitmapFactory.decodeFile(File(photos, "a.jpg").path).width)
    }

    @Test
    fun pausedAndDoneQueuesAreLeft() {
        val a = photo("a.jpg", 900, 100)
        val before = a.length()
        queue("paused")
        MediaCompress.onReceive(app, hashMapOf("action" to "pause", "qid" to "paused"))
        // The pause action sets pause on the queue row.
        assertEquals(true, db.getAsMap("photo_compress_q", "paused")!!["pause"])
        queue("done", "status" to "D")
        run()
        // Neither a paused queue nor one with status D is processed.
        assertEquals(before, a.length())
    }
}
