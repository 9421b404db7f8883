package raltevo.`in`.eaglelive.Utils

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class PhoneNumberUtils {

    /**
     * Holds the national digits only, e.g. 9876543210 for +919876543210.
     */
    class PhoneNumber(val phoneNumber: String)

    companion object {
        private val util = PhoneNumberUtil.getInstance()

        // Normalises a number to E.164 for the device's country (SIM country, else the locale's);
        // null when it can't be parsed.
        fun formatUsingCurrentCountry(number: String?, context: Context): String? {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            var country = telephony?.simCountryIso
            // An empty SIM country falls back to the locale too; the region is uppercased, so "in"
            // becomes "IN".
            if (country.isNullOrEmpty()) country = Locale.getDefault().country
            return try {
                // With IN, "098765 43210" gives +919876543210; the leading national 0 is dropped.
                util.format(util.parse(number, country.uppercase()), PhoneNumberUtil.PhoneNumberFormat.E164)
            } catch (e: NumberParseException) {
                null
            }
        }

        // The national number of a normalised (E.164) number.
        fun getPhoneNumber(normalised: String): PhoneNumber =
            PhoneNumber(util.parse(normalised, null).nationalNumber.toString())
    }
}
