/*
 * Describes one room participant's name, type, screen-share state and moderation flags, without
 * extending BaseModel.
 */
package raltevo.`in`.eaglelive.models

class JoinRoomUserModel {
    var interviewerName: String? = null
    var userType: Int? = null
    var isScreenShared: Boolean? = null

    /**
     * These flags default to false, while the three fields above default to null.
     */
    var mute: Boolean? = false
    var kick_out: Boolean? = false
    var block: Boolean? = false

    var camera_off: Boolean? = false
    var stop_screenshare: Boolean? = false

}
