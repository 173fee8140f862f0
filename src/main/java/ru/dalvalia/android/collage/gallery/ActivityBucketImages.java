/*
 * One album of the built-in gallery as a grid of thumbnails. Tapped images are added to the
 * selection it was given, which goes back as "SelectedList" (GalleryImage.serialize strings).
 */
package ru.dalvalia.android.collage.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.SystemUtils;

/**
 * Loads one album's images once in onCreate and shows them through the anonymous adapter. Picks
 * are kept as serialized strings in selected. The thumbnail loader exists only between onResume
 * and onPause.
 */
public class ActivityBucketImages extends AppCompatActivity {

	/**
	 * 0, the default when the extra is missing, means no limit; pickImage checks this before each
	 * add.
	 */
	private int maxCount;
	private ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
	/**
	 * Serialized images in pick order, starting with whatever the caller passed in. A repeated tap
	 * on the same image adds the same string again.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	/**
	 * Null before onResume and after onPause; getView then sets the placeholder but queues
	 * nothing.
	 */
	private ThumbnailLoader thumbnailLoader;
	private MenuItem doneItem;

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A null convertView means the grid has no cell to reuse, so a fresh one is inflated.
			ImageView cell = (ImageView) convertView;
			if (cell == null)
				cell = (ImageView) getLayoutInflater().inflate(R.layout.item_bucket_image, parent, false);
			// A cell already tagged with this image keeps its drawable. Only a cell that now shows
			// another image is reset and queued below.
			GalleryImage fi = images.get(position);
			// The loader reads the image from the tag, so the tag is set before the view is queued.
			if (cell.getTag() != fi) {
				cell.setTag(fi);
				cell.setImageResource(R.drawable.ic_gallery_empty);
				cell.setScaleType(ImageView.ScaleType.CENTER);
				if (thumbnailLoader != null)
					thumbnailLoader.enqueue(cell);
			}
			// The highlight is recomputed on every bind by searching the strings, so
			// notifyDataSetChanged after a pick is enough to show it.
			cell.setSelected(selected.contains(GalleryImage.serialize(fi)));
			return cell;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bucket_images);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		maxCount = intent.getIntExtra("MaxCount", 0);
		// Earlier picks count toward MaxCount and go back in the result.
		String[] earlier = intent.getStringArrayExtra("SelectedList");
		if (earlier != null)
			selected.addAll(Arrays.asList(earlier));
		Cursor cursor = null;
		try {
			// Selects only rows whose bucket_id equals the BucketID extra, newest first; a missing
			// extra queries bucket 0. The loop reads columns by index in this order: _id,
			// orientation, _data.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { "_id", "orientation", "_data" }, "bucket_id = ?",
					new String[] { Long.toString(intent.getLongExtra("BucketID", 0)) }, "datetaken DESC");
			// A null cursor leaves images empty.
			while (cursor != null && cursor.moveToNext()) {
				GalleryImage fi = new GalleryImage();
				fi.id = cursor.getLong(0);
				fi.orientation = cursor.getInt(1);
				fi.path = cursor.getString(2);
				images.add(fi);
			}
		} catch (Throwable e) {
			// Any failure is only logged, and the grid shows whatever rows were read before it.
			DebugLog.logError(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		GridView grid = (GridView) findViewById(R.id.gridBucketImages);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's ids are positions, so position indexes images directly.
				pickImage(images.get(position));
			}
		});
	}

	/**
	 * Adds the image unless MaxCount is reached; with MaxCount 1 the pick ends the screen.
	 */
	private void pickImage(GalleryImage fi) {
		// Example: with MaxCount 3 and 3 already selected, only the toast is shown; MaxCount 0
		// never stops a pick.
		if (maxCount != 0 && selected.size() >= maxCount) {
			String msg = String.format(getString(R.string.msg_gallery_max_count), maxCount);
			SystemUtils.showToast(this, Html.fromHtml(msg), Toast.LENGTH_SHORT);
			return;
		}
		selected.add(GalleryImage.serialize(fi));
		// Rebinds the grid so the tapped cell shows as selected.
		adapter.notifyDataSetChanged();
		if (maxCount == 1)
			returnSelection();
	}

	private void returnSelection() {
		Intent result = new Intent();
		// The whole list goes back, including the caller's earlier picks, under the key it came in
		// under.
		result.putExtra("SelectedList", selected.toArray(new String[selected.size()]));
		// RESULT_OK is set even when nothing is selected.
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new loader on each resume, because an AsyncTask runs only once and the last one was
		// cancelled.
		thumbnailLoader = new ThumbnailLoader(this);
		thumbnailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Makes the grid rebind its cells now that a loader exists.
		adapter.notifyDataSetInvalidated();
	}

	@Override
	protected void onPause() {
		if (thumbnailLoader != null) {
			thumbnailLoader.cancel(true);
			thumbnailLoader = null;
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the selection with RESULT_OK rather than cancelling, so picks made here are
		// kept.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnSelection();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept in a field so onOptionsItemSelected can match it by identity.
		doneItem = menu.add(R.string.action_text_done);
		doneItem.setIcon(R.drawable.ic_action_done);
		MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done and the up arrow both return the selection, as Back does.
		if (item == doneItem || item.getItemId() == android.R.id.home)
			returnSelection();
		// Every item is reported as handled.
		return true;
	}
}
