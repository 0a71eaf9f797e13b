/*
 * Drags the view by the finger's raw screen movement and returns true for every event, so the view
 * keeps receiving the whole gesture.
 */
package com.ae.portal

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView

/** The floating button: follows the finger; the raw positions of touch-down and of the last move tell a tap from a drag. */
class DraggableImageView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {

    /**
     * Kept in the companion, so all instances share one set; begin* holds the touch-down point and
     * last* the previous event.
     */
    companion object {
        var beginX = 0f
        var beginY = 0f
        var lastX = 0f
        var lastY = 0f
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                beginX = event.rawX
                beginY = event.rawY
                lastX = event.rawX
                lastY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // Raw coordinates are used because the view's own coordinates shift as it moves;
                // for example, lastX 100 and rawX 130 add 30 to translationX.
                translationX += event.rawX - lastX
                translationY += event.rawY - lastY
                lastX = event.rawX
                lastY = event.rawY
            }
        }
        return true
    }
}
