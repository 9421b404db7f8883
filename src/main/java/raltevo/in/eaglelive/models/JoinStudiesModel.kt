/*
 * Wraps one optional study that holds a room, a status and interviewers in two lists: objects and
 * plain strings.
 */
package raltevo.`in`.eaglelive.models

class JoinStudiesModel : BaseModel() {

    var studies: studyModel? = null

    class InterviewerModel {
        var par_name: String? = null
        var participant_id: String? = null
        var room_id: String? = null
    }


    class studyModel {
        /**
         * Both lists start empty but are nullable, so they can still be set to null.
         */
        var interviewers_id: ArrayList<InterviewerModel>? = ArrayList()
        var interviewers_String_id: ArrayList<String>? = ArrayList()
        var room_id: String? = null
        var status: String? = null
    }
}
