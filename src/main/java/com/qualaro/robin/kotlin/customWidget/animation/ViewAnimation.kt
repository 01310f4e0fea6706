package com.qualaro.robin.kotlin.customWidget.animation

import android.view.View

/** Short view-property animations of the live screen's panels. */
object ViewAnimation {
    private const val DURATION = 300L

    fun slideIn(view: View) {
        view.translationX = view.width / 2f
        view.animate().translationX(0f).setDuration(DURATION).start()
    }

    fun fadeIn(view: View) {
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(DURATION).start()
    }

    /** Fades the view out; the caller hides it afterwards, and fadeIn shows it again. */
    fun fadeOut(view: View) {
        view.animate().alpha(0f).setDuration(DURATION).start()
    }

    fun pulse(view: View) {
        view.animate().scaleX(1.2f).scaleY(1.2f).setDuration(DURATION / 2).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION / 2).start()
        }.start()
    }
}
