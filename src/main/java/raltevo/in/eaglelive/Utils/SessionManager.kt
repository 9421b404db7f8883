/*
 * Keeps the app's login state, identifiers, tokens, flags and cached server data in one private
 * SharedPreferences file. Each value is written through a single shared editor and saved with a
 * synchronous commit. Several yes/no values are stored as strings and turned back into Booleans by
 * comparing the text with "true". logoutUser wipes the whole file and starts LoginActivity in a
 * fresh task, so any value is gone after logout until something writes it again.
 */
package raltevo.`in`.eaglelive.Utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import com.google.gson.Gson

import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.models.JoinStudiesModel

/**
 * Any number of instances can exist. Each one opens the same named preferences file, so a value
 * committed by one instance can be read by another.
 */
class SessionManager(var context: Context) {

    /**
     * Created once in init and used by every getter. Reads reflect whatever has last been
     * committed to the file.
     */
    var pref: SharedPreferences
    /**
     * A single editor is shared by all setters. Each setter stages its puts and then commits, so
     * values from one method are never left pending for the next.
     */
    var editor: SharedPreferences.Editor
    /**
     * Opens the file so that only this app can read it. The key names below are plain fields, and
     * several are public vars, so reassigning one changes which stored entry every later read and
     * write uses.
     */
    var PRIVATE_MODE = Context.MODE_PRIVATE
    var PREF_NAME = "Eagle_Opinion_Cus"
    var KEY_DEVICE_ID = "DeviceId"
    private val IS_SESSION_ID_UPDATED = "isSessionIdUpdated"
    private val IS_APP_OPENED_ONCE = "isAppOpened"

    val KEY_REGISTRATION_STATUS_ID = "reg_status_id"
    private val KEY_NUMBEROFFBFRINDLIMIT = "noOfFbFriendsLimit"
    private val GCM_UPDATED = "gcm_updated"

    private val KEY_USER_GCM = "user-gcm"
    val KEY_MAC_ADDRESS = "MAC_ADD"
    val KEY_USER_ID_TEMP = "user_id_temp"
    var KEY_MOBILENUMBER = "mobileNumber"
    var KEY_USERID = "userId"
    var KEY_SESSIONID = "sessionId"
    var KEY_EAGLELIVE_TOKEN = "eagleLiveToken"
    private val IS_LOGIN = "IsLoggedIn"
    private val IS_OTP = "IsOtpVerify"
    val IS_PROFILECOMPLETE = "isProfile"
	val KEY_FBID = "fbId"
    val IS_USER = "isUser"

    val KEY_FBEMAIL_ALTERNATE = "fbEmailAlternate"
    var KEY_FBEMAIL = "fbEmail"
    var KEY_USERNAME = "userName"
    val KEY_SIGNUPDATE = "signUpDate"

    private val KEY_USER_ACCOUNT_TYPE = "userAcccountType"
    val KEY_OTP = "otp"
    val KEY_SMSOTP = "smsOtp"

    val KEY_SMSOTPRECEIVE = "smsOtpReceive"

    private val KEY_IS_PHONE_NO_GIVEN = "isPhoneNoGiven"

    private var KEY_HOMEDATA = "home_data"

    private var KEY_RECRUITERDATA = "recruiter_data"

    private var KEY_AGENT_DETAILS_SUBMITTED = "agent_details_submitted"

    private var KEY_OFFLINE_ANSWERS_SUBMITTED = "offline_answers_submitted"

    private var KEY_DOWNLOAD_OFFLINE_DATA = "download_offline_data"

    private var KEY_JSON_UPDATE_TIMESTAMPS = "json_timestamps"

    private var KEY_CODE_UPDATE_TIMESTAMP = "code_timestamp"
    private var KEY_SYNC_TIMESTAMP = "sync_timestamp"
    private var KEY_IS_RECRUITER = "is_recruiter"
    private var KEY_ACCESS_CODE = "access_code"
    private var KEY_COUNTRIES_LIST = "countries_list"
    private var KEY_JOIN_STUDY_DETAILS = "join_study_details"

    private var KEY_TOKEN_ID  = "token_id"
    private var KEY_CANCEL_SCREEN_SHARE  = "cancal_screen_share"
    private var KEY_CURRENT_INTERVIEWERS  = "current_interviewers"
    private var KEY_IS_VIDEO_PAUSED  = "video_paused"
    private var KEY_IS_AUDIO_PAUSED  = "audio_paused"
    private var KEY_IS_SPEAKER_ON  = "speaker_on"
    private var KEY_IS_INTERIVIEWER_FULL_SCREEN  = "full_screen"


    val KEY_NEWUSER  = "newuser"
    var KEY_SIMTYPE  = "simType"
    var KEY_OPERATOR = "operator"
    val KEY_USER_CURRENT_CITY = "city"
    private val KEY_USER_CITY_ID = "userCityId"
    val KEY_IMAGE_HASHCODE = "image_hashcode"

    init {
        // PREF_NAME and every key string must stay unchanged or existing installs lose their
        // stored values.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE)
        editor = pref.edit()
    }

    /**
     * Marks the user as logged in and resets the OTP and profile-complete flags to false. The user
     * flag is stored as the Int 1, not as a Boolean.
     */
    fun createLoginSession(userid: String?, fbid: String?, mobileNumber: String?,  username: String?, fbemail: String?) {
        editor.putBoolean(IS_LOGIN, true)
        editor.putBoolean(IS_OTP, false)
        editor.putBoolean(IS_PROFILECOMPLETE, false)
        editor.putInt(IS_USER, 1)
        // A null userid leaves any previously stored user id in place. The fields below are
        // written even when null, and the Android editor treats putString with null as removing
        // that key.
        if (userid != null) {
            editor.putString(KEY_USERID, userid)
        }
        editor.putString(KEY_FBID, fbid)
        editor.putString(KEY_FBEMAIL, fbemail)
        // The Facebook email is copied into both the main and the alternate email keys.
        // saveUserPhoneRegistrationData can later overwrite the alternate one.
        editor.putString(KEY_FBEMAIL_ALTERNATE, fbemail)
        editor.putString(KEY_MOBILENUMBER, mobileNumber)
        editor.putString(KEY_USERNAME, username)

        // commit writes to disk before returning. Its true or false result is not checked here or
        // in any other setter.
        editor.commit()
    }

    // Check for login
    val isLogin: Boolean?
        get() = pref.getBoolean(IS_LOGIN, false)

    /**
     * The key holds a String written by createLoginSession and setFacebookDetails.
     */
    val fbId: String?
        get() = pref.getString(KEY_FBID, null)

    val userId: String?
        get() = pref.getString(KEY_USERID, null)

    fun setEagleLiveToken(eaglelivetoken: String?) {
        editor.putString(KEY_EAGLELIVE_TOKEN, eaglelivetoken)
        editor.commit()
    }

    fun getEagleLiveToken(): String? = pref.getString(KEY_EAGLELIVE_TOKEN, null)

    /**
     * The limit is stored and returned as text. It is null until setNoOfFbFriendsLimit runs.
     */
    fun getFbFriendsLimit(): String? {
        return pref.getString(KEY_NUMBEROFFBFRINDLIMIT, null)
    }

    fun setNoOfFbFriendsLimit(limit: String) {
        editor.putString(KEY_NUMBEROFFBFRINDLIMIT, limit)
        editor.commit()
    }

    fun setDeviceID(deviceId: String) {
        editor.putString(KEY_DEVICE_ID, deviceId)
        editor.commit()
    }

    /**
     * Returns an empty string when no device id has been saved, including after logoutUser clears
     * the file.
     */
    fun getDeviceID(): String {
        return pref.getString(KEY_DEVICE_ID, "")
    }

    fun setMacAddress(mac_address: String) {
        editor.putString(KEY_MAC_ADDRESS, mac_address)
        editor.commit()
    }

    /**
     * When no address is stored, the default is the four-letter text "null", not a null reference.
     * Callers must compare against that text.
     */
    fun getMacAddress(): String {
        return pref.getString(KEY_MAC_ADDRESS, "null")
    }

    fun setUserId(userId: String) {
        editor.putString(KEY_USERID, userId)
        editor.commit()
    }

    fun setUserSignUpDate(signUpDate: String?) {
        editor.putString(KEY_SIGNUPDATE, signUpDate)
        editor.commit()
    }

    fun getUserSignUpDate(): String? {
        return pref.getString(KEY_SIGNUPDATE, null)
    }


    fun getSessionId(): String? {
        return pref.getString(KEY_SESSIONID, null)
    }

    /**
     * The updated flag becomes true on every call, even when sessionId is null and the session key
     * is therefore removed.
     */
    fun setSessionId(sessionId: String?) {
        editor.putString(KEY_SESSIONID, sessionId)
        editor.putBoolean(IS_SESSION_ID_UPDATED, true)
        editor.commit()
    }

    /**
     * Unlike createLoginSession, this updates only the main email key. The alternate email and the
     * login flags are left as they are.
     */
    fun setFacebookDetails(fbId: String?, fbEmail: String?, fbName: String?) {
        editor.putString(KEY_FBEMAIL, fbEmail)
        editor.putString(KEY_FBID, fbId)
        editor.putString(KEY_USERNAME, fbName)
        editor.commit()
    }

    /**
     * A missing value gives false. Otherwise the match is exact and case-sensitive, so "true"
     * gives true while "True" gives false. The getters for the screen-share and call flags
     * lowercase first and would treat "True" as true.
     */
    fun getIsRecruiter(): Boolean? {
        return if (pref.getString(KEY_IS_RECRUITER, null) == null) {
            false
        } else {
            pref.getString(KEY_IS_RECRUITER, null) == "true"
        }
    }

    fun setIsRecruiter(isRecruiter: String?) {
        editor.putString(KEY_IS_RECRUITER, isRecruiter)
        editor.commit()
    }

    fun getJsonTimestamps(): String? {
        return pref.getString(KEY_JSON_UPDATE_TIMESTAMPS, null)
    }

    fun setJsonTimestamps(timestamps: String?) {
        editor.putString(KEY_JSON_UPDATE_TIMESTAMPS, timestamps)
        editor.commit()
    }

    fun getCodeTimestamp(): String? {
        return pref.getString(KEY_CODE_UPDATE_TIMESTAMP, null)
    }

    fun setCodeTimestamp(timestamp: String?) {
        editor.putString(KEY_CODE_UPDATE_TIMESTAMP, timestamp)
        editor.commit()
    }

    fun getSyncTimestamp(): String? {
        return pref.getString(KEY_SYNC_TIMESTAMP, null)
    }

    fun setSyncTimestamp(timestamp: String?) {
        editor.putString(KEY_SYNC_TIMESTAMP, timestamp)
        editor.commit()
    }

    fun getFbEmail(): String? {
        return pref.getString(KEY_FBEMAIL, null)
    }

    fun isAgentDetailsSubmitted(): String? {
        return pref.getString(KEY_AGENT_DETAILS_SUBMITTED, null)
    }

    fun setAgentDetailsSubmitted(homeData: String?) {
        editor.putString(KEY_AGENT_DETAILS_SUBMITTED, homeData)
        editor.commit()
    }

    fun getOfflineAnswersSubmitted(): String? {
        return pref.getString(KEY_OFFLINE_ANSWERS_SUBMITTED, null)
    }

    fun setOfflineAnswers(offlineAnswers: String?) {
        editor.putString(KEY_OFFLINE_ANSWERS_SUBMITTED, offlineAnswers)
        editor.commit()
    }

    fun getDownaloadOfflineData(): String? {
        return pref.getString(KEY_DOWNLOAD_OFFLINE_DATA, null)
    }

    fun setDownloadOfflineData(downloadOfflineData: String?) {
        editor.putString(KEY_DOWNLOAD_OFFLINE_DATA, downloadOfflineData)
        editor.commit()
    }

    fun getHomeData(): String? {
        return pref.getString(KEY_HOMEDATA, null)
    }

    fun setHomeData(homeData: String?) {
        editor.putString(KEY_HOMEDATA, homeData)
        editor.commit()
    }

    fun getRecruiterData(): String? {
        return pref.getString(KEY_RECRUITERDATA, null)
    }

    fun setRecruiterData(recruiterData: String?) {
        editor.putString(KEY_RECRUITERDATA, recruiterData)
        editor.commit()
    }

    fun getIsPhoneNoGiven(): Boolean {
        return pref.getBoolean(KEY_IS_PHONE_NO_GIVEN, false)
    }

    fun setIsPhoneNoGiven(value: Boolean) {
        editor.putBoolean(KEY_IS_PHONE_NO_GIVEN, value)
        editor.commit()
    }

    /**
     * Defaults to 1 when no account type has been saved.
     */
    fun getUserAccountType(): Int {
        return pref.getInt(KEY_USER_ACCOUNT_TYPE, 1)
    }

    fun setUserAccountType(value: Int) {
        editor.putInt(KEY_USER_ACCOUNT_TYPE, value)
        editor.commit()
    }

    /**
     * Uses the context passed in, not the one held by this object, to start the activity.
     */
    fun logoutUser(_context: Context) {
        // Clearing removes every key in the file, not only the login keys. Device id, referrer,
        // UTM values, the app-opened flag and cached data are all dropped.
        editor.clear()
        editor.commit()
        // After logout redirect user to Login Activity
        val intent = Intent(_context, LoginActivity::class.java)
        // Closing all the Activities
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context. CLEAR_TASK removes
        // the existing back stack, so LoginActivity becomes the only screen.
        _context.startActivity(intent)
    }

    val savedUserGCMKey: String?
        get() = pref.getString(KEY_USER_GCM, null)

    fun saveUserGCMKey(key: String) {
        editor.putString(KEY_USER_GCM, key)
        editor.commit()
    }

    fun setRegistrationStatusId(id: Int) {
        editor.putInt(KEY_REGISTRATION_STATUS_ID, id)
        editor.commit()
    }

    /**
     * The status is stored as an Int and returned as its decimal text. An unset value gives "0".
     */
    fun getRegistrationStatusId(): String {
        return pref.getInt(KEY_REGISTRATION_STATUS_ID, 0).toString()
    }

    /**
     * Returns 0 when no OTP has been stored.
     */
    fun getSmsOtp(): Int {
        return pref.getInt(KEY_SMSOTP, 0)
    }

    // Stores the OTP and marks it as received
    fun setSmsOtp(otp: Int) {
        // Each stored OTP also sets the received marker to 1. Nothing here resets the marker to 0
        // except logoutUser clearing the file.
        editor.putInt(KEY_SMSOTP, otp)
        editor.putInt(KEY_SMSOTPRECEIVE, 1)
        editor.commit()
    }

    fun getTempUserId(): String {
        // Returns "" when no temp id has been stored.
        return pref.getString(KEY_USER_ID_TEMP, "")
    }

    fun setTempUserId(id: String) {
        editor.putString(KEY_USER_ID_TEMP, id)
        editor.commit()
    }

    fun isGCMUpdated(): Boolean {
        return pref.getBoolean(GCM_UPDATED, false)
    }

    fun setIsGCMUpdated(`is`: Boolean) {
        editor.putBoolean(GCM_UPDATED, `is`)
        editor.commit()
    }

    fun isAppOpenedOnce(): Boolean {
        return pref.getBoolean(IS_APP_OPENED_ONCE, false)
    }

    fun setAppOpenedOnce() {
        editor.putBoolean(IS_APP_OPENED_ONCE, true)
        editor.commit()
    }

    fun getUserPhoneNo(): String? {
        return pref.getString(KEY_MOBILENUMBER, null)
    }

    fun getRecruiterAccessCode(): String? {
        return pref.getString(KEY_ACCESS_CODE, null)
    }

    fun setRecruiterAccessCode(accessCode: String?) {
        editor.putString(KEY_ACCESS_CODE, accessCode)
        editor.commit()
    }

    fun getCountriesList(): String? {
        return pref.getString(KEY_COUNTRIES_LIST, null)
    }

    fun setCountriesList(countiresList: String?) {
        editor.putString(KEY_COUNTRIES_LIST, countiresList)
        editor.commit()
    }

    /**
     * Any exception raised while reading falls back to an empty string. getUtmCampaign instead
     * falls back to null.
     */
    fun getReferrer(): String {
        return try {
            pref.getString("key_referrer", null)
        } catch (e: Exception) {
            ""
        }
    }

    fun saveReferrer(referrer: String?) {
        editor.putString("key_referrer", referrer)
        editor.commit()
    }

    fun getUtmMedium(): String {
        return try {
            pref.getString("utm_medium", null)
        } catch (e: Exception) {
            ""
        }
    }

    fun setUtmMedium(medium: String?) {
        editor.putString("utm_medium", medium)
        editor.commit()
    }

    /**
     * Unlike getReferrer and getUtmMedium, the fallback on an exception here is null, matching the
     * nullable return type.
     */
    fun getUtmCampaign(): String? {
        return try {
            pref.getString("utm_campaign", null)
        } catch (e: Exception) {
            null
        }
    }

    fun setUtmCampaign(campaign: String?) {
        editor.putString("utm_campaign", campaign)
        editor.commit()
    }
    fun setJoinStudyDetails(join_status_details: String?) {
        editor.putString(KEY_JOIN_STUDY_DETAILS, join_status_details)
        editor.commit()
    }

    /**
     * The JSON saved by setJoinStudyDetails is parsed again on every call. The interviewer ids
     * filled in below therefore come from that stored text, not from an earlier result.
     */
    fun getJoinStudyDetails(): JoinStudiesModel? {
        var model: JoinStudiesModel? = null
        try {

            // Gson returns null for a null string. So when nothing is stored, the not-null
            // assertion below throws and the method returns null.
            model = Gson().fromJson(pref.getString(KEY_JOIN_STUDY_DETAILS, null), JoinStudiesModel::class.java)

            // Copies each interviewer's participant_id into interviewers_String_id. Example:
            // interviewers with participant ids "7" and "9" add "7" and "9" in that order. A null
            // studies, interviewers_id, interviewers_String_id or participant_id throws, and the
            // whole result becomes null.
            for (models: JoinStudiesModel.InterviewerModel in model!!.studies!!.interviewers_id!!) {
                model.studies!!.interviewers_String_id!!.add(models.participant_id!!)
            }


        } catch (e: Exception) {
           // Every parse or null failure is printed and reported to the caller only as a null
           // return.
           e.printStackTrace()
           return null
        }
        return model
    }
    fun setTokenId(token_id: String?) {
        editor.putString(KEY_TOKEN_ID, token_id)
        editor.commit()
    }

    fun getTokenId(): String? {
        return pref.getString(KEY_TOKEN_ID, null)
    }

    fun setCancelScreenShare(cancel_screen_share: String?) {
        editor.putString(KEY_CANCEL_SCREEN_SHARE, cancel_screen_share)
        editor.commit()
    }

    fun getCancelScreenShare(): Boolean? {
        // A missing key defaults to "false", and the text is lowercased before the comparison. So
        // "TRUE" gives true, while "yes", an empty string or a removed key give false. The audio,
        // video, full-screen and speaker getters below follow the same rule.
        val check = pref.getString(KEY_CANCEL_SCREEN_SHARE, "false")?.toLowerCase();
        return check == "true"
    }

    fun setIsFullScreen(is_full_screen: String?) {
        editor.putString(KEY_IS_INTERIVIEWER_FULL_SCREEN, is_full_screen)
        editor.commit()
    }

    fun getIsFullScreen(): Boolean? {
        val check = pref.getString(KEY_IS_INTERIVIEWER_FULL_SCREEN, "false")?.toLowerCase();
        return check == "true"
    }

    /**
     * The value is stored as free text. Only a case-insensitive "true" later reads back as paused.
     */
    fun setIsVideoPaused(is_video_paused: String?) {
        editor.putString(KEY_IS_VIDEO_PAUSED, is_video_paused)
        editor.commit()
    }

    fun getIsVideoPaused(): Boolean? {
        val check = pref.getString(KEY_IS_VIDEO_PAUSED, "false")?.toLowerCase();
        return check == "true"
    }

    fun setIsAudioPaused(is_audio_paused: String?) {
        editor.putString(KEY_IS_AUDIO_PAUSED, is_audio_paused)
        editor.commit()
    }

    fun getIsAudioPaused(): Boolean? {
        val check = pref.getString(KEY_IS_AUDIO_PAUSED, "false")?.toLowerCase();
        return check == "true"
    }
    fun setIsSpeakerOn(is_speaker_on: String?) {
        editor.putString(KEY_IS_SPEAKER_ON, is_speaker_on)
        editor.commit()
    }

    fun getIsSpeakerOn(): Boolean? {
        val check = pref.getString(KEY_IS_SPEAKER_ON, "false")?.toLowerCase();
        return check == "true"
    }

    fun getBillImageHashCode(): String {
        // Returns "" before setBillImageHashCode has stored a hash.
        return pref.getString(KEY_IMAGE_HASHCODE, "")
    }
    fun setBillImageHashCode(hash: String) {
        editor.putString(KEY_IMAGE_HASHCODE, hash)
        editor.commit()
    }
    /**
     * Writes all seven values in one commit. It overwrites the mobile number and alternate email
     * keys that createLoginSession also sets, so whichever method runs last decides what
     * getUserPhoneNo returns.
     */
    fun saveUserPhoneRegistrationData(isNewUser: String, userPhnType: String, userPhnOprt: String, userAltEmail: String, userCity: String, userCityId: String, phoneNumber: String) {
        editor.putString(KEY_NEWUSER, isNewUser)
        editor.putString(KEY_SIMTYPE, userPhnType)
        editor.putString(KEY_OPERATOR, userPhnOprt)
        // This replaces the copy of the Facebook email that createLoginSession placed in the
        // alternate key.
        editor.putString(KEY_FBEMAIL_ALTERNATE, userAltEmail)
        editor.putString(KEY_USER_CURRENT_CITY, userCity)
        editor.putString(KEY_USER_CITY_ID, userCityId)
        editor.putString(KEY_MOBILENUMBER, phoneNumber)
        editor.commit()
    }

}
