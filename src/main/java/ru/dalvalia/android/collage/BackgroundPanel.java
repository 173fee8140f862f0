/*
 * Drives the editor's style panel, which lists text styles as a thumbnail gallery and applies the
 * tapped one to the selected text layer. Before the first change in a panel session the whole
 * project is serialized into popupValue; hidePanel(true) reloads that snapshot, while
 * hidePanel(false) keeps the edits and marks the project dirty. Taps copy the style into the layer
 * set's default style at once, then a SelectionTask applies it to the selected layer after a short
 * delay on the UI thread. Panel mode 3 and the snapshot survive activity recreation through
 * saveState and restoreState.
 */
package ru.dalvalia.android.collage;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collage.style.StyleManager;
import ru.dalvalia.android.collage.style.TextStyle;
import ru.dalvalia.android.collagefree.R;

public class BackgroundPanel {
	private ActivityEditor editor;
	private CollageProject project;
	public StyleManager thumbnails;
	
	public Button cogButton;
	public Gallery gallery;
    private GalleryAdapter adapter;
    public RelativeLayout selectPanel;
	public ImageView selectImage;
	
	public BackgroundPanel(ActivityEditor edt) {
		editor = edt;
		project = KDCollage.collageEngine;
        adapter = new GalleryAdapter();
        thumbnails = new StyleManager(editor);
        
        // Both default styles start as copies of style 0 when the project has none yet, so the
        // click listener and later text items always have a style to copy into.
        if (project.layerSet.textLayout == null) {
        	project.layerSet.textLayout = new TextStyle();
        	project.layerSet.textLayout.copyFrom(thumbnails.getStyle(0));
        }
        if (project.layerSet.stampLayout == null) {
        	project.layerSet.stampLayout = new TextStyle();
        	project.layerSet.stampLayout.copyFrom(thumbnails.getStyle(0));
        }
        
        cogButton = (Button)editor.findViewById(R.id.buttonCog);
        gallery = (Gallery)editor.findViewById(R.id.gallery_bg);
        selectPanel = (RelativeLayout)editor.findViewById(R.id.layoutSelectBkgnd);
		selectImage = (ImageView)editor.findViewById(R.id.ImageSelectGallery);
	}
	
	/**
	 * Serialized project taken before the first style change of the current panel session; null
	 * means nothing has been changed yet.
	 */
	private String popupValue = null;
	public void ensurePopupValue() {
		if (popupValue == null)
			popupValue = KDCollage.collageEngine.serializeProject();
	}

	public void restoreState(Bundle savedState) {
		if (savedState != null) {
			switch(savedState.getInt("PopupMode", -1)) {
			// popup mode 3 is this panel
			case 3:
				showPanel();
				// showPanel() clears popupValue, so the saved snapshot must be read back after
				// that call, not before.
				popupValue = null;
				if (savedState.containsKey("PopupValue"))
					popupValue = savedState.getString("PopupValue");
				break;
			}
		}
	}
	
	public void saveState(Bundle outState) {
		if (outState != null) {
			switch (editor.mode) {
			// popup mode 3 is this panel
			case 3:
				outState.putInt("PopupMode", 3);
				if (popupValue != null)
					outState.putString("PopupValue", popupValue);
				break;
			}
		}
	}

	public void showPanel() {
    	editor.mode = 3;
		// content larger than the surface
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null
				&& (KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth()
				|| KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight()))
			KDCollage.collageEngine.updateLayout(true);
		// Opening the panel starts a new session, so any old snapshot is dropped.
		popupValue = null;
		setupGallery(gallery);
		cogButton.setOnClickListener(styleClickListener);
		cogButton.setVisibility(View.VISIBLE);
		selectImage.setVisibility(View.VISIBLE);
		// The edit panel gets the hide animation only when it is on screen, which avoids animating
		// a view that is already hidden.
		if (editor.editLayout.isShown())
			editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
		editor.editLayout.setVisibility(View.INVISIBLE);
		selectPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		selectPanel.setVisibility(View.VISIBLE);
        editor.invalidateOptionsMenu();
        editor.getSupportActionBar().setTitle(R.string.title_editor_styles);
	}

	/**
	 * With save true the snapshot taken before the first change is loaded back and redrawn,
	 * undoing this session's style changes; with save false the changes stay and the project is
	 * flagged dirty.
	 */
	public void hidePanel(boolean save) {
    	editor.mode = -1;
		if (save)
			commitPopupValue();
		else
			KDCollage.collageEngine.dirty = true;
		popupValue = null;
		if (selectPanel.getVisibility() == View.VISIBLE) {
			selectPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
			selectPanel.setVisibility(View.INVISIBLE);
		}
		editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		editor.editLayout.setVisibility(View.VISIBLE);
		editor.invalidateOptionsMenu();
	}

	public void commitPopupValue() {
		if (popupValue != null) {
			KDCollage.collageEngine.loadProject(popupValue, -1.0f, true);
			KDCollage.collageEngine.redraw();
		}
		popupValue = null;
	}

	/**
	 * Gallery items are plain ImageViews tagged with the style they show; the item object and id
	 * are simply the position.
	 */
	public class GalleryAdapter extends BaseAdapter {
		int thumbnailSize;
		public GalleryAdapter() {
			// pre-read metrix
			Resources r = editor.getResources();
			if (r != null) {
				// Thumbnail side equals the editor bar height minus padding on both sides; 48
				// pixels is used only when resources are unavailable.
				thumbnailSize = r.getDimensionPixelSize(R.dimen.act_editor_height) -
						r.getDimensionPixelSize(R.dimen.gallery_padding_elements) * 2;
			}
			else
				thumbnailSize = 48;
		}
		
		public int getCount() {
			return thumbnails.getCount();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView result;
			if (convertView == null) {
				result = new ImageView(editor);
				result.setLayoutParams(new Gallery.LayoutParams(thumbnailSize, thumbnailSize));
			} else
				result = (ImageView) convertView;

			// Reference comparison on the tag skips re-rendering a recycled view that already
			// shows this style.
			if (result.getTag() != thumbnails.getStyle(position)) {
				result.setScaleType(ImageView.ScaleType.FIT_CENTER);
				result.setTag(thumbnails.getStyle(position));
				
				// The old bitmap is recycled only after the new one is set, so the view never
				// draws a recycled bitmap; the cast holds because this adapter sets every image
				// from a bitmap.
				Drawable drawable = result.getDrawable();
				result.setImageBitmap(thumbnails.renderPreview(position, KDCollage.collageEngine.getSelectedLayer()));
				if (drawable != null)
					((BitmapDrawable) drawable).getBitmap().recycle();
			}

			return result;
		}
	}

	public void setupGallery(Gallery gal) {
		gal.setAdapter(adapter);
		gal.setSelection(findSelectedIndex());
		gal.setOnItemClickListener(itemClickListener);
	}
	
    /**
     * Returns the position of the first gallery style equal to the selected text layer's style, or
     * 0 when nothing is selected, the layer is not text, or no style matches.
     */
    public int findSelectedIndex() {
		Shape item = KDCollage.collageEngine.getSelectedLayer();
		int result = 0;

		if (item != null) {
			// types 3 and 4 are text items
			if (item.type == 3 || item.type == 4) {
				TextItem t = (TextItem) item;
				TextStyle style = t.layout;

				if (style != null) {
					int count = thumbnails.getCount();
					for (int i = 0; i < count; i++) {
						if (thumbnails.getStyle(i).equals(style)) {
							result = i;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}

	private class SelectionTask extends AsyncTask<Integer, Object, Integer> {
		protected Integer doInBackground(Integer... index) {
			try {
				// The 240 ms pause runs off the UI thread; onPostExecute then applies the style on
				// the UI thread.
				Thread.sleep(240);
			} catch (Exception ex) {
			}

			return index[0];
		}

		protected void onPostExecute(Integer index) {
			Shape item = KDCollage.collageEngine.getSelectedLayer();
			// The selection may have changed during the delay; only text items (types 3 and 4)
			// take the style.
			if (item != null && (item.type == 3 || item.type == 4)) {
				TextItem text = (TextItem) item;

				text.layout.copyFrom(thumbnails.getStyle(index));
				text.reverseClip();

				KDCollage.collageEngine.redraw();
				KDCollage.collageEngine.refreshSelection();
			}
			
			// The view is invalidated even when no text layer is still selected.
			project.invalidateView();
		}
	}

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			Shape item = KDCollage.collageEngine.getSelectedLayer();
			// Type 3 items take textLayout and type 4 take stampLayout, so later items of that
			// kind get the chosen style.
			if (item != null && item.type == 3) {
				if (popupValue == null)
					ensurePopupValue();
				if (project.layerSet.textLayout != null)
					project.layerSet.textLayout.copyFrom(thumbnails.getStyle(position));
				// The style is applied to the selected layer only after SelectionTask's delay; the
				// layer set's default style changes at once.
				new SelectionTask().execute(new Integer[] {position});
			} else if (item != null && item.type == 4) {
				if (popupValue == null)
					ensurePopupValue();
				if (project.layerSet.stampLayout != null)
					project.layerSet.stampLayout.copyFrom(thumbnails.getStyle(position));
				new SelectionTask().execute(new Integer[] {position});
			}
		}
	};

	public View.OnClickListener styleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Shape item = KDCollage.collageEngine.getSelectedLayer();
			// The snapshot is taken before the style activity opens with request code 3, so its
			// edits can still be undone by hidePanel(true).
			if (item != null && (item.type == 3 || item.type == 4)) {
				if (popupValue == null)
					ensurePopupValue();
				Intent intent = new Intent();
				intent.setClass(editor, ActivityTextStyle.class);
				editor.startActivityForResult(intent, 3);
			}
		}
	};
	
	/**
	 * The gallery is rebound only while a layer is selected, which also moves the selection to
	 * that layer's current style.
	 */
	public void refreshGallery() {
		Shape item = KDCollage.collageEngine.getSelectedLayer();
		if (item != null)
			setupGallery(gallery);
	}
}
