/*
 * Sends login and registration requests to a remote user API, picking the endpoint URL and HTTP
 * method from an integer request type. A caller builds an instance with request parameters and
 * headers, then calls execute with one of the companion constants and a NetworkInterface. execute
 * stores both, logs the parameter and header keys, and hands everything to
 * NetworkHelper.stringRequest, which reports the result through the callback. Two types put the
 * userId from params into the URL before sending.
 */
package raltevo.`in`.eaglelive.apis

import android.util.Log
import com.android.volley.Request
import raltevo.`in`.eaglelive.helpers.NetworkHelper
import raltevo.`in`.eaglelive.interfaces.NetworkInterface

/**
 * discriptions of the apis
 */
class LoginApis {

    private val TAG = "LoginApis"

    /*
    * registration apis
    */
    private val REGISTRATION_PHONE_NO_URL = "https://nodeserver.rewards.example/api/users"
    private val ADD_DEVICE_INFO_URL = "https://nodeserver.rewards.example/api/devices"
    private val OTP_URL = "https://nodeserver.rewards.example/api/users/[userId]/otp"
    private val RESEND_OTP_BY_CALL_URL = "https://nodeserver.rewards.example/api/users/"
    private val COUNTRY_LIST_URL = "https://nodeserver.rewards.example/api/validation/getCountryList/"

    /**
     * Set on each execute call; reading it before the first execute throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: NetworkInterface
    internal var networkHelper = NetworkHelper()
    internal var type: Int = 0
    internal var params: Map<String, String> = HashMap()
    internal var headers: MutableMap<String, String> = HashMap()


     /**
      * Keeps references to the caller's maps, so a header that execute adds also appears in the
      * caller's map.
      */
     constructor(params: HashMap<String, String>, headers: HashMap<String, String>) {
        this.params = params
        this.headers = headers
    }

    fun execute(type: Int, callback: NetworkInterface) {
        this.type = type
        this.callback = callback

        // Logs only keys, not values, and does so at error level.
        Log.e(TAG, "$type" + "Map params ${params.keys}")
        Log.e(TAG, "$type" + "Map header" + headers.keys)

        // There is no else branch, so an unknown type sends nothing and the callback is never
        // handed on.
        when (type) {
            ADD_DEVICE_INFO -> {
                networkHelper.stringRequest("User Device Info", Request.Method.POST
                        , ADD_DEVICE_INFO_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            UPDATE_GCM_REGISTRATION -> {
                // Uses the same device URL as ADD_DEVICE_INFO, but with PUT instead of POST.
                networkHelper.stringRequest("Update GCM Registration", Request.Method.PUT
                        , ADD_DEVICE_INFO_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            OTP -> {
                // The match on [userId] ignores case, so userId 42 gives .../api/users/42/otp; if
                // userId is missing, the text null goes into the path.
                var url = OTP_URL.replace("[userId]",params.get("userId").toString(),true)
                // Adds a form-encoded content type to the shared headers map before the request is
                // built.
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                networkHelper.stringRequest("Register OTP", Request.Method.PUT, url, params, headers,
                        Request.Priority.HIGH, false, TAG, callback)

            }
            REGISTRATION_PHONE_NO -> {
                networkHelper.stringRequest("Register Phone", Request.Method.POST
                        , REGISTRATION_PHONE_NO_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            RESEND_OTP_BY_CALL -> {
                // Builds the path by joining strings, so userId 42 gives
                // .../api/users/42/otp?type=call.
                var url = RESEND_OTP_BY_CALL_URL+params["userId"]+"/otp?type=call"
                networkHelper.stringRequest("Resend Otp via Call", Request.Method.GET, url, params, headers,
                        Request.Priority.HIGH, false, TAG, callback)
            }
            COUNTRY_LIST -> {
                networkHelper.stringRequest("Get Country List", Request.Method.GET, COUNTRY_LIST_URL, params, headers,
                        Request.Priority.HIGH, false, TAG, callback)
            }

        }
    }

    companion object {

        /**
         * Request type codes that execute accepts; each value selects exactly one branch.
         */
        const val UPDATE_GCM_REGISTRATION = 2
        const val ADD_DEVICE_INFO = 1
        const val OTP = 3
        const val REGISTRATION_PHONE_NO = 4
        const val RESEND_OTP_BY_CALL = 5
        const val COUNTRY_LIST = 6
    }
}
