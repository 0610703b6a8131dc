/*
 * Pending read-storage request for MainActivity; it holds the activity weakly, so each method does
 * nothing once the activity is gone.
 */
package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

class ReadStoragePermissionRequest(target: MainActivity, private val requestCode: Int) : GrantableRequest {

    private val activityRef = WeakReference(target)

    override fun proceed() {
        val activity = activityRef.get() ?: return
        // Code 1 sends the result to the read branch of onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, readPermissions, 1)
    }

    override fun grant() {
        val activity = activityRef.get() ?: return
        activity.reloadWallpapers(requestCode)
    }

    override fun cancel() {
    }
}
