/*
 * Stateless success listener for a Void Play services task; completion triggers nothing.
 */
package raltevo.`in`.eaglelive.activities

import com.google.android.gms.tasks.OnSuccessListener

internal object LoginActivityRegisterPhoneNoResponseClosure : OnSuccessListener<Void> {

    override fun onSuccess(aVoid: Void?) {
        // Do Nothing
    }
}
