/*
 * Builds and posts notifications that reopen MainActivity when tapped. notify hands off to
 * notifyWithoutBubbles, which posts each message under a fresh random id on the
 * "renmevio-notification" channel, so messages stack instead of replacing one another.
 * notificationForSOSLocation first cancels whatever is posted under SOS_NOTIFICATION_ID and then
 * posts an ongoing notice on the "renmevio-notification-sos" channel under that same id, so
 * repeated calls leave one SOS notice.
 */
package renmevio.flaremessaging.utils

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import renmevio.flaremessaging.R
import renmevio.flaremessaging.activities.MainActivity
import java.util.Random

object NotificationUtils {
    // The ongoing SOS notice: posted again under this id, and cancelled by it.
    const val SOS_NOTIFICATION_ID = 911

    fun notify(title: String, address: String, message: String, context: Context) {
        notifyWithoutBubbles(title, address, message, context)
    }

    private fun notifyWithoutBubbles(title: String, address: String, message: String, context: Context) {
        val contentIntent = Intent(context, MainActivity::class.java)
        // Together these flags clear any existing task, so a tap makes MainActivity the root of a
        // fresh task.
        contentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // Request code 0 and an equal intent mean every notice from this object shares one
        // PendingIntent. Android 12 and later require a mutability flag such as FLAG_IMMUTABLE
        // here.
        val contentPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE)
        // On Android 8 and later, the notification shows only if a channel with this id has been
        // created. The vibration pattern {1000, 1000} waits 1000 ms and then vibrates for 1000 ms.
        var builder = NotificationCompat.Builder(context, "renmevio-notification")
                .setContentTitle(title)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(1000, 1000))
        builder = builder.setContentText(message)
        builder = builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder = builder.setContentIntent(contentPendingIntent)
        // Auto-cancel removes the message notice once the user taps it.
        builder = builder.setAutoCancel(true)
        builder = builder.setSmallIcon(R.drawable.notifcation_icon)

        // Random id so that each message gets its own notification
        val notificationId = Random().nextInt()
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, builder.build())
    }

    fun notificationForSOSLocation(context: Context) {
        val nextNotificationMessage = "SOS Mode is on"

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removing the old SOS notice before posting again keeps at most one copy under this id.
        notificationManager.cancel(SOS_NOTIFICATION_ID)

        val contentIntent = Intent(context, MainActivity::class.java)

        contentIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // This PendingIntent matches the one for message notices, so the system hands back the
        // same instance.
        val contentPendingIntent =
            PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE)

        var builder = NotificationCompat.Builder(context, "renmevio-notification-sos")
            .setContentTitle("Flare: SOS")
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setVibrate(longArrayOf(1000, 1000))
        builder = builder.setContentText(nextNotificationMessage)
        builder = builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder = builder.setContentIntent(contentPendingIntent)
        // Ongoing and not auto-cancelled, so it stays until SOS_NOTIFICATION_ID is cancelled in code.
        builder = builder.setAutoCancel(false)
        builder = builder.setOngoing(true)
        builder = builder.setSmallIcon(R.drawable.notifcation_icon)
        val notificationId = SOS_NOTIFICATION_ID
        val notifier = NotificationManagerCompat.from(context)
        // Posting under the fixed id replaces any notice already shown under SOS_NOTIFICATION_ID.
        notifier.notify(notificationId, builder.build())
    }
}
