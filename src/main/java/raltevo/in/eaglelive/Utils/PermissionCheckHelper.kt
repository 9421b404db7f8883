package raltevo.`in`.eaglelive.Utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

class PermissionCheckHelper {

    companion object {
        // Runtime permissions exist from Android M on.
        fun CheckAndroidVersion(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        // The permissions for the given codes that are not granted yet; code 4 is READ_PHONE_STATE.
        fun CheckMultiplePermission(codes: List<Int>, context: Context): Array<String> {
            val missing = ArrayList<String>()
            for (code in codes) {
                // Codes other than 4 map to no permission and are skipped, so an empty or unknown
                // list gives an empty array.
                val permission = when (code) {
                    4 -> Manifest.permission.READ_PHONE_STATE
                    else -> continue
                }
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    missing.add(permission)
            }
            // Ready to pass to a permission request; empty means everything asked for is already
            // granted.
            return missing.toTypedArray()
        }
    }
}
