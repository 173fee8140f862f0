/*
 * Serves image rows to the app as a Robolectric content provider under the "media" authority,
 * backed by small PNG files that tests write. add() creates each file under root/bucket and gives
 * images the ids 1, 2, 3… in the order they are added, each taken one minute after the previous
 * one, so later images are newer. query lists the images newest first, keeps only the bucket or id
 * the selection asks for, and fills just the requested columns. openFile finds the image by the
 * last segment of its URI. The static list is shared by the provider and the tests, so install()
 * must run before add() in each setup.
 */
package ru.dalvalia.android.collage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's media store, the host's part: image rows over small image files the test writes,
 * answering the columns and selections the app's gallery asks for.
 */
public class FakeMediaStore extends ContentProvider {

	/**
	 * One listed image; its fields feed the columns that query answers and the file that openFile
	 * opens.
	 */
	static final class Image {
		long id, bucketId, dateTaken;
		String bucket;
		File file;
	}

	/**
	 * Static, so the list outlives a single test and is reached by both the provider instance and
	 * the test code.
	 */
	static final List<Image> images = new ArrayList<>();

	static void install() {
		// Clearing first restarts the ids at 1 and drops rows that an earlier test added.
		images.clear();
		Robolectric.setupContentProvider(FakeMediaStore.class, "media");
	}

	/** Writes a solid-colour image into the album's folder and lists it. */
	static Image add(File root, String bucket, long bucketId, int color) throws IOException {
		Image image = new Image();
		// Ids are 1-based positions in the list, so the first image after install() is id 1, the
		// second id 2.
		image.id = images.size() + 1;
		image.bucketId = bucketId;
		image.bucket = bucket;
		// Example: id 3 gives 1_600_000_180_000; a higher id always means a later date, which
		// query's newest-first sort relies on.
		image.dateTaken = 1_600_000_000_000L + image.id * 60_000L;
		File dir = new File(root, bucket);
		// The result is ignored because the folder already exists once a second image shares the
		// bucket.
		dir.mkdirs();
		image.file = new File(dir, "img" + image.id + ".png");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(image.file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		images.add(image);
		return image;
	}

	static Uri uriOf(Image image) {
		return Uri.parse("content://media/external/images/media/" + image.id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Thumbnail queries get the projection's columns but no rows.
		if (uri.getPath().contains("thumbnails"))
			return cursor;
		// On a null selection the matcher runs over an empty string and never finds an id, so no
		// id filtering happens.
		Matcher byId = Pattern.compile("_id\\s*=\\s*(\\d+)").matcher(selection == null ? "" : selection);
		List<Image> rows = new ArrayList<>(images);
		rows.sort((a, b) -> Long.compare(b.dateTaken, a.dateTaken));
		for (Image image : rows) {
			// The bucket filter compares the decimal bucket id with args[0], so the first
			// selection argument must hold the bucket id.
			if (selection != null && selection.contains("bucket_id") && !String.valueOf(image.bucketId).equals(args[0]))
				continue;
			// find(0) resets the matcher, which lets one matcher be reused for every row.
			if (byId.find(0) && Long.parseLong(byId.group(1)) != image.id)
				continue;
			Object[] row = new Object[projection.length];
			// Any column not listed below comes back null, and orientation is always 0.
			for (int i = 0; i < projection.length; i++)
				switch (projection[i]) {
					case "_id": row[i] = image.id; break;
					case "bucket_id": row[i] = image.bucketId; break;
					case "bucket_display_name": row[i] = image.bucket; break;
					case "datetaken": row[i] = image.dateTaken; break;
					case "_data": row[i] = image.file.getPath(); break;
					case "orientation": row[i] = 0; break;
					default: row[i] = null;
				}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
		for (Image image : images)
			if (uri.getLastPathSegment().equals(String.valueOf(image.id)))
				return ParcelFileDescriptor.open(image.file, ParcelFileDescriptor.MODE_READ_ONLY);
		throw new java.io.FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
