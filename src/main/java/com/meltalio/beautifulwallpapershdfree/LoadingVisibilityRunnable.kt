/*
 * Shows the activity's loading overlay while the status is LOADING, and hides it for any other
 * status or null; it is posted through runOnUiThread so the view change happens on the UI thread.
 */
package com.meltalio.beautifulwallpapershdfree

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

internal class LoadingVisibilityRunnable(
    private val status: MediaState?,
    private val activity: MainActivity
) : Runnable {
    override fun run() {
        if (status != null) {
            if (status == MediaState.LOADING) {
                // The safe call skips the change if findViewById finds no overlay in the current
                // layout.
                activity.findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility = View.VISIBLE
            } else {
                activity.findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility = View.GONE
            }
        } else {
            activity.findViewById<ConstraintLayout>(ViewIds.loadingOverlay)?.visibility = View.GONE
        }
    }
}
