/*
 * Click listener that cancels, then dismisses, the Dialog read from a shared AtomicReference,
 * which must hold a dialog by the time of the click.
 */
package raltevo.`in`.eaglelive.activities

import android.app.Dialog
import android.view.View
import java.util.concurrent.atomic.AtomicReference

internal class LoginActivityShowPermissionDialogClosure(private val dialogRef: AtomicReference<Dialog?>) : View.OnClickListener {

    override fun onClick(view: View) {
        (dialogRef.get() as Dialog).cancel()
        (dialogRef.get() as Dialog).dismiss()
    }
}
