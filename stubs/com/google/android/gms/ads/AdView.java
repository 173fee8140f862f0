/*
 * Stand-in for the ad service's banner view (no registry serves that library): a plain grey
 * strip of the banner's size that shows no ads and sends no requests.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View
{
	private AdSize adSize;

	public AdView(Context context)
	{
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdSize(AdSize size)
	{
		adSize = size;
		requestLayout();
	}

	public void setAdUnitId(String id)
	{
	}

	public void loadAd(AdRequest request)
	{
	}

	public void destroy()
	{
		adSize = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float density = getResources().getDisplayMetrics().density;
		int width = adSize == null ? 0 : Math.round(adSize.width * density);
		int height = adSize == null ? 0 : Math.round(adSize.height * density);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}
}
