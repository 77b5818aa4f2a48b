/*
 * Base broadcast receiver that tracks its own registration under the instance lock, so a repeated
 * register or unregister call does nothing instead of registering twice or making
 * Context.unregisterReceiver throw.
 */
package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Broadcast receiver that remembers whether it is registered, so registering or unregistering
 * twice is harmless.
 */
public abstract class TunekastReceiver extends BroadcastReceiver
{
	private boolean registered;

	public synchronized void registerReceiver(Context context, IntentFilter filter)
	{
		if (!registered)
		{
			// From API 33 an export flag is passed; marked not exported, the receiver gets
			// broadcasts only from this app or the system.
			if (Build.VERSION.SDK_INT >= 33)
			{
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				context.registerReceiver(this, filter);
			}
			registered = true;
		}
	}

	public synchronized void unregisterReceiver(Context context)
	{
		if (registered)
		{
			registered = false;
			context.unregisterReceiver(this);
		}
	}
}
