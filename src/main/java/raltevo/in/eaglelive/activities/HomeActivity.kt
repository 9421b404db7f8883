package raltevo.`in`.eaglelive.activities

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager

/**
 * The study room screen: the study and room it was opened for (or a push message) and the
 * interviewers from the join reply that MainActivity stored.
 */
class HomeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val message = intent.getStringExtra("message")
        // A push message takes the study name's place, and room and interviewers are then left
        // unset.
        findViewById<TextView>(R.id.tv_study_name).text = message ?: intent.getStringExtra("study_name")
        if (message == null) {
            findViewById<TextView>(R.id.tv_room_id).text = "Room " + intent.getStringExtra("room_id")
            // The list is empty when no join reply was stored; an interviewer without a name shows
            // as an empty entry.
            val interviewers = SessionManager(this).getJoinStudyDetails()?.studies?.interviewers_id
            findViewById<TextView>(R.id.tv_interviewers).text =
                "Interviewers: " + (interviewers?.joinToString(", ") { it.par_name ?: "" } ?: "")
        }
        findViewById<Button>(R.id.btn_leave).setOnClickListener { finish() }
    }
}
