/*
 * Stand-in for the ad service's request (no registry serves that library): carries nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest
{
	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
