/*
 * Lets a rationale prompt resume the wallpaper permission request with code 4 or report denial to
 * OptionActivity, holding the activity weakly so both calls do nothing once it is gone.
 */
package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class WallpaperPermissionCallback internal constructor(target: OptionActivity) : PermissionRequest {
    private val activityRef: WeakReference<OptionActivity> = WeakReference(target)

    override fun proceed() {
        val activity = activityRef.get() ?: return
        ActivityCompat.requestPermissions(activity, wallpaperPermissions, 4)
    }

    override fun cancel() {
        val activity = activityRef.get() ?: return
        activity.onWallpapersPermissionDenied()
    }
}
