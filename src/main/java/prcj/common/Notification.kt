/*
 * Builds and posts an Android notification from its properties. Passing a context to the
 * constructor posts it at once from init; otherwise the caller fills the fields and calls send.
 * send adds an optional broadcast action that carries cmd stringified as the "data" extra, a
 * content intent that opens the "in.prcj.START" activity, and an inbox or progress style. It then
 * posts under notificationId and can also hand itself to the main screen.
 */
package prcj.common

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class Notification(
    //send via intent to all listeners who can process it
    var handler: String? = null,

    var notificationId: Int = 0,

    //notification title, text
    var title: String,
    var txt: String,

    //passed stringified in intent
    var cmd: HashMap<String, *>? = null,

    //action button title
    var actnTitle: String? = null,

    //lines for lines style notification
    var lines: List<String>? = null,
    //for progress style notifications
    var max: Int = 0,
    var progress: Int = 0,

    //also display on current screen as a progress bar
    var showOnScreen: Boolean = true,
    //if specified then send the notification for display
    context: Context? = null
) {

    /**
     * This property is declared above init so it already holds Appl.channelLow when init calls
     * send; placed below init, it would still be null during that first send and no channel would
     * be set.
     */
    var channelId: String? = Appl.channelLow

    init {
        if (context != null) {
            send(context)
        }
    }

    fun send(context: Context) {
        val notificationBuilder = NotificationCompat.Builder(context, Appl.applId)
            .setSmallIcon(Appl.notification_icon)
            .setContentTitle(title).setContentText(txt).setAutoCancel(true)
            .setColorized(true).setColor(Color.argb(255, 0, 128, 128))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        channelId?.let {
            notificationBuilder.setChannelId(it)
        }

        // An action button is added only when actnTitle is set; its broadcast uses handler as the
        // intent action, falling back to Appl.ACTION_BACKGROUND, and setPackage keeps it inside
        // this app.
        if (actnTitle != null) {
            val actionIntent = Intent(handler ?: Appl.ACTION_BACKGROUND)
            actionIntent.setPackage(context.packageName)
            cmd?.let { c -> actionIntent.putExtra("data", Buff.stringify(c)) }
            // With request code 0 and FLAG_UPDATE_CURRENT, action intents that share the same
            // handler map to one PendingIntent, so the latest cmd extras replace earlier ones.
            val pi = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val action = NotificationCompat.Action.Builder(Appl.notification_icon, actnTitle, pi).build()
            notificationBuilder.addAction(action)
        }
        val intent = Intent("in.prcj.START")
        intent.setPackage(context.packageName)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        val pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        notificationBuilder.setContentIntent(pi)

        lines?.let {
            if (it.isNotEmpty()) {
                val inboxStyle = NotificationCompat.InboxStyle()
                for (x in it)
                    inboxStyle.addLine(x)
                notificationBuilder.setStyle(inboxStyle)
            }
        }
        // The progress bar is determinate and shown only for a positive max; for example, max 100
        // and progress 40 draws 40 percent.
        if (max > 0)
            notificationBuilder.setProgress(max, progress, false)

        //dismiss by user
        notificationBuilder.setAutoCancel(true)

        val notification = notificationBuilder.build()
        val notificationManager = NotificationManagerCompat.from(context)
        // Posting again with the same notificationId replaces the notification already shown under
        // that id.
        notificationManager.notify(notificationId, notification)

        if (showOnScreen) {
            //deliver to app to display
            getMain(context)?.showProgress(this)
        }
    }
}
