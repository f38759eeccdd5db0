/*
 * Builds one non-cancelable AlertDialog per instance, with a single ProgressBar as its whole
 * content. hideProgressdialog dismisses it only while it is showing, so calling it again does
 * nothing.
 */
package com.brararix.smartnotepad.progressbar

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/** A modal spinner over the given activity. */
class Progressbar(activity: Activity) {
    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setView(ProgressBar(activity))
        .setCancelable(false)
        .create()

    fun hideProgressdialog() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
