/*
 * Compile-time constants for server base URLs, the offline survey archive, the API version sent
 * with requests, and Base64 text that ButtonIdDigestHelper decodes as its secret.
 */
package raltevo.`in`.eaglelive.Utils

class Urls {

    companion object {
        const val APP_URL_PREFIX = "https://api.example/api/"
        const val APP_URL_PREFIX_NODE = "https://node.example/api/"
        const val APP_URL_PREFIX_NODE_EL = "https://reports.example/"
        const val APP_OFFLINE_CODE_DOWNLOAD = "https://files.example/smartsurvey/survey.zip"
        const val apiVersion = "70"
        const val access = "NTQzQ1Zjbmg3TnZHRkJmZGQ1OTBCVjRqa1Y0NXhDZjZOTHhSRjY="
        const val homeButtonId = "NTQzQ1Zjbmg3TnZHRkJmZGQ1OTBCVjRqa1Y0NXhDZjZOTHhSRjY="


    }
}
