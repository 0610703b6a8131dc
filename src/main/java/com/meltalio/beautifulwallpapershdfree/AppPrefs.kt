/*
 * Wraps private SharedPreferences looked up by file name: every helper reopens the named file
 * through the Context, and the three key fields name entries for callers.
 */
package com.meltalio.beautifulwallpapershdfree

import android.content.Context
import android.content.SharedPreferences

internal object AppPrefs {
    val adKey = "AD"

    private val prefMode = Context.MODE_PRIVATE
    fun getPreferences(context: Context, prefname: String): SharedPreferences {
        return context.getSharedPreferences(prefname, prefMode)
    }


    fun getEditor(context: Context,prefname : String): SharedPreferences.Editor {
        return getPreferences(context,prefname).edit()
    }

    fun getInt(context: Context, key: String, defvalue: Int,prefname: String): Int {
        return getPreferences(context,prefname).getInt(key, defvalue)
    }


    fun putInt(context: Context, key: String, value: Int,prefname: String) {
        // commit writes synchronously before returning, and its success flag is dropped here.
        getEditor(context,prefname).putInt(key, value).commit()
    }

    val rateKey = "rate"
    val rateCountKey = "ratecount"
}
