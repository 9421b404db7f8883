/*
 * Builds request credentials from SessionManager data in two forms: a header map and a URL query
 * token. getApiHeaders fills Username and Password from the stored user id and session id, using
 * empty strings when they are missing, and adds fixed platform and version fields. basicAuth and
 * newBasicAuth encode userId:phone as HTTP Basic credentials, and getQueryString puts the
 * basicAuth value and the version fields into a JSON object, URL-encoded after token=.
 */
package raltevo.`in`.eaglelive.Utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64

import org.json.JSONObject

class GetHeadersHelper(internal var context: Context) {

    internal var versionCode: Int = 0
    internal var sessionManager: SessionManager

    init {
        sessionManager = SessionManager(context)
    }

    fun getApiHeaders(): HashMap<String, String> {
        try {
            val packageInfo: PackageInfo? = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val map = HashMap<String, String>()
        // If reading the session throws, the map keeps any credential already set, and the fixed
        // fields below are still added.
        try {
            if (sessionManager.userId != null) {
                map["Username"] = "" + sessionManager.userId
            } else {
                map["Username"] = ""
            }

            if (sessionManager.getSessionId() != null)
                map["Password"] = "" + sessionManager.getSessionId()
            else
                map["Password"] = ""
        } catch (e: Exception) {
        }

        map["app-version"] = "168"
        map["platform"] = "android"
        map["Api-Version"] = Urls.apiVersion
        map["App-Type"] = "eaglelive"
        return map
    }

    val basicAuth: String
        get() {
            // Both casts throw if userId or the phone number is null, so a user must be stored
            // before this is read.
            val credentials = String.format("%s:%s", sessionManager.userId as String, sessionManager.getUserPhoneNo() as String)
            return "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.DEFAULT)
        }


    val newBasicAuth: String
        get() {
            val credentials = String.format("%s:%s", sessionManager.userId as String, sessionManager.getUserPhoneNo() as String)
            // NO_WRAP omits the line breaks that DEFAULT adds, so this value fits on one header
            // line.
            return "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

        }


    fun getQueryString(): String {
        val authString = GetHeadersHelper(context).basicAuth
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (packageInfo != null) {
                versionCode = packageInfo.versionCode
            }
        } catch (e: PackageManager.NameNotFoundException) {
            versionCode = 0
            e.printStackTrace()
        }

        val json_object = JSONObject()
        try {

            json_object.put("Authorization", authString)
            json_object.put("Api-version", Urls.apiVersion)
            // app-version is left out when the package lookup failed and versionCode was reset to
            // 0.
            if (versionCode != 0)
                json_object.put("app-version", versionCode.toString())
            json_object.put("platform", "android")

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "token=" + Uri.encode(json_object.toString())
    }


}
