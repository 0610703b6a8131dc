package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.content.SharedPreferences

internal object AppPrefs {
    val prefsName = "AD"

    /**
     * 0 is Context.MODE_PRIVATE.
     */
    private val prefMode = 0
    /**
     * The file name comes from each caller, so reads and writes must pass the same prefname.
     */
    fun getPreferences2(context: Context, prefname: String): SharedPreferences {
        return context.getSharedPreferences(prefname, prefMode)
    }


    fun getEditor(context: Context,prefname : String): SharedPreferences.Editor {
        return getPreferences2(context,prefname).edit()
    }

    fun getInt2(context: Context, key: String, defvalue: Int,prefname: String): Int {
        return getPreferences2(context,prefname).getInt(key, defvalue)
    }


    fun putInt2(context: Context, key: String, value: Int,prefname: String) {
        // commit writes synchronously, blocking the caller; its result is ignored.
        getEditor(context,prefname).putInt(key, value).commit()
    }

    val rateKey = "rate"
    val rateCountKey = "ratecount"
}
