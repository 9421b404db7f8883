package raltevo.`in`.eaglelive

import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import raltevo.`in`.eaglelive.Utils.SessionManager
import raltevo.`in`.eaglelive.activities.LoginActivity

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Before
    fun server() = TestServer.start()

    @Test
    fun storesTheServersCountryList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        TestServer.await { SessionManager(login).getCountriesList() != null }
        assertTrue(SessionManager(login).getCountriesList()!!.contains("India"))
    }
}
