/*
 * Stand-in for the ad service's banner sizes (no registry serves that library): only the
 * standard banner, in dp.
 */
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	public AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
}
