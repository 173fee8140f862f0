/*
 * Asks the system media scanner to index one file. scan() connects, the connection callback scans
 * the path with a MIME type guessed from its extension, and the completion callback disconnects.
 */
package ru.dalvalia.android.utils.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
	private MediaScannerConnection connection;
	private String filePath;
	private String mimeType = "*/*";

	public MediaScanner(Context context, String file)
	{
		if ((file != null) && (file.length() > 3))
		{
			String lower = file.toLowerCase();
			if (lower.endsWith(".jpg"))
				mimeType = "image/jpeg";
			else if (lower.endsWith(".jpeg"))
				mimeType = "image/jpeg";
			else if (lower.endsWith(".png"))
				mimeType = "image/png";
		}
		filePath = file;
		connection = new MediaScannerConnection(context, this);
	}

	public void scan()
	{
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected()
	{
		connection.scanFile(filePath, mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		connection.disconnect();
		// The connection is cleared after the scan completes, so each instance serves a single
		// scan.
		connection = null;
	}
}
