/*
 * Shows the buy screen and, when its buy button is tapped, opens the full app's store page through
 * SystemUtils.openUrl and then closes itself.
 */
package ru.dalvalia.android.utils.market;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.SystemUtils;

public class ActivityBuy extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		findViewById(R.id.buttonBuy).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				SystemUtils.openUrl(view.getContext(), "https://market.android.com/details?id=ru.dalvalia.android.collage");
				// Finishing right after the link is opened takes this screen off the back stack,
				// so returning from the store does not land on it again.
				finish();
			}
		});
	}
}
