/*
 * One instance per activity, built on the injected activity; shows log text in a dialog whose OK
 * button only closes it.
 */
package com.ae.portal.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.ae.portal.R
import dagger.hilt.android.scopes.ActivityScoped
import javax.inject.Inject

@ActivityScoped
class DialogsNavigator @Inject constructor(private val activity: Activity) {

    fun showLogDialog(message: String) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.logs)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
