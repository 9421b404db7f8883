/*
 * Checks StudyListAdapter's time logic: the status it derives from start and end times, the
 * countdown label it keeps updating on the main looper, and the date text it formats. Times are
 * built relative to now with inMinutes, so results do not depend on when the test runs.
 */
package raltevo.`in`.eaglelive

import android.app.Application
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import raltevo.`in`.eaglelive.adapters.StudyListAdapter
import raltevo.`in`.eaglelive.models.StudiesModel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StudyListAdapterTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = StudyListAdapter(ArrayList(), app, null)
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Formats now plus the given minutes; for example inMinutes(-5) is five minutes ago as
     * yyyy-MM-dd HH:mm:ss.
     */
    private fun inMinutes(minutes: Long) = format.format(Date(System.currentTimeMillis() + minutes * 60000))
    private fun study(start: Long, end: Long) = StudiesModel.studyModel().apply {
        interviewDateTime = inMinutes(start)
        interviewDateTime_end = inMinutes(end)
        participants = 0
    }

    @Test
    fun statusFollowsTheStartAndEndTimes() {
        val label = TextView(app)
        assertEquals("started", adapter.calculateTimeDifference(inMinutes(-5), label, inMinutes(30)))
        assertEquals("ended", adapter.calculateTimeDifference(inMinutes(-90), label, inMinutes(-30)))
        // A start time that does not parse is reported as ended.
        assertEquals("ended", adapter.calculateTimeDifference("soon", label, inMinutes(30)))
        // Starting in 150 minutes is not_started, and from here the label counts down through
        // posted updates that move with the looper clock.
        assertEquals("not_started", adapter.calculateTimeDifference(inMinutes(150), label, inMinutes(210)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("2 hours", label.text.toString())
        // After 100 minutes 30 seconds, 49.5 minutes remain and the label shows whole minutes, 49
        // mins; 50 more minutes pass the start and it reads started.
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
        // Unparseable input gives an empty string rather than an exception.
        assertEquals("", adapter.ConvertDate("not a date"))
        // A date a year ago gets the full format even though day and month match today, so Today
        // depends on the year too.
        val lastYear = Calendar.getInstance().apply { time = Date(System.currentTimeMillis()); add(Calendar.YEAR, -1) }.time
        assertEquals(SimpleDateFormat("dd MMM yy, hh:mm a").format(lastYear), adapter.ConvertDate(format.format(lastYear)))
    }

    @Test
    fun aRowShowsOnlyItsOwnStudyAndOpensJoinWhenItStarts() {
        // Binding the started study into the holder that first showed the not-started one must
        // leave Started after a minute, so the first binding's countdown no longer writes to this
        // row.
        val rows = StudyListAdapter(listOf(study(150, 210), study(-5, 30)), app, null)
        val holder = rows.onCreateViewHolder(FrameLayout(app), 0)
        rows.onBindViewHolder(holder, 0)
        rows.onBindViewHolder(holder, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals("Started", holder.study_start_time!!.text.toString())

        // Dates read the wall clock, which idling does not move: this study starts in 3 s of it.
        val soon = study(0, 60).apply { interviewDateTime = format.format(Date(System.currentTimeMillis() + 3000)) }
        val list = RecyclerView(app)
        list.layoutManager = LinearLayoutManager(app)
        list.adapter = StudyListAdapter(listOf(soon), app, null)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Real sleep lets the wall clock pass the start; idling then runs the posted update, and
        // the row is laid out again before it is read.
        Thread.sleep(3500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0) as StudyListAdapter.StudiesListViewHolder
        assertEquals("Started", row.study_start_time!!.text.toString())
        // Once started, the status view is hidden and the join button enabled.
        assertEquals(View.GONE, row.study_status!!.visibility)
        assertTrue(row.join_study!!.isEnabled)
    }
}
