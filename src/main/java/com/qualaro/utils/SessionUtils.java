package com.qualaro.utils;

import com.qualaro.robin.kotlin.data.preference.PreferenceStore;

/** The signed-in user's session, loaded from the stored preferences. */
public class SessionUtils {
    public static String userId = "";

    public static void init() {
        userId = PreferenceStore.Companion.get("USER_ID", "").toString();
    }
}
