package com.qualaro.robin.kotlin

import android.app.Application
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.qualaro.utils.AppUtils

/** The application: holds the process-wide services the screens use. */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MyApplicationKt.appInstance = this
    }

    fun getFirebaseDatabase(): FirebaseDatabase = FirebaseDatabase.getInstance()
}

object MyApplicationKt {
    @JvmField
    var appInstance: MyApplication? = null

    /** Logs a caught exception; report marks it as one a crash report should carry. */
    @JvmStatic
    fun logException(e: Throwable, report: Boolean) {
        Log.e("MyApplication", if (report) "Reported: ${e.message}" else e.message ?: "", e)
    }

    @JvmStatic
    fun isNetworkAvailable(): Boolean = AppUtils.isNetworkConnected(appInstance!!)
}
