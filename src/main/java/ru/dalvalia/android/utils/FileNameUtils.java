/*
 * Static helpers that format the current time as a compact stamp, convert float arrays to and from
 * delimited text, compare int arrays, and load a raw resource as UTF-8 text, either whole or split
 * into CRLF lines. None of them keeps state, and the reading methods return null instead of
 * throwing.
 */
package ru.dalvalia.android.utils;

import android.content.res.Resources;

import java.io.InputStream;
import java.util.Calendar;

public class FileNameUtils
{
	public static final String LINE_SEPARATOR = String.valueOf('\r') + String.valueOf('\n');
	
	/**
	 * Each field is zero-padded to two digits, giving yyyyMMdd, HHmmss, or both joined by '_'; a
	 * time of 9:07:03 gives 090703, and both flags false give an empty string.
	 */
	public static String getTimestamp(boolean includeDate, boolean includeTime)
	{
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		int y, m, d, h, M, s;
		if (includeDate)
		{
			y = cal.get(Calendar.YEAR);
			// Calendar months start at 0, hence the +1.
			m = cal.get(Calendar.MONTH) + 1;
			d = cal.get(Calendar.DAY_OF_MONTH);
			sb.append(y);
			if (m < 10)
				sb.append(0);
			sb.append(m);
			if (d < 10)
				sb.append(0);
			sb.append(d);
			if (includeTime)
				sb.append('_');
		}
		if (includeTime)
		{
			h = cal.get(Calendar.HOUR_OF_DAY);
			M = cal.get(Calendar.MINUTE);
			s = cal.get(Calendar.SECOND);
			if (h < 10)
				sb.append(0);
			sb.append(h);
			if (M < 10)
				sb.append(0);
			sb.append(M);
			if (s < 10)
				sb.append(0);
			sb.append(s);
		}
		return sb.toString();
	}
	
	/**
	 * A comma follows every value, including the last, so {1.5f, 2f} gives "1.5,2.0,"; null or
	 * empty input gives an empty string.
	 */
	public static String floatArrayToString(float[] values)
	{
		StringBuffer sb = new StringBuffer();
		if (values != null)
			for (float val : values)
			{
				sb.append(val);
				sb.append(",");
			}
		return sb.toString();
	}
	
	public static boolean arraysEqual(int[] a, int[] b)
	{
		// Starting from a == b makes two nulls give true and a single null give false; the loop
		// only runs when both arrays exist with equal length.
		boolean result = (a == b);
		if ((a != null)&&(b != null)&&(a.length == b.length))
		{
			result = true;
			int len = a.length;
			for (int i = 0; i < len; i++)
				if (a[i] != b[i])
				{
					result = false;
					break;
				}
		}
		return result;
	}
	
	/**
	 * The delimiter is a regular expression, and null or empty input returns null. Parsing stops
	 * at the first bad part and the later slots stay 0, so "1, x, 3" split on "," gives {1, 0, 0}.
	 */
	public static float[] parseFloats(String values, String delimiter)
	{
		float[] floats = null;
		if ((values == null)||(values.length() <= 0))
			return floats;
		String[] sVal = values.split(delimiter);
		floats = new float[sVal.length];
		try
		{
			for (int i = 0; i < sVal.length; i++)
				floats[i] = Float.parseFloat(sVal[i].trim());
		}
		catch (Exception ex)
		{
		}
		return floats;
	}
	
	/**
	 * When hasBOM is set, the first 3 bytes (a UTF-8 byte order mark) are skipped. Lines split on
	 * CRLF only, so LF-only text comes back as one line; any exception gives null.
	 */
	public static String[] readLines(Resources res, int resId, boolean hasBOM)
	{
		String[] result = null;
		try
		{
			InputStream inputStream = res.openRawResource(resId);
			String text = null;
			if (inputStream != null)
			{
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				if (hasBOM)
					text = new String(buffer, 3, buffer.length - 3, "UTF-8");
				else
					text = new String(buffer, 0, buffer.length, "UTF-8");
			}
			if ((text != null)&&(text.length() > 0))
				result = text.split(LINE_SEPARATOR);
		}
		catch (Exception ex)
		{
		}
		return result;
	}
	
	/**
	 * Reads like readLines but without splitting, and returns null on any exception.
	 */
	public static String readText(Resources res, int resId, boolean hasBOM)
	{
		String result = null;
		try
		{
			InputStream inputStream = res.openRawResource(resId);
			if (inputStream != null)
			{
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				if (hasBOM)
					result = new String(buffer, 3, buffer.length - 3, "UTF-8");
				else
					result = new String(buffer, 0, buffer.length, "UTF-8");
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}
}
