/*
 * Holds four nullable text fields, settable only within the module, referenced by
 * TableMultiUserDetails.screenDetails.
 */
package raltevo.`in`.eaglelive.models

class TableMultiUserScreenDetails {
    var note: String? = null
        internal set
    var btnTxt: String? = null
        internal set
    var heading: String? = null
        internal set
    var secondHeading: String? = null
        internal set
}
