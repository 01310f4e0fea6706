/*
 * Static helpers for toasts, network state, two-digit number formatting, the image placeholder and
 * the session's user id.
 */
package com.qualaro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.fkjewellers.R;

import java.text.DecimalFormat;

/** Small helpers shared by the screens. */
public class AppUtils {
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing ConnectivityManager and the lack of an active network count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Formats a number with at least two digits, as the timers show them: 5 is "05". */
    public static DecimalFormat getTwoDigitFormat() {
        return new DecimalFormat("00");
    }

    public static int getPlaceholderDrawable() {
        return R.drawable.placeholder;
    }

    public static String getUserId() {
        // The value SessionUtils.init last loaded, or "" before any load.
        return SessionUtils.userId;
    }
}
