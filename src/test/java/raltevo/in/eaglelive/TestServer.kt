package raltevo.`in`.eaglelive

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

// Starts the stub backend and waits for replies that the app's Volley queue delivers to the main looper.
object TestServer {
    fun start() = StubServer.start()

    fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the server's reply" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun lastOtp(phone: String): String =
        StubServer.LOG.last { it.startsWith("OTP for $phone: ") }.substringAfterLast(' ')
}
