/*
 * Static slot for the activity ImageItem uses to reach resources.
 */
package ru.dalvalia.android.utils;

import android.app.Activity;

public class ActivityHolder
{
    public static Activity currentActivity=null;
}
