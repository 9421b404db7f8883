/*
 * Delivers INSTALL_REFERRER intents directly to InstallReferrerReceiver and reads back the utm
 * values it stored in SessionManager. The first test also logs in and looks in StubServer.LOG for
 * the campaign, sent as organisationCode along with the phone.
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
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.receiver.InstallReferrerReceiver
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class InstallReferrerReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun refer(referrer: String) = InstallReferrerReceiver().onReceive(app,
        Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))

    @Test
    fun theCampaignIsStoredAndSentWithTheOtp() {
        // The campaign arrives URL-encoded and is expected decoded, ORG%2042 as ORG 42.
        refer("utm_source=partner&utm_campaign=ORG%2042&utm_medium=sms")
        val session = SessionManager(app)
        assertEquals("partner", session.getReferrer())
        assertEquals("sms", session.getUtmMedium())
        val phone = TestServer.newPhone()
        TestServer.login(app, phone)
        assertTrue(StubServer.LOG.contains("referral for ${session.userId}: organisationCode=ORG 42, phoneNo=$phone"))
    }

    @Test
    fun anEmptyValueIsKeptButAPairWithoutOneStopsTheParsing() {
        refer("utm_source=partner&utm_campaign=&utm_medium=sms")
        assertEquals("sms", SessionManager(app).getUtmMedium())
        // Cleared first so that the null below comes from this referrer and not from an earlier
        // value.
        SessionManager(app).setUtmCampaign(null)
        // utm_medium has no '=', and even utm_campaign, which comes before it, ends up unstored.
        refer("utm_campaign=ORG1&utm_medium&utm_source=partner")
        assertNull(SessionManager(app).getUtmCampaign())
    }
}
