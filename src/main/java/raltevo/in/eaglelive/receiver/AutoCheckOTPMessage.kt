/*
 * Reads an incoming SMS broadcast and, when the sender id without its prefix is CRWNIT, takes the
 * first run of digits in the body as a one-time code. The code is stored in SessionManager as an
 * integer and then sent to this app as an "otpCode" broadcast. Any parsing failure is caught and
 * logged, so a bad message leads to no broadcast.
 */
package raltevo.`in`.eaglelive.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.telephony.SmsMessage
import android.util.Log

import raltevo.`in`.eaglelive.Utils.SessionManager

import java.util.regex.Matcher
import java.util.regex.Pattern

class AutoCheckOTPMessage : BroadcastReceiver() {
    lateinit var session:SessionManager
    internal val sms = SmsManager.getDefault()
    /**
     * Holds the last code read, as text; it stays "0" until a matching message is parsed.
     */
    internal var otpCode = "0"

    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        session = SessionManager(context)
        if (bundle != null) {
            try {
                val pdusObj = bundle["pdus"] as Array<Any>?
                val pdu = pdusObj!![0]
                val pdu_n : ByteArray = pdu as ByteArray;
                val currentMessage = SmsMessage.createFromPdu(pdu_n)
                val senderNum = currentMessage.displayOriginatingAddress
                val message = currentMessage.displayMessageBody
                // Drop the three-character operator prefix of the sender id
                val senderNumberTrim = senderNum.substring(3, senderNum.length)
                try {
                    if (senderNumberTrim.equals("CRWNIT", ignoreCase = true)) {
                        val makeMatch: Matcher = Pattern.compile("\\d+").matcher(message)
                        // If the body holds no digits, group() throws and the inner catch ends
                        // handling with nothing saved or sent.
                        makeMatch.find()
                        otpCode = makeMatch.group()
                        // A digit run above Int.MAX_VALUE, such as eleven digits, makes toInt()
                        // throw, so the session keeps its old value and no broadcast follows.
                        session.setSmsOtp(otpCode.trim { it <= ' ' }.toInt())

                        val otpIntent = Intent("otpCheck")
                        // Setting the package restricts delivery to receivers inside this app.
                        otpIntent.setPackage(context.packageName)
                        otpIntent.putExtra("otpCheck",1)
                        otpIntent.putExtra("otp", otpCode)
                        context.sendBroadcast(otpIntent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                Log.e("SmsReceiver", "Exception smsReceiver$e")
            }
        }
    }

}
