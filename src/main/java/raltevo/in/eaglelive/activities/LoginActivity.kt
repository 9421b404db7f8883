/*
 * Runs a phone-number login screen in three modes kept in `type`: phone entry, recruiter login
 * with an access code, and OTP entry, all typed into the same EditText. onCreate loads the country
 * list and opens the phone-number hint picker, and picking a country sets `regex`, which every
 * phone check needs. A valid send stores the number in StaticData, and CheckPermission saves
 * ANDROID_ID, registers the deviceId receiver and starts GoogleAccountDetailService. A deviceId
 * broadcast of 1 requests the OTP, and registerPhoneNoResponse with code 1 switches to OTP mode
 * and starts SMS and broadcast listening. A detected or typed OTP goes to verifyOTPApiHit, and
 * otpVerifyResponse with code 1 opens MainActivity, while `btn_click_flag` and `timerFlag` gate
 * the buttons throughout.
 */
package raltevo.`in`.eaglelive.activities

import android.Manifest
import android.app.Dialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import raltevo.eaglelive.Utils.DialogDottedProgess
import raltevo.`in`.eaglelive.R
import raltevo.`in`.eaglelive.Utils.ConnectionDetector
import raltevo.`in`.eaglelive.Utils.GoogleApiHelper
import raltevo.`in`.eaglelive.Utils.LogThis
import raltevo.`in`.eaglelive.Utils.PermissionCheckHelper
import raltevo.`in`.eaglelive.Utils.PhoneNumberUtils
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.Utils.StaticData
import raltevo.`in`.eaglelive.adapters.CountriesListAdapter
import raltevo.`in`.eaglelive.fragments.CountryBottomSheetFragment
import raltevo.`in`.eaglelive.helpers.NewRegistrationFlowHelper
import raltevo.`in`.eaglelive.helpers.SetFontsHelper
import raltevo.`in`.eaglelive.models.CountiresModel
import raltevo.`in`.eaglelive.receiver.AutoCheckOTPMessage
import raltevo.`in`.eaglelive.services.GoogleAccountDetailService

/**
 * Holds all login state in mutable fields that the watchers, click handlers, receivers and
 * response methods read and write. Nothing is passed between calls, so the order of calls decides
 * what each method sees.
 */
class LoginActivity : AppCompatActivity(), CountriesListAdapter.OnCountrySelectedListener {
    var btnCall: Button? = null
    var btnResendOTP: Button? = null
    var btnSendOTP: Button? = null
    /**
     * Gate for the send button. The text watchers, onCountrySelected and updateUIToPhoneNo set it
     * to whether the input passes the current mode's check. While it is false, a send click does
     * nothing and shows no message.
     */
    var btn_click_flag = false
    lateinit var context: Context
    /**
     * At most one countdown runs, because setUpOTPProgress cancels and drops any previous timer
     * before it creates a new one.
     */
    var countDownTimer: CountDownTimer? = null
    var country_layout: LinearLayout? = null
    var etPhoneNumber: EditText? = null
    var et_access_code: EditText? = null
    var icEdit: ImageView? = null
    var iv_flag_img: ImageView? = null
    var llEnterOTPMsg: LinearLayout? = null
    var llOTPNotReceived: LinearLayout? = null
    var ll_access_code: LinearLayout? = null
    var phone_divider: View? = null
    /**
     * Pattern of the selected country. It stays null until onCountrySelected runs, and while it is
     * null every phone check fails, so no number can be sent before a region is chosen.
     */
    var regex: Regex? = null
    lateinit var sessionManager: SessionManager
    lateinit var telephonyManager: TelephonyManager
    /**
     * False while a countdown ticks and true once it finishes. The call and resend handlers act
     * only when it is true, and it starts false, so they do nothing before the first countdown
     * ends.
     */
    var timerFlag = false
    var tvOTPTimer: TextView? = null
    var tvWelcomeMsg: TextView? = null
    var tv_country_name: TextView? = null
    var tv_extension: TextView? = null
    var tv_otp_not_received: TextView? = null
    var tv_recruiter_login: TextView? = null
    /**
     * Decides what the shared etPhoneNumber field means: a phone number in PhoneNo and Recruiter
     * modes, the typed OTP in OTP mode. Every watcher and the send click branch on it, so set it
     * before any setText that should be judged by the new mode.
     */
    var type = LoginActivityType.PhoneNo
    /**
     * One fragment instance, shown again on each region tap and dismissed by onCountrySelected
     * once a country is applied.
     */
    val bottomSheetDialogFragment: CountryBottomSheetFragment? = CountryBottomSheetFragment()
    /**
     * The startIntentSenderForResult call in onCreate and the check in onActivityResult must use
     * this same value, or the picked number is ignored.
     */
    private val RC_PHONE_HINT = 22
    var gson = Gson()
    private val TAG = "LoginActivty"
    /**
     * Registered for SMS_RECEIVED by registerAutoCheckOTPReceiver and removed there, in
     * verifyOtpFromServer or in onDestroy.
     */
    var autoCheckOTPMessage = AutoCheckOTPMessage()
    /**
     * Filter for mReceiver. It is registered through registerInAppReceiver when
     * registerOTPCheckReceiver(true) runs.
     */
    internal var intentFilter = IntentFilter("android.intent.action.MAIN")
    /**
     * Reacts only to intents that carry an otpCheck extra. It unregisters the OTP receivers before
     * verifying, so a repeated delivery cannot start a second verification. It passes autodetect
     * 1, where the typed path passes 0.
     */
    internal var mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : AutoCheckOTP onReceive")
            if (intent.hasExtra("otpCheck")) {
                this@LoginActivity.registerAutoCheckOTPReceiver(false)
                this@LoginActivity.registerOTPCheckReceiver(false)
                this@LoginActivity.verifyOtpFromServer(intent.getStringExtra("otp"), 1)
            }
        }
    }
    /**
     * Same body as mReceiver but registered for the otpCheck action. verifyOtpFromServer wraps its
     * unregister calls in a try, so a receiver already removed here does not stop the verification
     * request.
     */
    internal var otpCheckReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : AutoCheckOTP onReceive")
            if (intent.hasExtra("otpCheck")) {
                this@LoginActivity.registerAutoCheckOTPReceiver(false)
                this@LoginActivity.registerOTPCheckReceiver(false)
                this@LoginActivity.verifyOtpFromServer(intent.getStringExtra("otp"), 1)
            }
        }
    }
    /**
     * Waits for a deviceId broadcast, and only the value 1 moves the flow on. Any other value
     * leaves the receiver registered, so a later broadcast can still continue the chain.
     */
    internal var isUserRegistrationIdGenerated: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogThis().flow("UserRegistration : onReceive,DeviceId Broadcast")
            if (intent.hasExtra("deviceId")) {
                when (intent.getIntExtra("deviceId", 0)) {
                    1 -> {
                        // Unregistering before the request keeps a repeated broadcast from asking
                        // for a second OTP.
                        registerDeviceIdReceiver(false)
                        // The OTP request runs only after the device id exists. The phone number
                        // comes from StaticData, which the send button sets before CheckPermission
                        // starts this chain.
                        // The helper reports back only to a LoginActivity, and a receiver's own context
                        // may be the activity's base context, so the activity is passed.
                        NewRegistrationFlowHelper(this@LoginActivity.context).generateOTPApiHit(StaticData.userPhoneNumber)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Called with the phone field's root view after a send starts. A failure only prints a stack
     * trace and leaves the keyboard as it was.
     */
    private fun closeSoftKeyboard(decorView: View?) {
        try { //Hide Soft Keyboard
            (this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(decorView?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a GoogleApiClient with the Credentials API, auto-managed so that it connects and
     * disconnects with this activity's lifecycle. It then asks for a hint picker that offers phone
     * numbers only, with email off and a cancel button. onCreate launches the returned
     * PendingIntent, and the choice arrives in onActivityResult under RC_PHONE_HINT.
     */
    private fun getPhoneHintIntent(): PendingIntent {
        val apiClient = GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).enableAutoManage(this, GoogleApiHelper.getSafeAutoManageId(), object : GoogleApiClient.OnConnectionFailedListener {
            override fun onConnectionFailed(connectionResult: ConnectionResult) {
                Log.e(this@LoginActivity.TAG, "Client connection failed: " + connectionResult.errorMessage)
            }
        }).build()
        return Auth.CredentialsApi.getHintPickerIntent(apiClient, HintRequest.Builder().setHintPickerConfig(CredentialPickerConfig.Builder().setShowCancelButton(true).build()).setPhoneNumberIdentifierSupported(true).setEmailAddressIdentifierSupported(false).build())
    }

    /**
     * Used for the three in-app receivers: deviceId, otpCheck and the MAIN filter. The SMS
     * receiver is registered directly in registerAutoCheckOTPReceiver.
     */
    private fun registerInAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            this.context.registerReceiver(receiver, filter)
        }
    }

    /**
     * True registers and false unregisters. The false path has no try, so it must only follow a
     * successful true, or unregisterReceiver throws IllegalArgumentException.
     */
    private fun registerDeviceIdReceiver(register: Boolean) {
        LogThis().flow("UserRegistration : DeviceId Receiver$register")
        if (register) {
            this.registerInAppReceiver(this.isUserRegistrationIdGenerated, IntentFilter("deviceId"))
        } else {
            this.context.unregisterReceiver(this.isUserRegistrationIdGenerated)
        }
    }

    /**
     * Sets the no-region state: extension, flag and divider stay hidden until onCountrySelected
     * shows them with the chosen country's data.
     */
    private fun setCountry() {
        this.tv_extension!!.visibility = View.GONE
        this.iv_flag_img!!.visibility = View.GONE
        this.phone_divider!!.visibility = View.GONE
        this.tv_country_name!!.text = "Select Region"
    }

    /**
     * Each call dereferences a view with !!, so it must run after setUpUIWiring has bound them,
     * which is why setUpUIWiring calls it last.
     */
    private fun setFonts() {
        SetFontsHelper(this.tvWelcomeMsg!!, this.context).setFont("OpenSans-Semibold.ttf", Typeface.NORMAL)
        SetFontsHelper(this.tvOTPTimer!!, this.context).setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
        SetFontsHelper(this.etPhoneNumber!!, this.context).setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
        SetFontsHelper(this.tv_otp_not_received!!, this.context).setFont("OpenSans-Regular.ttf", Typeface.NORMAL)
    }

    /**
     * Starts a countdown of `time` milliseconds with one-second ticks, hiding the call and resend
     * buttons until it ends. Only seconds are computed and the minutes part is always written as
     * 00. Callers pass 60000 for the OTP screen and 20000 after a retry.
     */
    private fun setUpOTPProgress(time: Int) {
        this.btnCall?.visibility = View.GONE
        this.btnResendOTP?.visibility = View.GONE
        this.tvOTPTimer?.visibility = View.VISIBLE
        // Removes any click handler from the timer text while it counts.
        this.tvOTPTimer?.setOnClickListener(null)
        // Cancelling the old timer first keeps its onFinish from showing the retry buttons partway
        // through the new countdown.
        if (this.countDownTimer != null) {
            this.countDownTimer?.cancel()
            this.countDownTimer = null
        }
        this.countDownTimer = object : CountDownTimer(time.toLong(), 1000L) {
            override fun onFinish() {
                try {
                    // The StaticData flags choose which retry buttons appear: 1 shows a button and
                    // any other value hides it.
                    if (StaticData.showCallOtpBtn == 1) {
                        this@LoginActivity.btnCall?.visibility = View.VISIBLE
                    } else {
                        this@LoginActivity.btnCall?.visibility = View.GONE
                    }
                    if (StaticData.showSmsOtpBtn == 1) {
                        this@LoginActivity.btnResendOTP?.visibility = View.VISIBLE
                    } else {
                        this@LoginActivity.btnResendOTP?.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    // If reading the flags throws, both buttons are shown so the user still has a
                    // way to retry.
                    e.printStackTrace()
                    this@LoginActivity.btnResendOTP?.visibility = View.VISIBLE
                    this@LoginActivity.btnCall?.visibility = View.VISIBLE
                }
                // Setting this to true lets the call and resend click handlers act again.
                this@LoginActivity.timerFlag = true
                this@LoginActivity.tvOTPTimer?.text = "00:00"
                this@LoginActivity.btnCall?.setTextColor(Color.parseColor("#6770d0"))
                this@LoginActivity.btnResendOTP?.setTextColor(Color.parseColor("#6770d0"))
            }

            override fun onTick(millisUntilFinished: Long) {
                this@LoginActivity.timerFlag = false
                var sec = ""
                // Zero-pads single digits. For example, 7999 ms gives 7999/1000 = 7, shown as
                // 00:07, while 45000 ms gives 00:45.
                if (millisUntilFinished / 1000 < 10) {
                    sec = "0" + millisUntilFinished / 1000
                } else {
                    sec = (millisUntilFinished / 1000).toString()
                }
                this@LoginActivity.tvOTPTimer?.text = "00:" + sec
            }
        }
        this.countDownTimer?.start()
    }

    /**
     * Runs after a valid send. It saves ANDROID_ID as the device ID, registers the deviceId
     * receiver and starts GoogleAccountDetailService. Its broadcast, handled by
     * isUserRegistrationIdGenerated, leads to the OTP request. If a permission is missing it only
     * requests it, and onRequestPermissionsResult repeats the setup when the permission is
     * granted.
     */
    fun CheckPermission() {
        val lst = ArrayList<Int>()
        var deviceId: String = ""

        lst.add(4) // permission code passed to PermissionCheckHelper

        // When CheckAndroidVersion() returns false, the same setup runs without asking for any
        // permission.
        if (PermissionCheckHelper.CheckAndroidVersion()) {

            // The helper returns the permissions still missing. A non-empty result is requested
            // under code 1, which onRequestPermissionsResult handles.
            if (PermissionCheckHelper.CheckMultiplePermission(lst, this.context).isNotEmpty()) {

                requestPermissions(PermissionCheckHelper.CheckMultiplePermission(lst, this.context), 1)

            } else {
                telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                //set the Device Id
                deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                sessionManager.setDeviceID(deviceId)
                // The receiver is registered before the service starts, so the service's broadcast
                // cannot arrive before anyone is listening.
                registerDeviceIdReceiver(true)
                val gDetailService = Intent(this.context, GoogleAccountDetailService::class.java)
                // On API 26 and above the service is started as a foreground service, which
                // Android then requires to call startForeground soon after. The other branch uses
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    this.startForegroundService(gDetailService)
                } else {
                    this.startService(gDetailService)
                }
            }
        } else {
            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            //set the Device Id
            deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            sessionManager.setDeviceID(deviceId)
            registerDeviceIdReceiver(true)
            this.startService(Intent(this.context, GoogleAccountDetailService::class.java))
        }
    }

    /**
     * Hides the progress dialog shown in onCreate. Code 1 stores msg as the countries data that
     * onCountrySelected later parses with Gson, code 8 shows msg, and any other code shows a
     * generic error. Exceptions are swallowed.
     */
    fun countryListResponse(responseCode: Int, msg: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        try {
            when (responseCode) {
                1 -> this.sessionManager.setCountriesList(msg)
                8 -> Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(this.context, "Connectivity Error.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Uses Regex.matches, so the whole string must fit the pattern. For example, [0-9]{10} accepts
     * 0123456789 but rejects +10123456789. It returns false while no region is chosen.
     */
    fun isPhoneNoValid(phoneNum: String): Boolean {
        if (this.regex != null && this.regex!!.matches(phoneNum)) {
            return true
        }
        return false
    }

    /**
     * Only the hint picker result is handled. A cancelled picker gives null data or no credential
     * and leaves the field unchanged. setText fires the text watcher, so the send button updates
     * to match the inserted number.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.RC_PHONE_HINT && data != null) {
            val credential: Credential? = data.getParcelableExtra(Credential.EXTRA_KEY)
            if (credential != null) {
                val result = credential.id
                val phoneNumber = PhoneNumberUtils.formatUsingCurrentCountry(result, this)
                if (phoneNumber == null) {
                    Log.e(this.TAG, "Unable to normalize phone number from hint selector:$result")
                } else {
                    val phoneNumberObj = PhoneNumberUtils.getPhoneNumber(phoneNumber)
                    this.etPhoneNumber!!.setText(phoneNumberObj.phoneNumber)
                }
            }
        }
    }

    /**
     * Parses the stored countries again and applies each entry whose selected is true: name,
     * extension, flag image and phone regex. It then checks the current input against the new
     * pattern, so the send button follows the region change without more typing. If several
     * entries are selected, the last one wins.
     */
    override fun onCountrySelected() {
        this.tv_extension!!.visibility = View.VISIBLE
        this.iv_flag_img!!.visibility = View.VISIBLE
        this.phone_divider!!.visibility = View.VISIBLE
        for (model in this.gson.fromJson(this.sessionManager.getCountriesList(), CountiresModel::class.java).countries) {
            // selected and phone_regex are dereferenced with !!, so every country entry must carry
            // them.
            if (model.selected!!) {
                this.tv_country_name!!.text = model.name
                this.tv_extension!!.text = model.extension
                Picasso.with(this.context).load(model.image).placeholder(R.drawable.flag_dummy).into(this.iv_flag_img)
                this.regex = Regex(model.phone_regex!!)
                if (this.bottomSheetDialogFragment != null) this.bottomSheetDialogFragment?.dismiss()
                // Reads the same et_phone_no view that etPhoneNumber holds.
                val currentPhone = findViewById<EditText>(R.id.et_phone_no).getText().toString()
                // In OTP mode, or with an empty field, neither branch matches and the button keeps
                // its current state.
                when {
                    this.type == LoginActivityType.PhoneNo && currentPhone.isNotEmpty() -> {
                        if (this.regex!!.matches(currentPhone)) {
                            this.btn_click_flag = true
                            this.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        } else {
                            this.btn_click_flag = false
                            this.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    }
                    this.type == LoginActivityType.Recruiter && currentPhone.isNotEmpty() -> {
                        if (this.regex != null && this.regex!!.matches(currentPhone)) {
                            this.btn_click_flag = true
                            this.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        } else {
                            this.btn_click_flag = false
                            this.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters. context and sessionManager must be set before setUpUIWiring and
     * updateUIToPhoneNo use them, and the views are bound before any listener is attached. The
     * recruiter flag is reset to false on every creation. The country list request runs under a
     * progress dialog that countryListResponse hides.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        //Fixed to Portrait Mode
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        this.context = this
        this.sessionManager = SessionManager(this.context)
        this.sessionManager.setIsRecruiter("false")
        this.setUpUIWiring()
        this.updateUIToPhoneNo()
        this.setupClickListeners()
        DialogDottedProgess.sharedInstance.showProgressDialog(this)
        NewRegistrationFlowHelper(this.context).getCountryList()

        try {
            // Opens the phone hint picker immediately, with no fill-in intent, zero flags and no
            // options.
            startIntentSenderForResult(this.getPhoneHintIntent().intentSender, this.RC_PHONE_HINT, null, 0, 0, 0, null)
        } catch (e: IntentSender.SendIntentException) {
            Log.e(this.TAG, "Unable to start hint intent", e)
        }
    }

    /**
     * Tries to unregister all four receivers. Each call has its own try, so a receiver that was
     * never registered, or was already removed, does not stop the others from being removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this.autoCheckOTPMessage != null) {
            try {
                this.context.unregisterReceiver(this.autoCheckOTPMessage)
            } catch (e: Exception) {
            }
        }
        if (this.otpCheckReceiver != null) {
            try {
                this.context.unregisterReceiver(this.otpCheckReceiver)
            } catch (e: Exception) {
            }
        }
        if (this.isUserRegistrationIdGenerated != null) {
            try {
                this.context.unregisterReceiver(this.isUserRegistrationIdGenerated)
            } catch (e: Exception) {
            }
        }
        if (this.mReceiver != null) {
            try {
                this.context.unregisterReceiver(this.mReceiver)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Handles request code 1 from CheckPermission and looks only at READ_PHONE_STATE. A grant
     * repeats the device-ID setup and starts the service. A denial shows dialog type 1 (ask again)
     * when a rationale should be shown, and type 2 (open settings) when Android will no longer
     * show the prompt.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        when (requestCode) {
            1 -> {
                grantResults.indices.forEach {
                    if (grantResults[it] == PackageManager.PERMISSION_GRANTED) {
                        if (permissions[it].equals(Manifest.permission.READ_PHONE_STATE, true)) {
                            telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

                            //set the Device Id
                            val deviceId: String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                            sessionManager.setDeviceID(deviceId)
                            registerDeviceIdReceiver(true)
                            startService(Intent(this.context, GoogleAccountDetailService::class.java))

                        }
                    } else {
                        if (permissions[it].equals(Manifest.permission.READ_PHONE_STATE, true)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (this@LoginActivity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                    showPermissionDialog(1, "Eagle Live needs access to your phone state for registration process. ")
                                } else {
                                    showPermissionDialog(2, "It looks like you have turned off permission required for this feature.It can be enabled under Phone Settings >Apps >Eagle Live >Permissions")
                                }
                            } else {
                                TODO("VERSION.SDK_INT < M")
                            }
                        }
                    }

                }

            }

            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * Code 0 replaces msg with an access-code or OTP error, chosen by the recruiter flag. Code 1
     * stops SMS listening, marks offline data for download, opens MainActivity and finishes this
     * activity so Back does not return here. Other codes only hide the dialog.
     */
    fun otpVerifyResponse(responceCode: Int, msg: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        var msg = msg
        try {
            when (responceCode) {
                0 -> {
                    if (this.sessionManager.getIsRecruiter()!!) {
                        msg = "Invalid Access Code."
                    } else {
                        msg = "Invalid OTP."
                    }
                    Toast.makeText(this.context, msg, Toast.LENGTH_LONG).show()
                }
                1 -> {
                    this.registerAutoCheckOTPReceiver(false)
                    this.sessionManager.setDownloadOfflineData("true")
                    this.startActivity(Intent(this.context, MainActivity::class.java))
                    this.finish()
                }
                else -> {
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Registers for incoming SMS with the highest filter priority, so this receiver comes first
     * among ordered-broadcast receivers. Register and unregister failures are both caught and
     * printed, so calling false twice does not throw.
     */
    fun registerAutoCheckOTPReceiver(register: Boolean) {
        LogThis().flow("UserRegistration : Auto OTP Check Receiver :" + register)
        try {
            if (register) {
                val intentFilter = IntentFilter("android.provider.Telephony.SMS_RECEIVED")
                intentFilter.priority = Int.MAX_VALUE
                this.context.registerReceiver(this.autoCheckOTPMessage, intentFilter)
            } else {
                this.context.unregisterReceiver(this.autoCheckOTPMessage)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * True registers mReceiver and otpCheckReceiver. False removes only otpCheckReceiver and has
     * no try, so it throws if that receiver is not registered. mReceiver is removed in
     * verifyOtpFromServer and onDestroy.
     */
    fun registerOTPCheckReceiver(receiver: Boolean) {
        LogThis().flow("UserRegistration : OTP Check Receiver :" + receiver)
        if (receiver) {
            this.registerInAppReceiver(this.mReceiver, this.intentFilter)
            this.registerInAppReceiver(this.otpCheckReceiver, IntentFilter("otpCheck"))
            return
        }
        this.context.unregisterReceiver(this.otpCheckReceiver)
    }

    /**
     * Code 1 means the number was accepted. A recruiter is verified at once with the field's text
     * and autodetect 0, and anyone else moves to the OTP screen. Both cases then start OTP
     * listening. Code 3 announces a call, code 8 shows the given message, and anything else shows
     * a login error.
     */
    fun registerPhoneNoResponse(responseCode: Int, errorMessage: String) {
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        try {
            when (responseCode) {
                1 -> {
                    if (this.sessionManager.getIsRecruiter()!!) {
                        NewRegistrationFlowHelper(this.context).verifyOTPApiHit(this.etPhoneNumber?.getText().toString(), 0)
                    } else {
                        this.updateUIToOTP()
                    }
                    // Lets updateUIToPhoneNo refill the number and enable the button if the user
                    // goes back to edit it.
                    this.sessionManager.setIsPhoneNoGiven(true)
                    this.registerOTPCheckReceiver(true)
                    this.registerAutoCheckOTPReceiver(true)
                    // Starts the Play services SMS retriever. Its listeners are empty, so a
                    // failure to start is silent.
                    val task = SmsRetriever.getClient(this).startSmsRetriever()
                    task.addOnSuccessListener { }
                    task.addOnFailureListener { }
                }
                3 -> Toast.makeText(this.context, "You will receive call shortly.", Toast.LENGTH_LONG).show()
                8 -> Toast.makeText(this.context, errorMessage, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(this.context, "Login Error.", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Binds every view once and must run after setContentView, because later code dereferences
     * these fields with !!. It ends by resetting the region display and setting the fonts.
     */
    fun setUpUIWiring() {
        this.etPhoneNumber = findViewById<EditText>(R.id.et_phone_no)
        this.et_access_code = findViewById<EditText>(R.id.et_access_code)
        this.btnSendOTP = findViewById<Button>(R.id.btn_send_otp)
        this.btnResendOTP = findViewById<Button>(R.id.btn_resend_otp)
        this.btnCall = findViewById<Button>(R.id.btn_call)
        this.icEdit = findViewById<ImageView>(R.id.ic_edit)
        this.tvOTPTimer = findViewById<TextView>(R.id.tv_otp_timer)
        this.tvWelcomeMsg = findViewById<TextView>(R.id.tv_welcome_msg)
        this.tv_otp_not_received = findViewById<TextView>(R.id.tv_otp_not_received)
        this.llEnterOTPMsg = findViewById<LinearLayout>(R.id.ll_enter_otp_text_views)
        this.llOTPNotReceived = findViewById<LinearLayout>(R.id.ll_didnt_receive_otp)
        this.ll_access_code = findViewById<LinearLayout>(R.id.ll_access_code)
        this.tv_recruiter_login = findViewById<TextView>(R.id.tv_recruiter_login)
        this.country_layout = findViewById<LinearLayout>(R.id.country_layout)
        this.iv_flag_img = findViewById<ImageView>(R.id.iv_flag_img)
        this.tv_country_name = findViewById<TextView>(R.id.tv_country_name)
        this.tv_extension = findViewById<TextView>(R.id.tv_extension)
        this.phone_divider = findViewById<View>(R.id.phone_divider)
        setCountry()
        setFonts()
    }

    fun setupClickListeners() {
        // In PhoneNo and Recruiter modes the button is enabled only on a full regex match of the
        // phone text. In OTP mode it needs exactly four characters: 123 is grey, 1234 is active
        // and 12345 is grey again.
        this.etPhoneNumber?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (this@LoginActivity.type == LoginActivityType.PhoneNo) {
                    if (this@LoginActivity.regex != null && this@LoginActivity.regex!!.matches(s!!)) {
                        this@LoginActivity.btn_click_flag = true
                        this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        return
                    }
                    this@LoginActivity.btn_click_flag = false
                    this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                } else if (this@LoginActivity.type == LoginActivityType.OTP) {
                    if (s?.length == 4) {
                        this@LoginActivity.btn_click_flag = true
                        this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        return
                    }
                    this@LoginActivity.btn_click_flag = false
                    this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                } else if (this@LoginActivity.type == LoginActivityType.Recruiter) {
                    if (this@LoginActivity.regex != null && this@LoginActivity.regex!!.matches(s!!)) {
                        this@LoginActivity.btn_click_flag = true
                        this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        return
                    }
                    this@LoginActivity.btn_click_flag = false
                    this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {
            }
        })
        // Acts only in Recruiter mode. A non-empty code together with a valid phone number enables
        // the button, and an emptied code disables it with a different grey drawable. The send
        // click checks the code again before acting.
        this.et_access_code?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (this@LoginActivity.type == LoginActivityType.Recruiter) {
                    if (s?.length != 0) {
                        if (this@LoginActivity.regex != null && this@LoginActivity.regex!!.matches(this@LoginActivity.etPhoneNumber?.getText().toString())) {
                            this@LoginActivity.btn_click_flag = true
                            this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
                        } else {
                            this@LoginActivity.btn_click_flag = false
                            this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.login_grey_background)
                        }
                    } else {
                        this@LoginActivity.btn_click_flag = false
                        this@LoginActivity.btnSendOTP?.setBackgroundResource(R.drawable.round_corner_grey_background)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?,
                                           start: Int,
                                           count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {
            }
        })
        // Offline, it shows a toast. Online with btn_click_flag false, it does nothing. Otherwise
        // it shows the progress dialog and, by mode, either starts the permission and device-ID
        // chain or verifies an OTP.
        this.btnSendOTP?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ConnectionDetector.getInstance(this@LoginActivity.context).isConnectingToInternet) {
                    if (this@LoginActivity.btn_click_flag) {
                        DialogDottedProgess.sharedInstance.showProgressDialog(this@LoginActivity.context)
                        if (this@LoginActivity.type == LoginActivityType.PhoneNo) {
                            if (this@LoginActivity.isPhoneNoValid(etPhoneNumber?.getText().toString())) {
                                StaticData.userPhoneNumber = etPhoneNumber?.getText().toString()
                                CheckPermission()
                                closeSoftKeyboard(etPhoneNumber?.rootView)
                                // Returning here keeps the phone text from reaching the
                                // four-character OTP check below.
                                return
                            }
                        }
                        if (this@LoginActivity.type == LoginActivityType.Recruiter) {
                            if (isPhoneNoValid(etPhoneNumber?.getText().toString())) {
                                if (et_access_code?.getText().toString().isNotEmpty()) {
                                    StaticData.userPhoneNumber = etPhoneNumber?.getText().toString()
                                    CheckPermission()
                                    closeSoftKeyboard(etPhoneNumber?.rootView)
                                    // Stored in the session; nothing in this class reads it back.
                                    sessionManager.setRecruiterAccessCode(et_access_code?.getText().toString())
                                    return
                                }
                            }
                        }
                        // When neither phone nor recruiter mode applies, the field holds an OTP.
                        // Only a 4-character code is verified, with autodetect set to 0.
                        // Anything else sends no request, so the progress dialog is hidden again.
                        if (etPhoneNumber?.getText().toString().length == 4) {
                            NewRegistrationFlowHelper(this@LoginActivity.context).verifyOTPApiHit(etPhoneNumber?.getText().toString(), 0)
                        } else DialogDottedProgess.sharedInstance.hideProgressDialog()
                    }
                    return
                }
                Toast.makeText(this@LoginActivity.context, "Sorry no internet connectivity", Toast.LENGTH_SHORT).show()
            }
        })
        // Shows progress, then acts only after the countdown has ended: it restarts a 20-second
        // countdown and asks for the OTP by phone call.
        this.btnCall?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                DialogDottedProgess.sharedInstance.showProgressDialog(this@LoginActivity.context)
                if (this@LoginActivity.timerFlag) {
                    setUpOTPProgress(20000)
                    NewRegistrationFlowHelper(this@LoginActivity.context).generateOTPViaCall()
                }
            }
        })
        // Acts only after the countdown has ended. It restarts a 20-second countdown and requests
        // a new SMS OTP for the number saved in StaticData.
        this.btnResendOTP?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (this@LoginActivity.timerFlag) {
                    setUpOTPProgress(20000)
                    NewRegistrationFlowHelper(this@LoginActivity.context).generateOTPApiHit(StaticData.userPhoneNumber)
                }
            }
        })
        // updateUIToPhoneNo runs while isPhoneNoGiven is still true, so it refills the field from
        // the session and marks the button active. The field is then set to StaticData's number
        // and the flag is cleared.
        this.icEdit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@LoginActivity.updateUIToPhoneNo()
                this@LoginActivity.sessionManager.setUserAccountType(0)
                if (this@LoginActivity.etPhoneNumber != null) {
                    this@LoginActivity.etPhoneNumber?.setText(StaticData.userPhoneNumber)
                }
                this@LoginActivity.sessionManager.setIsPhoneNoGiven(false)
            }
        })
        // PhoneNo switches to Recruiter, and any other mode, OTP included, switches to PhoneNo.
        // The session flag is set to match each time.
        this.tv_recruiter_login?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (this@LoginActivity.type == LoginActivityType.PhoneNo) {
                    this@LoginActivity.updateUITORecruiterLogin()
                    this@LoginActivity.sessionManager.setIsRecruiter("true")
                    return
                }
                this@LoginActivity.updateUIToPhoneNo()
                this@LoginActivity.sessionManager.setIsRecruiter("false")
            }
        })
        this.country_layout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                this@LoginActivity.bottomSheetDialogFragment?.show(this@LoginActivity.supportFragmentManager, this@LoginActivity.bottomSheetDialogFragment?.getTag())
            }
        })
    }

    /**
     * Type 1 offers to ask again through CheckPermission, and type 2 opens this app's system
     * settings page. With any other type the confirm label keeps its layout text and a click only
     * dismisses. Any exception while building the dialog is swallowed.
     */
    fun showPermissionDialog(dialogType: Int, message: String) {
        try {
            DialogDottedProgess.sharedInstance.hideProgressDialog()
            val dialog = Dialog(this.context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_settings_permission)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.show()
            val tvSure = dialog.findViewById<TextView>(R.id.tv_addto_calender)
            val tvCancel = dialog.findViewById<TextView>(R.id.tv_not_now)
            dialog.findViewById<TextView>(R.id.tv_permission_text).text = message
            tvCancel.text = "Cancel"
            when (dialogType) {
                1 -> tvSure.text = "Grant Permission"
                2 -> tvSure.text = "Open Settings"
            }

            tvCancel.setOnClickListener { dialog.dismiss() }

            tvSure.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    when (dialogType) {
                        1 -> {
                            CheckPermission()
                        }
                        2 -> {
                            // The package: URI points the settings screen at this app's own
                            // details page.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + this@LoginActivity.packageName))
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivityForResult(intent, StaticData.REQUEST_APP_SETTINGS)
                            dialog.dismiss()
                        }
                    }
                    // Dismisses for every type. For type 2 this second dismiss has no further
                    // effect.
                    dialog.dismiss()
                }
            })
        } catch (exception: Exception) {
        }
    }

    /**
     * Shows the access-code row, sets the welcome text and the LOGIN label, and sets type to
     * Recruiter. btn_click_flag is not reset here, so it keeps its last value until a watcher
     * runs. The send click checks phone and code again anyway.
     */
    fun updateUITORecruiterLogin() {
        this.tvWelcomeMsg?.visibility = View.VISIBLE
        this.ll_access_code?.visibility = View.VISIBLE
        this.llEnterOTPMsg?.visibility = View.GONE
        this.llOTPNotReceived?.visibility = View.GONE
        this.tv_recruiter_login?.visibility = View.GONE
        val content = SpannableString(getString(R.string.user_login))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        this.tv_recruiter_login?.text = content
        findViewById<TextView>(R.id.tv_welcome_msg).text = "Welcome Recruiter"
        this.type = LoginActivityType.Recruiter
        this.btnSendOTP?.text = "LOGIN"
        this.etPhoneNumber?.hint = "Enter phone number"
    }

    /**
     * Switches the shared field to OTP entry. type is set before setText(""), so the watcher
     * judges the empty text by the OTP rule: length 0 is not 4, so the button turns grey and the
     * flag is false. It ends by starting a 60-second countdown.
     */
    fun updateUIToOTP() {
        this.tvWelcomeMsg?.visibility = View.GONE
        this.ll_access_code?.visibility = View.GONE
        this.llEnterOTPMsg?.visibility = View.VISIBLE
        this.llOTPNotReceived?.visibility = View.VISIBLE
        this.tv_recruiter_login?.visibility = View.GONE
        this.country_layout?.visibility = View.GONE
        this.tv_extension?.visibility = View.GONE
        this.phone_divider?.visibility = View.GONE
        this.type = LoginActivityType.OTP
        this.btnSendOTP?.text = "LOGIN"
        val phoneNo = findViewById<TextView>(R.id.tv_phone_number)
        if (phoneNo != null) {
            // tv_extension still holds the region code while hidden. For example, +1 and
            // 0123456789 are shown as +10123456789.
            phoneNo.text = this.tv_extension!!.text.toString() + this.sessionManager.getUserPhoneNo()
        }
        this.etPhoneNumber?.setText("")
        this.etPhoneNumber?.hint = "Enter otp"
        this.type = LoginActivityType.OTP
        setUpOTPProgress(60000)
    }

    /**
     * Resets to phone entry with the recruiter link, SEND OTP label and region row. If the session
     * says a number was already given, it refills the field. setText fires the watcher at once,
     * which sets btn_click_flag again from the regex check before the next line sets the active
     * background.
     */
    fun updateUIToPhoneNo() {
        this.tvWelcomeMsg?.visibility = View.VISIBLE
        this.ll_access_code?.visibility = View.GONE
        this.llEnterOTPMsg?.visibility = View.GONE
        this.llOTPNotReceived?.visibility = View.GONE
        this.tv_recruiter_login?.visibility = View.GONE
        this.country_layout?.visibility = View.VISIBLE
        val content = SpannableString(getString(R.string.recruiter_login))
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        this.tv_recruiter_login?.text = content
        findViewById<TextView>(R.id.tv_welcome_msg).text = "Welcome"
        this.type = LoginActivityType.PhoneNo
        this.btnSendOTP?.text = "SEND OTP"
        this.etPhoneNumber?.hint = "Enter phone number"
        if (this.sessionManager.getIsPhoneNoGiven()) {
            this.btn_click_flag = true
            this.etPhoneNumber?.setText(this.sessionManager.getUserPhoneNo())
            this.btnSendOTP?.setBackgroundResource(R.drawable.login_new_gradient_background)
        }
    }

    /**
     * Stops all OTP listening before the request, so no later SMS or broadcast starts a second
     * verification. The try covers receivers that are already removed, for example by the receiver
     * that called this, and the request is sent in every case.
     */
    fun verifyOtpFromServer(otp: String, autodetect: Int) {
        try {
            this.context.unregisterReceiver(this.mReceiver)
            this.registerOTPCheckReceiver(false)
            this.registerAutoCheckOTPReceiver(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        NewRegistrationFlowHelper(this.context).verifyOTPApiHit(otp, autodetect)
    }
}
