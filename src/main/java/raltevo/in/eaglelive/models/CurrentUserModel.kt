/*
 * Carries popup text, five integer display flags and a user record, on top of the BaseModel
 * fields.
 */
package raltevo.`in`.eaglelive.models

class CurrentUserModel : BaseModel() {
    var popupMessage: String? = null

    var showPromoDialog: Int = 0
    var showFBA: Int = 0
    var showSmsOtpBtn: Int = 0
    var showCallOtpBtn: Int = 0
    var showPopup: Int = 0
    /**
     * Starts as a fresh TableUsers, and the non-null type keeps it from being null.
     */
    var userDetails: TableUsers = TableUsers()
}
