/*
 * Forwards a successful Volley JSON response to the NetworkInterface callback in its string form.
 */
package raltevo.`in`.eaglelive.helpers

import com.android.volley.Response

import raltevo.`in`.eaglelive.interfaces.NetworkInterface

import org.json.JSONObject

class JsonObjectResponseListener(private val callBack: NetworkInterface) :
    Response.Listener<JSONObject> {
    internal var jsonObject: JSONObject? = null

    override fun onResponse(response: JSONObject) {
        callBack.callback(response.toString())
    }
}
