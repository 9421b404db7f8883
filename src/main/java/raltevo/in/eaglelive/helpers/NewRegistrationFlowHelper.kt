/*
 * Runs the phone-number login flow for LoginActivity over LoginApis. generateOTPApiHit sends the
 * number, and callBackPhoneNo saves the returned id as a temporary user id along with the
 * registration data. verifyOTPApiHit then sends the OTP with that temporary id, and callBackOtp
 * makes it the user id and creates the login session. generateOTPApiHit must therefore succeed
 * before generateOTPViaCall or verifyOTPApiHit, because both read the temporary id it saves. Every
 * callback reports through a send method, which reaches the activity only when context is a
 * LoginActivity; for any other context the result is dropped.
 */
package raltevo.`in`.eaglelive.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.gson.Gson
import raltevo.`in`.eaglelive.Utils.ConnectionDetector
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.Utils.StaticData
import raltevo.`in`.eaglelive.Utils.StaticStrings
import raltevo.`in`.eaglelive.Utils.Urls
import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.apis.LoginApis
import raltevo.`in`.eaglelive.interfaces.NetworkInterface
import raltevo.`in`.eaglelive.models.CurrentUserModel

class NewRegistrationFlowHelper(@field:SuppressLint("StaticFieldLeak")
                                var context: Context) {
    var sessionManager: SessionManager = SessionManager(context)
    /**
     * Set only by generateOTPApiHit and read by callBackPhoneNo, which saves it with the
     * registration data, so it holds the most recently requested number.
     */
    var phoneNumber = ""

    var callBackOtp: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // A reply of the literal text "null" is treated as a failed request and reported with
            // code 0.
            if (result == "null") {
                sendOtpResponce(0, StaticStrings.OtpVerifyErrorMessage)
            } else {
                try {
                    val userModel = Gson().fromJson(result, CurrentUserModel::class.java)
                    Log.d("DATA",userModel.toString())
                    // Response codes other than 0 and 1 match no branch, so nothing is reported to
                    // the activity.
                    when (userModel.responseCode) {
                        0 -> sendOtpResponce(0, userModel.errorMessage + "")
                        1 -> {
                            // The temporary id saved by callBackPhoneNo becomes the user id only
                            // here, after the OTP is accepted; createLoginSession reads userId, so
                            // this assignment must come first.
                            sessionManager.setUserId(sessionManager.getTempUserId())
                            sessionManager.setSessionId(userModel.userDetails.sessionId)
                            sessionManager.createLoginSession(sessionManager.userId.toString(), userModel.userDetails.fbId,
                                userModel.userDetails.phoneNo, userModel.userDetails.name, userModel.userDetails.fbEmail)
                            if (userModel.userDetails.signupDate != null)
                                sessionManager.setUserSignUpDate(userModel.userDetails.signupDate)
                            sessionManager.setUserAccountType(2)
                            // The message tells the activity whether the account has a Facebook
                            // id: "User" if it does, an empty string if not.
                            if (!userModel.userDetails.fbId.isNullOrEmpty()) {
                                sessionManager.setFacebookDetails(userModel.userDetails.fbId,
                                    userModel.userDetails.fbEmail, userModel.userDetails.fbName)
                                sendOtpResponce(1, "User")
                            } else
                                sendOtpResponce(1, "")
                        }
                    }
                } catch (e: Exception) {
                    sendOtpResponce(0, StaticStrings.OtpVerifyErrorMessage)
                    CrashlyticsHelper.logExcption(e)
                }
            }
        }
    }

    var callBackPhoneNo: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            if (result == "null")
                sendPhoneNumberResponce(0, StaticStrings.apiResponseFailureMessage)
            else {
                try {
                    val userModel = Gson().fromJson(result, CurrentUserModel::class.java)
                    Log.d("DATA",userModel.toString())
                    when (userModel.responseCode) {
                        0 -> sendPhoneNumberResponce(0, userModel.errorMessage + "")
                        1 -> {
                            // Copied into shared static state so that later screens can decide
                            // which OTP resend options to show.
                            StaticData.showSmsOtpBtn = userModel.showSmsOtpBtn
                            StaticData.showCallOtpBtn = userModel.showCallOtpBtn

                            // String templates turn null fields into the text "null" rather than
                            // failing.
                            sessionManager.setTempUserId("${userModel.userDetails.id}")
                            sessionManager.saveUserPhoneRegistrationData("${userModel.userDetails.isUserNew}"
                                ,"${userModel.userDetails.phoneType}","${userModel.userDetails.operator}","${userModel.userDetails.alternateEmail}",
                                "${userModel.userDetails.cityName}",
                            "${userModel.userDetails.cityId}",phoneNumber)
                            // On success the activity receives the raw JSON reply rather than a
                            // message; code 8 passes the server's error text, and any other code
                            // is ignored.
                            sendPhoneNumberResponce(userModel.responseCode, result)
                        }
                        8 -> sendPhoneNumberResponce(8, userModel.errorMessage + "")
                    }
                } catch (e: Exception) {
                    sendPhoneNumberResponce(0, StaticStrings.apiResponseFailureMessage)
                    CrashlyticsHelper.logExcption(e)
                    e.printStackTrace()
                }

            }
        }
    }
    /**
     * Handles the reply to a call-based OTP resend; the reply body is never parsed.
     */
    var callBackOtpByCal: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // A failed request reaches this callback as "" (StringErrorListener) and is reported
            // with code 0; a reply is reported with code 3.
            if (result == "null" || result.isEmpty())
                sendPhoneNumberResponce(0, StaticStrings.apiResponseFailureMessage)
            else
                sendPhoneNumberResponce(3, "You will receive call shortly.")
        }
    }


    var callcountryList: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // A failed request reaches this callback as "" (StringErrorListener).
            if (result == "null" || result.isEmpty()) {
                // Failures here use code 3, whereas the phone and OTP callbacks use 0 for failure.
                sendCountryListResponse(3, StaticStrings.apiResponseFailureMessage)
            } else {
                sendCountryListResponse(1, result)
            }
        }
    }

    /**
     * The number is stored before the request so that callBackPhoneNo can save it with the
     * registration data; when offline, nothing is sent and code 0 is reported.
     */
    fun generateOTPApiHit(phoneNumber: String) {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            this.phoneNumber = phoneNumber
            val args = HashMap<String, String>()
            args["deviceId"] = sessionManager.getDeviceID()
            args["isRecruiter"] = "${sessionManager.getIsRecruiter()}"
            args["phoneNo"] = phoneNumber
            args["screenName"] = "Eagle_Opinion_Login"
            args["screenParam"] = "White Lable"
            args["registrationStatusId"] = sessionManager.getRegistrationStatusId()

            // The phone number registration reply goes to callBackPhoneNo.
            LoginApis(args, HashMap()).execute(LoginApis.REGISTRATION_PHONE_NO, callBackPhoneNo)
        } else
            sendPhoneNumberResponce(0, StaticStrings.internet_connectivity)
    }

    fun generateOTPViaCall() {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            val args = HashMap<String, String>()
            // This reads the temporary id saved after a successful generateOTPApiHit.
            args["userId"] = sessionManager.getTempUserId()
            LoginApis(args, HashMap()).execute(LoginApis.RESEND_OTP_BY_CALL, callBackOtpByCal)        } else
            sendPhoneNumberResponce(0, StaticStrings.internet_connectivity)
    }

    fun getCountryList() {
        if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
            // The request sends no arguments; when offline, the failure goes through
            // sendPhoneNumberResponce rather than the country-list channel.
            LoginApis(HashMap(), HashMap()).execute(LoginApis.COUNTRY_LIST, callcountryList)
        } else
            sendPhoneNumberResponce(0, StaticStrings.internet_connectivity)
    }

    /**
     * Like the two methods below, this is a no-op unless context is a LoginActivity.
     */
    fun sendCountryListResponse(responceCode: Int, msg: String) {
        if (context is LoginActivity)
            (context as LoginActivity).countryListResponse(responceCode, msg)
    }

    fun sendOtpResponce(responceCode: Int, msg: String) {
        if (context is LoginActivity)
            (context as LoginActivity).otpVerifyResponse(responceCode, msg)
    }

    fun sendPhoneNumberResponce(responceCode: Int, msg: String) {
        if (context is LoginActivity)
            (context as LoginActivity).registerPhoneNoResponse(responceCode, msg)
    }

    fun verifyOTPApiHit(otp: String, autodetect: Int) {
        // Checked before connectivity: for example, "123" has length 3 and is rejected with code 0
        // without any network call.
        if (otp.length < 4)
            sendOtpResponce(0, "Please enter valid otp")
        else
            if (ConnectionDetector.getInstance(context).isConnectingToInternet()) {
                val args = HashMap<String, String>()
                args["deviceId"] = sessionManager.getDeviceID()

                // Recruiters send their saved access code in place of the typed OTP; both !!
                // operators throw if the session value is null.
                if (sessionManager.getIsRecruiter()!!)
                    args["otp"] = sessionManager.getRecruiterAccessCode()!!
                else
                    args["otp"] = otp

                args["latitude"] = "0"
                args["longitude"] = "0"
                args["platform"] = "android"
                args["otpAutoDetect"] = autodetect.toString()
                args["api_version"] = Urls.apiVersion
                args["screenParam"] = "White Lable"
                args["gcmId"] = sessionManager.savedUserGCMKey + ""
                args["userId"] = sessionManager.getTempUserId()

                var utmCampaign: String? = null
                var utmMedium: String? = null
                // A failure while reading the UTM values is swallowed and leaves them null, so the
                // optional fields below are simply left out.
                try {
                    utmCampaign = sessionManager.getUtmCampaign()
                    utmMedium = sessionManager.getUtmMedium()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // The phone number is added only when a UTM medium exists, and organisationCode
                // only when a UTM campaign exists.
                if (utmMedium != null) {
                    args["phoneNo"] = sessionManager.getUserPhoneNo().toString()
                }
                if (utmCampaign != null) {
                    args["organisationCode"] = utmCampaign
                }
                args["registrationStatusId"] = sessionManager.getRegistrationStatusId()

                LoginApis(args, HashMap()).execute(LoginApis.OTP, callBackOtp)
            } else
                sendOtpResponce(0, StaticStrings.internet_connectivity)
    }


    /**
     * Only the length is checked, and any characters count toward it: "9876543210" passes, while
     * "987654321" fails.
     */
    fun isPhoneNoValid(phoneNum: String) = phoneNum.length >= 10
}
