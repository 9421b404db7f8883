/*
 * Fetches the signed-in user's studies through a chain of network replies and lets the user join
 * one once camera and microphone access is granted. Each NetworkInterface callback parses its JSON
 * reply with Gson, stores any returned token in sessionManager, and then calls the next request
 * method. Because of this, later requests depend on values written by earlier callbacks. A
 * CountDownTimer runs alongside the chain and shares the isRequestFetched flag with
 * studiesCallback, which decides whether the spinner gives way to the reload view. onCreate,
 * onResume and the retry button each restart both the chain and the timer.
 */
package raltevo.`in`.eaglelive.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson

import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.ConnectionDetector
import raltevo.`in`.eaglelive.Utils.GetHeadersHelper
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.adapters.StudyListAdapter
import raltevo.`in`.eaglelive.apis.UserApis
import raltevo.`in`.eaglelive.helpers.CrashlyticsHelper
import raltevo.`in`.eaglelive.helpers.SetFontsHelper
import raltevo.`in`.eaglelive.interfaces.NetworkInterface
import raltevo.`in`.eaglelive.models.ApiUserModel
import raltevo.`in`.eaglelive.models.EagleLiveTokenModel
import raltevo.`in`.eaglelive.models.JoinStudiesModel
import raltevo.`in`.eaglelive.models.StudiesModel
import raltevo.`in`.eaglelive.models.TokenModel

/**
 * Lists studies and gates joining one. The startup chain is getUsersData, then getSessionId, then
 * getTokenId, then getStudiesList. Each step starts only when the previous callback reports
 * responseCode 1.
 */
class MainActivity : Activity(), StudyListAdapter.OnJoinRoomListener {

    var eagle_live: TextView? = null
    var recycler_view: RecyclerView? = null
    var error_message: TextView? = null
    var progressBar_cyclic: ProgressBar? = null
    lateinit var context: Context
    var studiesAdapter: StudyListAdapter? = null
    /**
     * Replaced wholesale by each successful studies reply and handed to a new StudyListAdapter.
     */
    var studiesList: ArrayList<StudiesModel.studyModel>? = null
    lateinit var sessionManager: SessionManager
    /**
     * Set to this activity in studiesCallback so that the adapter's join taps reach
     * onJoinRoomCall.
     */
    private var mSelectRoomListner: StudyListAdapter.OnJoinRoomListener? = null
    var tv_retry: TextView? = null
    var ll_reload: LinearLayout? = null
    var rl_rv_layout: RelativeLayout? = null
    var tv_connection_failed: TextView? = null
    var requested_twice: Boolean = false
    /**
     * study_name and interview_id hold the pending selection while the permission dialog is open,
     * so onRequestPermissionsResult can repeat the join request without the adapter.
     */
    private var study_name: String = ""
    private var interview_id: String = ""
    var countDownTimer: CountDownTimer? = null
    var timerFlag: Boolean = false
    /**
     * Written by studiesCallback and read by the timer's onFinish; setUpRetryRequest resets it to
     * false for each cycle.
     */
    private var isRequestFetched: Boolean = false

    /**
     * Handles the join-status reply started by getShouldJoin, and only this path can open
     * HomeActivity.
     */
    var shouldJoinCallback: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            progressBar_cyclic!!.visibility = View.GONE
            // The reply is compared with the literal string "null", not a null reference, and that
            // text leads to logoutUser.
            if (result == "null") {
                sessionManager.logoutUser(this@MainActivity)
            } else {
                try {
                    val model = Gson().fromJson(result, JoinStudiesModel::class.java)
                    // The raw reply is stored before its responseCode is inspected, so every
                    // parsable reply overwrites the saved join details, including refusals.
                    sessionManager.setJoinStudyDetails(result)
                    Log.d("DATA", model.toString())
                    // Only responseCode 1 whose studies.status is "1" opens HomeActivity; any
                    // other code or status only hides the spinner, which was already done above.
                    when (model.responseCode) {
                        403 -> {
                        }
                        1 -> {
                            val status = model.studies!!.status!!
                            when {
                                status == "1" -> {
                                    val intent = Intent(context, HomeActivity::class.java)
                                    // For example, a reply with room_id "r7" for interview "12"
                                    // starts HomeActivity with room_id r7, interview_id 12 and the
                                    // study_name saved when the row was tapped.
                                    intent.putExtra("room_id", model.studies!!.room_id)
                                    intent.putExtra("study_name", study_name)
                                    intent.putExtra("interview_id", interview_id)
                                    context.startActivity(intent)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    var callBackToken: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            // Unlike the other "null" checks, this path neither logs out nor changes views, so the
            // spinner stays until the retry timer shows the reload view.
            if (result != "null") {
                try {
                    val model = Gson().fromJson(result, TokenModel::class.java)
                    if (model.responseCode == 403) {
                        sessionManager.logoutUser(this@MainActivity)

                    } else if (model.responseCode == 1) {
                        Log.d("DATA", model.toString())
                        // The token must be stored before getStudiesList runs, because the next
                        // request reads session state.
                        sessionManager.setTokenId(model.token)
                        getStudiesList()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    var studiesCallback: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            progressBar_cyclic!!.visibility = View.GONE
            ll_reload!!.visibility = View.GONE
            rl_rv_layout!!.visibility = View.VISIBLE
            // Marked before the reply is checked, so a "null" or unparsable studies reply still
            // counts as fetched and the timer keeps the reload view hidden.
            isRequestFetched = true
            if (result != "null") {
                try {
                    val model = Gson().fromJson(result, StudiesModel::class.java)
                    Log.d("DATA", model.toString())
                    when {
                        // The 403 case is tested first, because otherwise the generic non-1 branch
                        // would catch it and show an error instead of logging out.
                        model.responseCode == 403 -> sessionManager.logoutUser(this@MainActivity)
                        model.responseCode != 1 -> {
                            error_message?.visibility = View.VISIBLE
                            rl_rv_layout?.visibility = View.GONE
                            error_message?.text = model.errorMessage
                        }
                        else -> {
                            rl_rv_layout?.visibility = View.VISIBLE
                            error_message?.visibility = View.GONE
                            recycler_view?.layoutManager = LinearLayoutManager(context)
                            studiesList = model.studies
                            // context is this activity, set in onCreate, so the check passes and
                            // the adapter receives this activity as its join listener.
                            if (context is MainActivity) {
                                mSelectRoomListner = context as MainActivity
                            }
                            studiesAdapter = StudyListAdapter(studiesList!!, context, mSelectRoomListner)
                            recycler_view!!.adapter = studiesAdapter
                            studiesAdapter!!.notifyDataSetChanged()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Returns true only when both permissions are granted, so a missing camera or microphone grant
     * leads to a request for both.
     */
    private fun checkPermissionForCameraAndMicrophone(): Boolean {
        val resultCamera = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
        val resultMic = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
        return resultCamera == PackageManager.PERMISSION_GRANTED && resultMic == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissionForCameraAndMicrophone() {
        // The answer arrives in onRequestPermissionsResult under
        // CAMERA_MIC_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                CAMERA_MIC_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // Every result must be granted. An empty grantResults array, which happens when the
            // request is interrupted, counts as refused.
            var cameraAndMicPermissionGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                // For example, results of [GRANTED, DENIED] leave the flag false, so no join
                // request is sent and the user must tap the study again.
                cameraAndMicPermissionGranted = cameraAndMicPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            if (cameraAndMicPermissionGranted) {
                getShouldJoin(interview_id, study_name)
            }
        }
    }

    /**
     * time is in milliseconds, so 10000 makes onFinish fire ten seconds after start; onTick runs
     * every second and does nothing.
     */
    private fun setUpRetryRequest(time: Int) {
        if (countDownTimer != null) {
            // Cancelling the previous timer keeps an earlier cycle's onFinish from acting on this
            // cycle's views and flag.
            countDownTimer!!.cancel()
            countDownTimer = null
        }
        // Each new request cycle waits for its own study reply.
        isRequestFetched = false
        countDownTimer = object : CountDownTimer(time.toLong(), 1000) {
            override fun onTick(l: Long) {}

            override fun onFinish() {
                // If no study reply has arrived by the deadline, the spinner is swapped for the
                // reload view. A reply that arrives later still repopulates the list.
                if (!isRequestFetched) {
                    progressBar_cyclic!!.visibility = View.GONE
                    ll_reload!!.visibility = View.VISIBLE
                    rl_rv_layout!!.visibility = View.GONE

                } else {
                    ll_reload!!.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * Only permission results carrying this code are handled by onRequestPermissionsResult.
     */
    private val CAMERA_MIC_PERMISSION_REQUEST_CODE = 5
    /**
     * Second step of the chain. It stores the eaglelive_token that later requests send as
     * access-token, and only then asks for the token id. Code 0 and code 403 both call logoutUser,
     * and any other code stops the chain silently.
     */
    internal var callbackSessionId: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            try {
                val model = Gson().fromJson(result, EagleLiveTokenModel::class.java)
                when (model.responseCode) {
                    1 -> {
                        sessionManager.setEagleLiveToken(model.eaglelive_token)
                        getTokenId()
                    }
                    0 -> sessionManager.logoutUser(this@MainActivity)
                    403 -> sessionManager.logoutUser(this@MainActivity)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Parse failures are also reported through CrashlyticsHelper, unlike the token and
                // studies callbacks, which only print the trace.
                CrashlyticsHelper.logExcption(e)
            }
        }
    }

    fun getSessionId() {

        if (ConnectionDetector.getInstance(context).isConnectingToInternet) {
            val mApiHeadersIn = GetHeadersHelper(context).getApiHeaders()
            mApiHeadersIn["user-type"] = "EL"
            // This request authenticates with the newBasicAuth header instead of an access-token,
            // since no EagleLive token is stored yet at this point.
            mApiHeadersIn["Authorization"] = GetHeadersHelper(context).newBasicAuth
            val params = HashMap<String, String>()
            UserApis(params, mApiHeadersIn).execute(UserApis.GET_SESSION_ID, callbackSessionId)
        } else {
            try {
                Toast.makeText(this@MainActivity, "Please check you internet connection", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * First step of the chain; only responseCode 1 goes on to getSessionId.
     */
    internal var currentUserCallBack: NetworkInterface = object : NetworkInterface {
        override fun callback(result: String) {
            try {
                val apiUserModel = Gson().fromJson(result, ApiUserModel.CurrentUser::class.java)
                when (apiUserModel.responseCode) {
                    1 -> {
                        getSessionId()
                    }
                    else -> {
                        when {
                            // The check is case-insensitive and needs both words, so a message
                            // like "Session expired" logs out, while other errors leave the screen
                            // on its spinner until the timer fires. A null errorMessage throws
                            // here and is caught below.
                            apiUserModel.errorMessage!!.toLowerCase().contains("session") && apiUserModel.errorMessage!!.toLowerCase().contains("expire") -> {
                                sessionManager.logoutUser(this@MainActivity)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                CrashlyticsHelper.logExcption(e)
            }

        }
    }

    /**
     * Last step of the chain. It needs userId and the EagleLive token already stored in
     * sessionManager, and its reply goes to studiesCallback.
     */
    fun getStudiesList() {
        val params = HashMap<String, String>()
        params["userId"] = sessionManager.userId!!
        val mApiHeadersIn = GetHeadersHelper(context).getApiHeaders()
        mApiHeadersIn["user-type"] = "EL"
        mApiHeadersIn["access-token"] = sessionManager.getEagleLiveToken()!!
        UserApis(params, mApiHeadersIn).execute(UserApis.GET_STUDIES_LIST, studiesCallback)
    }

    fun getTokenId() {
        val params = HashMap<String, String>()
        // The token request suffixes the id, so a userId of "42" is sent as "42-app".
        params["userId"] = sessionManager.userId!! + "-app"
        val mApiHeadersIn = GetHeadersHelper(context).getApiHeaders()
        mApiHeadersIn["user-type"] = "EL"
        mApiHeadersIn["access-token"] = sessionManager.getEagleLiveToken()!!
        UserApis(params, mApiHeadersIn).execute(UserApis.GET_TOKEN, callBackToken)
    }

    fun getUsersData() {
        // When offline, only a toast is shown. The timer started by the caller still runs and
        // later swaps in the reload view.
        if (ConnectionDetector.getInstance(context).isConnectingToInternet) {
            val params = HashMap<String, String>()
            val mApiHeadersIn = GetHeadersHelper(context).getApiHeaders()
            UserApis(params, mApiHeadersIn).execute(UserApis.USER_DETAILS, currentUserCallBack)
        } else {
            try {
                Toast.makeText(this@MainActivity, "Please check you internet connection", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is fixed before super.onCreate and before the layout is inflated.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        eagle_live = findViewById(R.id.eagle_live)
        recycler_view = findViewById(R.id.recycler_view)
        error_message = findViewById(R.id.error_message)
        progressBar_cyclic = findViewById(R.id.progressBar_cyclic)
        ll_reload = findViewById(R.id.ll_reload)
        tv_retry = findViewById(R.id.tv_retry)
        rl_rv_layout = findViewById(R.id.rl_rv_layout)
        tv_connection_failed = findViewById(R.id.tv_connection_failed)
        // The spinner stays visible until a studies or join reply hides it, or until the timer
        // replaces it.
        progressBar_cyclic!!.visibility = View.VISIBLE
        // context must be assigned before SessionManager and getUsersData use it; reading the
        // lateinit property earlier would throw.
        context = this
        sessionManager = SessionManager(context)
        getUsersData()
        setUpRetryRequest(10000)
        SetFontsHelper(eagle_live!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(error_message!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        SetFontsHelper(tv_retry!!, context).setFont("Montserrat_Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(tv_connection_failed!!, context).setFont("Montserrat_Medium.ttf", Typeface.NORMAL)
        tv_retry?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // A retry restarts the whole chain from user details and resets the views and
                // timer as a fresh cycle would.
                getUsersData()
                progressBar_cyclic!!.visibility = View.VISIBLE
                ll_reload!!.visibility = View.GONE
                rl_rv_layout!!.visibility = View.VISIBLE
                setUpRetryRequest(10000)
            }
        })
        // Anonymous Firebase sign-in runs alongside the chain, and a failed sign-in calls
        // logoutUser whatever the chain has reached.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {
            override fun onComplete(task: Task<AuthResult>) {
                if (!task.isSuccessful) {
                    sessionManager.logoutUser(this@MainActivity)
                }
            }
        })
    }

    /**
     * Called by StudyListAdapter when a study row asks to join.
     */
    override fun onJoinRoomCall(interview_id: String, study_name: String) {
        this.interview_id = interview_id
        this.study_name = study_name
        if (!checkPermissionForCameraAndMicrophone()) {
            requested_twice = false
            requestPermissionForCameraAndMicrophone()
        } else {
            // With both permissions already granted, the join request is sent at once without the
            // dialog.
            getShouldJoin(interview_id, study_name)

        }
    }

    fun getShouldJoin(interview_id: String, study_name: String) {
        val params = HashMap<String, String>()
        params["interview_id"] = interview_id
        params["userId"] = sessionManager.userId!!
        val mApiHeadersIn = GetHeadersHelper(context).getApiHeaders()
        mApiHeadersIn["user-type"] = "EL"
        mApiHeadersIn["access-token"] = sessionManager.getEagleLiveToken()!!
        // The spinner is hidden again by shouldJoinCallback when the reply arrives.
        progressBar_cyclic!!.visibility = View.VISIBLE

        UserApis(params, mApiHeadersIn).execute(UserApis.GET_JOIN_STUDY_STATUS, shouldJoinCallback)
    }

    override fun onDestroy() {
        // Cancelling here keeps onFinish from changing views after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    public override fun onResume() {
        super.onResume()
        progressBar_cyclic!!.visibility = View.VISIBLE
        // onResume also runs right after onCreate, so on first launch the chain starts twice, and
        // this setUpRetryRequest cancels the timer that onCreate started.
        getUsersData()
        setUpRetryRequest(10000)
    }
}
