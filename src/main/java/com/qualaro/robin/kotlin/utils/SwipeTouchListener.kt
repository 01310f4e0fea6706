package com.qualaro.robin.kotlin.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Reports mostly horizontal flings: left to right is the closing swipe (closes the chat), right to
 * left the switching swipe (opens it).
 */
class SwipeTouchListener(
    context: Context,
    private val onSwipe: (dx: Float, dy: Float, closeSwipe: Boolean, switchSwipe: Boolean) -> Unit
) : View.OnTouchListener {

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            if (e1 == null) return false
            val dx = e2.x - e1.x
            val dy = e2.y - e1.y
            if (abs(dx) <= abs(dy)) return false
            onSwipe(dx, dy, dx > 0, dx < 0)
            return true
        }
    })

    // True so that the detector sees the whole gesture
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return true
    }
}
