/*
 * Groups four response shapes as inner classes. Each extends BaseModel, so each shares its
 * response code, flag and error fields.
 */
package raltevo.`in`.eaglelive.models

class ApiRegistrationModel {
    /**
     * Because it is inner, each nested class can only be created through an ApiRegistrationModel
     * instance.
     */
    inner class FacebookRegistration : BaseModel() {
        var isUpdated: Int = 0
            /**
             * The internal setter lets code outside this module read these fields but not assign
             * them.
             */
            internal set
        var nextScreenDetails: TableMultiUserDetails? = null
            internal set
    }

    inner class GcmUpdateRegistration : BaseModel()

    inner class DeviceData : BaseModel() {
        var fbFriendLimit: Int = 0
            internal set
        var fbErrorMessage: String? = null
            internal set
        var id: Int = 0
            internal set
    }

    inner class MultiUserSelect : BaseModel() {
        var isnewUser: Int = 0
            internal set
        var newUser: TableUsers? = null
            internal set
    }
}
