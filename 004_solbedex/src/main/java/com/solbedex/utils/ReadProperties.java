/*
 * Static helpers that read private preferences as strings and parse text to integers with a
 * fallback.
 */
package com.solbedex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ReadProperties
{
	private static final String PREF = "SolbeDexPrefs";

	public ReadProperties() {
	}

	public static String readProperties(Context context, String key)
	{
		// A missing key yields an empty string.
		return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "");
	}
	
	public static int parseInteger(String text, int defaultVal) {
		try {
			return Integer.parseInt(text);
		} catch(NumberFormatException e) {
			// Null, empty or non-numeric text, e.g. "12a", gives defaultVal.
			return defaultVal;
		}
	}
}
