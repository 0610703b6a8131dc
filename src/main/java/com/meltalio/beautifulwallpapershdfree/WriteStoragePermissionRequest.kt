package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import java.lang.ref.WeakReference

/**
 * Holds the activity weakly so a pending request does not keep it alive. Each method does nothing
 * once the activity is gone.
 */
class WriteStoragePermissionRequest(target: MainActivity, private val requestCode: Int) : j.a.a {

    private val activityRef = WeakReference(target)

    override fun a() {
        val activity = activityRef.get() ?: return
        ActivityCompat.requestPermissions(activity, storagePermissions, 0)
    }

    override fun b() {
        val activity = activityRef.get() ?: return
        activity.loadWallpapers(requestCode)
    }

    override fun cancel() {
        val activity = activityRef.get() ?: return
        activity.showStoragePermissionDenied()
    }
}
