/*
 * Describes a multi-account choice: an integer flag, an optional new user, a user list, optional
 * screen text and an intermediate-screen flag.
 */
package raltevo.`in`.eaglelive.models

class TableMultiUserDetails {
    var multiAccount: Int = 0
        internal set
    var newUser: TableUsers? = null
        internal set
    var users: List<TableUsers> = ArrayList()
        /**
         * Defaults to an empty list, and only this module can replace it.
         */
        internal set
    var screenDetails: TableMultiUserScreenDetails? = null
        internal set
    var showIntermediateScreen: Int = 0
        internal set
}
