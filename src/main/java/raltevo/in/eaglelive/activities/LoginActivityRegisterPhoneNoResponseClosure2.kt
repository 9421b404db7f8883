package raltevo.`in`.eaglelive.activities

import com.google.android.gms.tasks.OnFailureListener

/**
 * Failure listener that swallows the exception, so a failed call gives no feedback.
 */
internal object LoginActivityRegisterPhoneNoResponseClosure2 : OnFailureListener {

    override fun onFailure(e: Exception) {
        // Do Nothing
    }
}
