/*
 * Turns incoming Firebase Cloud Messaging data messages into a system notification that opens
 * GeneralDeviceActivity for one device. onMessageReceived reads title, message, objectId and
 * typeId from the data map, logs them and passes them to showNotification. showNotification builds
 * a back-stack PendingIntent that carries the device id and type as ints, makes sure the
 * notification channel exists on Android O and later, and posts the notification under
 * NOTIFICATION_ID. A notification payload, if present, is only logged.
 */
package com.galbetro.mhtconsumerapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galbetro.mhtconsumerapp.R
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity

class FirebaseMessaging : FirebaseMessagingService() {
    /**
     * Stays 0 in this class, so each posted notification replaces the one shown before it instead
     * of stacking.
     */
    private var NOTIFICATION_ID = 0
    /**
     * The channel created in showNotification and the builder use this same id, which routes the
     * notification into that channel on Android O and later.
     */
    private val NOTIFICATION_CHANNEL_ID = "my_notification_channel"
    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        super.onMessageReceived(remoteMessage)
        Log.d("FirebaseMessaging", "From: " + remoteMessage?.from)

        // Check if message contains a data payload.
        if (remoteMessage?.data?.size!! > 0) {
            Log.d("FirebaseMessaging", "Message data payload: " + remoteMessage.data)
            // A key missing from the data map gives null here; code and type are read only for
            // logging.
            val title = remoteMessage.data.get("title")
            val message = remoteMessage.data.get("message")
            val code = remoteMessage.data.get("code")
            val type = remoteMessage.data.get("type")

            val deviceId = remoteMessage.data.get("objectId")
            val deviceType = remoteMessage.data.get("typeId")

            Log.d("FirebaseMessaging", "From: onMessageReceived " + title + " " + message + " " + code + " " + deviceId)
            // Show notification
            // title, message, objectId and typeId must all be present; a missing key throws before
            // anything is shown.
            showNotification(applicationContext, title!!, message!!, deviceId!!, deviceType!!)
        }
        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            Log.d("FirebaseMessaging", "Message Notification Body: " + it.body)
        }


    }


    private fun showNotification(context: Context, title: String, message: String, deviceId: String, deviceType: String) {
        // The PendingIntent below uses request code 0 and FLAG_ONE_SHOT, so it can be sent at most
        // once; FLAG_UPDATE_CURRENT gives one still pending this message's device.
        val intent = Intent(context, GeneralDeviceActivity::class.java)
        val taskStackBuilder = TaskStackBuilder.create(context)
        taskStackBuilder.addNextIntent(intent)
        // objectId and typeId must be decimal integer strings such as "42", because toInt() throws
        // NumberFormatException for anything else and no notification is then posted.
        intent.putExtra("DEVICE_ID", deviceId.toInt())
        intent.putExtra("DEVICE_TYPE", deviceType.toInt())
        // Create a PendingIntent with the TaskStackBuilder
        val pendingIntent =
                taskStackBuilder.getPendingIntent(
                        0, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every message; creating a channel whose id already exists keeps the user's
            // settings for it, and the description becomes the latest title.
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "MHT Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = title
            channel.enableLights(true)
            channel.lightColor = Color.RED
            // Pattern in milliseconds: start at once, vibrate 1000, pause 500, vibrate 1000.
            channel.vibrationPattern = longArrayOf(0, 1000, 500, 1000)
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        // On Android O and later the channel's importance, lights and vibration apply, while the
        // vibrate, sound and defaults set on this builder take effect on older versions.
        val mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setVibrate(longArrayOf(0, 100, 100, 100, 100, 100))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(message)
        notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


}
