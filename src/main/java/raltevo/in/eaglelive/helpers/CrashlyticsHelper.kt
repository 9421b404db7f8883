/*
 * Static wrappers that pass caught exceptions, API params with their request method number, and
 * raw API replies to Crashlytics.
 */
package raltevo.`in`.eaglelive.helpers

import com.crashlytics.android.Crashlytics

class CrashlyticsHelper {

    companion object {
        fun logExcption(e: Exception) {
            Crashlytics.logException(e)
        }

        fun apiParamsCrash(params: Map<String, String>, requestMethod: Int) {
            Crashlytics.log("Api params (method $requestMethod): $params")
        }

        fun apiResultCrash(response: String?) {
            Crashlytics.log("Api result: $response")
        }
    }
}
