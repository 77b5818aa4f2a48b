package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Reads an object kept as JSON in SharedPreferences.
 */
public class JSONSharedPreferencesStorage
{
	/** The object under the key, or null when it is absent. */
	public static <T> T get(String key, Class<T> type, SharedPreferences preferences)
	{
		String json = preferences.getString(key, null);
		return json == null ? null : new Gson().fromJson(json, type);
	}
}
