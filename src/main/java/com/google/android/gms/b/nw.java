package com.google.android.gms.b;

import android.app.Activity;

/**
 * Wraps either an Activity or a support m; check a() before choosing b() or c(), since the wrong
 * cast throws ClassCastException.
 */
public class nw
{
    private Object a;

    public boolean a()
    {
        return a instanceof android.support.v4.app.m;
    }

    public Activity b()
    {
        return (Activity) a;
    }

    public android.support.v4.app.m c()
    {
        return (android.support.v4.app.m) a;
    }
}
