/*
 * Holds fixed user-facing messages as compile-time constants for validation errors, failed API
 * calls, OTP checks, social login errors and cancellations, and lost connectivity.
 */
package raltevo.`in`.eaglelive.Utils

class StaticStrings {

    companion object {
        const val invalid_employee_name: String = "Please enter employee name"
        const val invalid_employee_code: String = "Please enter employee code"
        const val apiResponseFailureMessage = "Oops!, We apologise, something went wrong here. Please try again."
        /**
         * Three of these messages have identical text, so changing one leaves the others as they
         * are.
         */
        const val OtpVerifyErrorMessage = "Oops!, We apologise, something went wrong here. Please try again."
        const val fbErrorMessage = "Oops!, We apologise, something went wrong here. Please try again."
        const val fbCancelMessage = "Oops!, Facebook login process was cancelled. Please try again."
        const val fbFriendsPermissionMessage =
            "ExampleApp is a social experience and requires access to your Facebook friends list to function properly. We will never post without your permission."
        const val internet_connectivity = "No internet connectivity."
    }
}
