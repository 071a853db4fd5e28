/*
 * Turns each incoming Firebase data message into a notification built from its "title" and
 * "content" entries, and tapping that notification starts MainActivity in a new, cleared task. On
 * Android O and newer it first creates the "Channel" channel with high importance, while older
 * versions use the compat builder. Both paths post with id 1, so a new message replaces the
 * previous notification.
 */
package com.galdemex.kits.galdemex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    val TAG = "FirebaseMessagingService"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage.data != null) {
            sendNotification(remoteMessage)
        }
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // A missing key gives null here, and that null is passed to the builder unchanged.
        val title = remoteMessage.data["title"]
        val content = remoteMessage.data["content"]

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK is needed because a service has no activity task to start into, and CLEAR_TASK
        // drops any existing task for MainActivity first.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(this,0,intent,0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This runs on every message, and creating a channel whose id already exists keeps the
            // existing channel instead of adding another.
            notificationManager.createNotificationChannel(
                NotificationChannel("Channel","Galdemex", NotificationManager.IMPORTANCE_HIGH))

            val notification = Notification.Builder(this, "Channel")
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(R.mipmap.ic_icon)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setAutoCancel(true)
                .build()

            notificationManager.notify(1,notification)

        }
        else {
            // Channels do not exist below O, so this channel id plays no part in delivery there.
            val notification = NotificationCompat.Builder(this,"miscellaneous")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setSmallIcon(R.mipmap.ic_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
            notificationManager.notify(1,notification.build())
        }
    }
}
