/*
 * Holds a list of studies. Each study is a flat record of nullable fields, and its dates and times
 * are kept as strings rather than parsed types.
 */
package raltevo.`in`.eaglelive.models

class StudiesModel : BaseModel() {
    /**
     * Starts empty and is non-null, so callers can iterate over it without a null check.
     */
    var studies: ArrayList<studyModel> = ArrayList()

    /**
     * This is a separate class from JoinStudiesModel.studyModel even though the two share a name.
     * The enclosing class tells them apart.
     */
    class studyModel {
        var prize_amount: String? = null
        var created_by: String? = null
        var createdAt: String? = null
        var description: String? = null
        var duration: String? = null
        var id: Int? = null
        var interviewDateTime: String? = null
        var interviewDateTime_end: String? = null
        var interview_date: String? = null
        var interview_end: String? = null
        var interview_start: String? = null
        var name: String? = null
        var participants: Int? = null
        var prize: String? = null
        var room_id: String? = null
        var staring: String? = null
        var status: String? = null
        var study_id: String? = null
        var updatedAt: String? = null
    }
}
