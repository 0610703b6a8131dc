/*
 * Routes the contacts and wallpaper permission flows for OptionActivity. Each request function
 * runs the action at once when the permissions are held, shows a rationale with a callback, or
 * asks the system. onRequestPermissionsResult then sends the answer to the action, the denied
 * handler or the never-ask-again handler. Request codes 3 and 4 tie the requests made here and in
 * the callbacks to the branches below.
 */
package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

/**
 * Each array is spread into PermissionUtils calls, so all permissions in it are checked together.
 */
internal val contactPermissions: Array<String> = arrayOf("android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS")

internal val wallpaperPermissions: Array<String> = arrayOf("android.permission.SET_WALLPAPER")

/**
 * Codes other than 3 and 4 fall through with no effect.
 */
fun OptionActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        3 -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            pickContact()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *contactPermissions)) {
            onContactsPermissionNeverAskAgain()
        } else {
            onContactsPermissionDenied()
        }
        4 -> if (PermissionUtils.verifyPermissions(*grantResults)) {
            onApplyClicked()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *wallpaperPermissions)) {
            onWallpapersPermissionNeverAskAgain()
        } else {
            onWallpapersPermissionDenied()
        }
    }
}

fun OptionActivity.requestContactsPermission() {
    // Check if the contact permissions have been granted
    if (PermissionUtils.hasSelfPermissions(this, *contactPermissions)) {
        pickContact()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                *contactPermissions)) {
            // show rationale before asking again
            showContactsPermissionRationale(ContactsPermissionCallback(this))
        } else {
            // The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, contactPermissions, 3)
        }
    }
}

fun OptionActivity.requestWallpaperPermission() {
    // Check if the SET_WALLPAPER permission has been granted
    if (PermissionUtils.hasSelfPermissions(this, *wallpaperPermissions)) {
        onApplyClicked()
    } else {
        if (PermissionUtils.shouldShowRequestPermissionRationale(this,
                *wallpaperPermissions)) {
            // show rationale before asking again
            showPermissionRationale(WallpaperPermissionCallback(this))
        } else {
            // The result will be received in onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, wallpaperPermissions, 4)
        }
    }
}
