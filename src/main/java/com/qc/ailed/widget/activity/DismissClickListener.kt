/*
 * Passes any click on to dismiss the ContentDialog given at construction, ignoring which view was
 * clicked.
 */
package com.qc.ailed.widget.activity

import android.view.View
import com.qc.ailed.widget.dialog.ContentDialog

internal class DismissClickListener(private val dialog: ContentDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
