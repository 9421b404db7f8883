/*
 * Drives MainActivity, the study room screen HomeActivity and the login redirects under
 * Robolectric against the backend that TestServer starts. Each test logs in through
 * TestServer.login, builds the activity, then uses TestServer.await to poll and idle the main
 * looper until server replies have arrived, since Volley delivers them there. Tests that expect no
 * reply instead advance the looper clock with idleFor, so ten-second timeouts fire without real
 * waiting. Started activities are read from the application shadow, where peekNextStartedActivity
 * looks without removing and nextStartedActivity takes the intent off the queue.
 */
package raltevo.`in`.eaglelive

import android.Manifest
import android.app.Application
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.android.volley.RequestQueue
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.activities.EagleLiveApplication
import raltevo.`in`.eaglelive.activities.HomeActivity
import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.activities.MainActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * FirebaseAuth.getInstance returns one static instance, so a failure set by
     * aFailedSignInLogsOut would otherwise stay and fail sign-in in every later test.
     */
    @After
    fun signInWorksAgain() = FirebaseAuth.getInstance().setSignInFailure(null)

    private fun studies(main: MainActivity) = main.findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun showsTheStudiesAndJoinsAStartedOne() {
        TestServer.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.await { studies(main).adapter?.itemCount == 3 }
        val list = studies(main)
        // A RecyclerView creates no view holders until it is measured and laid out; without these
        // two calls findViewHolderForAdapterPosition(0) returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Morning Snacks Habits", row.findViewById<TextView>(R.id.study_title).text.toString())
        assertEquals("Started", row.findViewById<TextView>(R.id.study_start_time).text.toString())
        assertEquals("7", row.findViewById<TextView>(R.id.study_participants).text.toString())
        assertEquals("2h 0m", row.findViewById<TextView>(R.id.study_duration).text.toString())

        // Granted up front so the click is not held at a permission request, as it is in
        // joiningAsksForCameraAndMicrophoneFirst.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        row.findViewById<View>(R.id.join_study).performClick()
        // Peek leaves the intent in place so the next line can take it with nextStartedActivity.
        TestServer.await { shadowOf(app).peekNextStartedActivity() != null }
        val home = shadowOf(app).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        assertEquals("room-101", home.getStringExtra("room_id"))
        assertEquals("101", home.getStringExtra("interview_id"))

        // The intent captured from the click is used to build HomeActivity, so the room screen is
        // tested with exactly the extras MainActivity put in it.
        val room = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        assertEquals("Morning Snacks Habits", room.findViewById<TextView>(R.id.tv_study_name).text.toString())
        assertEquals("Interviewers: Asha Rao, Daniel Reed", room.findViewById<TextView>(R.id.tv_interviewers).text.toString())
        room.findViewById<View>(R.id.btn_leave).performClick()
        assertTrue(room.isFinishing)
    }

    @Test
    fun aStudyNotStartedDoesNotOpenTheRoom() {
        TestServer.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.await { studies(main).adapter?.itemCount == 3 }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Called directly rather than by a row click; study 102 is expected to be refused as not
        // started, so once the progress bar is gone no activity may have been started.
        main.onJoinRoomCall("102", "Mobile Banking Experience")
        TestServer.await { main.findViewById<View>(R.id.progressBar_cyclic).visibility == View.GONE }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun joiningAsksForCameraAndMicrophoneFirst() {
        TestServer.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.await { studies(main).adapter != null }
        main.onJoinRoomCall("101", "Morning Snacks Habits")
        // Without granted permissions the call must request them with code 5, the same code that
        // is fed back below.
        assertEquals(5, shadowOf(main).lastRequestedPermission.requestCode)
        // Emptied so the null check below sees only activities started after the permission
        // result.
        shadowOf(app).clearNextStartedActivities()
        // -1 is PackageManager.PERMISSION_DENIED; one second of looper time lets any posted work
        // run before checking that nothing opened.
        main.onRequestPermissionsResult(5, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(app).nextStartedActivity)
        // 0 is PERMISSION_GRANTED, which must now go on to start HomeActivity.
        main.onRequestPermissionsResult(5, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        TestServer.await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun noReplyInTenSecondsShowsTheReloadViewAndRetryReloads() {
        val session = TestServer.login(app)
        // The test counts on this session id with an unknown user getting no reply, unlike
        // anExpiredSessionLogsOut where only the session id is stale.
        session.setSessionId("stale")
        session.setUserId("unknown")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Advances the looper clock by ten seconds without waiting, so the activity's timeout
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_reload).visibility)
        // Retry must hide the reload view and show the spinner again at once, before any reply.
        main.findViewById<View>(R.id.tv_retry).performClick()
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_reload).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.progressBar_cyclic).visibility)
    }

    @Test
    fun aReloadThatGetsNoReplyAfterALoadedListShowsTheReloadView() {
        val session = TestServer.login(app)
        val finished = ArrayList<String>()
        // Records the URL of each finished request on the app's Volley queue, so the test knows
        // both list loads are done before it breaks the session.
        EagleLiveApplication.getInstance()!!.getRequestQueue()!!.addRequestEventListener { request, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.add(request.url)
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // onCreate and onResume each load the list.
        TestServer.await { finished.count { it.contains("list/respondent") } == 2 }
        session.setSessionId("stale")
        session.setUserId("unknown")
        // Pausing and resuming fires the onResume load again, now with credentials that get no
        // reply, so the timeout path is exercised after a successful load.
        main.pause().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.ll_reload).visibility)
    }

    @Test
    fun anErrorReplyShowsItsMessage() {
        TestServer.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The reply is fed straight into the callback, with responseCode 0 and an errorMessage, so
        // no server round trip is needed; the message must replace the list area.
        main.studiesCallback.callback("{\"responseCode\":0,\"errorMessage\":\"No studies for you\"}")
        val error = main.findViewById<TextView>(R.id.error_message)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals("No studies for you", error.text.toString())
        assertEquals(View.GONE, main.findViewById<View>(R.id.rl_rv_layout).visibility)
    }

    @Test
    fun anExpiredSessionLogsOut() {
        // Only the session id is stale here; the test expects a move to LoginActivity and a
        // cleared userId.
        TestServer.login(app).setSessionId("stale")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestServer.await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(SessionManager(app).userId)
    }

    @Test
    fun aRefusedAccessTokenLogsOut() {
        val session = TestServer.login(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.await { studies(main).adapter != null }
        // Changing only the token after a good load and reloading by hand checks that a refused
        // token, not just a stale session, also logs out.
        session.setEagleLiveToken("forged")
        main.getStudiesList()
        TestServer.await { session.userId == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedSignInLogsOut() {
        val session = TestServer.login(app)
        FirebaseAuth.getInstance().setSignInFailure(Exception("refused"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tasks.forException returns an already failed Task, so idling the looper is enough to run
        // its failure listener; no server reply is awaited.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(session.userId)
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
