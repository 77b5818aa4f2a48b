package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps one object per class as JSON in SharedPreferences, keyed by the class name.
 */
@Singleton
public class StorageDAO
{
	@Inject
	private Application application;

	private SharedPreferences getPreferences()
	{
		return application.getSharedPreferences("StorageDAO", Context.MODE_PRIVATE);
	}

	public void backupData(Class<?> type, Object data)
	{
		getPreferences().edit().putString(type.getName(), new Gson().toJson(data)).commit();
	}

	/** The stored object, or null when none is stored. */
	public Object restoreData(Class<?> type)
	{
		return JSONSharedPreferencesStorage.get(type.getName(), type, getPreferences());
	}

	/** As restoreData; the parameter is the caller's restore option, which changes nothing here. */
	public Object restoreDataWithParam(Class<?> type, Object param)
	{
		return restoreData(type);
	}

	/** True when nothing, or an object without data, is stored for the class. */
	public boolean hasEmptyRestore(Class<?> type)
	{
		String json = getPreferences().getString(type.getName(), null);
		return json == null || "{}".equals(json);
	}
}
