package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;

/**
 * Posts to a handler while its owner lives: a runnable is dropped once the wrapper is disposed or
 * the owner is closed, also when it was posted before.
 */
public class HandlerWrapper
{
	private final Handler handler;
	private final ClosableEntity owner;
	private volatile boolean disposed;

	public HandlerWrapper(Context context, Handler handler, ClosableEntity owner)
	{
		this.handler = handler;
		this.owner = owner;
	}

	public void post(final Runnable runnable)
	{
		if (isLive())
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					if (isLive())
					{
						runnable.run();
					}
				}
			});
		}
	}

	private boolean isLive()
	{
		return !disposed && (owner == null || !owner.isClosed());
	}

	public Handler getHandler()
	{
		return handler;
	}

	public void dispose()
	{
		disposed = true;
	}
}
