/*
 * Lets a rationale prompt resume or abandon the contacts permission request for OptionActivity,
 * holding the activity weakly so a pending prompt does not keep it alive; once it is gone, both
 * calls do nothing.
 */
package com.meltalio.beautifulwallpapershdfree

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionRequest
import java.lang.ref.WeakReference

internal class ContactsPermissionCallback internal constructor(target: OptionActivity) : PermissionRequest {
    private val activityRef: WeakReference<OptionActivity> = WeakReference(target)

    override fun proceed() {
        val activity = activityRef.get() ?: return
        ActivityCompat.requestPermissions(activity, contactPermissions, 3)
    }

    override fun cancel() {
        val activity = activityRef.get() ?: return
        activity.onContactsPermissionDenied()
    }
}
