/*
 * Actions MainActivity runs for menu and page events: choosing a line shows the connection picker
 * with the line profiler's results, clearing the cache restarts at the landing screen, and full
 * progress hides the status text.
 */
package com.ae.portal

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.ae.portal.datamodel.AutoLineData
import com.ae.portal.view.LandingActivity

/**
 * Unlike the other paths, the profiler callback passes true as the picker's second argument.
 */
fun profilerCallback(activity: MainActivity): (List<AutoLineData>) -> Unit = {
    activity.showHomeConnectionPicker(it, true)
}

fun homeConnectionPickerCallback(dialog: DialogInterface, activity: MainActivity): (List<AutoLineData>) -> Unit = {
    dialog.dismiss()
    activity.showHomeConnectionPicker(it)
}

suspend fun chooseLineTask(activity: MainActivity) {
    activity.startLineProfiler { activity.showHomeConnectionPicker(it) }
}

suspend fun clearCacheTask(activity: MainActivity) {
    Toast.makeText(activity, R.string.cache_cleared, Toast.LENGTH_SHORT).show()
    // NEW_TASK together with CLEAR_TASK removes every activity of the task, so landing starts
    // fresh and back cannot return to this page.
    activity.startActivity(
        Intent(activity, LandingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
}

suspend fun progressChangedTask(activity: MainActivity, progress: Int) {
    if (progress == 100) activity.binding.statusText.visibility = View.GONE
}
