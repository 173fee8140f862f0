/*
 * Lists the device's image folders (buckets) from the media store, one row per bucket, and opens
 * the chosen bucket in ActivityBucketImages. setActivity must run first: it stores the gallery
 * activity and builds the adapter, which queries all images newest first and folds them into
 * BucketInfo entries. onCreateView then shows the list, or a centered message when there are no
 * buckets. Each row's view tag carries a BucketHolder, so clicks map back to a bucket id. Row
 * thumbnails go to the activity's thumbnail loader, and recycleThumbnails queues again those still
 * showing the placeholder.
 */
package ru.dalvalia.android.collage.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;

public class BucketsFragment extends Fragment {

	private ListView bucketList;
	private BucketAdapter adapter;
	private ActivityGallery activity;

	/**
	 * Reads the bucket id from a row's BucketHolder tag. Returns 0 for null views or views without
	 * such a tag, such as the spacers, and openBucket ignores an id of 0.
	 */
	public long getBucketId(View v) {
		if (v != null && v.getTag() != null && v.getTag() instanceof BucketHolder)
			return ((BucketHolder) v.getTag()).info.bucketId.longValue();
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// adapter stays null until setActivity runs, so calling onCreateView before it takes the
		// message branch, as having no images does.
		if (adapter != null && adapter.getCount() > 0) {
			bucketList = (ListView) inflater.inflate(R.layout.activity_gallery_buckets, container, false);

			// Transparent spacers as header and footer keep top and bottom padding of
			// gallery_list_view_padding; each needs its own view, as a view has one parent. Being
			// unselectable, the header shifts adapter positions by one, but clicks resolve through
			// the view tag, not the position.
			View pad = new View(activity);
			pad.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
					activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
			pad.setBackgroundColor(Color.TRANSPARENT);
			bucketList.addHeaderView(pad, null, false);
			View footer = new View(activity);
			footer.setLayoutParams(new ListView.LayoutParams(pad.getLayoutParams()));
			bucketList.addFooterView(footer, null, false);

			bucketList.setAdapter(adapter);
			bucketList.setOnItemClickListener(itemClickListener);

			return bucketList;
		} else {
			TextView text = new TextView(getActivity());
			text.setGravity(Gravity.CENTER);
			text.setText(R.string.caption_gallery_none_baskets);
			text.setTextColor(getResources().getColor(R.color.stamps_color));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			LinearLayout layer = new LinearLayout(getActivity());
			layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			layer.setGravity(Gravity.CENTER);
			layer.addView(text);
			return layer;
		}
	}

	/**
	 * Walks only the rows currently attached to the list; rows scrolled off screen get their
	 * thumbnails again when getView rebinds them.
	 */
	public void recycleThumbnails() {
		if (bucketList != null) {
			ImageView image;
			for (int i = 0, cnt = bucketList.getChildCount(); i < cnt; i++) {
				image = (ImageView) bucketList.getChildAt(i).findViewById(R.id.ImageBucket);
				// thumbnails still showing the placeholder are queued again
				if (image != null && image.getScaleType() == ScaleType.CENTER && activity.thumbnailLoader != null)
					activity.thumbnailLoader.enqueuePriority(image);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			openBucket(getBucketId(view));
		}
	};

	/**
	 * Starts the bucket screen with request code 1, passing the limits and the current selection
	 * from the other-apps page so that the selection carries over. selectedBucketId is recorded
	 * only after the activity has been started.
	 */
	public void openBucket(long bucketId) {
		if (bucketId != 0) {
			Intent intent = new Intent();
			intent.setClass(activity, ActivityBucketImages.class);
			intent.putExtra("BucketID", bucketId);
			intent.putExtra("MaxCount", activity.maxCount);
			intent.putExtra("SelectBgMode", activity.selectBgMode);
			activity.pages.otherAppsFragment.saveSelection(intent);
			activity.startActivityForResult(intent, 1);
			activity.selectedBucketId = bucketId;
		}
	}

	public void setActivity(ActivityGallery activity) {
		this.activity = activity;
		adapter = new BucketAdapter();
	}

	/**
	 * One bucket summary. name, path, date and firstItem come from the bucket's newest image;
	 * count is the number of its images.
	 */
	private class BucketInfo {
		Long bucketId;
		String name;
		String path;
		String date;
		int count;
		GalleryImage firstItem;
	}

	/**
	 * Row view cache stored as the row's tag; info links the row back to its bucket for clicks.
	 */
	private class BucketHolder {
		ImageView thumbView;
		TextView nameView;
		TextView countView;
		TextView pathView;
		TextView dateView;
		BucketInfo info;
	}

	private class BucketAdapter extends BaseAdapter {

		/**
		 * Buckets in the order they first appear in the query, which puts the bucket with the
		 * newest image first.
		 */
		public Vector<BucketInfo> buckets;
		private LayoutInflater inflater;

		public BucketAdapter() {
			buckets = new Vector<BucketInfo>();
			inflater = activity.getLayoutInflater();
			loadBuckets();
		}

		/**
		 * Rebuilds buckets from scratch in one pass over every image, sorted newest first. A
		 * linear search over the buckets found so far means the first row seen for a bucket
		 * defines its entry, and later rows only raise count. Any exception is logged and leaves
		 * the buckets built before it.
		 */
		public void loadBuckets() {
			try {
				buckets.clear();

				String[] projection = new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN,
						MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
				Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null,
						MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");

				if (cursor.moveToFirst()) {

					Long bucketId;
					int bucketIdColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int bucketItemIdColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int bucketNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int bucketPathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					int bucketDateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
					int bucketOrientationColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
					boolean addNew = false;

					do {
						bucketId = Long.valueOf(cursor.getLong(bucketIdColumn));
						addNew = true;
						Iterator<BucketInfo> it = buckets.iterator();
						while (it.hasNext()) {
							BucketInfo bi = it.next();
							// Long ids are compared with equals, since == on boxed Long compares
							// references.
							if (bi.bucketId.equals(bucketId)) {
								addNew = false;
								bi.count++;
								break;
							}
						}
						if (addNew) {
							BucketInfo bi = new BucketInfo();
							bi.bucketId = cursor.getLong(bucketIdColumn);
							bi.name = cursor.getString(bucketNameColumn);
							long time = cursor.getLong(bucketDateColumn);
							bi.date = dateFormat.format(new Date(time));
							bi.path = cursor.getString(bucketPathColumn);
							bi.count = 1;
							bi.firstItem = new GalleryImage();
							bi.firstItem.id = cursor.getLong(bucketItemIdColumn);
							bi.firstItem.orientation = cursor.getInt(bucketOrientationColumn);
							// cut the file name, then the bucket folder, leaving the parent path
							if (bi.path != null && bi.name != null) {
								// Example: path /sdcard/DCIM/Camera/img.jpg with name Camera
								// becomes /sdcard/DCIM/Camera, then /sdcard/DCIM. If the folder
								// does not end with the name, only the file name is cut.
								int num = bi.path.lastIndexOf(File.separatorChar);
								if (num > 0)
									bi.path = bi.path.substring(0, num);
								if (bi.path.endsWith(bi.name))
									bi.path = bi.path.substring(0, bi.path.length() - bi.name.length() - 1);
							}
							buckets.add(bi);
						}
					} while (cursor.moveToNext());
				}
			} catch (Throwable e) {
				DebugLog.logError(e);
			}
		}

		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, not bucket ids; clicks resolve the bucket through getBucketId
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BucketHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gallery_bucket, parent, false);
				holder = new BucketHolder();
				holder.nameView = (TextView) convertView.findViewById(R.id.TextBucketName);
				holder.countView = (TextView) convertView.findViewById(R.id.TextBucketCount);
				holder.pathView = (TextView) convertView.findViewById(R.id.TextBucketPath);
				holder.dateView = (TextView) convertView.findViewById(R.id.TextBucketDate);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.ImageBucket);
				convertView.setTag(holder);
			} else
				holder = (BucketHolder) convertView.getTag();

			BucketInfo info = (BucketInfo) getItem(position);
			holder.nameView.setText(info.name);
			holder.countView.setText(Integer.toString(info.count));
			holder.pathView.setText(info.path);
			holder.dateView.setText(info.date);
			// A recycled row may still show another bucket's thumbnail, so it is reset to the
			// placeholder with CENTER scale before the loader gets the view tagged with firstItem.
			// This is the state recycleThumbnails looks for.
			holder.thumbView.setImageResource(R.drawable.ic_gallery_empty);
			holder.thumbView.setScaleType(ScaleType.CENTER);
			holder.thumbView.setTag(info.firstItem);
			holder.info = info;

			if (activity.thumbnailLoader != null)
				activity.thumbnailLoader.enqueue(holder.thumbView);

			return convertView;
		}
	}
}
