/*
 * Delivers a Volley string response to the NetworkInterface callback, passing an empty string in
 * place of null. If logging or the callback throws, the response goes to CrashlyticsHelper and the
 * callback is called again with an empty string.
 */
package raltevo.`in`.eaglelive.helpers

import android.util.Log

import com.android.volley.Response

import raltevo.`in`.eaglelive.interfaces.NetworkInterface

class StringResponseListener(private val callBack: NetworkInterface) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        try {
            if (response != null) {
                Log.d("RESPONCE", response)
                callBack.callback(response)
            } else {
                callBack.callback("")
            }

        } catch (e: Exception) {
            CrashlyticsHelper.apiResultCrash(response)
            e.printStackTrace()
            callBack.callback("")
            Log.d("RESPONCE", e.toString())
        }
    }

}
