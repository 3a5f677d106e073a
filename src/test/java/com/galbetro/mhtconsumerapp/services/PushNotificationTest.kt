/*
 * Robolectric test that the app's Firebase messaging service turns data messages into
 * notifications that open the device screen. The service class is not named: it is found from the
 * manifest by asking for the service that handles com.google.firebase.MESSAGING_EVENT in this
 * package. It is then created through Robolectric and given messages built by
 * RemoteMessage.Builder.
 */
package com.galbetro.mhtconsumerapp.services

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import com.galbetro.mhtconsumerapp.AppTest
import com.galbetro.mhtconsumerapp.view.act.device.GeneralDeviceActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushNotificationTest : AppTest() {

    @Test
    fun dataMessageBecomesANotificationThatOpensTheDevice() {
        // Exactly one service in the package must declare the messaging action, or single() fails
        // the test.
        val declared = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(declared.single().serviceInfo.name) as Class<out Service>
        val service = Robolectric.buildService(serviceClass).create().get() as FirebaseMessagingService

        // objectId and typeId are sent as strings and must arrive as the int extras DEVICE_ID 11
        // and DEVICE_TYPE 1.
        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.example")
                .addData("title", "Valve blocked").addData("message", "Bathroom STT needs a look")
                .addData("objectId", "11").addData("typeId", "1").build())

        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = notifications.allNotifications.single()
        assertEquals("my_notification_channel", notification.channelId)
        assertEquals("Valve blocked", shadowOf(notification).contentTitle.toString())
        assertEquals("Bathroom STT needs a look", shadowOf(notification).contentText.toString())
        // The last saved intent of the pending intent is the one that opens when the notification
        // is tapped.
        val opens = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(GeneralDeviceActivity::class.java.name, opens.component!!.className)
        assertEquals(11, opens.getIntExtra("DEVICE_ID", 0))
        assertEquals(1, opens.getIntExtra("DEVICE_TYPE", 0))

        service.onMessageReceived(RemoteMessage.Builder("sender@fcm.example")
                .addData("title", "Filter").addData("message", "Living room AC needs a clean filter")
                .addData("objectId", "12").addData("typeId", "2").build())
        // After the second message there is still exactly one notification, so it replaced the
        // first, and it carries the new extras 12 and 2.
        val next = shadowOf(notifications.allNotifications.single().contentIntent).savedIntents.last()
        assertEquals(12, next.getIntExtra("DEVICE_ID", 0))
        assertEquals(2, next.getIntExtra("DEVICE_TYPE", 0))
    }
}
