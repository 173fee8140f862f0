/*
 * Presents the collage save screen, where four buttons lead to a quality picker, a quick save
 * sized to the screen, or adding and removing the collage from favorites. Buttons 1 and 2 record
 * in shareMode whether the save is for sharing, then open managed dialog 1 or 2. Both dialogs list
 * three sizes through QualityAdapter, and qualityListener maps the picked row to a save type for
 * KDCollage.imageSaver.saveImage. Dialog 3 is a progress dialog, and a recreated screen
 * reattaches a running saveTask to itself. Storage permission is requested on every onStart, and
 * banner ads are attached in onResume and detached in onStop.
 */
package ru.dalvalia.android.collage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.StoragePermissionHelper;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.ads.BannerAds;
import ru.dalvalia.android.utils.market.ActivityBuy;

public class ActivitySaver extends AppCompatActivity
{
	/**
	 * Written by the button that opened the quality dialog and read later by qualityListener, so
	 * it must be set before showDialog is called; it is passed as the second argument to
	 * saveImage.
	 */
	public boolean shareMode;

	public LinearLayout saverLayout;
	public Button saveButton1;
	public Button saveButton2;
	public Button saveButton3;
	public Button saveButton4;

	/**
	 * Permission callback handed to StoragePermissionHelper; the request code 1 used in
	 * onShowRationale is the same code onRequestPermissionsResult checks, so the two must stay
	 * equal.
	 */
	public StoragePermissionHelper.PermissionCallback permissionListener = new StoragePermissionHelper.PermissionCallback ()
	{
		@Override
		public void onStart ()
		{
		}

		@Override
		public void onPermissionResult (boolean granted)
		{
		}

		@Override
		public void onShowRationale ()
		{
			// The indefinite snackbar stays until the user taps OK, which then issues the system
			// permission request; it is anchored to saverLayout, so initViews must have run first.
			Snackbar.make (saverLayout, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE).setAction (R.string.label_ok,
					new View.OnClickListener ()
					{
						@Override
						public void onClick (View v)
						{
							ActivityCompat.requestPermissions (ActivitySaver.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
						}
					}).show ();
		}

		@Override
		public void onCancel ()
		{
			// Reached when the permission request is denied or returns an empty result.
			SystemUtils.showToast (ActivitySaver.this, getResources ().getString (R.string.msg_permission_write_storage_rationale),
					Toast.LENGTH_LONG);
		}
	};

	/**
	 * Buttons are told apart by identity against the four fields; a view that is none of them is
	 * ignored.
	 */
	public View.OnClickListener buttonListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v)
		{
			if (v == saveButton1)
			{
				shareMode = false;
				// Ids 1 and 2 build the same quality dialog in onCreateDialog, but being separate
				// ids they are cached as separate managed dialogs.
				showDialog (1);
			}
			else if (v == saveButton2)
			{
				shareMode = true;
				showDialog (2);
			}
			else if (v == saveButton3)
				saveStandard ();
			else if (v == saveButton4) saveToCollection ();
		}
	};

	public DialogInterface.OnClickListener qualityListener = new DialogInterface.OnClickListener ()
	{
		@Override
		public void onClick (DialogInterface dialog, int which)
		{
			byte saveType;
			byte[] standardTypes;

			// The picked row indexes a save-type table: large format offers types 1, 2 and 4,
			// otherwise 0, 1 and 3. These match the types QualityAdapter uses for its size labels,
			// so the two tables must stay in step; e.g. in normal format the second row (which =
			// 1) gives type 1.
			if (KDCollage.collageEngine != null && KDCollage.collageEngine.isSquare())
				standardTypes = new byte[] { 1, 2, 4 };
			else standardTypes = new byte[] { 0, 1, 3 };

			// in this package only the first quality is free, the others open the purchase screen
			saveType = which > 0 && getPackageName ().hashCode () == 1577592006 ? -1 : standardTypes[which];
			// A negative saveType marks the purchase path; the first row (which = 0) always saves.
			if (saveType < 0)
			{
				Intent intent = new Intent ();
				intent.setClass (ActivitySaver.this, ActivityBuy.class);
				startActivity (intent);
			}
			else KDCollage.imageSaver.saveImage (ActivitySaver.this, shareMode, false, saveType);
		}
	};

	/**
	 * Supplies the three rows of the quality dialog; row order must match standardTypes in
	 * qualityListener.
	 */
	public class QualityAdapter extends BaseAdapter
	{
		private class ViewHolder
		{
			TextView title1;
			TextView title2;
			TextView title3;
			ImageView versionIcon;
		}

		private LayoutInflater inflater;
		private boolean useDarkIcons;
		private String[] sizeLabels;
		private int[] titleIds;
		private int[] infoIds;
		private int[] iconIds;

		public QualityAdapter ()
		{
			// Above API 11 dark icons are used; otherwise getView also forces light-theme text
			// colors on each row.
			useDarkIcons = Build.VERSION.SDK_INT > 11;
			inflater = getLayoutInflater ();
			titleIds = new int[] { R.string.saver_image_normal, R.string.saver_image_high, R.string.saver_image_max };
			infoIds = new int[] { R.string.saver_image_normal_info, R.string.saver_image_high_info, R.string.saver_image_max_info };
			if (useDarkIcons)
				iconIds = new int[] { R.drawable.ic_save_sd_dark, R.drawable.ic_save_hd_dark, R.drawable.ic_save_hd_dark };
			else iconIds = new int[] { R.drawable.ic_save_sd, R.drawable.ic_save_hd, R.drawable.ic_save_hd };
			sizeLabels = new String[3];
			// Same package-hash check as in qualityListener, so the two rows that lead to purchase
			// show the purchase icon; it must follow the choice of iconIds because it overwrites
			// that array.
			if (getPackageName ().hashCode () == 1577592006)
			{
				iconIds[1] = R.drawable.ic_buy;
				iconIds[2] = R.drawable.ic_buy;
			}

			// Each label is width and height joined by 'x'; e.g. a size of 1600 by 1200 gives
			// "1600x1200".
			if (KDCollage.collageEngine != null && KDCollage.collageEngine.isSquare())
			{
				Point size = KDCollage.imageSaver.computeCanvasSize ((byte) 1);
				sizeLabels[0] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
				size = KDCollage.imageSaver.computeCanvasSize ((byte) 2);
				sizeLabels[1] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
				size = KDCollage.imageSaver.computeCanvasSize ((byte) 4);
				sizeLabels[2] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
			}
			else
			{
				Point size = KDCollage.imageSaver.computeCanvasSize ((byte) 0);
				sizeLabels[0] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
				size = KDCollage.imageSaver.computeCanvasSize ((byte) 1);
				sizeLabels[1] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
				size = KDCollage.imageSaver.computeCanvasSize ((byte) 3);
				sizeLabels[2] = String.valueOf (size.x) + 'x' + String.valueOf (size.y);
			}
		}

		@Override
		public int getCount ()
		{
			// The row count comes from titleIds; infoIds, iconIds and sizeLabels must have at
			// least as many entries or getView fails.
			return titleIds.length;
		}

		@Override
		public Object getItem (int position)
		{
			return null;
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			View view = convertView;

			// View-holder recycling: lookups and color setup run once per inflated row, then text
			// and icon are rebound for every position.
			if (view == null)
			{
				view = inflater.inflate (R.layout.item_save_quality, parent, false);
				holder = new ViewHolder ();
				holder.title1 = (TextView)view.findViewById (R.id.saverItemTitle1);
				holder.title2 = (TextView)view.findViewById (R.id.saverItemTitle2);
				holder.title3 = (TextView)view.findViewById (R.id.saverItemTitle3);
				holder.versionIcon = (ImageView)view.findViewById (R.id.saverItemVersion);
				if (!useDarkIcons)
				{
					Resources resources = getResources ();
					holder.title1.setTextColor (resources.getColor (android.R.color.primary_text_light));
					holder.title2.setTextColor (resources.getColor (android.R.color.secondary_text_light));
					holder.title3.setTextColor (resources.getColor (android.R.color.primary_text_light));
				}
				view.setTag (holder);
			}
			else holder = (ViewHolder)view.getTag ();
			holder.title1.setText (titleIds[position]);
			holder.title2.setText (infoIds[position]);
			holder.title3.setText (sizeLabels[position]);
			holder.versionIcon.setImageResource (iconIds[position]);
			return view;
		}
	};

	public void shareFile (String filePath, String fileName)
	{
		try
	    {
			File file = new File (filePath, fileName);
	        if (file != null && file.exists ())
	        {
	        	String subPath = file.toString ();
	        	// A leading "/mnt" is removed before building the URI, e.g. "/mnt/sdcard/a.jpg"
	        	// becomes "/sdcard/a.jpg".
	        	if (subPath != null && subPath.startsWith ("/mnt")) subPath = subPath.substring (4);
	            Intent shareIntent = new Intent (Intent.ACTION_SEND);
	            if (AppSettings.jpegFormat)
	                shareIntent.setType ("image/jpeg");
	            else shareIntent.setType ("image/png");
	            shareIntent.putExtra (Intent.EXTRA_STREAM, Uri.parse ("file://" + subPath));
	            startActivity (Intent.createChooser (shareIntent, getResources ().getString (R.string.saver_share)));
	        }
	    }
	    catch (Throwable e)
	    {
	    	DebugLog.logError (e);
	    }
	}

	/**
	 * Must run after setContentView; resets shareMode and wires all four buttons to
	 * buttonListener.
	 */
	public void initViews ()
	{
		shareMode = false;
		saveButton1 = (Button)findViewById (R.id.saverButtonSave1);
		saveButton2 = (Button)findViewById (R.id.saverButtonSave2);
		saveButton3 = (Button)findViewById (R.id.saverButtonSave3);
		saveButton4 = (Button)findViewById (R.id.saverButtonSave4);
		saverLayout = (LinearLayout)findViewById (R.id.layoutSaver);

		saveButton1.setOnClickListener (buttonListener);
		saveButton2.setOnClickListener (buttonListener);
		saveButton3.setOnClickListener (buttonListener);
		saveButton4.setOnClickListener (buttonListener);
		updateFavoriteButton ();
	}

	/**
	 * Reads KDCollage.collageEngine.keepPageSize, so the engine must be non-null; onCreate only
	 * calls initViews when it is.
	 */
	public void updateFavoriteButton ()
	{
		if (saveButton4 != null)
		{
			if (!KDCollage.collageEngine.keepPageSize)
			{
		    	saveButton4.setText (R.string.saver_save_4_1);
		    	saveButton4.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_my_collages, 0, 0, 0);
			}
			else
			{
		    	saveButton4.setText (R.string.saver_save_4_2);
		    	saveButton4.setCompoundDrawablesWithIntrinsicBounds (R.drawable.ic_action_favdel, 0, 0, 0);
			}
		}
	}

	public void saveStandard ()
	{
		// Quick save uses type 0 when the longer screen side is at most 640 pixels, else type 3;
		// e.g. a 480x800 screen gives 800, so type 3.
		int res = Math.max (SystemUtils.screenWidth, SystemUtils.screenHeight);
		if (res <= 640)
			KDCollage.imageSaver.saveImage (this, false, true, (byte) 0);
		else KDCollage.imageSaver.saveImage (this, false, true, (byte) 3);
	}

	public void saveToCollection ()
	{
		// When already in favorites, removal goes through confirmation dialog 4, whose positive
		// button removes it and refreshes the button again.
		if (KDCollage.collageEngine.keepPageSize)
			showDialog (4);
		else KDCollage.imageSaver.saveToFavorites (this);
		updateFavoriteButton ();
	}


	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setContentView (R.layout.saver);
		getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

		// On recreation during a save the running saveTask is pointed at this new instance; with
		// no save running, a leftover progress dialog 3 is removed.
		if (KDCollage.imageSaver != null)
		{
			if (KDCollage.imageSaver.saveTask != null)
				KDCollage.imageSaver.saveTask.activity = this;
			else removeDialog (3);
		}

		// With no collage engine there is nothing to save, so the screen closes before any views
		// are wired.
		if (KDCollage.collageEngine == null)
			finish ();
		else initViews ();
	}

	/**
	 * Managed dialogs are built once per id and reused by showDialog until removeDialog drops
	 * them.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 1:
			case 2:
				AlertDialog.Builder images = new AlertDialog.Builder (this);
				images.setTitle (R.string.saver_image_title);
				images.setAdapter (new QualityAdapter (), qualityListener);
				dialog = images.create ();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog (this);
				progress.setMessage (getResources ().getString (R.string.saver_msg_saving));
				progress.setIndeterminate (true);
				// Not cancelable, so the user cannot dismiss it while a save is in progress.
				progress.setCancelable (false);
				dialog = progress;
				break;
			case 4:
				AlertDialog.Builder confirmDialog = new AlertDialog.Builder (this);
				confirmDialog.setTitle (R.string.label_project_del);
				confirmDialog.setMessage (R.string.saver_del_favorites);
				confirmDialog.setPositiveButton (R.string.label_del, new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialogInterface, int i)
					{
						KDCollage.imageSaver.deleteFromFavorites (ActivitySaver.this);
						updateFavoriteButton ();
					}
				});
				confirmDialog.setNegativeButton (R.string.label_cancel, null);
				dialog = confirmDialog.create ();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case android.R.id.home:
				finish ();
				break;
		}
		// Returns true for every item, so menu events are consumed even when they are not home.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		if (requestCode == 1)
		{
			// If request is cancelled, the result array is empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				permissionListener.onPermissionResult (true);
			}
			else
			{
				// A denial and an empty result from a cancelled request both end here and show the
				// rationale toast.
				permissionListener.onCancel ();
			}
		}
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		// Settings are reloaded each time the screen returns to the front, before the banner is
		// attached to saverLayout.
		AppSettings.load (this);
		BannerAds.attach (this, saverLayout);
	}

	@Override
	protected void onStart ()
	{
		super.onStart ();
		StoragePermissionHelper.requestStoragePermission (this, permissionListener);
	}

	@Override
	protected void onStop ()
	{
		// The banner is detached before super.onStop, pairing with the attach in onResume.
		BannerAds.detach (this, saverLayout);
		super.onStop ();
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus)
	{
		super.onWindowFocusChanged (hasFocus);
	}
}
