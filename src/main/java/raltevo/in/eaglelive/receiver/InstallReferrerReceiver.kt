/*
 * Splits the install broadcast's "referrer" extra into URL-decoded name=value pairs. It then saves
 * utm_source, utm_campaign and utm_medium through SessionManager. Exceptions are printed and
 * logged rather than thrown.
 */
package raltevo.`in`.eaglelive.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import raltevo.`in`.eaglelive.Utils.SessionManager

import java.net.URLDecoder

class InstallReferrerReceiver : BroadcastReceiver() {
    lateinit var sessionManager:SessionManager;
    override fun onReceive(context: Context, intent: Intent) {
        sessionManager= SessionManager(context)
        var referrerMap = HashMap<String, String>()
        try {
            if (intent.hasExtra("referrer")) {
                var referrerString = intent.getStringExtra("referrer")
                // Trailing empty pieces are dropped, so "a=1&" yields one pair.
                val params = referrerString.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // A name given twice keeps its last value.
                for (i in params.indices) {
                    // Extra "=" signs split further, so "a=b=c" keeps only "b" as the value.
                    val param = params[i].split("=".toRegex())
                        .toTypedArray()
                    // "name=" keeps its empty value. A pair with no "=" makes param[1] throw, which
                    // stops parsing and saves no fields.
                    referrerMap[URLDecoder.decode(param[0])] = URLDecoder.decode(param[1])
                }
                // A missing key yields null, which is not equal to the text "null", so null is
                // still passed on; only the literal "null" is skipped.
                if(referrerMap["utm_source"]!="null")
                    sessionManager.saveReferrer(referrerMap["utm_source"])
                if(referrerMap["utm_campaign"]!="null")
                    sessionManager.setUtmCampaign(referrerMap["utm_campaign"])
                if(referrerMap["utm_medium"]!="null")
                    sessionManager.setUtmMedium(referrerMap["utm_medium"])
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("Exception ","In installrefbroadcast "+e)
        }

    }
}
