package com.google.android.gms.b;

import android.app.Activity;

/**
 * Wraps either an Activity or a support FragmentActivity; check a() before choosing b() or c(), since the wrong
 * cast throws ClassCastException.
 */
public class nw
{
    private Object a;

    public nw(Activity a)
    {
        this.a = a;
    }

    public boolean a()
    {
        return a instanceof android.support.v4.app.FragmentActivity;
    }

    public Activity b()
    {
        return (Activity) a;
    }

    public android.support.v4.app.FragmentActivity c()
    {
        return (android.support.v4.app.FragmentActivity) a;
    }
}
