/*
 * Drives LoginActivity under Robolectric against TestServer, covering the main login paths. These
 * are the country list, picking from the bottom sheet, sending a number, entering the OTP by
 * typing, SMS, resend or call, recruiter login, number hints and the permission rationale. The
 * helpers chain: startLogin waits for the stored country list, chooseCountry taps a row, register
 * sends the number and runs the device service, and registerToOtp waits for the OTP screen. Many
 * steps finish asynchronously, so tests poll with TestServer.await rather than asserting at once.
 */
package raltevo.`in`.eaglelive

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.Utils.StaticData
import raltevo.`in`.eaglelive.activities.LoginActivity
import raltevo.`in`.eaglelive.activities.LoginActivityType
import raltevo.`in`.eaglelive.activities.MainActivity
import raltevo.`in`.eaglelive.fragments.CountryBottomSheetFragment
import raltevo.`in`.eaglelive.helpers.NewRegistrationFlowHelper
import raltevo.`in`.eaglelive.services.GoogleAccountDetailService
import stubserver.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test; startLogin depends on the server answering the country list.
     */
    @Before
    fun server() = TestServer.start()

    private fun startLogin(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The activity fetches countries on start; waiting for them keeps chooseCountry from
        // opening an empty sheet.
        TestServer.await { SessionManager(login).getCountriesList() != null }
        return login
    }

    private fun LoginActivity.phone() = findViewById<EditText>(R.id.et_phone_no)
    private fun LoginActivity.send() = findViewById<Button>(R.id.btn_send_otp)

    private fun chooseCountry(login: LoginActivity, index: Int = 0) {
        login.findViewById<View>(R.id.country_layout).performClick()
        // Idling the main looper lets the bottom sheet fragment attach and create its view.
        shadowOf(Looper.getMainLooper()).idle()
        val list = (login.bottomSheetDialogFragment as CountryBottomSheetFragment).view as RecyclerView
        // A RecyclerView binds no rows until measured and laid out, so
        // findViewHolderForAdapterPosition would return null without these two calls.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.ll_main).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Types the number, sends it and plays the phone's part of starting the device service.
    private fun register(login: LoginActivity, phone: String) {
        // Permission and ANDROID_ID are set before the click, and nextStartedService confirms the
        // click reached the device service.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        chooseCountry(login)
        login.phone().setText(phone)
        login.send().performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(GoogleAccountDetailService::class.java.name, started.component!!.className)
        // Robolectric doesn't run a started service by itself, so the service is built from the
        // started intent and onStartCommand is called by hand.
        Robolectric.buildService(GoogleAccountDetailService::class.java, started).create().startCommand(0, 1)
    }

    private fun registerToOtp(login: LoginActivity): String {
        val phone = TestServer.newPhone()
        register(login, phone)
        // type turns to OTP only after the server replies, hence the polling.
        TestServer.await { login.type == LoginActivityType.OTP }
        return phone
    }

    @Test
    fun countryListIsStoredAndFailuresAreToasted() {
        val login = startLogin()
        assertTrue(SessionManager(login).getCountriesList()!!.contains("India"))
        // Called directly with a code and message: 8 shows the given message, while 3 with an
        // empty message shows the generic connectivity text.
        login.countryListResponse(8, "Region closed")
        assertEquals("Region closed", ShadowToast.getTextOfLatestToast())
        login.countryListResponse(3, "")
        assertEquals("Connectivity Error.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun choosingACountryShowsItAndItsRegexDrivesTheSendButton() {
        val login = startLogin()
        // The number is typed before choosing the second row, so the United States pattern is
        // applied to 98765 and leaves the button disabled.
        login.phone().setText("98765")
        chooseCountry(login, 1)
        assertEquals("United States", login.findViewById<TextView>(R.id.tv_country_name).text.toString())
        assertEquals("+1", login.findViewById<TextView>(R.id.tv_extension).text.toString())
        assertFalse(login.btn_click_flag)
        chooseCountry(login, 0)
        val countries = SessionManager(login).getCountriesList()!!
        // After choosing row 0 the stored JSON holds exactly one selected flag, placed before
        // United States, so the selection was saved for the first country.
        assertEquals(1, Regex("\"selected\":true").findAll(countries).count())
        assertTrue(countries.indexOf("\"selected\":true") < countries.indexOf("United States"))
        login.phone().setText("9876543210")
        // The first country's pattern accepts 9876543210 but not 5876543210, so the leading digit
        // matters.
        assertTrue(login.btn_click_flag)
        login.phone().setText("5876543210")
        assertFalse(login.btn_click_flag)
    }

    @Test
    fun registeringAndVerifyingTheOtpOpensTheStudyList() {
        val login = startLogin()
        val phone = registerToOtp(login)
        assertEquals(phone, SessionManager(login).getUserPhoneNo())
        assertEquals("+91$phone", login.findViewById<TextView>(R.id.tv_phone_number).text.toString())
        // One idle second already reads 00:58; the later test shows the countdown ending at 60
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals("00:58", login.findViewById<TextView>(R.id.tv_otp_timer).text.toString())

        // The toast is checked without waiting, so a three-digit code is refused with no reply
        // needed.
        NewRegistrationFlowHelper(login).verifyOTPApiHit("123", 0)
        assertEquals("Invalid OTP.", ShadowToast.getTextOfLatestToast())
        // Reset so the await below can only see a toast from this attempt.
        ShadowToast.reset()
        // In the OTP state the same et_phone_no field takes the code and btn_send_otp submits it.
        login.phone().setText("0000")
        login.send().performClick()
        TestServer.await { ShadowToast.getTextOfLatestToast() == "Invalid OTP." }

        // lastOtp returns the code the server issued for this phone.
        login.phone().setText(TestServer.lastOtp(phone))
        login.send().performClick()
        TestServer.await { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(SessionManager(login).isLogin!!)
    }

    @Test
    fun theOtpInAnSmsIsVerified() {
        val login = startLogin()
        val phone = registerToOtp(login)
        val otp = TestServer.lastOtp(phone)
        // Going through app.sendBroadcast runs the receivers registered for SMS_RECEIVED, which
        // must carry the code on to the activity.
        app.sendBroadcast(AutoCheckOTPMessageTest.smsIntent("AD-CRWNIT", "$otp is your OTP"))
        TestServer.await { login.isFinishing }
        assertEquals(otp.toInt(), SessionManager(login).getSmsOtp())
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun aNumberTheServerRefusesShowsItsMessage() {
        val login = startLogin()
        // Called directly with a number the server refuses; the screen stays on phone entry.
        NewRegistrationFlowHelper(login).generateOTPApiHit("1234567890")
        TestServer.await { ShadowToast.getTextOfLatestToast() == "Please enter a valid phone number." }
        assertEquals(LoginActivityType.PhoneNo, login.type)
    }

    @Test
    fun failedRepliesReachTheScreenAsMessages() {
        val login = startLogin()
        val helper = NewRegistrationFlowHelper(login)
        // Each callback given an empty reply shows its own fallback text; the phone-number
        // callback shows the server's errorMessage for code 8.
        helper.callcountryList.callback("")
        assertEquals("Connectivity Error.", ShadowToast.getTextOfLatestToast())
        helper.callBackPhoneNo.callback("")
        assertEquals("Login Error.", ShadowToast.getTextOfLatestToast())
        helper.callBackPhoneNo.callback("{\"responseCode\":8,\"errorMessage\":\"Number blocked\"}")
        assertEquals("Number blocked", ShadowToast.getTextOfLatestToast())
        helper.callBackOtpByCal.callback("")
        assertEquals("Login Error.", ShadowToast.getTextOfLatestToast())
        helper.callBackOtp.callback("")
        assertEquals("Invalid OTP.", ShadowToast.getTextOfLatestToast())
        // None of these failed replies leaves phone entry.
        assertEquals(LoginActivityType.PhoneNo, login.type)
        // An OTP sent before any number was registered is refused by the server.
        ShadowToast.reset()
        helper.verifyOTPApiHit("1234", 0)
        TestServer.await { ShadowToast.getTextOfLatestToast() == "Invalid OTP." }
    }

    @Test
    fun withoutANetworkNothingIsSent() {
        val login = startLogin()
        chooseCountry(login)
        login.phone().setText("9876543210")
        // ConnectionDetector returns false when the active network info is null, so the click
        // toasts and starts no service.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        login.send().performClick()
        assertEquals("Sorry no internet connectivity", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun afterTheCountdownResendAndCallIssueNewOtps() {
        val login = startLogin()
        val phone = registerToOtp(login)
        val resend = login.findViewById<Button>(R.id.btn_resend_otp)
        val call = login.findViewById<Button>(R.id.btn_call)
        assertEquals(View.GONE, resend.visibility)
        // Sixty seconds of idle time end the countdown: both retry buttons appear, the timer reads
        // 00:00 and timerFlag is true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(View.VISIBLE, resend.visibility)
        assertEquals(View.VISIBLE, call.visibility)
        assertEquals("00:00", login.findViewById<TextView>(R.id.tv_otp_timer).text.toString())
        assertTrue(login.timerFlag)

        val timer = login.findViewById<TextView>(R.id.tv_otp_timer)
        // The log size is taken first, so only entries written after the call click count.
        val issued = StubServer.LOG.size
        call.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The call path starts a 20-second countdown and hides the call button while it runs.
        assertEquals("00:20", timer.text.toString())
        assertEquals(View.GONE, call.visibility)
        TestServer.await { ShadowToast.getTextOfLatestToast() == "You will receive call shortly." }
        assertTrue(StubServer.LOG.drop(issued).any { it.startsWith("OTP for $phone: ") })
        // timerFlag turns true again once those 20 seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        assertTrue(login.timerFlag)

        val count = StubServer.LOG.size
        resend.performClick()
        TestServer.await { StubServer.LOG.drop(count).any { it.startsWith("OTP for $phone: ") } }
    }

    @Test
    fun editingTheNumberGoesBackToPhoneEntry() {
        val login = startLogin()
        StaticData.userPhoneNumber = "9876501234"
        // updateUIToOTP reads StaticData.userPhoneNumber, so the OTP screen is reached with no
        // server round trip, and editing puts that number back in the field.
        login.updateUIToOTP()
        login.findViewById<View>(R.id.ic_edit).performClick()
        assertEquals(LoginActivityType.PhoneNo, login.type)
        assertEquals("9876501234", login.phone().text.toString())
        assertEquals("SEND OTP", login.send().text.toString())
    }

    @Test
    fun recruiterLogsInWithTheAccessCode() {
        val login = startLogin()
        val link = login.findViewById<TextView>(R.id.tv_recruiter_login)
        // The link toggles: this click switches to Recruiter with LOGIN text, and the later click
        // returns to phone entry.
        link.performClick()
        assertEquals(LoginActivityType.Recruiter, login.type)
        assertEquals("LOGIN", login.send().text.toString())
        login.findViewById<EditText>(R.id.et_access_code).setText("WRONG")
        // register is reused for recruiter login, so the same send click carries the access code,
        // and the server refuses WRONG.
        register(login, "9876543210")
        TestServer.await { ShadowToast.getTextOfLatestToast() == "Invalid Access Code." }

        login.findViewById<EditText>(R.id.et_access_code).setText("RC2024")
        register(login, "9876543210")
        TestServer.await { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        link.performClick()
        assertEquals(LoginActivityType.PhoneNo, login.type)
        // The recruiter setting is stored as the string false, not a boolean.
        assertEquals("false", SessionManager(login).pref.getString("is_recruiter", null))
    }

    @Test
    fun theAccessCodeFieldGatesTheRecruiterButton() {
        val login = startLogin()
        login.findViewById<View>(R.id.tv_recruiter_login).performClick()
        chooseCountry(login)
        login.phone().setText("9876543210")
        val code = login.findViewById<EditText>(R.id.et_access_code)
        code.setText("RC")
        // Any non-empty code with a valid number enables the button; clearing the code disables
        // it.
        assertTrue(login.btn_click_flag)
        code.setText("")
        assertFalse(login.btn_click_flag)
        // A number typed after the code was cleared sends nothing and leaves no progress dialog.
        login.phone().setText("9876543210")
        login.send().performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        code.setText("RC")
        login.phone().setText("12")
        // A two-digit number keeps the button disabled even with a code.
        assertFalse(login.btn_click_flag)
    }

    @Test
    fun aPickedHintNumberIsNormalisedForTheDevicesCountry() {
        val login = startLogin()
        // The SIM country is given in lower case and sets the region used to normalise the hint.
        shadowOf(app.getSystemService(android.telephony.TelephonyManager::class.java)).setSimCountryIso("in")
        val credential = { id: String ->
            Intent().putExtra("com.google.android.gms.credentials.Credential",
                com.google.android.gms.auth.api.credentials.Credential.Builder(id).build())
        }
        // Request code 22 with result -1 delivers a Credential whose id 098765 43210 is read for
        // India and reduced to the national number, without the leading 0 and space.
        shadowOf(login).callOnActivityResult(22, -1, credential("098765 43210"))
        assertEquals("9876543210", login.phone().text.toString())
        login.phone().setText("")
        // An id that can't be parsed leaves the field as it was.
        shadowOf(login).callOnActivityResult(22, -1, credential("not a number"))
        assertEquals("", login.phone().text.toString())
        // Cancelling the Play services prompt fails the hint client with no message; it is logged.
        ShadowDialog.getShownDialogs().single { it is AlertDialog }.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Client connection failed") })
    }

    @Test
    fun aRefusedPermissionOffersToAskAgainOrOpenSettings() {
        val login = startLogin()
        val permission = arrayOf(Manifest.permission.READ_PHONE_STATE)
        val denied = intArrayOf(-1)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission[0], true)
        // Request code 1 with a denied result: while a rationale may be shown, the dialog offers
        // Grant Permission, which asks again with the same code.
        login.onRequestPermissionsResult(1, permission, denied)
        var button = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_addto_calender)
        assertEquals("Grant Permission", button.text.toString())
        button.performClick()
        assertEquals(1, shadowOf(login).lastRequestedPermission.requestCode)

        // When no rationale may be shown, the button opens this app's details screen under
        // REQUEST_APP_SETTINGS instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(permission[0], false)
        login.onRequestPermissionsResult(1, permission, denied)
        button = ShadowDialog.getLatestDialog().findViewById(R.id.tv_addto_calender)
        assertEquals("Open Settings", button.text.toString())
        button.performClick()
        val settings = shadowOf(login).nextStartedActivityForResult
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.action)
        assertEquals(StaticData.REQUEST_APP_SETTINGS, settings.requestCode)
    }
}
