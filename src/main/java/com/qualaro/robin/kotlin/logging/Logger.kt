package com.qualaro.robin.kotlin.logging

import android.util.Log

/** Debug logging under one tag. */
class Logger {
    companion object {
        fun log(label: String, value: String?) {
            Log.d("Qualaro", "$label $value")
        }
    }
}
