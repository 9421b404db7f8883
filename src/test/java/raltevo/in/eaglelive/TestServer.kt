package raltevo.`in`.eaglelive

import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.helpers.NewRegistrationFlowHelper
import stubserver.StubServer
import kotlin.random.Random

// Starts the stub backend and waits for replies that the app's Volley queue delivers to the main looper.
object TestServer {
    fun start() = StubServer.start()

    fun await(condition: () -> Boolean) {
        // The wait gives up after 15 s. Meanwhile, sleeping lets Volley's network threads work,
        // and idling delivers their replies.
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            // The latest toast usually carries the app's error text, which helps explain a
            // timeout.
            check(System.currentTimeMillis() < end) { "timed out waiting for the server's reply; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * The result is always 10 digits starting with 9, for example 9123456789. A fresh number per
     * call keeps tests apart on the shared stub server.
     */
    fun newPhone() = "9" + Random.nextLong(100000000, 999999999)

    fun lastOtp(phone: String): String =
        StubServer.LOG.last { it.startsWith("OTP for $phone: ") }.substringAfterLast(' ')

    // Registers and verifies a number through the app's own helper, leaving a logged-in session.
    fun login(context: Context, phone: String = newPhone()): SessionManager {
        start()
        val session = SessionManager(context)
        session.setDeviceID("test-device")
        NewRegistrationFlowHelper(context).generateOTPApiHit(phone)
        // Verification needs the temporary user id that the OTP reply stores, so the wait covers
        // both the log line and the preference.
        await { StubServer.LOG.any { it.startsWith("OTP for $phone: ") } && session.pref.contains("user_id_temp") }
        NewRegistrationFlowHelper(context).verifyOTPApiHit(lastOtp(phone), 0)
        await { session.isLogin!! }
        return session
    }
}
