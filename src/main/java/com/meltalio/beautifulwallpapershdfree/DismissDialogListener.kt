/*
 * Closes the given dialog when the view it is attached to is clicked.
 */
package com.meltalio.beautifulwallpapershdfree

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissDialogListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
