/*
 * Pending write-and-read storage request for MainActivity, holding the activity weakly. proceed
 * asks again with code 0, grant loads wallpapers with the saved request code, and cancel shows the
 * denied message.
 */
package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

class WriteStoragePermissionRequest(target: MainActivity, private val requestCode: Int) : GrantableRequest {

    private val activityRef = WeakReference(target)

    override fun proceed() {
        // Returns without acting if the activity has been collected.
        val activity = activityRef.get() ?: return
        ActivityCompat.requestPermissions(activity, storagePermissions, 0)
    }

    override fun grant() {
        val activity = activityRef.get() ?: return
        activity.loadWallpapers(requestCode)
    }

    override fun cancel() {
        val activity = activityRef.get() ?: return
        activity.showStoragePermissionDenied()
    }
}
