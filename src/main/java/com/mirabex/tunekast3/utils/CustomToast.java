/*
 * Static helpers that show a toast at once with the given text; showToast uses the short duration,
 * showBigToast the long one.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short and long toast messages.
 */
public class CustomToast
{
	public static void showToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showBigToast(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
