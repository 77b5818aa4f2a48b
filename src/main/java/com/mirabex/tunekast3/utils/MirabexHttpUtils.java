/*
 * Fetches JSON from a URL on a new background thread per call, parses it with Gson into the
 * requested type and posts the outcome to the caller's DataCallback through the HandlerWrapper.
 * The callback thus runs on the handler's thread and is dropped once the wrapper is disposed or
 * its owner closed. Each fetch posts one of onReady, onTimeout or onError.
 */
package com.mirabex.tunekast3.utils;

import com.axhive.logging.LogFactory;
import com.google.gson.Gson;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches JSON off the main thread, reads it with Gson and answers through a HandlerWrapper.
 */
public class MirabexHttpUtils
{
	/**
	 * Ten seconds in milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	public void getSongInfo(String url, HandlerWrapper handlerWrapper, DataCallback<SongInfo> callback)
	{
		fetch(url, SongInfo.class, handlerWrapper, callback);
	}

	public void getWeatherAudio(String url, HandlerWrapper handlerWrapper, DataCallback<WeatherAudio> callback)
	{
		fetch(url, WeatherAudio.class, handlerWrapper, callback);
	}

	private <T> void fetch(final String url, final Class<T> type, final HandlerWrapper handlerWrapper,
			final DataCallback<T> callback)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					URLConnection connection = new URL(url).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					final T data;
					// The reader is closed when parsing ends, also when it fails; the body is
					// decoded as UTF-8.
					try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
					{
						data = new Gson().fromJson(reader, type);
					}
					// Gson returns null for an empty body, so an empty answer becomes an exception
					// and reaches onError instead of onReady.
					if (data == null)
					{
						throw new java.io.IOException("Empty answer from " + url);
					}
					handlerWrapper.post(new Runnable()
					{
						public void run()
						{
							callback.onReady(data);
						}
					});
				}
				catch (final SocketTimeoutException e)
				{
					// SocketTimeoutException is more specific than Exception, so it must be caught
					// first; a connect or read timeout ends here.
					handlerWrapper.post(new Runnable()
					{
						public void run()
						{
							callback.onTimeout(e);
						}
					});
				}
				catch (final Exception e)
				{
					// Every other failure, such as a malformed URL, an HTTP error status or
					// malformed JSON, is logged and then posted to onError.
					LogFactory.get().e(MirabexHttpUtils.class, "Can't load " + url, e);
					handlerWrapper.post(new Runnable()
					{
						public void run()
						{
							callback.onError(e);
						}
					});
				}
			}
		}).start();
	}
}
