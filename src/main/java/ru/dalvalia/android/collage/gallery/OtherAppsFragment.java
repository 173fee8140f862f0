/*
 * Lists every activity that answers an image GET_CONTENT intent, launches the one tapped, and
 * keeps the strip of images picked so far. Picked images live as slot views in SelectedHolder's
 * container, each ImageView tagged with a copy of its GalleryImage. While the view does not exist
 * yet, they are kept as serialized strings in pendingSelection and applied in onCreateView.
 * getSelection, setSelection, saveSelection and restoreSelection move this list through intents as
 * the SelectedList string array, and getSelectedPaths resolves it to file paths. setActivity must
 * be called before onCreateView, since the adapter and the holder both read the activity.
 */
package ru.dalvalia.android.collage.gallery;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.ImageItem;
import ru.dalvalia.android.utils.SystemUtils;

public final class OtherAppsFragment extends Fragment {

	/**
	 * Created in setActivity, which queries the package manager once, so apps installed later are
	 * not listed until a new adapter is built.
	 */
	private AppsAdapter appsAdapter;
	/**
	 * Null until onCreateView. Whether it is null decides whether the selection methods act on the
	 * views or on pendingSelection.
	 */
	private SelectedHolder selectedHolder;
	private ActivityGallery activity;
	/**
	 * Serialized GalleryImage entries held while selectedHolder is null; cleared once they have
	 * been applied to the views.
	 */
	private String[] pendingSelection;

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// the list has a header view, so positions are shifted by one
			if (appsAdapter != null)
				appsAdapter.launchApp(position - 1);
		}
	};

	/**
	 * Resolves each selected image to a path. Entries with an id are queried again from the media
	 * store; entries with id 0 go through importUri with their stored path. Array slots stay null
	 * where the tag is missing or the lookup returns null. The whole result is null when there is
	 * neither a view nor a pending list.
	 */
	public String[] getSelectedPaths() {
		if (selectedHolder != null) {
			String[] res = new String[selectedHolder.container.getChildCount()];
			GalleryImage fi;
			for (int i = 0; i < res.length; i++) {
				fi = (GalleryImage) ((ImageView) selectedHolder.container.getChildAt(i).findViewById(R.id.ImageViewSelected)).getTag();
				if (fi != null) {
					if (fi.id != 0)
						fi = GalleryImage.queryById(activity, fi.id);
					else
						fi = GalleryImage.importUri(activity, fi.path);
					if (fi != null)
						res[i] = fi.path;
				}
			}
			return res;
		} else if (pendingSelection != null) {
			// Each entry is parsed into a new GalleryImage, since queryById or importUri may
			// replace fi with another object or null.
			String[] res = new String[pendingSelection.length];
			for (int i = 0; i < res.length; i++) {
				GalleryImage fi = new GalleryImage();
				GalleryImage.parse(fi, pendingSelection[i]);
				if (fi.id != 0)
					fi = GalleryImage.queryById(activity, fi.id);
				else
					fi = GalleryImage.importUri(activity, fi.path);
				if (fi != null)
					res[i] = fi.path;
			}
			return res;
		}
		return null;
	}

	public void recycleSelectedThumbnails() {
		if (selectedHolder != null && selectedHolder.container != null) {
			ImageView image;
			for (int i = 0, cnt = selectedHolder.container.getChildCount(); i < cnt; i++) {
				image = (ImageView) selectedHolder.container.getChildAt(i).findViewById(R.id.ImageViewSelected);
				if (image != null && image.getScaleType() == ScaleType.CENTER && activity.thumbnailLoader != null)
					activity.thumbnailLoader.enqueuePriority(image);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_gallery_others, container, false);
		ListView appsList = (ListView) view.findViewById(R.id.ListViewOtherApps);

		View pad = new View(activity);
		pad.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.gallery_list_view_padding)));
		pad.setBackgroundColor(Color.TRANSPARENT);
		appsList.addHeaderView(pad, null, false);
		// The footer needs a view of its own, as a view has one parent.
		View footer = new View(activity);
		footer.setLayoutParams(new ListView.LayoutParams(pad.getLayoutParams()));
		appsList.addFooterView(footer, null, false);

		appsList.setAdapter(appsAdapter);
		appsList.setOnItemClickListener(itemClickListener);
		selectedHolder = new SelectedHolder(view);

		// Picks made before the view existed are replayed into the new holder, then dropped so
		// they are not added twice.
		if (pendingSelection != null) {
			setSelection(pendingSelection);
			pendingSelection = null;
		}

		return view;
	}

	/**
	 * Adds the image returned by a picker app. A content URI with a numeric last segment is looked
	 * up by id. Otherwise parseId throws or yields 0, and the raw URI string becomes the path,
	 * with the orientation read from it. Without a view, the entry is appended to
	 * pendingSelection, which grows the array by one.
	 */
	public void addPickedImage(Intent data) {
		if (data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				long itemId = 0;
				try {
					itemId = ContentUris.parseId(uri);
				} catch (Throwable e) {
					DebugLog.logError(e);
				}
				GalleryImage fi;
				if (itemId != 0)
					fi = GalleryImage.queryById(activity, itemId);
				else {
					fi = new GalleryImage();
					fi.path = uri.toString();
					fi.orientation = ImageItem.readOrientation(fi.path);
				}
				if (selectedHolder != null)
					selectedHolder.addItem(fi, true);
				else if (pendingSelection != null) {
					String[] newList = new String[pendingSelection.length + 1];
					System.arraycopy(pendingSelection, 0, newList, 0, pendingSelection.length);
					newList[newList.length - 1] = GalleryImage.serialize(fi);
					pendingSelection = newList;
				} else {
					pendingSelection = new String[1];
					pendingSelection[0] = GalleryImage.serialize(fi);
				}
			}
		}
	}

	public void setActivity(ActivityGallery activity) {
		this.activity = activity;
		appsAdapter = new AppsAdapter();
	}

	/**
	 * Replaces the current selection; null or empty input leaves it unchanged.
	 */
	public void setSelection(String[] items) {
		if (items != null && items.length > 0) {
			if (selectedHolder != null) {
				selectedHolder.clear();
				// One GalleryImage is reused for parsing, because addItem copies it into its own
				// object before tagging the slot.
				GalleryImage fi = new GalleryImage();
				for (int i = 0, lim = items.length - 1; i <= lim; i++) {
					GalleryImage.parse(fi, items[i]);
					// Only the last item triggers the scroll to the end, so the strip scrolls once
					// per batch.
					selectedHolder.addItem(fi, i == lim);
				}
			} else {
				pendingSelection = new String[items.length];
				for (int i = 0; i < pendingSelection.length; i++)
					pendingSelection[i] = new String(items[i]);
			}
		}
	}

	/**
	 * Serializes the tagged GalleryImage of each slot in display order; slots without a tag stay
	 * null. Without a view, it returns a copy of pendingSelection, or null when there is none.
	 */
	public String[] getSelection() {
		GalleryImage fi;
		if (selectedHolder != null) {
			String[] res = new String[selectedHolder.container.getChildCount()];
			for (int i = 0; i < res.length; i++) {
				fi = (GalleryImage) ((ImageView) selectedHolder.container.getChildAt(i).findViewById(R.id.ImageViewSelected)).getTag();
				if (fi != null)
					res[i] = GalleryImage.serialize(fi);
			}
			return res;
		} else if (pendingSelection != null) {
			String[] res = new String[pendingSelection.length];
			for (int i = 0; i < res.length; i++)
				res[i] = new String(pendingSelection[i]);
			return res;
		}
		return null;
	}

	public void restoreSelection(Intent data) {
		if (data != null && data.hasExtra("SelectedList"))
			setSelection(data.getStringArrayExtra("SelectedList"));
	}

	/**
	 * Stores getSelection under SelectedList, the key restoreSelection reads back; a null
	 * selection is stored as null.
	 */
	public void saveSelection(Intent data) {
		if (data != null)
			data.putExtra("SelectedList", getSelection());
	}

	private class AppsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Stays null if the package manager was unavailable.
		 */
		private List<ResolveInfo> apps;
		private PackageManager packageManager;
		private boolean lightText;
		private long lastToastTime = 0L;

		public AppsAdapter() {
			inflater = activity.getLayoutInflater();
			packageManager = activity.getPackageManager();
			if (packageManager != null) {
				Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
				pickIntent.setType("image/*");
				apps = packageManager.queryIntentActivities(pickIntent, 0);
			}
			// On API levels above 11 the row layout's own text color is kept; on older versions
			// the labels are set to primary_text_light.
			lightText = Build.VERSION.SDK_INT > 11;
		}

		/**
		 * maxCount 0 means no limit. Otherwise a picker opens only while fewer images than
		 * maxCount are selected; with maxCount 3 and three slots, the toast is shown instead. The
		 * intent targets the tapped app's exact activity and uses request code 2, distinct from
		 * the 1 used by BucketsFragment.openBucket.
		 */
		public void launchApp(int position) {
			if (position >= 0 && position < apps.size()) {
				if (activity.maxCount == 0 || selectedHolder.container.getChildCount() < activity.maxCount) {
					ResolveInfo info = apps.get(position);
					if (info != null && info.activityInfo != null) {
						Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
						pickIntent.setType("image/*");
						pickIntent.setPackage(info.activityInfo.packageName);
						pickIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						activity.startActivityForResult(pickIntent, 2);
					}
				} else {
					// limit reached: show the warning at most once per 2.5 seconds
					if (System.currentTimeMillis() - lastToastTime > 2500) {
						lastToastTime = System.currentTimeMillis();
						String msg = String.format(getString(R.string.msg_gallery_max_count), activity.maxCount);
						SystemUtils.showToast(activity, Html.fromHtml(msg), Toast.LENGTH_SHORT);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return apps != null ? apps.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from apps directly, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_gallery_apps, parent, false);
				holder = new AppViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.ImageViewAppIcon);
				holder.label = (TextView) convertView.findViewById(R.id.TextViewAppName);
				if (!lightText)
					holder.label.setTextColor(getResources().getColor(android.R.color.primary_text_light));
				convertView.setTag(holder);
			} else
				holder = (AppViewHolder) convertView.getTag();
			// loadLabel and loadIcon call the package manager on every bind; nothing is cached.
			holder.label.setText(apps.get(position).loadLabel(packageManager));
			holder.icon.setImageDrawable(apps.get(position).loadIcon(packageManager));
			return convertView;
		}

		private class AppViewHolder {
			ImageView icon;
			TextView label;
		}
	}

	/**
	 * Binds the selected-images strip: a horizontal scroll holding the slot views, an empty-state
	 * text shown in its place, and a count caption.
	 */
	private class SelectedHolder {

		public LinearLayout container;
		public TextView emptyText;
		public TextView countText;
		public HorizontalScrollView scroll;
		private LayoutInflater inflater;

		/**
		 * When activity is null, every field stays null.
		 */
		public SelectedHolder(View parent) {
			if (activity != null) {
				inflater = activity.getLayoutInflater();
				container = (LinearLayout) parent.findViewById(R.id.LayoutSelectedList1);
				scroll = (HorizontalScrollView) parent.findViewById(R.id.ScrollSelectedList1);
				emptyText = (TextView) parent.findViewById(R.id.TextViewNoSelected1);
				countText = (TextView) parent.findViewById(R.id.TextViewBucketSelect1);
				// With a single-image limit the slot is hidden, since adding one image finishes
				// the selection at once.
				if (activity.maxCount == 1)
					hideSlot(parent);
				updatePanel(true);
			}
		}

		/**
		 * Drops the image drawables of all slots before removing them, then shows the empty state.
		 */
		public void clear() {
			if (container != null) {
				ImageView image;
				for (int i = 0, cnt = container.getChildCount(); i < cnt; i++) {
					image = (ImageView) container.getChildAt(i).findViewById(R.id.ImageViewSelected);
					if (image != null)
						image.setImageDrawable(null);
				}
				container.removeAllViews();
				updatePanel(true);
			}
		}

		public void hideSlot(View parent) {
			// Zero-size layout params collapse the slot, so being INVISIBLE takes no space.
			View slot = parent.findViewById(R.id.LayoutSelected1);
			if (slot != null) {
				slot.setVisibility(View.INVISIBLE);
				slot.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
		}

		public void addItem(GalleryImage fi, boolean lastItem) {
			if (fi != null) {
				// The copy lets callers reuse fi, as setSelection does, without changing the
				// tagged slot.
				GalleryImage fi2 = new GalleryImage();
				GalleryImage.copy(fi2, fi);
				View slot = inflater.inflate(R.layout.item_gallery_selected, container, false);
				ImageView image = (ImageView) slot.findViewById(R.id.ImageViewSelected);
				image.setImageResource(R.drawable.ic_gallery_empty);
				image.setScaleType(ScaleType.CENTER);
				image.setTag(fi2);
				Button button = (Button) slot.findViewById(R.id.ButtonCloseSelected);
				// The button's tag points to its slot, so removeListener knows which view to
				// remove.
				button.setTag(slot);
				button.setOnClickListener(removeListener);
				container.addView(slot);
				updatePanel(false);
				if (activity.thumbnailLoader != null)
					activity.thumbnailLoader.enqueuePriority(image);
				// In single-image mode the first image added ends the selection. Otherwise the
				// scroll is posted so it runs after the new slot is laid out.
				if (activity.maxCount == 1)
					activity.finishSelection();
				else if (lastItem)
					scroll.post(new Runnable() {
						@Override
						public void run() {
							scroll.fullScroll(View.FOCUS_RIGHT);
						}
					});
			}
		}

		/**
		 * Swaps the empty text and the scroll strip by giving the hidden one zero size and the
		 * shown one full width at gallery_bottom_panel_size height. The visibility checks skip the
		 * swap when the panel is already in the requested state. The caption always updates:
		 * caption_gallery_count_1 gets maxCount, and caption_gallery_count_2 gets the slot count
		 * and maxCount, for example 2 and 5.
		 */
		public void updatePanel(boolean isEmpty) {
			if (!isEmpty && emptyText.getVisibility() != View.INVISIBLE) {
				emptyText.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				emptyText.setVisibility(View.INVISIBLE);
				scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(
						R.dimen.gallery_bottom_panel_size)));
				scroll.setVisibility(View.VISIBLE);
			} else if (isEmpty && emptyText.getVisibility() != View.VISIBLE) {
				scroll.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
				scroll.setVisibility(View.INVISIBLE);
				emptyText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						getResources().getDimensionPixelSize(R.dimen.gallery_bottom_panel_size)));
				emptyText.setVisibility(View.VISIBLE);
			}
			if (isEmpty) {
				countText.setText(String.format(activity.getString(R.string.caption_gallery_count_1), activity.maxCount));
			} else {
				countText.setText(String.format(activity.getString(R.string.caption_gallery_count_2), container.getChildCount(),
						activity.maxCount));
			}
		}

		public View.OnClickListener removeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drawables are cleared before the slot is removed, as in clear; the panel turns
				// empty when the last slot goes.
				if (v != null && v.getTag() != null) {
					View slot = (View) v.getTag();
					if (slot != null) {
						((ImageView) slot.findViewById(R.id.ImageViewSelected)).setImageDrawable(null);
						container.removeView(slot);
						updatePanel(container.getChildCount() < 1);
					}
				}
			}
		};
	}
}
