package com.meltalio.beautifulwallpapershdfree

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * Write and read storage permissions.
 */
val storagePermissions: Array<String> = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * Read storage permission.
 */
val readPermissions: Array<String> = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * Read storage permission checked by [requestWallpaperPermission].
 */
val readPermissionsForWallpaper: Array<String> = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE
)

/**
 * These are top-level, so there is one pending request of each kind for all MainActivity
 * instances. A new request replaces one that has not been answered.
 */
private var pendingStorageRequest: GrantableRequest? = null
private var pendingReadRequest: GrantableRequest? = null

/**
 * Reloads the wallpapers if the user has READ_STORAGE permissions, otherwise requests permissions.
 */
fun MainActivity.requestReadStorage(requestCode: Int) {
    if (PermissionUtils.hasSelfPermissions(this, *readPermissions)) {
        reloadWallpapers(requestCode)
    } else {
        pendingReadRequest = ReadStoragePermissionRequest(this, requestCode)
        // Code 1 must match the branch in onRequestPermissionsResult that runs pendingReadRequest.
        ActivityCompat.requestPermissions(this, readPermissions, 1)
    }
}

/**
 * Loads the wallpapers if the user has the storage permissions, otherwise shows the rationale or
 * requests permissions.
 */
fun MainActivity.requestStorage(requestCode: Int) {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        loadWallpapers(requestCode)
    } else {
        // Stored before the rationale or the system dialog, so a result arriving with code 0 can
        // run it.
        pendingStorageRequest = WriteStoragePermissionRequest(this, requestCode)

        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
            pendingStorageRequest?.let { showPermissionRationale(it) }
        } else {
            ActivityCompat.requestPermissions(this, storagePermissions, 0)
        }
    }
}

/**
 * Dispatches permission results by request code.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    // Codes 0, 1 and 2 match the requestPermissions calls in this file. Any other code is ignored.
    when (requestCode) {
        0 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingStorageRequest?.grant()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
                showStoragePermissionNeverAskAgain()
            } else {
                showStoragePermissionDenied()
            }
            // Cleared whatever the outcome, so a later result cannot rerun an old request.
            pendingStorageRequest = null
        }
        1 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingReadRequest?.grant()
            }
            pendingReadRequest = null
        }
        // Code 2 keeps no pending object. A grant opens the picker directly, and a denial does
        // nothing.
        2 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openImagePicker()
            }
        }
    }
}

/**
 * Opens the image picker if the read permission is granted, otherwise requests it.
 */
fun MainActivity.requestWallpaperPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *readPermissionsForWallpaper)) {
        openImagePicker()
    } else {
        ActivityCompat.requestPermissions(this, readPermissionsForWallpaper, 2)
    }
}
