/*
 * Checks the request layer under Robolectric. A listener on the application's Volley queue records
 * each queued request, so every LoginApis and UserApis request type can be matched to its method
 * and URL. The session, Authorization and Api-Version headers and the bodies are then compared
 * with ButtonIdDigestHelper digests. It ends by checking that logs outside Crashlytics hold no
 * param or header values, and by waiting for replies.
 */
package raltevo.`in`.eaglelive

import android.util.Base64
import com.android.volley.Request
import com.android.volley.RequestQueue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import raltevo.`in`.eaglelive.Utils.ButtonIdDigestHelper
import raltevo.`in`.eaglelive.activities.EagleLiveApplication
import raltevo.`in`.eaglelive.apis.LoginApis
import raltevo.`in`.eaglelive.apis.UserApis
import raltevo.`in`.eaglelive.interfaces.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class ApiLayerTest {
    private val node = "https://nodeserver.rewards.example/api/"
    private val reports = "https://reports.studies.example/"
    /**
     * Filled in queue order by the listener; send reads only the last entry, so each check has to
     * follow its own execute.
     */
    private val requests = ArrayList<Request<*>>()
    private val replies = ArrayList<String>()
    /**
     * Shared by every request; replies keeps the raw result strings for the final wait.
     */
    private val callback = object : NetworkInterface {
        override fun callback(result: String) {
            replies.add(result)
        }
    }

    /**
     * userId 7, survey_id 3 and interview_id 9 reappear in the expected paths, such as users/7 and
     * joinroom/9/7, so changing them means changing the maps below.
     */
    private fun params() = hashMapOf("userId" to "7", "type" to "home", "survey_id" to "3", "interview_id" to "9")
    private fun headers() = hashMapOf("Username" to "7", "Password" to "s1")

    /**
     * Relies on execute having queued the request before it returns.
     */
    private fun send(execute: () -> Unit): Request<*> {
        execute()
        return requests.last()
    }

    @Test
    fun everyRequestTypeGoesToItsUrlWithSignedHeaders() {
        TestServer.start()
        // Only REQUEST_QUEUED events are kept, so each request is recorded once even though the
        // queue reports several events per request.
        EagleLiveApplication.getInstance()!!.getRequestQueue()!!.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requests.add(request)
        }
        val get = Request.Method.GET
        val post = Request.Method.POST
        val put = Request.Method.PUT
        val login = mapOf(
            LoginApis.ADD_DEVICE_INFO to (post to node + "devices"),
            LoginApis.UPDATE_GCM_REGISTRATION to (put to node + "devices"),
            LoginApis.OTP to (put to node + "users/7/otp"),
            LoginApis.REGISTRATION_PHONE_NO to (post to node + "users"),
            LoginApis.RESEND_OTP_BY_CALL to (get to node + "users/7/otp?type=call"),
            LoginApis.COUNTRY_LIST to (get to node + "validation/getCountryList/"))
        for ((type, expected) in login) {
            val request = send { LoginApis(params(), headers()).execute(type, callback) }
            // Comparing method and URL as one pair reports both in a single failure.
            assertEquals(expected, request.method to request.url)
        }
        val user = mapOf(
            UserApis.USER_STUDY_DATA to (get to node + "campaigns/opinion-study"),
            UserApis.PROMO_CODE to (post to "https://offers.rewards.example/api/offers"),
            UserApis.QUESTIONS_SURVEY to (post to node + "survey/smart/question"),
            UserApis.SUBMIT_SURVEY to (post to node + "survey/smart/answer"),
            UserApis.UPDATE_GCM to (put to node + "users/7/gcm"),
            UserApis.PROMOTIONS_HOME to (get to node + "promotions?type=home"),
            UserApis.SWITCH_STUDY to (post to node + "campaigns/opinion-study/reset"),
            UserApis.DOWNLOAD_JSON to (get to node + "campaigns/survey-data/3"),
            UserApis.CHECK_DOWNLOAD to (post to node + "campaigns/check-download"),
            UserApis.USER_DETAILS to (get to node + "users/7"),
            UserApis.RECRUITER_STUDY_DATA to (get to node + "campaigns/opinion-recruiter-study"),
            UserApis.GET_TOKEN to (get to reports + "v2/eaglelive/respondent/token/7"),
            UserApis.GET_STUDIES_LIST to (get to reports + "v2/eaglelive/list/respondent/7"),
            UserApis.GET_JOIN_STUDY_STATUS to (get to reports + "v2/eaglelive/list/joinroom/9/7"),
            UserApis.GET_SESSION_ID to (post to reports + "eaglelive/login"))
        for ((type, expected) in user) {
            val request = send { UserApis(params(), headers()).execute(type, callback) }
            assertEquals(expected, request.method to request.url)
        }

        val digest = ButtonIdDigestHelper()
        val basic = "Basic " + Base64.encodeToString("7:s1".toByteArray(), Base64.NO_WRAP)
        // Index 5 is COUNTRY_LIST, the sixth entry of the login map, since mapOf keeps insertion
        // order; reordering that map breaks this lookup.
        val getHeaders = requests[5].headers
        assertEquals(basic, getHeaders["Authorization"])
        // A GET signs its full URL; the Basic value above joins the Username and Password headers
        // with a colon.
        assertEquals(digest.getSession(node + "validation/getCountryList/"), getHeaders["session"])
        assertEquals("70", getHeaders["Api-Version"])

        // Other methods sign the params sorted by key, with slashes dropped.
        val posted = send { UserApis(hashMapOf("b" to "x/y", "a" to "1"), hashMapOf("Authorization" to "Own")).execute(UserApis.PROMO_CODE, callback) }
        // Keys sorted as a then b, with the slash removed from x/y, give the signed text
        // {"a":"1","b":"xy"}. The body still carries the value with its slash, percent-encoded,
        // and the caller's own Authorization is kept.
        assertEquals(digest.getSession("{\"a\":\"1\",\"b\":\"xy\"}"), posted.headers["session"])
        assertEquals("Own", posted.headers["Authorization"])
        assertTrue(String(posted.body).split('&').containsAll(listOf("a=1", "b=x%2Fy")))
        // With no params the signed text is empty.
        val empty = send { UserApis(HashMap(), headers()).execute(UserApis.GET_SESSION_ID, callback) }
        assertEquals(digest.getSession(""), empty.headers["session"])

        val json = JSONObject().put("answer", 2)
        val submitted = send { UserApis(json, headers()).execute(UserApis.SUBMIT_SURVEY_JSON, callback) }
        assertEquals(json.toString(), String(submitted.body))
        // The JSON request type sends the object itself as the body, carries Api-Version 169
        // instead of 70 and signs its URL rather than the body.
        assertEquals("169", submitted.headers["Api-Version"])
        assertEquals(digest.getSession(submitted.url), submitted.headers["session"])

        // The log names params and headers but holds none of their values; the Crashlytics
        // stand-in writes to the log what the real kit keeps in its report.
        val secret = hashMapOf("phoneNo" to "9812345670", "otp" to "otp-4821")
        LoginApis(secret, hashMapOf("Password" to "session-77")).execute(LoginApis.OTP, callback)
        UserApis(secret, hashMapOf("Username" to "7", "Password" to "session-77")).execute(UserApis.USER_DETAILS, callback)
        assertTrue(ShadowLog.getLogs().filter { it.tag != "Crashlytics" }.none { log -> listOf("9812345670", "otp-4821", "session-77").any { log.msg.contains(it) } })

        // The server answers the country list; every other path is unknown to it and fails as "".
        TestServer.await { replies.any { it.contains("India") } && replies.contains("") }
    }
}
