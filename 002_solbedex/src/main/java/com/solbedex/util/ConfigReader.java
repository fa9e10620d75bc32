/*
 * Reads string preferences from "SolbeDexPrefs", with an empty string for absent keys, and parses
 * integers with a fallback.
 */
package com.solbedex.util;

import android.content.Context;

public final class ConfigReader {

    public static String getStringPreference(Context context, String prefsKey) {
        return context.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).getString(prefsKey, "");
    }
    
    public static int parseIntOrDefault(String stringValue, int defaultValue) {
        // A null, empty, non-numeric or out-of-range string throws NumberFormatException and
        // yields defaultValue.
        try {
           return Integer.parseInt(stringValue);
        } catch(NumberFormatException e) {
            return defaultValue;
        }
    }
}
