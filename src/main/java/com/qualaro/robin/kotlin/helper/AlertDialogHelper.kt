/*
 * Builds the screens' AlertDialogs and loads images into views with Glide. Every dialog is
 * non-cancelable, so it closes only through one of its buttons. showNoInternetDialog is
 * showAlertDialog filled from string resources, with its one button running onRetry.
 */
package com.qualaro.robin.kotlin.helper

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.fkjewellers.R
import com.qualaro.utils.AppUtils

/** The screens' alert dialogs, and image loading with the app's placeholder. */
object AlertDialogHelper {

    /**
     * The positive button closes the dialog, as AlertDialog buttons do, and then runs onOk.
     */
    fun showAlertDialog(activity: Activity, title: String, message: String, okText: String, onOk: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(okText) { _, _ -> onOk() }
            .show()
    }

    fun showConfirmationDialog(
        activity: Activity,
        message: String,
        positiveText: String,
        negativeText: String,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .setNegativeButton(negativeText) { _, _ -> onNegative() }
            .show()
    }

    fun showNoInternetDialog(activity: Activity, onRetry: () -> Unit) {
        showAlertDialog(
            activity,
            activity.getString(R.string.no_internet_title),
            activity.getString(R.string.no_internet),
            activity.getString(R.string.retry),
            onRetry
        )
    }

    /**
     * Glide shows the app's placeholder until the image arrives, and the request follows the
     * lifecycle of the context passed in.
     */
    fun loadImage(view: ImageView, url: String, context: Context) {
        Glide.with(context).load(url).placeholder(AppUtils.getPlaceholderDrawable()).into(view)
    }
}
