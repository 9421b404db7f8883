/*
 * Sends user, study, survey and promotion requests to several remote APIs, picking the URL and
 * HTTP method from an integer request type. An instance is built with either a string map of
 * parameters or a JSONObject body, plus headers. execute then stores the type and callback, logs
 * the parameter and header keys, and passes the request to NetworkHelper. Every type uses
 * stringRequest except SUBMIT_SURVEY_JSON, which sends json_params through jsonObjectRequest.
 * Several branches fill URL placeholders from params or headers, and two add a form-encoded
 * Content-Type to the shared headers map.
 */
package raltevo.`in`.eaglelive.apis

import android.util.Log
import com.android.volley.Request
import raltevo.`in`.eaglelive.helpers.NetworkHelper
import raltevo.`in`.eaglelive.interfaces.NetworkInterface
import org.json.JSONObject

/**
 * User Related apis
 */
class UserApis {
    private val TAG = "UserApis"

    /**
     * user related apis
     */
    private val USER_STUDY_DATA_URL = "https://nodeserver.rewards.example/api/campaigns/opinion-study"
    private val RECRUITER_STUDY_DATA_URL = "https://nodeserver.rewards.example/api/campaigns/opinion-recruiter-study"
    private val PROMO_CODE_URL = "https://offers.rewards.example/api/offers"
    private val DOWNLOAD_JSON_URL = "https://nodeserver.rewards.example/api/campaigns/survey-data/[surveyId]"
    private val CHECK_DOWNLOAD_URL = "https://nodeserver.rewards.example/api/campaigns/check-download"
    private val QUESTIONS_SURVEY_URL = "https://nodeserver.rewards.example/api/survey/smart/question"
    private val SUBMIT_SURVEY_URL = "https://nodeserver.rewards.example/api/survey/smart/answer"
    private var UPDATE_GCM_URL = "https://nodeserver.rewards.example/api/users/[userId]/gcm"
    private var PROMOTIONS_HOME_URL = "https://nodeserver.rewards.example/api/promotions?type=[type]"
    private var SWITCH_STUDY_URL = "https://nodeserver.rewards.example/api/campaigns/opinion-study/reset"
    private val USER_DETAILS_URL = "https://nodeserver.rewards.example/api/users/[user_id]"
    private  var GET_TOKEN_URL = "https://reports.studies.example/v2/eaglelive/respondent/token/userId"
    private var GET_STUDIES_LIST_URL = "https://reports.studies.example/v2/eaglelive/list/respondent/userId"
    private var GET_JOIN_STUDY_STATUS_URL = "https://reports.studies.example/v2/eaglelive/list/joinroom/interview_id/userId"
    private var GET_SESSION_ID_URL = "https://reports.studies.example/eaglelive/login"

    /**
     * Set on each execute call; reading it before the first execute throws
     * UninitializedPropertyAccessException.
     */
    lateinit var callback: NetworkInterface
    internal var networkHelper = NetworkHelper()
    internal var type: Int = 0
    /**
     * Stays an empty map when the JSONObject constructor is used, so the map-based types then send
     * no parameters.
     */
    internal var params: Map<String, String> = HashMap()
    internal var headers: MutableMap<String, String> = HashMap()
    /**
     * Read only by the SUBMIT_SURVEY_JSON branch; it stays an empty object when the map
     * constructor is used.
     */
    internal var json_params = JSONObject()

    /**
     * Keeps references to the caller's maps, so a header that execute adds also changes the
     * caller's map.
     */
    constructor(params: HashMap<String, String>, headers: HashMap<String, String>) {
        this.params = params
        this.headers = headers
    }

    /**
     * Used for a JSON body; params stays empty here, so the key log in execute prints an empty
     * set.
     */
    constructor(params: JSONObject, headers: HashMap<String, String>) {
        this.json_params = params
        this.headers = headers
    }

    fun execute(type: Int, callback: NetworkInterface) {
        this.type = type
        this.callback = callback

        Log.e(TAG, "$type" + "Map params ${params.keys}")
        Log.e(TAG, "$type" + "Map header" + headers.keys)

        // There is no else branch, so an unknown type sends nothing and the callback is never
        // handed on.
        when (type) {
            USER_STUDY_DATA -> {
                networkHelper.stringRequest("User Study Data", Request.Method.GET
                        , USER_STUDY_DATA_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }

            PROMO_CODE -> {
                networkHelper.stringRequest("Promo-Code", Request.Method.POST
                        , PROMO_CODE_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }

            QUESTIONS_SURVEY -> {
                // This is the only request here that passes true for the flag after the priority.
                networkHelper.stringRequest("Survey Questions", Request.Method.POST
                        , QUESTIONS_SURVEY_URL, params, headers, Request.Priority.HIGH, true, TAG, callback)
            }

            SUBMIT_SURVEY -> {
                networkHelper.stringRequest("Submit Survey", Request.Method.POST
                        , SUBMIT_SURVEY_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }

            SUBMIT_SURVEY_JSON -> {
                // Uses the same URL as SUBMIT_SURVEY, but sends json_params as the body, and this
                // helper takes headers as its last argument.
                networkHelper.jsonObjectRequest(Request.Method.POST
                        , SUBMIT_SURVEY_URL, json_params, Request.Priority.HIGH, false, TAG, callback, headers)
            }

            UPDATE_GCM -> {
                // The replace of [userId] ignores case, so userId 42 gives .../api/users/42/gcm;
                // if userId is missing, the text null goes into the path.
                var url = UPDATE_GCM_URL.replace("[userId]", params["userId"].toString(), true)
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                networkHelper.stringRequest("Update GCM", Request.Method.PUT
                        , url, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            PROMOTIONS_HOME -> {
                // The type value becomes the query string, so type home gives
                // ...promotions?type=home; params are still passed to the helper as well.
                var url = PROMOTIONS_HOME_URL.replace("[type]", params["type"].toString(), true)
                headers.put("Content-Type", "application/x-www-form-urlencoded")
                networkHelper.stringRequest("PromotionApi", Request.Method.GET, url, params, headers,
                        Request.Priority.HIGH, false, TAG, callback)
            }


            SWITCH_STUDY -> {
                networkHelper.stringRequest("Switch Study", Request.Method.POST
                        , SWITCH_STUDY_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            DOWNLOAD_JSON ->{
                // Reads the survey_id key, not surveyId, to fill the [surveyId] placeholder.
                var download_json =  DOWNLOAD_JSON_URL.replace("[surveyId]", params["survey_id"].toString(), true)
                networkHelper.stringRequest("Download Json", Request.Method.GET
                        , download_json, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            CHECK_DOWNLOAD -> {
                networkHelper.stringRequest("check download", Request.Method.POST
                        , CHECK_DOWNLOAD_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            RECRUITER_STUDY_DATA -> {
                networkHelper.stringRequest("Recruiter Study Data", Request.Method.GET
                        , RECRUITER_STUDY_DATA_URL, params, headers, Request.Priority.HIGH, false, TAG, callback)
            }
            USER_DETAILS ->{
                // Sends only when a Username header is present; without it no request is made and
                // the callback is not called.
                if (headers != null && headers.get("Username") != null) {
                    Log.e(TAG, "Map params ${params.keys}")
                    Log.e(TAG, "Map header" + headers.keys)
                    // The user id comes from the Username header rather than from params, and this
                    // replace is case-sensitive.
                    var url = USER_DETAILS_URL.replace("[user_id]", headers.get("Username").toString())
                    networkHelper.stringRequest("User Details", Request.Method.GET
                            , url, params, headers, Request.Priority.HIGH, false, TAG, callback)
                }
            }
            GET_TOKEN -> {                                  //reports server apis

                    // getValue throws NoSuchElementException if userId is missing; replace swaps
                    // every occurrence of the word userId, which appears once, at the end of the
                    // URL.
                    var url = GET_TOKEN_URL.replace("userId",params.getValue("userId"))  //get token

                    networkHelper.stringRequest("get token", Request.Method.GET
                            , url, params, headers, Request.Priority.HIGH, false, TAG, callback)

            }
            GET_STUDIES_LIST -> {                                  //reports server apis

                var url = GET_STUDIES_LIST_URL.replace("userId",params.getValue("userId"))//get studies

                networkHelper.stringRequest("get studies", Request.Method.GET
                        , url, params, headers, Request.Priority.HIGH, false, TAG, callback)

            }
            GET_JOIN_STUDY_STATUS -> {                                  //reports server apis

                // Fills interview_id first and then userId, so interview_id 7 and userId 42 give
                // .../joinroom/7/42.
                var url = GET_JOIN_STUDY_STATUS_URL.replace("interview_id",params.getValue("interview_id"))
                url = url.replace("userId",params.getValue("userId"))//get join studies status

                networkHelper.stringRequest("get join studies status", Request.Method.GET
                        , url, params, headers, Request.Priority.HIGH, false, TAG, callback)

            }
            GET_SESSION_ID -> {                                  //reports server apis

                // Posts params to the login URL with no placeholders filled.
                networkHelper.stringRequest("get studies", Request.Method.POST
                        , GET_SESSION_ID_URL,params, headers, Request.Priority.HIGH, false, TAG, callback)

            }
        }
    }

    /**
     * The values are unique but not listed in numeric order, so check all of them before choosing
     * a new code.
     */
    companion object {
        const val USER_STUDY_DATA = 1
        const val PROMO_CODE = 2
        const val QUESTIONS_SURVEY = 3
        const val SUBMIT_SURVEY = 4
        const val SUBMIT_SURVEY_JSON = 11
        const val UPDATE_GCM = 5
        const val DOWNLOAD_JSON = 9
        const val CHECK_DOWNLOAD = 10
        const val PROMOTIONS_HOME = 6
        const val SWITCH_STUDY = 8
        const val USER_DETAILS = 7
        const val RECRUITER_STUDY_DATA = 12

        /**
         * Types 13 to 16 go to the reports server rather than the main node server.
         */
        const val GET_TOKEN = 13
        const val GET_STUDIES_LIST = 14
        const val GET_JOIN_STUDY_STATUS = 15
        const val GET_SESSION_ID = 16
    }

}
