package prcj.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.media.ThumbnailUtils
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationManagerCompat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

object Util {
    private const val TAG = "prcj"
    // Longest side of a thumbnail in pixels
    private const val THUMB_SIZE = 256

    fun log(msg: String?) {
        Log.i(TAG, msg ?: "null")
    }

    fun log(ex: Throwable) {
        Log.e(TAG, exceptionToString(ex))
    }

    fun exceptionToString(ex: Throwable): String {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }

    // Kept in the download folder when debug is on, so it outlasts the process
    fun debug_log(context: Context, msg: String) {
        if (!Appl.debug) return
        // Falls back to the app's files folder while no download folder is set.
        File(Appl.downloadDir ?: context.filesDir, "debug_log.txt").appendText("${Date()} $msg\n")
    }

    // Getters for maps and lists parsed by Buff: numbers come back as Long or Double
    fun getStr(map: Map<String, *>, key: String): String? = map[key] as String?

    fun getString(map: Map<String, *>, key: String): String = getStr(map, key) ?: ""

    /**
     * A missing or null key reads as 0; a Double is truncated, so 2.7 gives 2.
     */
    fun getInt(map: Map<String, *>, key: String): Int = (map[key] as Number?)?.toInt() ?: 0

    fun getInt(list: List<*>, idx: Int): Int = (list.getOrNull(idx) as Number?)?.toInt() ?: 0

    fun getLong(map: Map<String, *>, key: String): Long = (map[key] as Number?)?.toLong() ?: 0L

    fun getBool(map: Map<String, *>, key: String): Boolean = map[key] as Boolean? ?: false

    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, *>, key: String): HashMap<String, Any>? = map[key] as HashMap<String, Any>?

    fun runOnThread(runnable: Runnable) {
        Thread(runnable).start()
    }

    fun isMainThread(): Boolean = Looper.getMainLooper().thread == Thread.currentThread()

    fun getMimeType(path: String): String? {
        // Only the last extension is used, lowercased: "a/b.tar.GZ" gives "gz".
        val ext = File(path).name.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    fun getFileType(file: File): Int =
        if (file.isDirectory) FileType.Folder.value else getFileType(file.name)

    fun getFileType(name: String): Int {
        val mime = getMimeType(name) ?: ""
        return when {
            mime.startsWith("image/") -> FileType.Image.value
            mime.startsWith("video/") -> FileType.Video.value
            mime.startsWith("audio/") -> FileType.Audio.value
            mime == "application/pdf" -> FileType.PDF.value
            else -> FileType.Other.value
        }
    }

    // Names of the files in folder that end with one of the comma separated extensions
    fun fileList(folder: File, extensions: String): ArrayList<String> {
        // Each entry is a plain suffix of the lowercased name, spaces kept. An empty entry, as
        // from a trailing comma, matches every file.
        val exts = extensions.lowercase().split(',')
        val names = folder.list { dir, name -> File(dir, name).isFile && exts.any { name.lowercase().endsWith(it) } }
        // Sorted by name; a folder that cannot be listed gives an empty list.
        return ArrayList((names ?: arrayOf()).sorted())
    }

    fun readStream(stream: InputStream): ByteArray = stream.use { it.readBytes() }

    // Deflated bytes, or null when deflating does not make them smaller
    fun compressBytes(bytes: ByteArray): ByteArray? {
        val out = ByteArrayOutputStream()
        DeflaterOutputStream(out, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(bytes) }
        // Data that does not shrink, such as JPEG, gives null rather than a larger result.
        return if (out.size() < bytes.size) out.toByteArray() else null
    }

    /**
     * Reverses compressBytes; the stream is closed once it has been read.
     */
    fun readCompressedStream(stream: InputStream): ByteArray = readStream(InflaterInputStream(stream))

    fun fileSizeStr(size: Long): String {
        if (size < 1024) return "$size B"
        // 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". GB is the largest unit, so 2 TB gives
        // "2048.0 GB". The decimal separator follows the default locale.
        var value = size / 1024.0
        var unit = 0
        while (value >= 1024 && unit < 2) {
            value /= 1024
            unit++
        }
        return String.format("%.1f %s", value, arrayOf("KB", "MB", "GB")[unit])
    }

    // JPEG thumbnail bytes of an image or a video
    fun extractThumbnail(path: String): Rslt {
        val file = File(path)
        if (!file.exists()) return Rslt.err("$path not found")
        val bitmap = when (getFileType(file)) {
            FileType.Image.value -> {
                val opts = BitmapFactory.Options()
                // The first decode reads only the size, so no pixels are allocated.
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, opts)
                // For 4000x3000 this gives 4000 / 256 = 15. The decoder rounds that down to a
                // power of two, 8, and yields 500x375, which scaleDown brings to 256x192.
                opts.inSampleSize = maxOf(1, maxOf(opts.outWidth, opts.outHeight) / THUMB_SIZE)
                opts.inJustDecodeBounds = false
                BitmapFactory.decodeFile(path, opts)?.let { scaleDown(it, THUMB_SIZE) }
            }
            FileType.Video.value -> ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
            else -> null
        } ?: return Rslt.err("No thumbnail for $path")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Rslt.ok(out.toByteArray())
    }

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val side = maxOf(bitmap.width, bitmap.height)
        if (side <= maxSide) return bitmap
        // Integer math keeps the aspect ratio: 1000x600 at 256 gives 256x153.
        return Bitmap.createScaledBitmap(bitmap, bitmap.width * maxSide / side, bitmap.height * maxSide / side, true)
    }

    /**
     * Writes fromFile to toFile as a JPEG whose longest side is at most size pixels, at the given
     * quality; "no_change" in the data marks a photo that would not get smaller, which is copied
     * unchanged when toFile is another file.
     */
    fun photoCompress(context: Context, fromFile: String, toFile: String, size: String, quality: String): Rslt {
        // size and quality arrive as text; a non-number throws NumberFormatException.
        val bitmap = BitmapFactory.decodeFile(fromFile) ?: return Rslt.err("Cannot read image $fromFile")
        val out = ByteArrayOutputStream()
        scaleDown(bitmap, size.toInt()).compress(Bitmap.CompressFormat.JPEG, quality.toInt(), out)
        val src = File(fromFile)
        val dest = File(toFile)
        val data = HashMap<String, Any?>()
        data["orig_size"] = src.length()
        dest.parentFile?.mkdirs()
        // The written file is never larger than the original; when compression would not shrink
        // it, the source itself is kept.
        if (out.size() >= src.length()) {
            data["no_change"] = true
            // Skipped when both paths name one file, so compressing in place leaves it untouched.
            if (src.canonicalPath != dest.canonicalPath) src.copyTo(dest, true)
        } else {
            dest.writeBytes(out.toByteArray())
            data["new_size"] = out.size().toLong()
        }
        // Scanned in both cases, so the media store sees the new or replaced file.
        mediaScan(context, toFile)
        return Rslt.ok(data)
    }

    fun mediaScan(context: Context, path: String) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
    }

    // The media store may refuse: the row can be gone or belong to another app
    fun mediaScanDelete(context: Context, path: String) {
        try {
            context.contentResolver.delete(MediaStore.Files.getContentUri("external"),
                MediaStore.MediaColumns.DATA + " = ?", arrayOf(path))
        } catch (ex: Throwable) {
            log(ex.message)
        }
    }

    fun GetNetworkInfo(context: Context): HashMap<String, Any?> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, connected is false, type is null and roaming is false.
        val info = cm.activeNetworkInfo
        val map = HashMap<String, Any?>()
        map["connected"] = info?.isConnected == true
        map["type"] = when (info?.type) {
            null -> null
            ConnectivityManager.TYPE_WIFI -> "wifi"
            ConnectivityManager.TYPE_MOBILE -> "mobile"
            else -> info.typeName.lowercase()
        }
        map["roaming"] = info?.isRoaming == true
        return map
    }

    fun getLogcat(): Rslt =
        try {
            // -d dumps the buffered log and exits, so the read ends.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d"))
            Rslt.ok(readStream(process.inputStream).toString(Charsets.UTF_8))
        } catch (ex: Throwable) {
            log(ex)
            Rslt.ex(ex)
        }

    fun downloadUrl(url: String, file: File): Rslt =
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            // Any code but 200 is an error, other 2xx codes included.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                Rslt.err("Download error. Code: ${conn.responseCode}")
            } else {
                file.parentFile?.mkdirs()
                // Both streams close even if the copy fails; a partly written file can remain.
                conn.inputStream.use { inp -> file.outputStream().use { inp.copyTo(it) } }
                Rslt.ok(file.path)
            }
        } catch (ex: Throwable) {
            log(ex)
            Rslt.ex(ex)
        }

    fun decode(uri: Uri): String = Uri.decode(uri.toString())

    fun clearNotifications(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }

    // Table name part for an account: every character other than a letter or digit becomes "_"
    fun emailTokey(email: String): String = email.replace(Regex("[^A-Za-z0-9]"), "_")
}
