/*
 * Guesses whether the device user is in one of the listed countries or a European time zone. From
 * API 23 on, only the default time zone id is checked. Below that, the SIM country is checked
 * first, then the network country, then the time zone, and the first match returns true. Any
 * exception is printed, sent to Crashlytics, and the answer becomes false.
 */
package com.meltalio.beautifulwallpapershdfree.ads

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import java.util.TimeZone

object EuChecker {

    private const val LOG_TAG = "EU checker"

    /**
     * Compares case-insensitively against the CountryCode names, so "fr" and "FR" both match; an
     * empty string matches none.
     */
    fun isEuCountry(country: String): Boolean {
        for (code in CountryCode.values()) {
            if (country.equals(code.name, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    fun isEuUser(context: Context?): Boolean {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val zone = TimeZone.getDefault()?.id?.lowercase(Locale.getDefault())
                // Lowercased ids shorter than 10 characters, such as "utc", are only logged as
                // unknown. A longer id such as "europe/paris" contains "euro" and returns true.
                if ((zone?.length ?: 0) < 10) Log.e(LOG_TAG, "Unknown zone: $zone")
                else if (zone?.contains("euro") == true) {
                    Log.d(LOG_TAG, "Is EU user: $zone")
                    return true
                }
            } else {
                // If tm is null, both ISO values fall back to empty strings and fail the
                // two-letter check, so only the time zone can decide.
                val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                val simIso = tm?.simCountryIso ?: ""
                if (simIso.length == 2 && isEuCountry(simIso)) {
                    Log.d(LOG_TAG, "Is EU user SIM: $simIso")
                    return true
                }
                // the network country is only checked for phones that are neither CDMA nor without a radio
                if (tm?.phoneType != TelephonyManager.PHONE_TYPE_CDMA && tm?.phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                    val networkIso = tm?.networkCountryIso ?: ""
                    if (networkIso.length == 2 && isEuCountry(networkIso)) {
                        Log.d(LOG_TAG, "Is EU user network: $networkIso")
                        return true
                    }
                }

                val zone = TimeZone.getDefault()?.id?.lowercase(Locale.getDefault())
                if ((zone?.length ?: 0) < 10) Log.e(LOG_TAG, "Unknown zone: $zone")
                else if (zone?.contains("euro") == true) {
                    Log.d(LOG_TAG, "Is EU user: $zone")
                    return true
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        return false
    }

    private enum class CountryCode {
        AT, BE, BG, HR, CY, CZ, DK, EE, FI, FR, DE,
        GR, HU, IE, IT, LV, LT, LU, MT, NL, PL,
        PT, RO, SK, SI, ES, SE, GB, GF, PF, TF, EL, UK,
        ME, IS, AL, RS, TR, MK
    }
}
