/*
 * Reports any Volley error to the NetworkInterface callback as an empty string, dropping the error
 * details.
 */
package raltevo.`in`.eaglelive.helpers

import com.android.volley.Response
import com.android.volley.VolleyError

import raltevo.`in`.eaglelive.interfaces.NetworkInterface

class StringErrorListener(private val callBack: NetworkInterface) : Response.ErrorListener {

    override fun onErrorResponse(volleyError: VolleyError) {
        callBack.callback("")
    }
}
