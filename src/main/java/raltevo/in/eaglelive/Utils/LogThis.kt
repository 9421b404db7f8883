/*
 * Writes user-flow messages to the debug log under the USER_FLOW tag.
 */
package raltevo.`in`.eaglelive.Utils

import android.util.Log

class LogThis {

    fun flow(message: String)
    {
        Log.d("USER_FLOW",message)
    }
}
