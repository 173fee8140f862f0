/*
 * Keeps one shared pair of index-aligned tables: typeface display names and asset font file names.
 * Slots 0–5 hold built-in Sans Serif and Serif styles, and later slots hold files found under the
 * fonts asset folder. init fills both tables and stores the context, and it must run before any
 * lookup. The lookups map a name to an index and an index to a Typeface, and for slots above 5
 * they create the Typeface from assets on every call.
 */
package ru.dalvalia.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontUtils
{
	/**
	 * After init both arrays have the same length, and fontFiles is null in slots 0–5.
	 */
	public static String[] fontFiles = null;
	public static String[] fontNames = null;
	public static Context context = null;
	
	/**
	 * Index 0 returns null, leaving the default typeface. Integer.MAX_VALUE never fits the table
	 * and instead loads stamps.ttf from the asset root, which needs context set by init.
	 */
	public static Typeface getTypefaceByIndex(int index)
	{
		Typeface result = null;
		if ((fontFiles != null) && (index >= 0) && (index < fontFiles.length))
		{
			if (index > 5)
				return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFiles[index]);
			else
				switch (index)
				{
				case 0:
					break;
				case 1:
					result = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
					break;
				case 2:
					result = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
					break;
				case 3:
					result = Typeface.create(Typeface.SERIF, Typeface.BOLD);
					break;
				case 4:
					result = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
					break;
				case 5:
					result = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
					break;
				}
		}
		else if (index == Integer.MAX_VALUE)
			return Typeface.createFromAsset(context.getAssets(), "stamps.ttf");
		return result;
	}
	
	public static Typeface getTypefaceByName(String name)
	{
		Typeface result = null;
		if ((name == null) || (fontFiles == null) || (fontNames == null))
			return null;
		if ("stamps".equals(name))
			return getTypefaceByIndex(Integer.MAX_VALUE);
		for (int i = 0; i < fontNames.length; i++)
			if (fontNames[i].equalsIgnoreCase(name))
			{
				result = getTypefaceByIndex(i);
				break;
			}
		return result;
	}
	
	public static void init(Context context)
	{
		fontFiles = null;
		fontNames = null;
		FontUtils.context = context;
		AssetManager manager = context.getAssets();
		if (manager != null)
			try
			{
				// Each spelling of the asset path is tried in turn until one lists at least one
				// file. A null listing becomes an empty array so the next length check does not
				// fail.
				fontFiles = manager.list("fonts");
				if (fontFiles == null)
					fontFiles = new String[0];
				if (fontFiles.length < 1)
					fontFiles = manager.list("/fonts");
				if (fontFiles == null)
					fontFiles = new String[0];
				if (fontFiles.length < 1)
					fontFiles = manager.list("fonts/");
				if (fontFiles == null)
					fontFiles = new String[0];
				if (fontFiles.length < 1)
					fontFiles = manager.list("assets/fonts");
				if (fontFiles == null)
					fontFiles = new String[0];
				if (fontFiles.length < 1)
					fontFiles = manager.list("/assets/fonts");
				if (fontFiles != null)
				{
					fontNames = new String[fontFiles.length];
					for (int i = 0; i < fontNames.length; i++)
					{
						// The display name replaces underscores with spaces and cuts 4 characters
						// from each end, so "001_Open_Sans.ttf" becomes "Open Sans".
						fontNames[i] = fontFiles[i].replace('_', ' ');
						if (fontNames[i].length() > 4)
							fontNames[i] = fontNames[i].substring(4, fontNames[i].length() - 4);
					}
				}
			}
			catch (Throwable ex)
			{
				DebugLog.logError(ex);
				fontFiles = null;
				fontNames = null;
			}
		if (fontFiles == null)
			fontFiles = new String[0];
		if (fontNames == null)
			fontNames = new String[0];
		// The found entries shift up by 6 so the built-in names take slots 0–5. When no fonts are
		// found, both arrays still hold the six built-ins.
		String[] tmp = new String[fontFiles.length + 6];
		System.arraycopy(fontFiles, 0, tmp, 6, fontFiles.length);
		fontFiles = tmp;
		tmp = new String[fontNames.length + 6];
		System.arraycopy(fontNames, 0, tmp, 6, fontNames.length);
		fontNames = tmp;
		fontNames[0] = "Sans Serif";
		fontNames[1] = "Sans Serif Bold";
		fontNames[2] = "Serif";
		fontNames[3] = "Serif Bold";
		fontNames[4] = "Serif Italic";
		fontNames[5] = "Serif Bold Italic";
	}
	
	/**
	 * Once init has run, a null name gives 0, the default Sans Serif slot. Before init, or for an
	 * unmatched name, the result is -1.
	 */
	public static int indexOfFont(String name)
	{
		int result = -1;
		if ((name == null) || (fontFiles == null) || (fontNames == null))
		{
			if (fontNames != null)
				return 0;
			return result;
		}
		for (int i = 0; i < fontNames.length; i++)
			if (fontNames[i].equalsIgnoreCase(name))
			{
				result = i;
				break;
			}
		return result;
	}
	
	public static String getFontName(int index)
	{
		// The bounds are checked against fontFiles but the value is read from fontNames, which
		// relies on init keeping both arrays the same length.
		if ((fontFiles != null) && (index >= 0) && (index < fontFiles.length))
			return fontNames[index];
		return null;
	}
}
