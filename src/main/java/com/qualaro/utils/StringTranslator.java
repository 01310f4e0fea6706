package com.qualaro.utils;

import com.qualaro.robin.kotlin.data.preference.PreferenceStore;

/** Labels in the shop's language: a stored translation for the key, else the bundled text. */
public class StringTranslator {
    public static String translate(String key, String fallback) {
        return PreferenceStore.Companion.get(key, fallback).toString();
    }
}
