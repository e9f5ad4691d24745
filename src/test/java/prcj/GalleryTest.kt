package prcj

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.LongSparseArray
import android.webkit.WebResourceRequest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import prcj.common.Appl
import prcj.common.Buff
import prcj.common.DocFile
import prcj.common.FileType
import prcj.common.Gallery
import prcj.common.Web
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

// The gallery over the media store that Robolectric gives, with rows for files the test makes
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest : AppTest() {
    private fun jpeg(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xff2266aa.toInt())
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    // A JPEG that carries a thumbnail in its EXIF data (IFD1)
    private fun jpegWithExifThumbnail(thumb: ByteArray): ByteArray {
        // The TIFF block is an 8-byte header, then two IFDs of 30 bytes each (a 2-byte count, two
        // 12-byte entries and a 4-byte next offset), then the thumbnail. Offsets count from the
        // "MM" header, so IFD0 sits at 8, IFD1 at 8 + 30 = 38, and the thumbnail at 38 + 30 = 68.
        val tiff = ByteBuffer.allocate(8 + 30 + 30 + thumb.size).order(ByteOrder.BIG_ENDIAN)
        tiff.put("MM".toByteArray()).putShort(42).putInt(8)
        tiff.putShort(2) // IFD0: width and length, then IFD1 at 38
        // A SHORT value sits left-aligned in the 4-byte value field, hence the trailing zero
        // short. The 40 by 30 here match the main image and the wh=40,30 that GetThumbnailUrl is
        // expected to return.
        tiff.putShort(0x100).putShort(3).putInt(1).putShort(40).putShort(0)
        tiff.putShort(0x101).putShort(3).putInt(1).putShort(30).putShort(0)
        // The 38 is IFD0's next-IFD offset. IFD1 ends with 0 on the last line, so no IFD follows
        // it.
        tiff.putInt(38).putShort(2) // IFD1: the thumbnail at 68
        // JPEGInterchangeFormat and its length are stored as LONGs and point at the embedded JPEG.
        tiff.putShort(0x201).putShort(4).putInt(1).putInt(68)
        tiff.putShort(0x202).putShort(4).putInt(1).putInt(thumb.size)
        tiff.putInt(0).put(thumb)
        val app1 = "Exif\u0000\u0000".toByteArray() + tiff.array()
        val main = jpeg(40, 30)
        // The APP1 segment goes right after the two-byte SOI marker. Its big-endian length counts
        // the two length bytes but not the marker, so app1 must stay under 65534 bytes.
        return main.copyOfRange(0, 2) + byteArrayOf(0xff.toByte(), 0xe1.toByte(), ((app1.size + 2) shr 8).toByte(), (app1.size + 2).toByte()) +
            app1 + main.copyOfRange(2, main.size)
    }

    /**
     * Inserts a row in the external files table and writes to the _data path the store assigns.
     * Null bytes make a folder instead of a file. parent links the row to a folder row, and
     * imageId marks the row as a thumbnail of that image.
     */
    private fun media(name: String, folder: String, mime: String, bytes: ByteArray?, parent: Long? = null, imageId: Long? = null): Pair<Long, File> {
        val values = ContentValues()
        imageId?.let { values.put(MediaStore.Images.Thumbnails.IMAGE_ID, it) }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime)
        values.put(MediaStore.MediaColumns.SIZE, bytes?.size ?: 0)
        parent?.let { values.put("parent", it) }
        val id = ContentUris.parseId(app.contentResolver.insert(MediaStore.Files.getContentUri("external"), values)!!)
        val path = app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_data"), "_id = ?", arrayOf("$id"), null)!!
            .use { it.moveToFirst(); it.getString(0) }
        val file = File(path)
        if (bytes == null) file.mkdirs() else file.apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        return id to file
    }

    /**
     * Keeps only what comes before the first '-' of each listed file name, which is what the
     * expected sets hold.
     */
    private fun names(answer: Map<*, *>) = (ok(answer) as List<*>).map { File((it as Map<*, *>)["path"] as String).name.substringBefore('-') }.toSet()

    @Test
    fun mediaStoreLists() {
        start()
        val (cameraId, camera) = media("Camera", "DCIM/", "application/octet-stream", null)
        val (_, nested) = media("Trip", "DCIM/${camera.name}/", "application/octet-stream", null, cameraId)
        val (photoId, photo) = media("photo.jpg", "DCIM/${camera.name}/", "image/jpeg", jpeg(8, 8), cameraId)
        // the media store's own thumbnail of the photo
        val (_, thumb) = media("thumb.jpg", "DCIM/.thumbnails/", "image/jpeg", jpeg(2, 2), imageId = photoId)
        // Clears Gallery's static thumbData (the null receiver reaches the static field), so later
        // thumbnail lookups start from an empty map.
        Gallery::class.java.getDeclaredField("thumbData").apply { isAccessible = true }.set(null, LongSparseArray<String>())
        media("clip.mp4", "DCIM/${camera.name}/", "video/mp4", byteArrayOf(1), cameraId)
        media("song.mp3", "DCIM/${camera.name}/", "audio/mpeg", byteArrayOf(1), cameraId)
        media("notes.txt", "DCIM/${camera.name}/", "text/plain", byteArrayOf(1), cameraId)
        // This row's file is gone, and none of the lists below may show it.
        media("gone.jpg", "DCIM/${camera.name}/", "image/jpeg", byteArrayOf(1), cameraId).second.delete()

        // A null filter lists every kind. "IF" keeps images and folders, and "VAO" keeps videos,
        // audio and other files.
        assertEquals(setOf("photo", "clip", "song", "notes", "Trip"), names(call("GalleryPlug", "FileList", listOf(camera.path, null))))
        assertEquals(setOf("photo", "Trip"), names(call("GalleryPlug", "FileList", listOf(camera.path, "IF"))))
        assertEquals(setOf("clip", "song", "notes"), names(call("GalleryPlug", "FileList", listOf(camera.path, "VAO"))))
        val listed = (ok(call("GalleryPlug", "FileList", listOf(camera.path, "I"))) as List<*>).single() as Map<*, *>
        assertEquals(FileType.Image.value.toLong(), listed["fileType"])
        // Given the name "none", the photo's thumbnail is the media store's row made for its id.
        assertEquals(thumb.path, ok(call("GalleryPlug", "GetThumbnailUrl", listOf(photo.path, "none"))))
        val unknown = call("GalleryPlug", "FileList", listOf("/no/such", ""))
        assertEquals(-1L to "Entry not found for /no/such", unknown["rc"] to unknown["msg"])

        assertEquals(setOf(camera.path, nested.path), (ok(call("GalleryPlug", "GetAllFolders")) as List<*>).toSet())
        // Trip is empty and under Camera: only Camera is a root
        File(nested, "x.jpg").writeBytes(byteArrayOf(1))
        // Trip lies under Camera, so it is not a root even once it holds a file.
        assertEquals(listOf(camera.path), ok(call("GalleryPlug", "GetRootFolders")))
        // a sibling whose name begins with Camera's
        val (_, camera2) = media(camera.name + "2.bin", "DCIM/", "application/octet-stream", null)
        File(camera2, "y.jpg").writeBytes(byteArrayOf(1))
        // Camera2.bin's path begins with Camera's, yet it is a separate root: a folder counts as
        // under another only past a path separator.
        assertEquals(listOf(camera.path, camera2.path), ok(call("GalleryPlug", "GetRootFolders")))

        assertTrue(names(call("GalleryPlug", "GetAllIamges")).contains("photo"))
        assertTrue(names(call("GalleryPlug", "GetAllVideos")).contains("clip"))
        assertTrue(names(call("GalleryPlug", "GetAllAudios")).contains("song"))
        assertEquals(FileType.Audio.value.toLong(), ((ok(call("GalleryPlug", "GetAllAudios")) as List<*>)[0] as Map<*, *>)["fileType"])
    }

    @Test
    fun thumbnails() {
        start()
        val thumb = jpeg(8, 6)
        val photo = File(DocFile.PrimaryStorage, "DCIM/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(jpegWithExifThumbnail(thumb)) }
        // The name is "P", then the path below primary storage with '/' turned to '_', then the
        // modification time. A changed file therefore gets a new name.
        val thumbName = "PDCIM_p.jpg_" + photo.lastModified()
        assertEquals(thumbName, ok(call("GalleryPlug", "GetThumbName", photo.path)))

        // No thumbnail is cached yet, so the URL points at the EXIF thumbnail and carries the main
        // image's width and height.
        assertEquals("file:///exif${photo.path}?wh=40,30", ok(call("GalleryPlug", "GetThumbnailUrl", listOf(photo.path, thumbName))))
        val client = Web.ViewClient(main)
        fun get(url: String) = client.shouldInterceptRequest(main.mWebView, request(url))
        // The web client serves the EXIF thumbnail bytes as stored, without scaling.
        assertArrayEquals(thumb, get("file:///exif${photo.path}?wh=40,30")!!.data.readBytes())
        assertNull(ok(call("GalleryPlug", "GetThumbnailUrl", listOf(File(photo.parent, "none.jpg").path, "none"))))
        // A null path finds only a cached thumbnail, and none exists for this name yet.
        assertNull(ok(call("GalleryPlug", "GetThumbnailUrl", listOf(null, thumbName))))

        // CreateThumbnail takes the path without its leading "/", which Android resolves from
        // the root folder and this host from the working folder: here a path under the latter
        val local = File("target/gallery/p.jpg").apply { parentFile!!.mkdirs(); writeBytes(photo.readBytes()) }
        val localName = ok(call("GalleryPlug", "GetThumbName", local.path)) as String
        assertEquals(0L, callDefer("GalleryPlug", "CreateThumbnail", local.path)["rc"])
        val cached = File(Appl.thumb_cache, localName)
        // The cached copy is 40 wide, the main image's width, not the 8-wide EXIF thumbnail.
        assertEquals(40, BitmapFactory.decodeFile(cached.path).width)
        assertEquals(cached.path, ok(call("GalleryPlug", "GetThumbnailUrl", listOf(local.path, localName))))
        // Once the thumbnail is cached, the name alone finds it.
        assertEquals(cached.path, ok(call("GalleryPlug", "GetThumbnailUrl", listOf(null, localName))))

        // a file source's thumbnail, read through BaseFile.getThumbnailStream and kept in the cache
        val big = File(DocFile.PrimaryStorage, "DCIM/big.jpg").apply { writeBytes(jpeg(600, 300)) }
        // src_type 1 selects the file source, and the hexified map becomes the URL's last segment.
        val fileData = Buff.hexify(mapOf("src_type" to 1, "path" to big.path))
        val bytes = get("file:///thumb/$fileData")!!.data.readBytes()
        // 600 by 300 comes back as 256 by 128: the longer side is scaled to 256 and the 2:1 ratio
        // is kept.
        assertEquals(256 to 128, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).let { it.width to it.height })
        // The cache name is the src_type followed by the path with '/' turned to '_'.
        assertArrayEquals(bytes, File(Appl.thumb_cache, ("1" + big.path).replace("/", "_")).readBytes())
    }

    /**
     * This is the least request shouldInterceptRequest needs: a GET with no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
