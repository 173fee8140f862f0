/*
 * Fetches a news item, made of a text file and an image, from two URLs at most once a day, and
 * holds the bytes in shared static fields. checkAndFetch starts a background NewsFetchTask, which
 * publishes both arrays on the main thread only when both downloads succeed. hasNewNews compares
 * the item's id with the last id stored in default shared preferences, and buildNewsDialog
 * consumes the bytes and saves that id. The text is UTF-8 after a 3-byte prefix and needs at least
 * seven CRLF lines: id, title, body, two button labels, and their two links.
 */
package ru.dalvalia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.dalvalia.android.collagefree.R;

public class NewsManager
{
	private static String textUrl = null;
	private static String imageUrl = null;
	private static byte[] newsText = null;
	private static byte[] newsImage = null;
	/**
	 * Non-null while a fetch runs, which blocks a second fetch until onDownloadDone clears it.
	 */
	private static NewsFetchTask fetchTask = null;
	
	/**
	 * Returns null unless both arrays are present. The text is cleared right after decoding and
	 * the image once it is shown, so one fetch yields at most one dialog.
	 */
	public static Dialog buildNewsDialog(final Activity activity)
	{
		Dialog dialog = null;
		if ((activity == null)||(newsText == null)||(newsImage == null))
			return dialog;
		int len = newsText.length;
		String[] lines = null;
		String txt = null;
		try
		{
			if (len > 4)
			{
				// Skips the same 3-byte prefix that hasNewNews skips.
				txt = new String(newsText, 3, newsText.length - 3, "utf-8");
				newsText = null;
				if ((txt != null)&&(txt.length() > 4))
					lines = txt.split("\r\n");
				if ((lines != null)&&(lines.length > 6))
				{
					// Header
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(lines[1].trim());
					// Save news id
					try
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
						if (prefs != null)
						{
							Editor peditor = prefs.edit();
							if (peditor != null)
							{
								// Storing the id makes hasNewNews report false for this item
								// afterwards. A non-numeric first line throws here and is logged,
								// and the dialog is still built.
								peditor.putInt("news_lastid", Integer.parseInt(lines[0]));
								peditor.commit();
							}
						}
					}
					catch (Throwable ex)
					{
						DebugLog.logError(ex);
					}
					// Layout
					LayoutInflater inflater = activity.getLayoutInflater();
					View view = inflater.inflate(R.layout.news_layout, null);
					// News text
					TextView textView = (TextView)view.findViewById(R.id.textNews);
					textView.setText(lines[2].trim());
					// News image
					try
					{
						ImageView imageView = (ImageView)view.findViewById(R.id.imageNews);
						Bitmap bitmap = BitmapFactory.decodeByteArray(newsImage, 0, newsImage.length);
						imageView.setImageBitmap(bitmap);
						newsImage = null;
					}
					catch (Throwable ex)
					{
						DebugLog.logError(ex);
					}
					// Buttons and their URLs
					final String btnPositive = lines[3].trim();
					final String btnNeutral = lines[4].trim();
					final String linkPositive = lines[5].trim();
					final String linkNeutral = lines[6].trim();
					if ((btnPositive.length() > 0)&&(linkPositive.length() > 0))
						builder.setPositiveButton(btnPositive,
							new DialogInterface.OnClickListener()
							{	
								public void onClick(DialogInterface dialog, int which)
								{
									SystemUtils.openUrl(activity, linkPositive);
									activity.finish();
								}
							});
					if ((btnNeutral.length() > 0)&&(linkNeutral.length() > 0))
						builder.setNeutralButton(btnNeutral,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									SystemUtils.openUrl(activity, linkNeutral);
									activity.finish();
								}
							});
					builder.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									activity.finish();
								}
							});
					builder.setView(view);
					dialog = builder.create();
				}
			}
		}
		catch (Throwable ex)
		{
			DebugLog.logError(ex);
		}
		return dialog;
	}
	
	public static void checkAndFetch(Context context, String textUrl, String imageUrl)
	{
		if ((context == null)||(fetchTask != null))
			return;
		NewsManager.textUrl = textUrl;
		NewsManager.imageUrl = imageUrl;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			long lastFetchDate = prefs.getLong("news_lastdate", 0);
			// 86400000 ms is 24 hours. Math.abs also triggers a fetch when the stored date is more
			// than a day ahead of the clock.
			if ((lastFetchDate == 0)||(Math.abs(System.currentTimeMillis() - lastFetchDate) > 86400000))
			{
				fetchTask = new NewsFetchTask(context);
				fetchTask.execute();
			}
		}
	}
	
	public static boolean hasNewNews(Context context)
	{
		if ((newsText == null)||(newsImage == null))
			return false;
		String txt = null;
		boolean result = false;
		try
		{
			txt = new String(newsText, 3, newsText.length - 3, "utf-8");
			// The id is the first line. Text of 4 or fewer characters, or text without a CRLF,
			// counts as id 0 and never reports news; a non-numeric line is caught and gives false.
			int id = (txt != null)&&(txt.length() > 4)&&(txt.indexOf("\r\n") != -1) ?
					Integer.parseInt(txt.substring(0, txt.indexOf("\r\n"))) :
					0;
			if (id != 0)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (prefs != null)
				{
					int last = prefs.getInt("news_lastid", 0);
					// Any id that differs from the stored one counts as new.
					result = (last == 0) || (last != id);
				}
			}
		}
		catch (Throwable ex)
		{
			DebugLog.logError(ex);
		}
		return result;
	}
	
	private static class NewsFetchTask extends AsyncTask<Void, Void, Boolean>
	{
		private Context context;
		private byte[] textBytes;
		private byte[] imageBytes;
		
		public NewsFetchTask(Context context)
		{
			super();
			this.context = context;
			// Clears earlier news so stale bytes are not used while this fetch runs.
			newsText = null;
			newsImage = null;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
		    return downloadNews(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			onDownloadDone(result);
		}
		
		@Override
		protected void onPreExecute()
		{
			newsText = null;
			newsImage = null;
		}
		
		protected void onDownloadDone(boolean result)
		{
			// Both arrays are published together or not at all. The fetch date is recorded even
			// after a failure, so a failed fetch is not retried for a day.
			if (result)
			{
				NewsManager.newsImage = imageBytes;
				NewsManager.newsText = textBytes;
			}
			imageBytes = null;
			textBytes = null;
			// Update last fetch date
			if (context != null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				if (prefs != null)
				{
					Editor peditor = prefs.edit();
					if (peditor != null)
					{
						peditor.putLong("news_lastdate", System.currentTimeMillis());
						peditor.commit();
					}
				}
			}
			// Clearing the task lets the next checkAndFetch start a new one.
			NewsManager.fetchTask = null;
		}
		
		protected boolean downloadNews(Void... params)
		{
			if ((imageUrl != null)&&(textUrl != null))
			{
				textBytes = download(textUrl, 512);
				// The image is requested only when the text has more than 4 bytes.
				if ((textBytes != null)&&(textBytes.length > 4))
					imageBytes = download(imageUrl, 512);
			}
			if ((textBytes == null)||(imageBytes == null)||(textBytes.length < 1)||(imageBytes.length < 1))
				return false;
			else
				return true;
		}
		
		/**
		 * Runs on the background thread and reads the response in bufferSize chunks until read
		 * returns 0 or less. The result is set only after the loop, so any error, including one
		 * partway through, is printed and gives null.
		 */
		public byte[] download(String fromUrl, int bufferSize)
		{
			byte[] result = null;
			URL url;
			try
			{
				url = new URL(fromUrl);
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if (conn != null)
				{
					conn.setRequestMethod("GET");
					conn.connect();
					InputStream is = conn.getInputStream();
					if (is != null)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						byte[] buf = new byte[bufferSize];
						int len = is.read(buf);
						while (len > 0)
						{
							baos.write(buf, 0, len);
							len = is.read(buf);
						}
						baos.flush();
						result = baos.toByteArray();
						baos.close();
						is.close();
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			return result;
		}
	}
}
