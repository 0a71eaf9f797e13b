/*
 * Watches an activity's content view on each layout pass to report the soft keyboard as shown or
 * hidden, and keeps each listener so removeAllKeyboardToggleListeners can detach them later.
 */
package com.ae.portal

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/** Tells the soft keyboard shown or hidden from how much of the content view's window is visible. */
object KeyboardUtils {
    private val layoutListeners = mutableMapOf<View, ViewTreeObserver.OnGlobalLayoutListener>()

    fun addKeyboardToggleListener(activity: Activity, listener: (Boolean) -> Unit) {
        val content = activity.findViewById<View>(android.R.id.content)
        // Each registration keeps its own last state, starting hidden, so the callback fires only
        // on a change.
        var keyboardVisible = false
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect()
            content.getWindowVisibleDisplayFrame(frame)
            // More than a quarter of the root height covered counts as shown; for example, a root
            // of 2000 with a visible frame of 1200 hides 800, which is over 500.
            val visible = content.rootView.height - frame.height() > content.rootView.height / 4
            if (visible != keyboardVisible) {
                keyboardVisible = visible
                listener(visible)
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        layoutListeners[content] = layoutListener
    }

    fun removeAllKeyboardToggleListeners() {
        layoutListeners.forEach { (view, layoutListener) ->
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
        // Cleared after detaching so the map no longer holds the views.
        layoutListeners.clear()
    }
}
