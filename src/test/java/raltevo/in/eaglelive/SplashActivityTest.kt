/*
 * Checks where SplashActivity goes after its delay, and that a launch bringing an existing task to
 * the front finishes it at once.
 */
package raltevo.`in`.eaglelive

import android.content.Intent
import android.os.Looper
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
import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.activities.MainActivity
import raltevo.`in`.eaglelive.activities.SplashActivity
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * Clears earlier started activities, runs the splash for 2400 ms of looper time so its delayed
     * start runs, and returns the class it opened; the splash must be finishing by then.
     */
    private fun splashOpens(): String {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun opensLoginOrTheStudyListAfterTheAnimation() {
        assertEquals(LoginActivity::class.java.name, splashOpens())
        // Once a login session exists, the same splash must open MainActivity instead.
        SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("7", null, "9876543210", null, null)
        assertEquals(MainActivity::class.java.name, splashOpens())
    }

    @Test
    fun aLaunchThatBringsTheTaskToFrontFinishesAtOnce() {
        val intent = Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // It finishes straight away, and its logo view is not found, so no splash layout was
        // shown.
        assertTrue(splash.isFinishing)
        assertNull(splash.findViewById(R.id.splash_logo))
    }
}
