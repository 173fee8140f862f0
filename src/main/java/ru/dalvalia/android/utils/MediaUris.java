/*
 * Two helpers: the external MediaStore files collection URI, and forcing a non-null view to
 * software layer rendering.
 */
package ru.dalvalia.android.utils;

import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

public class MediaUris
{
	public static Uri getExternalFilesUri()
	{
		return MediaStore.Files.getContentUri("external");
	}
	
	public static void setSoftwareLayer(View view)
	{
		if (view != null)
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
}
