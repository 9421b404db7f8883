/*
 * Three Robolectric checks of shared helpers. The dotted progress dialog shows its text and hides,
 * and ViewDialog hides its No button when no listener is given for it. ButtonIdDigestHelper
 * produces stable session digests and decrypts AES text.
 */
package raltevo.`in`.eaglelive

import android.app.Activity
import android.util.Base64
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import raltevo.eaglelive.Utils.DialogDottedProgess
import raltevo.`in`.eaglelive.Utils.ButtonIdDigestHelper
import raltevo.`in`.eaglelive.dialog.ViewDialog
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class DialogsAndDigestsTest {
    @Test
    fun theProgressDialogShowsItsTextAndHides() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Show and hide both go through sharedInstance, so the hide reaches the dialog this
        // instance showed.
        DialogDottedProgess.sharedInstance.showProgressDialogWithText(activity, "Loading studies")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Loading studies", dialog.findViewById<TextView>(R.id.tv_progressText).text.toString())
        DialogDottedProgess.sharedInstance.hideProgressDialog()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theTwoButtonDialogHidesNoWithoutItsListener() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicked = false
        // The last two arguments are the Yes and No listeners; null for No hides btn_no, while Yes
        // still calls its listener.
        ViewDialog().showDialog(activity, "Leave?", "You can join later", "Yes", "No", View.OnClickListener { clicked = true }, null)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Leave?", dialog.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("You can join later", dialog.findViewById<TextView>(R.id.tv_sub_title).text.toString())
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_no).visibility)
        dialog.findViewById<View>(R.id.btn_yes).performClick()
        assertTrue(clicked)
        // A non-null No listener on a new dialog leaves btn_no visible.
        ViewDialog().showDialog(activity, "t", "s", "Yes", "No", null, View.OnClickListener { })
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_no).visibility)
    }

    @Test
    fun digestsAndDecryption() {
        val digest = ButtonIdDigestHelper()
        val session = digest.getSession("/api/users")!!
        // The digest must be 64 lowercase hex characters, equal for equal input and different when
        // one character is dropped.
        assertTrue(session.matches(Regex("[0-9a-f]{64}")))
        assertEquals(session, digest.getSession("/api/users"))
        assertNotEquals(session, digest.getSession("/api/user"))

        // The ciphertext is made with AES in ECB mode with PKCS5 padding, so decrypt must use that
        // mode and take the key as text. Base64.DEFAULT ends the encoding with a line break that
        // decrypt has to accept.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec("0123456789abcdef".toByteArray(), "AES"))
        val encrypted = Base64.encodeToString(cipher.doFinal("summary".toByteArray()), Base64.DEFAULT)
        assertEquals("summary", digest.decrypt(encrypted, "0123456789abcdef"))
        // The same ciphertext is expected to give null through decryptWithEventKey with 4.
        assertNull(digest.decryptWithEventKey(encrypted, 4))
    }
}
