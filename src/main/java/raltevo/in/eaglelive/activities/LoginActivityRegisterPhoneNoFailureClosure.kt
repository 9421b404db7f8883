/*
 * Stateless listener that discards any exception its Play services task reports.
 */
package raltevo.`in`.eaglelive.activities

import com.google.android.gms.tasks.OnFailureListener

internal object LoginActivityRegisterPhoneNoFailureClosure : OnFailureListener {

    override fun onFailure(e: Exception) {
        // Do Nothing
    }
}
