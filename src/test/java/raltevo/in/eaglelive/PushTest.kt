/*
 * Checks how the Firebase messaging and token services turn incoming messages into notifications
 * or local broadcasts, under Robolectric. Services are built with Robolectric.buildService and
 * their callbacks called directly with RemoteMessage objects. Posted notifications are read back
 * from the NotificationManager shadow, and broadcasts are caught by receivers registered through
 * listen.
 */
package raltevo.`in`.eaglelive

import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.Utils.StaticData
import raltevo.`in`.eaglelive.activities.HomeActivity
import raltevo.`in`.eaglelive.fcm.MyFirebaseInstanceIDService
import raltevo.`in`.eaglelive.fcm.MyFirebaseMessagingService
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read returns the notifications posted so far rather than a snapshot.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * Registers a LocalBroadcastManager receiver for one action and returns the list it fills; the
     * list stays empty until the main looper is idled, since local broadcasts are delivered there.
     */
    private fun listen(action: String): MutableList<Intent> {
        val received = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent)
            }
        }, IntentFilter(action))
        return received
    }

    @Test
    fun aDataMessagePostsANotificationThatOpensTheRoomScreen() {
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("sender").addData("message", "A new study is live").addData("id", "10").build())
        val notification = notifications.single()
        assertEquals("A new study is live", shadowOf(notification).contentText)
        // A plain text message must not get the expanded picture layout that
        // anImageMessageUsesTheBigPictureLayout expects.
        assertNull(notification.bigContentView)
        // savedIntent is the Intent wrapped by the notification's PendingIntent.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        assertEquals("A new study is live", open.getStringExtra("message"))
        // A later push leaves the earlier notification's intent working.
        service.onMessageReceived(RemoteMessage.Builder("sender").addData("message", "Another study").addData("id", "5000").build())
        assertEquals(2, notifications.size)
        // isCanceled would be true if posting id 5000 had cancelled the PendingIntent created for
        // id 10.
        assertFalse(shadowOf(notification.contentIntent).isCanceled)
    }

    @Test
    fun anImageMessageUsesTheBigPictureLayout() {
        val image = File.createTempFile("push", ".png")
        // An 8 by 8 PNG written to a temp file gives the image loader a real file URI to read
        // without network access.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image.outputStream())
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val message = RemoteMessage.Builder("sender").addData("message", "See it").addData("is_image", "1")
            .addData("image_url", image.toURI().toString()).build()
        // Messages arrive off the main thread, where Picasso may load synchronously.
        Thread { service.onMessageReceived(message) }.apply { start() }.join()
        assertNotNull(notifications.single().bigContentView)
    }

    @Test
    fun aNotificationInTheForegroundIsBroadcast() {
        val received = listen(StaticData.PUSH_NOTIFICATION)
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // A notification payload with only a body, not data; the test expects it to be broadcast
        // under PUSH_NOTIFICATION instead of posted, so the count below stays 0.
        service.onMessageReceived(RemoteMessage.Builder("sender").setNotificationBody("Hello").build())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hello", received.single().getStringExtra("message"))
        assertEquals(0, notifications.size)
    }

    @Test
    fun aRefreshedTokenIsStoredBroadcastAndSentToTheServer() {
        val session = TestServer.login(app)
        val received = listen(StaticData.REGISTRATION_COMPLETE)
        // onTokenRefresh is called directly; the token is then read back from FirebaseInstanceId
        // to compare with what was stored, logged by the server for this user and broadcast.
        Robolectric.buildService(MyFirebaseInstanceIDService::class.java).create().get().onTokenRefresh()
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, session.savedUserGCMKey)
        // Sending to the server is asynchronous, so the test polls the server log for the line
        // naming this user and token.
        TestServer.await { StubServer.LOG.contains("gcm for ${session.userId}: $token") }
        assertEquals(token, received.single().getStringExtra("token"))
    }
}
