/*
 * Writes info and error messages to the Android log under one tag, but only while debugEnabled is
 * true.
 */
package ru.dalvalia.android.utils;

import android.util.Log;

public class DebugLog
{
    public static boolean debugEnabled=false;

    public static void logInfo(String message)
    {
        if (debugEnabled)
            Log.i("KD APP", message);
    }

    public static void logError(Throwable t)
    {
        if (debugEnabled)
            Log.e("KD APP", "KD MSG", t);
    }
}
