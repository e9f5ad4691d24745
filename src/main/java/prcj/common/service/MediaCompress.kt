/*
 * Compresses the JPEG files of each folder queued in photo_compress_q, on a background worker that
 * BackgroundService reaches through the companion's onReceive. onReceive starts a worker only
 * while ACTIVE_THREADS is below MAX_THREADS, and onEnd lowers the count again. process walks the
 * queue in id order, and processCompressQueue handles one entry file by file. Before each file it
 * rereads the queue row, so a pause that onReceive stores stops the loop. For in-place runs it
 * records per-file results in photo_compress_h so finished files are not compressed twice.
 */
package prcj.common.service

import android.content.Context
import java.io.File
import prcj.common.Buff
import prcj.common.Notification
import prcj.common.Util
import prcj.common.db
import prcj.common.toast

class MediaCompress(context: Context) : BaseProcess(context) {
    override fun process() {
        var hasValidItem = false
        val db = context.db
        // Each row is [id, data], where data is a Buff-encoded map.
        for (qItem in (db.retrieve("Select id, data From photo_compress_q Order By id"))) {
            val qData = Buff.parseAsMap(qItem[1] as String)
            // Entries flagged with pause or marked "D" are passed over without counting as work.
            if (qData.containsKey("pause") || ("D" == qData.get("status") as String?)) {
                continue
            }
            val qid = qItem[0] as String
            processCompressQueue(qid)
            hasValidItem = true
        }
        if (hasValidItem) {
            Util.log("Compression finished")
        }
    }

    // onReceive counts the worker when it starts it
    override fun onStart() {
    }

    override fun onEnd() {
        // Balances the increment made in onReceive under the same lock, so a later onReceive can
        // start a new worker.
        synchronized(Companion) { ACTIVE_THREADS-- }
    }

    private fun processCompressQueue(qid: String) {
        val db = context.db
        val qTbl = db.getTbl("photo_compress_q")
        // History rows carry their queue id in a column of their own
        val doneTbl = db.tbl("photo_compress_h", arrayOf("qid"))
        // The same notification id is passed for every file of this entry.
        val nId = System.currentTimeMillis().toInt()
        val qData = qTbl.getAsMap(qid)!!
        var srcFld = qData.get("src_folder") as String
        var destFld = qData.get("dest_folder") as String?
        if (destFld == null) {
            destFld = srcFld
        }
        // A null destFile means in-place compression, and that choice decides below both how files
        // are skipped and whether history is written.
        val destFile: File? = if (srcFld == destFld) null else File(destFld)
        val size = qData.get("size") as String
        val quality = qData.get("quality") as String
        val fileNames = Util.fileList(File(srcFld), ".jpg,.jpeg")
        for (i in 0 until fileNames.size) {
            val fileName = fileNames[i]
            // Reread on each file so that a pause or deletion made while compressing takes effect
            // before the next file.
            val qData = qTbl.getAsMap(qid)
            if (qData == null) {
                Util.log("Photo Compress entry deleted")
                break
            }
            if (qData.containsKey("pause")) {
                Util.log("Photo Compress paused")
                break
            }
            // History key, e.g. qid "5" and file "a.jpg" give "5-a.jpg".
            val hId = qid + "-" + fileName
            val hData = HashMap<String, Any?>()
            val fromFile: String = srcFld + "/" + fileName
            val toFile: String = destFld + "/" + fileName
            // && binds tighter than ||. In place, a file is skipped once it has a history row, and
            // with a separate destination it is skipped once the output file exists.
            val skip: Boolean = (destFile == null) && doneTbl.exists(hId) || (destFile != null) && File(toFile).exists()
            if (skip) {
                continue
            }
            val compressRslt = Util.photoCompress(context, fromFile, toFile, size, quality)
            if (compressRslt.rc != 0) {
                hData.put("status", "E")
                hData.put("errStr", compressRslt.msg as String)
                Util.log(compressRslt.msg)
            } else {
                // On success the result map is copied into the history entry, and a "no_change"
                // key gives status "N" instead of "D".
                val compressData = compressRslt.data as HashMap<String, Any?>
                for (e in compressData) {
                    hData.put(e.key, e.value)
                }
                if (compressData.containsKey("no_change")) {
                    hData.put("status", "N")
                    Util.log("$fileName no compression required. Skipped.")
                } else {
                    hData.put("status", "D")
                    hData.put("ts", System.currentTimeMillis())
                }
            }
            if (destFile == null) {
                // Save to "photo_compress_h" only if we are using srcFld as dest folder itself because then toFile will also be in compress queue at some point
                db.execute("Delete From photo_compress_h Where id = ?", arrayOf(hId))
                db.execute("Insert Into photo_compress_h (id, qid, data) Values (?, ?, ?)", arrayOf(hId, qid, Buff.stringify(hData)))
            }
            val parentFolderName = File(fromFile).parentFile.name
            // i counts skipped files too, so 3 / 10 means the third entry of fileNames.
            val progressStr: String = "$parentFolderName  ${i + 1} / ${fileNames.size}"
            val pauseAction: HashMap<String, Any> = HashMap()
            // Carries target CMD, action pause and the qid, the fields that onReceive's pause
            // branch reads.
            pauseAction.put("target", CMD)
            pauseAction.put("action", "pause")
            pauseAction.put("qid", qid)
            Notification(null, nId, "Compress", progressStr, pauseAction, "Pause", null, 0, 0, false, context)
            Util.log("$fileName Compressed")
        }
    }

    companion object {
        var CMD: String = "MediaCompress"
        var ACTIVE_THREADS = 0
        var MAX_THREADS = 1

        init {
            // Ties CMD to onReceive in BackgroundService once the companion is loaded.
            BackgroundService.methodMap.put(CMD, this::onReceive)
        }

        fun onReceive(context: Context, data: HashMap<String, Any?>?) {
            try {
                // A new worker starts only while fewer than MAX_THREADS are active. The counter
                // goes up here, with the check, so two calls arriving close together cannot both
                // see room.
                synchronized(Companion) {
                    if (ACTIVE_THREADS < MAX_THREADS) {
                        ACTIVE_THREADS++
                        val thread = MediaCompress(context)
                        Util.runOnThread(thread)
                    }
                }
                // Every call first tries to start a worker, and a non-null data map only adds an
                // action on top.
                if (data == null) {
                    return
                }
                val action = data.get("action") as String?
                if (action == null) {
                    return
                }
                if (action.equals("pause")) {
                    val qTbl = context.db.getTbl("photo_compress_q")
                    val qid = data.get("qid") as String
                    val qData = qTbl.getAsMap(qid)
                    if (qData == null) {
                        context.toast("No qData for " + qid)
                    } else {
                        // The running loop sees this flag at its next reread, and process keeps
                        // skipping the entry while the flag is present.
                        qData.put("pause", true)
                        qTbl.set(qid, qData)
                        context.toast("Compression paused")
                    }
                } else {
                    context.toast("Unkonwn Action " + action)
                }
            } catch (t: Throwable) {
                // Any failure, including a missing or non-String qid, is logged, not rethrown.
                Util.log(t)
            }
        }
    }
}
