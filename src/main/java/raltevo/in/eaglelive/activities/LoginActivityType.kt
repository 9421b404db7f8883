package raltevo.`in`.eaglelive.activities

/*
* An enum to identify the type of login activity and act accordingly
* */
enum class LoginActivityType {
    /**
     * The login screen uses this value to choose between the OTP, phone number and recruiter
     * flows.
     */
    OTP,
    PhoneNo,
    Recruiter
}
