package com.mirabex.tunekast3.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.mirabex.tunekast3.R;

/**
 * Message boxes.
 */
public class DialogUtils
{
	/** Shows the message with an OK button. */
	public static void showMessageBox(Context context, String message)
	{
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok_button, null).show();
	}
}
