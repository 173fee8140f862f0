/*
 * Stand-in for the ad service's entry point (no registry serves that library): initialising
 * contacts no server.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
	public static void initialize(Context context, String applicationId)
	{
	}
}
