package com.mirabex.tunekast3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Opening screens and the browser, and decoding downloaded images.
 */
public class MirabexAppUtils
{
	/** Opens the activity of the class with the intent's extras. */
	public static void openActivity(Activity activity, Class<? extends Activity> activityClass, Intent intent)
	{
		activity.startActivity(intent.setClass(activity, activityClass));
	}

	public static void openBrowser(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Decodes the image; null when it is not one. */
	public static Bitmap loadNonPurgeableBitmap(byte[] rawImage)
	{
		return rawImage == null ? null : BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
	}
}
