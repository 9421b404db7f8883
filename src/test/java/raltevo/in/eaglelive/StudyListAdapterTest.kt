package raltevo.`in`.eaglelive

import android.app.Application
import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.adapters.StudyListAdapter
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StudyListAdapterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = StudyListAdapter(ArrayList(), app, null)
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    private fun inMinutes(minutes: Long) = format.format(Date(System.currentTimeMillis() + minutes * 60000))

    @Test
    fun statusFollowsTheStartAndEndTimes() {
        val label = TextView(app)
        assertEquals("started", adapter.calculateTimeDifference(inMinutes(-5), label, inMinutes(30)))
        assertEquals("ended", adapter.calculateTimeDifference(inMinutes(-90), label, inMinutes(-30)))
        assertEquals("ended", adapter.calculateTimeDifference("soon", label, inMinutes(30)))
        assertEquals("not_started", adapter.calculateTimeDifference(inMinutes(150), label, inMinutes(210)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 hours", label.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(100).plusSeconds(30))
        assertEquals("49 mins", label.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50))
        assertEquals("started", label.text.toString())
    }

    @Test
    fun timesTodayAreLabelledToday() {
        assertTrue(adapter.ConvertDate(inMinutes(0)).startsWith("Today, "))
        val later = Date(System.currentTimeMillis() + 3 * 24 * 3600000L)
        assertEquals(SimpleDateFormat("dd MMM yy, hh:mm a").format(later), adapter.ConvertDate(format.format(later)))
        assertEquals("", adapter.ConvertDate("not a date"))
    }
}
