/*
 * Handles the reward dialog's Yes button. It closes the dialog and, with a network, clears the
 * activity's reward flag. It then either shows the preloaded rewarded ad or starts a user-driven
 * load that shows the ad when it arrives. Without a network, it only shows a toast.
 */
package com.meltalio.beautifulwallpapershdfree

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.meltalio.beautifulwallpapershdfree.ads.AppUtils

internal class RewardDialogYesListener(
    private val dialog: AlertDialog,
    private val activity: MainActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
        if (AppUtils.isNetworkConnected(activity)) {
            activity.rewardGranted = false
            if (activity.rewardedAd != null) {
                activity.rewardedAd?.show(activity, activity)
            } else {
                activity.loadRewardedAd(true)
            }
        } else {
            Toast.makeText(activity, R.string.checkinternet, Toast.LENGTH_SHORT).show()
        }
    }
}
