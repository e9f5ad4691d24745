/*
 * Coordinates background sync workers through a handler registered with BackgroundService under
 * the name in CMD. onReceive applies a message's action to the shared companion flags stop and
 * forceId. Then, under a lock on the companion, it starts a new PhotoShareSync on another thread
 * only while ACTIVE_THREADS is below MAX_THREADS, and onEnd lowers the count under the same lock.
 * Progress appears as a notification whose stop button carries a "stop_bg_sync" action for this
 * same handler, with qid when one is given.
 */
package prcj.googledrive

import android.content.Context
import prcj.common.Notification
import prcj.common.ProgressListener
import prcj.common.Util
import prcj.common.getDb
import prcj.common.service.BackgroundService
import prcj.common.service.BaseProcess
import prcj.common.toast

class PhotoShareSync(context: Context) : BaseProcess(context)
{
    fun createListener(notificationId: Int, qid: String?, title: String, msg: String): ProgressListener
    {
        class MyProgressListener : ProgressListener()
        {
            override fun onProgress(bytesWritten: Long, percent: Int)
            {
                // 0 bytes written shows msg alone, while any other count puts the size text from
                // Util.fileSizeStr before msg; the maximum is fixed at 100, so percent fills the
                // bar directly.
                sendNotification(
                    notificationId,
                    qid,
                    title,
                    (if (bytesWritten == 0L) msg else Util.fileSizeStr(bytesWritten)+" "+msg),
                    100,
                    percent
                )
            }
        }

        return MyProgressListener()
    }

    fun sendNotification(notificationId: Int, qid: String?, title: String, msg: String, max:Int = 0, progress:Int=0)
    {
        // The target is CMD, the key under which onReceive is registered in
        // BackgroundService.methodMap, and the action matches the stop branch in onReceive.
        val stopAction = HashMap<String, Any?>()
        stopAction.put("target", CMD)
        stopAction.put("action", "stop_bg_sync")
        if (qid != null) stopAction.put("qid", qid)
        Notification(
            null,
            notificationId,
            title,
            msg,
            stopAction,
            "Stop Sync",
            null,
            max,
            progress,
            false,
            context)
    }

    // onReceive counts the worker when it starts it, so that it never starts more than MAX_THREADS.
    override fun onStart()
    {
    }

    override fun process()
    {
    }

    override fun onEnd()
    {
        // This pairs with the increment in onReceive; both happen under the companion lock, so the
        // next message sees the freed slot.
        synchronized(Companion) { ACTIVE_THREADS-- }
    }

    companion object
    {
        var forceId: String? = null
        var stop = false

        var ACTIVE_THREADS = 0
        // With MAX_THREADS at 1, at most one worker is counted as running at a time.
        var MAX_THREADS = 1

        var CMD = "PhotoShareSync"              // name of processor

        // register the receiver with the background service
        init
        {
            // This runs when the companion is first initialized, so onReceive is in methodMap only
            // after something touches PhotoShareSync.Companion.
            BackgroundService.methodMap.put(CMD, PhotoShareSync.Companion::onReceive)
        }

        fun onReceive(context: Context, data: HashMap<String, Any?>?)
        {
            try
            {
                if (data != null)
                {
                    // A message with no action returns before the worker check and starts nothing,
                    // while a null data map skips the actions but still reaches the check.
                    val action = data["action"] as String? ?: return

                    getDb(context)
                    if (action == "stop_bg_sync")
                    {
                        stop = true
                        var qid = data["qid"] as String?
                        if (qid != null)
                        {
                            stop = true
                            context.toast("Sync Stopped and Background Sync Disabled")
                        }
                    }
                    else if (action == "force_id")
                    {
                        // forceId becomes the message's qid, or null when the message has none.
                        forceId = data["qid"] as String?
                    }
                    else
                        context.toast("Unknown Action $action")
                }

                // Every message, including stop_bg_sync, can start a worker when below the limit;
                // the check and the count go together, so two messages cannot both pass it.
                synchronized(Companion) {
                    if (ACTIVE_THREADS < MAX_THREADS) {
                        ACTIVE_THREADS++
                        Util.runOnThread(PhotoShareSync(context))
                    }
                }
            }
            catch(ex: Throwable)
            {
                Util.log(ex)
            }
        }
    }
}
