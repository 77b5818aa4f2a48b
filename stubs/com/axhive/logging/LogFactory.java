/*
 * Stand-in for the maker's logging library (com.axhive.logging), which cannot be had: a small
 * replacement that writes to android.util.Log with the calling class's simple name as the tag.
 */
package com.axhive.logging;

import android.util.Log;

public class LogFactory
{
    private static final LogFactory INSTANCE = new LogFactory();

    public static LogFactory get()
    {
        return INSTANCE;
    }

    public void i(Class<?> source, String message)
    {
        Log.i(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message)
    {
        Log.e(source.getSimpleName(), message);
    }

    public void e(Class<?> source, String message, Throwable error)
    {
        Log.e(source.getSimpleName(), message, error);
    }
}
