/*
 * Stand-in for the maker's utility library (com.axhive.utils), which cannot be had: the one string
 * check the app calls.
 */
package com.axhive.utils;

public class StringUtils
{
    public static boolean isNotEmpty(String value)
    {
        return value != null && value.length() > 0;
    }
}
