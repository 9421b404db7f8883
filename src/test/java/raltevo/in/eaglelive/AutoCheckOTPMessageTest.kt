/*
 * Hands hand-built SMS_RECEIVED intents straight to AutoCheckOTPMessage and inspects the otpCheck
 * broadcasts it sends. Only a CRWNIT sender id, upper or lower case, with a short enough run of
 * digits yields one. That broadcast carries the code, is addressed to this app, and the same code
 * is stored in SessionManager.
 */
package raltevo.`in`.eaglelive

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.receiver.AutoCheckOTPMessage
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AutoCheckOTPMessageTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    companion object {
        // Packs each character's low 7 bits back to back, lowest first: bit i of character n lands
        // at bit n*7+i. Four characters fill 28 bits, so (28+7)/8 = 4 bytes.
        private fun pack7(text: String): ByteArray {
            val out = ByteArray((text.length * 7 + 7) / 8)
            text.forEachIndexed { n, c ->
                for (i in 0 until 7) if ((c.code shr i) and 1 == 1) {
                    val bit = n * 7 + i
                    out[bit / 8] = (out[bit / 8].toInt() or (1 shl (bit % 8))).toByte()
                }
            }
            return out
        }

        // An SMS-DELIVER PDU (GSM 7-bit) from an alphanumeric sender id.
        fun smsIntent(sender: String, body: String): Intent {
            val pdu = ByteArrayOutputStream()
            // The third byte follows the sender length: nine characters, as in AD-CRWNIT, give
            // (63+3)/4 = 16.
            pdu.write(byteArrayOf(0, 4, ((sender.length * 7 + 3) / 4).toByte(), 0xD0.toByte()))
            pdu.write(pack7(sender))
            pdu.write(byteArrayOf(0, 0, 0x62, 0x21, 0x31, 0x21, 0x43, 0x65, 0, body.length.toByte()))
            pdu.write(pack7(body))
            return Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", arrayOf<Any>(pdu.toByteArray()))
        }
    }

    private fun receive(sender: String, body: String): List<Intent> {
        AutoCheckOTPMessage().onReceive(app, smsIntent(sender, body))
        // broadcastIntents keeps every broadcast of the test, so each list includes earlier
        // results. The empty checks hold because no earlier call succeeded, and single() holds
        // because only the last one does.
        return shadowOf(app).broadcastIntents.filter { it.action == "otpCheck" }
    }

    @Test
    fun onlyTheCrwnitSenderIdsFirstDigitsAreTaken() {
        assertTrue(receive("AD-OTHERS", "Your OTP is 4821").isEmpty())
        assertTrue(receive("AD-CRWNIT", "No code here").isEmpty())
        assertTrue(receive("AD-CRWNIT", "Code 99999999999 is too long").isEmpty())
        val sent = receive("VM-crwnit", "Your OTP is 4821, valid 5 min")
        assertEquals("4821", sent.single().getStringExtra("otp"))
        assertEquals(app.packageName, sent.single().`package`)
        assertEquals(4821, SessionManager(app).getSmsOtp())
    }
}
