/*
 * Builds Volley requests for the app's API, queues them on the application's request queue and
 * reports each outcome to a NetworkInterface callback as a string. jsonObjectRequest sends a JSON
 * body, and stringRequest sends form fields. Both first copy the Username and Password header
 * entries into userId and sessionId, which each request's getHeaders reads later to add a Basic
 * Authorization header. A session header comes from ButtonIdDigestHelper, computed over the URL
 * or, for non-GET string requests, over the text getSortedMap builds from the params. Caching is
 * off, and each call sets its own retry policy before queueing.
 */
package raltevo.`in`.eaglelive.helpers

import android.util.Base64
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest

import raltevo.`in`.eaglelive.Utils.ButtonIdDigestHelper
import raltevo.`in`.eaglelive.Utils.Urls
import raltevo.`in`.eaglelive.activities.EagleLiveApplication
import raltevo.`in`.eaglelive.interfaces.NetworkInterface

import java.io.UnsupportedEncodingException
import java.util.TreeMap

import org.json.JSONObject

class NetworkHelper {
    var TAG = "Network Helper"
    var mRequestStartTime: Long = 0
    /**
     * Both request methods copy these from the header map on every call, and getHeaders reads them
     * back only when Volley asks for headers, so they hold the values of the most recent call on
     * this instance.
     */
    var userId = ""
    var sessionId = ""
    /**
     * Builds the text the session digest is taken over. Entries are sorted by key through a
     * TreeMap and written as "key":"value" pairs, keys containing imageCaption are skipped, and
     * the trailing comma is dropped. For {b=2, a=1} it gives {"a":"1","b":"2"}. If every key is
     * skipped, the substring removes the opening brace and the result is just }.
     */
    private fun getSortedMap(hashMap: Map<String, String>): String {
        var paramsString = "{"
        val treeMap = TreeMap(hashMap)
        val keys: Set<String> = treeMap.keys
        for (key in keys) {
            var value = treeMap[key]
            if (!key.contains("imageCaption")) paramsString =
                "$paramsString\"$key\":\"$value\","
        }
        paramsString = paramsString.substring(
            0,
            paramsString.length - 1
        )
        paramsString = "$paramsString}"
        return paramsString
    }

    /**
     * Turns a Volley method constant into a label for the log line in stringRequest. Any other
     * method, such as DELETE, is logged as METHOD.
     */
    fun methodType(type: Int): String {
        return when (type) {
            Request.Method.GET -> "GET"
            Request.Method.POST -> "POST"
            Request.Method.PUT -> "PUT"
            else -> "METHOD"
        }
    }

    /**
     * Sends params as a UTF-8 JSON body to url with the given method and priority. The response
     * arrives through JsonObjectResponseListener, and any Volley error reaches callBack as an
     * empty string, the same value StringErrorListener sends.
     */
    fun jsonObjectRequest(
        request: Int,
        url: String,
        params: JSONObject,
        priority: Request.Priority,
        isCache: Boolean,
        requestTag: String,
        callBack: NetworkInterface,
        head: Map<String, String>
    ) {
        mRequestStartTime = System.currentTimeMillis()
        userId = head["Username"].toString()
        sessionId = head["Password"].toString()
        val jsObjRequest: JsonObjectRequest = object : JsonObjectRequest(request, url, params,
            JsonObjectResponseListener(callBack),
            Response.ErrorListener { error ->
                VolleyLog.d(TAG, "Error: " + error.message)
                Log.e(TAG, "Response:Error")
                callBack.callback("")
            }) {
            override fun getBodyContentType(): String {
                return "application/json; charset=utf-8"
            }

            override fun getPriority(): Request.Priority {
                return priority
            }

            // Starts from a new mutable copy of the caller's headers, so the caller's map is left
            // unchanged. Basic auth is added only when no Authorization entry exists, then fixed
            // version and app-type values and a session digest of the URL are set for every
            // method. For userId u and sessionId p the header is Basic dTpw. If an exception is
            // thrown after the copy, the entries added so far are still returned; if it happens
            // before, null is returned.
            override fun getHeaders(): Map<String, String>? {
                var headers: MutableMap<String, String>? = null
                try {
                    val credentials = String.format("%s:%s", userId, sessionId)
                    val auth = "Basic " + Base64.encodeToString(
                        credentials.toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    headers = head.toMutableMap()
                    if (!headers.containsKey("Authorization")) {
                        headers.put("Authorization", auth)
                    }
                    headers.put("Api-Version", "169")
                    headers.put("App-Type", "eaglelive")
                    headers.put("session", ButtonIdDigestHelper().getSession(url)!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    Log.d("JSONREQ", head.keys.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                Log.d("HEADERS", headers?.keys.toString())
                return headers?.toMap()
            }

            // Serialises params with toString and encodes the result as UTF-8. If either step
            // throws, the stack trace is printed and null is returned.
            override fun getBody(): ByteArray? {
                var jsonObjectParam: String? = null

                var body: ByteArray? = null
                try {
                    jsonObjectParam = params.toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    body = jsonObjectParam!!.toByteArray(Charsets.UTF_8)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return body
            }
        }

        // Caching is off for every call. The timeout starts at 10 seconds with two retries, and
        // Volley grows it by the multiplier on each retry, giving waits of 10 s, 30 s and 90 s.
        jsObjRequest.setShouldCache(false)
        jsObjRequest.setRetryPolicy(
            DefaultRetryPolicy(
                10000,
                2,
                2f
            )
        )
        // Hands the request and its tag to the application's queue. If getInstance() returns null,
        // nothing is sent and callBack is never called.
        EagleLiveApplication.getInstance()?.addToRequestQueue(jsObjRequest, requestTag)
    }

    /**
     * Sends params as form fields to url. The body string, or an empty string on error, is
     * delivered through StringResponseListener and StringErrorListener. apiTag only labels the log
     * lines.
     */
    fun stringRequest(
        apiTag: String,
        request: Int,
        url: String,
        params: Map<String, String>,
        headers: Map<String, String>,
        priority: Request.Priority,
        isCache: Boolean,
        requestTag: String,
        callBack: NetworkInterface
    ) {
        mRequestStartTime = System.currentTimeMillis()
        userId = headers["Username"].toString()
        sessionId = headers["Password"].toString()

        Log.d(TAG, "Api Hit : Name :$apiTag")
        Log.d(TAG, "Api Params :" + params.keys.toString())
        Log.d(TAG, methodType(request) + " " + url)
        Log.d("HOME-APIS", params.keys.toString())
        Log.d(apiTag, url)
        CrashlyticsHelper.apiParamsCrash(params, request)

        val stringRequest: StringRequest = object : StringRequest(
            request,
            url,
            StringResponseListener(callBack),
            StringErrorListener(callBack)
        ) {

            // Logs the response headers before the default StringRequest parsing turns the body
            // into a string.
            override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                try {
                    Log.d("RESPONSE", response.headers.toString())
                } catch (e: UnsupportedEncodingException) {
                    Log.d("RESPONSE", response.headers.toString())
                }
                return super.parseNetworkResponse(response)
            }

            // Volley form-encodes this map into the body for methods that carry one, which matches
            // the Content-Type set in getHeaders.
            override fun getParams(): Map<String, String> {
                return params
            }

            // Built like the JSON variant's headers, but with Urls.apiVersion, a form Content-Type
            // and an apk-version entry. The session step has its own try, so a failure there still
            // returns the other headers, just without a session entry.
            override fun getHeaders(): Map<String, String>? {
                var headerMap: MutableMap<String, String>? = null
                try {
                    val credentials = String.format("%s:%s", userId, sessionId)
                    val auth = "Basic " + Base64.encodeToString(
                        credentials.toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    headerMap = headers.toMutableMap()
                    if (!headerMap.containsKey("Authorization")) {
                        headerMap.put("Authorization", auth)
                    }
                    headerMap.put("Api-Version", Urls.apiVersion)
                    headerMap.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    headerMap.put("App-Type", "eaglelive")
                    headerMap.put("apk-version", "169")
                    try {
                        // Session header: digest of the URL for GET, otherwise of the sorted params
                        val session: String
                        // The session digest must be computed over the same text the server
                        // rebuilds. For GET that is the URL. For other methods it is the
                        // sorted params string from getSortedMap.
                        when (request) {
                            Request.Method.GET -> {
                                session = ButtonIdDigestHelper().getSession(url)!!
                                headerMap.put("session", session)
                            }

                            else -> {
                                if (params.isNotEmpty()) {
                                    var msg: String = getSortedMap(params)
                                    try {
                                        // Slashes are removed before hashing, so {"path":"a/b"} is
                                        // digested as {"path":"ab"}.
                                        if (msg.contains("/")) {
                                            msg = msg.replace("/", "")
                                        }

                                        if (msg.contains("\\")) {
                                            msg = msg.replace("\\\\", "")
                                        }

                                        if (msg.contains("\\\\")) {
                                            msg = msg.replace("\\\\", "")
                                        }


                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    session = ButtonIdDigestHelper().getSession(msg)!!
                                    headerMap.put("session", session)
                                } else {
                                    // With no params the digest is taken over an empty string,
                                    // since getSortedMap is called only for a non-empty map.
                                    session = ButtonIdDigestHelper().getSession("")!!
                                    headerMap.put("session", session)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    Log.d(apiTag, headers.keys.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                Log.d("HEADERS", headerMap?.keys.toString())
                return headerMap?.toMap()
            }

            override fun getPriority(): Request.Priority {
                return priority
            }
        }

        // The timeout starts at 60 seconds with three retries and a multiplier of 2, so the waits
        // are 60 s, 180 s, 540 s and 1620 s.
        stringRequest.setShouldCache(false)
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                60000,
                3,
                2f
            )
        )
        EagleLiveApplication.getInstance()?.addToRequestQueue(stringRequest, requestTag)
    }
}
