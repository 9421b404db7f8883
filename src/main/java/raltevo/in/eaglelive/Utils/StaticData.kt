package raltevo.`in`.eaglelive.Utils

class StaticData {

    companion object {
        var cancelScreenShare: Boolean = false
        /**
         * Held only in memory, so it is empty again after the process restarts.
         */
        var userPhoneNumber: String = ""
        // Set from the phone-number reply; 1 shows the matching OTP button when the countdown ends.
        var showSmsOtpBtn: Int = 0
        var showCallOtpBtn: Int = 0
        const val REQUEST_APP_SETTINGS = 168
        const val REGISTRATION_COMPLETE = "registrationComplete"
        const val PUSH_NOTIFICATION = "pushNotification"
    }
}
