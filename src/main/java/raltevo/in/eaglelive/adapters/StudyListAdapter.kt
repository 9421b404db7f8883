/*
 * Binds a list of study records to RecyclerView rows, showing each study's time, text, fonts and a
 * join button whose state follows the study's timing. On each bind, onBindViewHolder formats the
 * start time through ConvertDate and getDate, then calls calculateTimeDifference. That call
 * returns "not_started", "started" or "ended" and also starts a countdown that writes into the
 * row's start-time TextView. The returned status picks the colours, images and whether the join
 * button is enabled. A tap on join checks camera and microphone permission, briefly disables the
 * button and passes the study's id and name to the optional OnJoinRoomListener.
 */
package raltevo.`in`.eaglelive.adapters

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.CountDownTimer
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.helpers.SetFontsHelper
import raltevo.`in`.eaglelive.models.StudiesModel

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Rows read items by index both at bind time and later when join is tapped, so the list should not
 * change without the adapter being told. With a null listener, a tap changes only the button's
 * state.
 */
class StudyListAdapter(
        var items: List<StudiesModel.studyModel>,
        val context: Context,
        val listener: OnJoinRoomListener?

) : RecyclerView.Adapter<StudyListAdapter.StudiesListViewHolder>() {
    var sessionManager = SessionManager(context)

    /**
     * Receives the tapped study's id, as a string, and its name.
     */
    interface OnJoinRoomListener {
        fun onJoinRoomCall(interview_id: String, study_name: String)
    }

    override fun getItemCount(): Int = items.size


    fun message(msg: String, futuremil: Int, interval: Int) {

    }


    override fun onBindViewHolder(studyListHolder: StudiesListViewHolder, position: Int) {


        // interviewDateTime must be non-null, or the bind throws, and must match "yyyy-MM-dd
        // HH:mm:ss"; any other text leaves this label empty.
        studyListHolder.studies_time?.text = ConvertDate(items.get(position).interviewDateTime!!)
        studyListHolder.study_title?.text = items.get(position).name
        studyListHolder.study_description?.text = items.get(position).description
        // participants must be non-null, and the shown count is one more than the stored value: 4
        // is shown as "5".
        studyListHolder.study_participants?.text = (items.get(position).participants!! + 1).toString()
        studyListHolder.study_prize?.text = items.get(position).prize_amount

        // Shortens the unit words, so "1 Hr 30 Min" becomes "1h 30m"; a null duration becomes the
        // text "null".
        val studyDuration = items.get(position).duration.toString().replace(" Hr", "h").replace(" Min", "m")
        studyListHolder.study_duration?.text = studyDuration


        // Fonts are set again on every bind, and every view used with !! here must exist in the
        // row layout, or the bind throws.
        SetFontsHelper(studyListHolder.participation_text!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.duration_text!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.studies_time!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_title!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_description!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_status!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_duration!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_start_time!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_participants!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(studyListHolder.study_prize!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)


        val startTime = items.get(position).interviewDateTime!!
        val statusText = studyListHolder.study_start_time!!
        val endTime = items.get(position).interviewDateTime_end!!
        // Besides returning the status, this starts a countdown whose ticks write the remaining
        // time into study_start_time, so for a study not yet started that label's text comes only
        // from the timer.
        val ended = calculateTimeDifference(startTime, statusText, endTime)




        studyListHolder.join_study!!.setOnClickListener({

        })

        // "started" means the start time has passed and the end time has not; only this branch
        // enables the join button.
        if (ended == "started") {

            studyListHolder.study_status?.visibility = View.GONE
            studyListHolder.study_start_time?.text = "Started"
            studyListHolder.study_start_time?.setTextColor(Color.parseColor("#1ABC9C"))

            studyListHolder.join_study!!.setImageDrawable(context.resources.getDrawable(R.drawable.join_enable))
            studyListHolder.join_study!!.isEnabled = true

            Picasso.with(context).load(R.drawable.elstart).into(studyListHolder.study_status_image)


        } else if (ended == "not_started") {
            // The "starts in" label is made visible here because a recycled row may have hidden it
            // in an earlier bind.
            studyListHolder.study_status?.visibility = View.VISIBLE
            studyListHolder.study_status?.text = "starts in"
            studyListHolder.study_status?.setTextColor(Color.parseColor("#4a4a4a"))
            studyListHolder.study_start_time?.setTextColor(Color.parseColor("#000000"))
            studyListHolder.join_study!!.setImageDrawable(context.resources.getDrawable(R.drawable.join_disable))
            studyListHolder.join_study!!.isEnabled = false

            Picasso.with(context).load(R.drawable.study_not_started).into(studyListHolder.study_status_image)

        } else {
            // This branch covers "ended" and also a parse failure, since calculateTimeDifference
            // returns "ended" when it cannot parse either time.
            studyListHolder.study_status?.visibility = View.GONE
            studyListHolder.study_start_time?.text = "Ended"
            studyListHolder.study_start_time?.setTextColor(Color.parseColor("#ee5253"))
            studyListHolder.join_study!!.setImageDrawable(context.resources.getDrawable(R.drawable.join_disable))
            studyListHolder.join_study!!.isEnabled = false


            Picasso.with(context).load(R.drawable.study_started).into(studyListHolder.study_status_image)
        }


        // This listener replaces the one set above, and position is the index at bind time, so the
        // tap reads items at that index.
        studyListHolder.join_study?.setOnClickListener(View.OnClickListener {

            // Briefly disable the button to prevent repeated taps
            if (checkPermissionForCameraAndMicrophone() && studyListHolder.join_study!!.isEnabled) {

                studyListHolder.join_study!!.setImageDrawable(context.resources.getDrawable(R.drawable.join_disable))
                studyListHolder.join_study!!.isEnabled = false

                // Re-enables after 1000 ms, unless the row has since been rebound to another item.
                Handler().postDelayed({
                    if (studyListHolder.adapterPosition == position) {
                        studyListHolder.join_study!!.setImageDrawable(context.resources.getDrawable(R.drawable.join_enable))
                        studyListHolder.join_study!!.isEnabled = true
                    }
                }, 1000)
            }

            // The listener is called on every tap, whether or not the permission check passed and
            // the button was disabled.
            listener?.onJoinRoomCall(items.get(position).id.toString(), items.get(position).name!!)


        })

    }

    /**
     * Returns true only when both camera and microphone are granted; it only checks and never asks
     * the user.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCam = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)


        return resultCam == PackageManager.PERMISSION_GRANTED &&
                resultMic == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Returns an empty string when the text does not parse.
     */
    fun ConvertDate(date: String): String {
        var dateString = ""

        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            val date = df.parse(date)

            dateString = getDate(date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return dateString
    }

    /**
     * Status rule: start in the future gives "not_started", start passed with the end still ahead
     * gives "started", both passed gives "ended".
     */
    fun calculateTimeDifference(date: String, textView: TextView, endDate: String): String {
        var ended = "ended"

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            val startDate = format.parse(date)
            val curDate = Date()
            val finishDate = format.parse(endDate)

            // Negative when the start time has passed; it is also the countdown's length.
            val mills = startDate.time - curDate.time
            val millsToEnd = finishDate.time - curDate.time
            // A new timer starts on every bind; the TextView keeps it in its tag, so a recycled row
            // cancels the timer of its earlier item. A negative or zero duration finishes at once
            // and shows "started", which the ended branch then overwrites with "Ended".
            (textView.tag as? CountDownTimer)?.cancel()
            textView.tag = object : CountDownTimer(mills, 60000) {
                // Ticks come about once every 60 seconds, so the label changes once a minute.
                override fun onTick(millisUntilFinished: Long) {


                    // Only sec is a remainder; mins, hrs and days are whole totals, and only the
                    // largest nonzero unit is shown: 90 minutes left gives hrs 1 and shows "1
                    // hours", 45 seconds left gives mins 0 and shows "45 sec".
                    val sec = millisUntilFinished / 1000 % 60
                    val mins = millisUntilFinished / (60 * 1000)

                    val hrs = millisUntilFinished / (60 * 60 * 1000)

                    val days = millisUntilFinished / (24 * 60 * 60 * 1000)


                    if (days > 0)
                        textView.setText(days.toString() + " days")
                    else if (hrs > 0)
                        textView.setText(hrs.toString() + " hours")
                    else if (mins > 0)
                        textView.setText(mins.toString() + " mins")
                    else if (sec > 0)
                        textView.setText(sec.toString() + " sec")
                }

                override fun onFinish() {
                    textView.setText("started")
                    // A study that starts while shown is bound again, which enables its join button.
                    if (mills > 0) notifyDataSetChanged()
                }
            }.start()

            // Example: start 10:00, end 11:00, now 10:30 gives mills below zero and millsToEnd
            // above zero, so "started"; at 9:30 mills is above zero, so "not_started".
            if (mills < 0)
                if (millsToEnd < 0)
                    ended = "ended"
                else
                    ended = "started"
            else
                ended = "not_started"


        } catch (e: ParseException) {
            e.printStackTrace()
        }



        return ended
    }


    /**
     * Labels times on the same calendar day as "Today, hh:mm a". Other times get the full date.
     * The ParseException catches never fire, because format does not throw it.
     */
    fun getDate(date: Date): String {
        var timeLabel: String? = ""
        val curDate = Date()
        val diff = date.time - curDate.time

        // Integer division truncates toward zero, so 30 hours ahead gives 1 and takes the
        // full-date branch, while any past time or one less than 24 hours ahead gives 0 or less
        // and reaches the same-day check.
        val days = diff / (24 * 60 * 60 * 1000)

        if (days < 1) {
            // Date.date is the day of the month only, so the month and year must match too.
            if (curDate.date == date.date && curDate.month == date.month && curDate.year == date.year) {
                // hh is the 12-hour clock and a adds the AM/PM marker.
                val format1 = SimpleDateFormat("hh:mm a")
                try {
                    val time = format1.format(date)
                    timeLabel = "Today, " + time
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            } else {
                // Used for times less than a day ahead or in the past that fall on another
                // calendar day.
                val format2 = SimpleDateFormat("dd MMM yy, hh:mm a")
                try {
                    val time = format2.format(date)
                    timeLabel = time
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
        } else {
            val format2 = SimpleDateFormat("dd MMM yy, hh:mm a")
            try {
                timeLabel = format2.format(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

        }
        // timeLabel starts as "" and is only ever set to non-null strings, so this !! cannot
        // throw.
        return timeLabel!!
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudiesListViewHolder {
        // Passing false lets the RecyclerView attach the row itself while the parent still
        // supplies the layout params.
        val view = LayoutInflater.from(context).inflate(R.layout.item_studies_list, parent, false)
        return StudiesListViewHolder(view)
    }

    /**
     * Views are looked up once per inflated row; each is null if the layout lacks its id, which
     * the adapter's !! uses then turn into a crash.
     */
    class StudiesListViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val studies_time: TextView? = view.findViewById(R.id.studies_time)
        var study_title: TextView? = view.findViewById(R.id.study_title)
        var study_description: TextView? = view.findViewById(R.id.study_description)
        var study_status_image: ImageView? = view.findViewById(R.id.study_status_image)
        var study_status: TextView? = view.findViewById(R.id.study_status)
        var study_start_time: TextView? = view.findViewById(R.id.study_start_time)
        var study_duration: TextView? = view.findViewById(R.id.study_duration)
        var study_participants: TextView? = view.findViewById(R.id.study_participants)
        var study_prize: TextView? = view.findViewById(R.id.study_prize)
        var study_prize_image: ImageView? = view.findViewById(R.id.study_prize_image)
        var join_study: ImageView? = view.findViewById(R.id.join_study)
        var participation_text: TextView? = view.findViewById(R.id.participation_text)
        var duration_text: TextView? = view.findViewById(R.id.duration_text)

    }

}
