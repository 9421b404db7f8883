/*
 * Checks SessionManager against Robolectric's SharedPreferences: logout must wipe every stored key
 * and start LoginActivity, and join study details must be read back from the JSON they were saved
 * as.
 */
package raltevo.`in`.eaglelive

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.activities.LoginActivity

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val session = SessionManager(app)

    @Test
    fun logoutClearsEverythingAndOpensLoginAsANewTask() {
        session.createLoginSession("7", null, "9876543210", "Ann", null)
        session.setDeviceID("device-1")
        session.logoutUser(app)
        // Every key is gone, including the device id set apart from createLoginSession.
        assertTrue(session.pref.all.isEmpty())
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masks out the one flag so other flags on the intent don't affect the comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun joinDetailsListTheInterviewerIds() {
        assertNull(session.getJoinStudyDetails())
        session.setJoinStudyDetails("{\"studies\":{\"status\":\"1\",\"interviewers_id\":[{\"participant_id\":\"a\"},{\"participant_id\":\"b\"}]}}")
        assertEquals(listOf("a", "b"), session.getJoinStudyDetails()!!.studies!!.interviewers_String_id)
        // An interviewer without participant_id makes the whole read return null, not a list with
        // a gap.
        session.setJoinStudyDetails("{\"studies\":{\"status\":\"1\",\"interviewers_id\":[{\"par_name\":\"no id\"}]}}")
        assertNull(session.getJoinStudyDetails())
    }
}
