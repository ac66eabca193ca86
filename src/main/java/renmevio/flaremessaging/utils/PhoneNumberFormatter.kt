/*
 * Normalizes phone numbers typed by the user to E.164 with libphonenumber. Numbers without a
 * leading + are read against the default locale's country.
 */
package renmevio.flaremessaging.utils

import android.content.Context
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class PhoneNumberFormatter {
    companion object {

        fun getFormattedPhoneNumber(context: Context, unformattedNumber: String) : String {
            // Only spaces are removed here, because parse accepts other punctuation itself. For
            // example, "020 7946 0000" with region GB becomes "+442079460000".
            val strippedNumber = unformattedNumber.replace(" ", "")
            val phoneUtil = PhoneNumberUtil.getInstance()
            return try {
                val phoneNumber = phoneUtil.parse(strippedNumber, getDeviceRegion(context))
                phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164)
            } catch (e: Exception) {
               // If parsing fails, the input is returned untouched, spaces included.
               unformattedNumber
            }
        }

        fun getDeviceRegion(context: Context): String {
            return Locale.getDefault().country
        }
    }
}
