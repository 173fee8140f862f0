/*
 * Runs the editor's background picker. It is a bottom panel whose gallery shows one of three
 * palettes (solid colours, gradients or textures), chosen by showMode, and a tapped item is
 * applied to the border painter's shaders. The first tap in a session snapshots the shader fields
 * as XML into popupValue, so hidePanel(true) can cancel a waiting pick and restore that snapshot.
 * Each tap starts an ApplyBackgroundTask that waits on a worker thread, then writes the item on
 * the UI thread, moves the adapter's highlight and redraws. saveState and restoreState carry the
 * shown palette and the snapshot across a Bundle, tagged with PopupMode 0.
 */
package ru.dalvalia.android.collage;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.view.RoundImageView;
import ru.dalvalia.xml.XmlDocument;

public class CollageBackgroundPanel
{
	/**
	 * Solid palette entries as packed int colours, indexed by gallery position; an entry equal to
	 * shaders.color is shown as selected.
	 */
	private final int[] solidColors = {
		-1, -16777216, -13388315, -5609780, -6697984, -17613, -48060, -2500135, // 1-8
		-5723992, -11250604, -14277082, -6094848, -65536, -43776, -29696, -23808, // 9-16
		-25009, -12439, -256, -107, -3342545, -7667968, -16727803, -16017354, // 17-24
		-16752098, -16758223, -10431616, -9708289, -16741633, -16750849, -16761157, -16766287, // 25-32
		-12451712, -10747726, -6408449, -4325145, -3538782, -49447, -53388, -37999, -29256, // 33-41
		-8820409, -9948416, -13034496 }; // 42-44
	/**
	 * Each row is the colour list of one gradient and has at least two entries; a row is compared
	 * element by element with shaders.colors to find the selected item.
	 */
	private final int[][] gradientColors = {
		{ -65536, -65281, -16776961, -16711681, -16711936, -256, -65536 }, // 1
		{ -2696257, -65560 }, // 2
		{ -536182, -3568043 }, // 3
		{ -11576489, -13484486 }, // 4
		{ -10855594, -9736857 }, // 5
		{ -10826504, -16737844 }, // 6
		{ -4095264, -6736948 }, // 7
		{ -4787712, -10053376 }, // 8
		{ -48060, -3407872 }, // 9
		{ -7855360, -36352, -13312 }, // 10
		{ -1113988, -41551 }, // 11
		{ -34089, -284959, -268036 }, // 12
		{ -14527863, -11500365, -5647904 }, // 13
		{ -14186569, -14315571 }, // 14
		{ -16733728, -8659459 }, // 15
		{ -7816497, -6173989, -5188381 }, // 16
		{ -8658147, -3539152 }, // 17
		{ -4858327, -3217557, -524313 }, // 18
		{ -6896273, -5645440 }, // 19
		{ -13073867, -6571184, -3481961 }, // 20
		{ -120, -69 }, // 21
		{ -1208297, -470966, -596299 }, // 22
		{ -551907, -476343 }, // 23
		{ -3696624, -1394387 }, // 24
		{ -269667, -209587, -477952, -201536 }, // 25
		{ -9633767, -5700823 }, // 26
		{ -4165809, -7589104 }, // 27
		{ -854538, -3614756 }, // 28
		{ -2631958, -3882518 }, // 29
		{ -1052689, -2368549, -3026479, -2302756 }, // 30
		{ -5068406, -3291229 } }; // 31
	/**
	 * Texture resources loaded when an item is picked. textureIds, texturePreviewIds and
	 * textureScales are all read with the same gallery position, so an entry added to one must go
	 * at the same index in the other two.
	 */
	private final int[] textureIds = {
		R.drawable.pattern_016, R.drawable.pattern_017, R.drawable.pattern_018,
		R.drawable.pattern_019, R.drawable.pattern_020, R.drawable.pattern_021,
		R.drawable.pattern_022, R.drawable.pattern_023, R.drawable.pattern_024,
		R.drawable.pattern_025, R.drawable.pattern_026, R.drawable.pattern_027,
		R.drawable.pattern_028, R.drawable.pattern_029, R.drawable.pattern_030,
		R.drawable.pattern_031, R.drawable.pattern_032, R.drawable.pattern_033,
		R.drawable.pattern_034, R.drawable.pattern_035, R.drawable.pattern_036,
		R.drawable.pattern_037, R.drawable.pattern_038, R.drawable.pattern_039,
		R.drawable.pattern_040, R.drawable.pattern_041, R.drawable.pattern_042,
		R.drawable.pattern_043, R.drawable.pattern_044, R.drawable.pattern_045,
		R.drawable.spec_pattern_4_01, R.drawable.spec_pattern_4_02, R.drawable.spec_pattern_4_03,
		R.drawable.spec_pattern_4_04, R.drawable.spec_pattern_4_05, R.drawable.spec_pattern_4_06,
		R.drawable.spec_pattern_4_07, R.drawable.spec_pattern_4_08, R.drawable.spec_pattern_4_09,
		R.drawable.spec_pattern_4_10, R.drawable.spec_pattern_4_11,
		R.drawable.spec_pattern_2_01, R.drawable.spec_pattern_2_02, R.drawable.spec_pattern_2_03,
		R.drawable.spec_pattern_2_04, R.drawable.spec_pattern_2_05, R.drawable.spec_pattern_2_06,
		
		R.drawable.pattern_001, R.drawable.pattern_002, R.drawable.pattern_003,
		R.drawable.pattern_004, R.drawable.pattern_005, R.drawable.pattern_006,
		R.drawable.pattern_007, R.drawable.pattern_008, R.drawable.pattern_009,
		R.drawable.pattern_010, R.drawable.pattern_011, R.drawable.pattern_012,
		R.drawable.pattern_013, R.drawable.pattern_014, R.drawable.pattern_015,
		R.drawable.spec_pattern_3_01, R.drawable.spec_pattern_3_02, R.drawable.spec_pattern_3_03,
		R.drawable.spec_pattern_3_04, R.drawable.spec_pattern_3_05, R.drawable.spec_pattern_3_06,
		R.drawable.spec_pattern_3_07, R.drawable.spec_pattern_3_08, R.drawable.spec_pattern_3_09,
		R.drawable.spec_pattern_3_10, R.drawable.spec_pattern_3_11, R.drawable.spec_pattern_3_12,
		R.drawable.spec_pattern_1_01
	};
	/**
	 * Images shown only in the gallery; the pick itself loads the entry at the same index in
	 * textureIds.
	 */
	private final int[] texturePreviewIds = {
		R.drawable.pattern_016_preview, R.drawable.pattern_017_preview,
		R.drawable.pattern_018_preview, R.drawable.pattern_019_preview,
		R.drawable.pattern_020_preview, R.drawable.pattern_021_preview, 
		R.drawable.pattern_022_preview, R.drawable.pattern_023_preview,
		R.drawable.pattern_024_preview, R.drawable.pattern_025_preview,
		R.drawable.pattern_026_preview, R.drawable.pattern_027_preview,
		R.drawable.pattern_028_preview, R.drawable.pattern_029_preview,
		R.drawable.pattern_030_preview, R.drawable.pattern_031_preview,
		R.drawable.pattern_032_preview, R.drawable.pattern_033_preview,
		R.drawable.pattern_034_preview, R.drawable.pattern_035_preview,
		R.drawable.pattern_036_preview, R.drawable.pattern_037_preview, 
		R.drawable.pattern_038_preview, R.drawable.pattern_039_preview,
		R.drawable.pattern_040_preview, R.drawable.pattern_041_preview,
		R.drawable.pattern_042_preview, R.drawable.pattern_043_preview,
		R.drawable.pattern_044_preview, R.drawable.pattern_045_preview,
		R.drawable.spec_pattern_4_01_preview, R.drawable.spec_pattern_4_02_preview,
        R.drawable.spec_pattern_4_03_preview, R.drawable.spec_pattern_4_04_preview, 
        R.drawable.spec_pattern_4_05_preview, R.drawable.spec_pattern_4_06_preview,
        R.drawable.spec_pattern_4_07_preview, R.drawable.spec_pattern_4_08_preview,
        R.drawable.spec_pattern_4_09_preview, R.drawable.spec_pattern_4_10_preview,
        R.drawable.spec_pattern_4_11_preview,
        R.drawable.spec_pattern_2_01_preview, R.drawable.spec_pattern_2_02_preview, 
        R.drawable.spec_pattern_2_03_preview, R.drawable.spec_pattern_2_04_preview,
        R.drawable.spec_pattern_2_05_preview, R.drawable.spec_pattern_2_06_preview,
		
		R.drawable.pattern_01_preview, R.drawable.pattern_02_preview, 
		R.drawable.pattern_03_preview, R.drawable.pattern_04_preview,
		R.drawable.pattern_05_preview, R.drawable.pattern_06_preview,
		R.drawable.pattern_07_preview, R.drawable.pattern_08_preview,
		R.drawable.pattern_09_preview, R.drawable.pattern_10_preview,
		R.drawable.pattern_11_preview, R.drawable.pattern_12_preview,
		R.drawable.pattern_13_preview, R.drawable.pattern_14_preview,
		R.drawable.pattern_15_preview, R.drawable.spec_pattern_3_01_preview,
        R.drawable.spec_pattern_3_02_preview, R.drawable.spec_pattern_3_03_preview,
        R.drawable.spec_pattern_3_04_preview, R.drawable.spec_pattern_3_05_preview,
        R.drawable.spec_pattern_3_06_preview, R.drawable.spec_pattern_3_07_preview,
        R.drawable.spec_pattern_3_08_preview, R.drawable.spec_pattern_3_09_preview,
        R.drawable.spec_pattern_3_10_preview, R.drawable.spec_pattern_3_11_preview,
        R.drawable.spec_pattern_3_12_preview,
        R.drawable.spec_pattern_1_01_preview
	};
	/**
	 * Stored into shaders.textureScale together with the texture at the same index.
	 */
	private final float[] textureScales = {
		1.5f, 1f, 1.5f, 1.5f, 2f, 1f, 1.5f, 0.8f, 1f, 1f, 0.8f, 1.5f, 1f, 1.8f, 1.5f, 1.5f,
		1.5f, 1.5f, 1.5f, 1f, 1.2f, 1.5f, 0.8f, 1.5f, 0.62f, 1.8f, 1f, 1.2f, 1.2f, 1f, 1.2f,
		1.2f, 1f, 1.4f, 1.5f, 1.5f, 2f, 2f,
		1.5f, 1.5f, 1.5f, 2f, 1.5f, 2f, 2f, 1.5f, 2f, 1f, 1f, 2f, 2f, 2f,
		1.5f, 1f, 1.5f, 1.5f, 1.5f, 1.5f, 1.5f, 2f, 1.5f, 2f, 1f, 1f, 1f,
		2f, 2f, 1.5f, 2f, 2f, 2f, 1.5f, 1.2f, 2f, 1.2f
	};
	
	/**
	 * Palette shown in the gallery: 0 solid, 1 gradient, 2 texture, the same values written to
	 * shaders.type; any other value gives an empty gallery.
	 */
	private byte showMode;
	/**
	 * XML snapshot of the shader fields taken before the first pick of a session, or null when
	 * there is nothing to restore; applyPendingSettings consumes it.
	 */
	private String popupValue;
	/** The last pick still waiting out its delay; a cancel stops it. */
	private ApplyBackgroundTask pendingTask;
	/**
	 * Engine captured at construction; shader reads and writes go through this field, while
	 * showPanel and hidePanel call KDCollage.collageEngine directly.
	 */
	private CollageProject collageState;
	private ActivityEditor activity;
	/**
	 * One adapter serves all three palettes because getCount and getView switch on showMode;
	 * setupGallery hands it to the gallery again after changing the mode.
	 */
	private BackgroundAdapter adapter;
	private Button cogButton;
	public Gallery gallery;
	private ImageView selectImage;
	public RelativeLayout bgPanel;
	
	/**
	 * Looks up its views in the activity, so the activity's content view must already hold these
	 * ids; the panel and the select image start hidden.
	 */
	public CollageBackgroundPanel(ActivityEditor activity)
	{
		popupValue = null;
		this.activity = activity;
		this.collageState = KDCollage.collageEngine;
		adapter = new BackgroundAdapter();
		showMode = 0;
		cogButton = (Button)activity.findViewById(R.id.buttonCog);
		gallery = (Gallery)activity.findViewById(R.id.gallery_bg);
		selectImage = (ImageView)activity.findViewById(R.id.ImageSelectGallery);
		bgPanel = (RelativeLayout)activity.findViewById(R.id.layoutSelectBkgnd);
		bgPanel.setVisibility(View.INVISIBLE);
		selectImage.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Writes the shaders' fields into an XML string through writeFields, so applyPendingSettings
	 * can restore the full state and not only the last value changed.
	 */
	public void storeSettings()
	{
		XmlDocument doc = new XmlDocument();
		this.collageState.borderPainter.shaders.writeFields(doc.root);
		popupValue = doc.toXml();
	}
	
	/**
	 * Gallery adapter whose item at a position is the position itself; the drawn data comes from
	 * whichever outer array showMode selects.
	 */
	public class BackgroundAdapter extends BaseAdapter
	{
	private LayoutInflater inflater;
		
		public BackgroundAdapter()
		{
			inflater = activity.getLayoutInflater();
		}
		
		/**
		 * The count follows the shown palette, and an unknown showMode yields no items.
		 */
		public int getCount()
		{
			switch (showMode)
			{
			case 0:
				return solidColors.length;
			case 1:
				return gradientColors.length;
			case 2:
				return textureIds.length;
			}
			return 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Highlights the item equal to the engine's current shader. The shader must first be of
		 * the shown palette's type, then match by colour, by gradient array contents or by texture
		 * resource id. Draw mode 1 marks the selected item and 0 all others; both branches are
		 * needed because recycled views can carry a stale highlight.
		 */
		public void updateDrawMode(RoundImageView imageView, int position)
		{
			boolean isSelected = (CollageBackgroundPanel.this.collageState.borderPainter.shaders.type == showMode);
			switch (showMode)
			{
			case 0:
				isSelected = isSelected && (CollageBackgroundPanel.this.collageState.borderPainter.shaders.color == solidColors[position]);
				break;
			case 1:
				int[] ids = CollageBackgroundPanel.this.collageState.borderPainter.shaders.colors;
				isSelected = isSelected && FileNameUtils.arraysEqual(gradientColors[position], ids);
				break;
			case 2:
				isSelected = isSelected && (CollageBackgroundPanel.this.collageState.borderPainter.shaders.texture.resourceId == textureIds[position]);
				break;
			}
			if (isSelected)
				imageView.setDrawMode((byte) 1);
			else
				imageView.setDrawMode((byte) 0);
		}

		/**
		 * Reuses a recycled view when the gallery passes one, keeping its RoundImageView in the
		 * view tag to avoid another findViewById, then fills it from the shown palette; texture
		 * items get the preview image, not the full texture.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			RoundImageView imageView;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_editor_round_image, null);
				imageView = (RoundImageView)convertView.findViewById(R.id.RoundImageView);
				convertView.setTag(imageView);
			}
			else
				imageView = (RoundImageView)convertView.getTag();
			switch (showMode)
			{
			case 0:
				imageView.setBgColor(solidColors[position]);
				break;
			case 1:
				imageView.setBgGradient(gradientColors[position]);
				break;
			case 2:
				imageView.setBgTexture(texturePreviewIds[position]);
				break;
			}
			updateDrawMode(imageView, position);
			return convertView;
		}
	}
	
	/**
	 * Delays applying a picked position. doInBackground only sleeps on a worker thread and hands
	 * the position back; onPostExecute then writes it into the shaders on the UI thread.
	 */
	private class ApplyBackgroundTask extends AsyncTask<Integer, Integer, Integer>
	{
		/** The palette shown when the item was tapped. */
		private final byte mode = showMode;

		protected Integer doInBackground(Integer... params)
		{
			// Short pause before the selected background is applied
			try
			{
				// Sleeps 240 ms; an interruption or any other throwable is only logged, and the
				// position is still returned, so the pick goes ahead.
				Thread.sleep(240);
			}
			catch (Throwable e)
			{
				DebugLog.logError(e);
			}
			return params[0];
		}
		
		/**
		 * Takes the position from the palette that was tapped, even if another is shown by now.
		 */
		protected void onPostExecute(Integer result)
		{
			// Sets type together with its value so that updateDrawMode and selectedIndex see a
			// matching pair. Gradients are cloned so the shader holds its own copy of the palette
			// row, and textures also take the scale at the same index. Example: tapping position 3
			// in mode 1 sets type 1 and colors to a copy of gradientColors[3].
			switch (mode)
			{
			case 0:
				collageState.borderPainter.shaders.type = 0;
				collageState.borderPainter.shaders.color = solidColors[result];
				break;
			case 1:
				collageState.borderPainter.shaders.type = 1;
				collageState.borderPainter.shaders.colors = gradientColors[result].clone();
				break;
			case 2:
				collageState.borderPainter.shaders.type = 2;
				collageState.borderPainter.shaders.texture.loadResource(textureIds[result]);
				collageState.borderPainter.shaders.textureScale = textureScales[result];
				break;
			}
			// Rebinds the visible items so the highlight moves to the new pick, then rebuilds the
			// paints from the shader fields before redrawing.
			adapter.notifyDataSetChanged();
			collageState.borderPainter.updatePaints();
			collageState.redraw();
		}
	}
	/**
	 * Takes the snapshot only on the first tap since it was last cleared, so several taps in a row
	 * still restore the state from before the panel was used; each tap then starts a new delayed
	 * apply.
	 */
	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (popupValue == null)
				storeSettings();
			pendingTask = new ApplyBackgroundTask();
			pendingTask.execute(position);
		}
	};
	
	/**
	 * Reopens the panel only if the bundle was saved while this panel was open (PopupMode 0).
	 * showPanel clears popupValue through setupGallery, so the saved snapshot must be read back
	 * after it, not before.
	 */
	public void restoreState(Bundle bundle)
	{
		if (bundle != null && (bundle.getInt("PopupMode", -1) == 0))
		{
			showPanel(bundle.getByte("PopupShowMode", (byte) 0));
			popupValue = null;
			if (bundle.containsKey("PopupValue"))
				popupValue = bundle.getString("PopupValue");
		}
	}
	
	/**
	 * Switches the palette and clears the snapshot, then selects the item that matches the current
	 * shader, or the first item when none does; an unselected alpha of 1 keeps every item fully
	 * opaque.
	 */
	public void setupGallery(Gallery gallery, byte showMode)
	{
		this.showMode = showMode;
		popupValue = null; 
		gallery.setAdapter(adapter);
		gallery.setSelection(selectedIndex());
		gallery.setOnItemClickListener(itemClickListener);
		gallery.setUnselectedAlpha(1.0f);
	}

	public void showPanel(byte showMode)
	{
		// Mode 0 marks this panel as open; saveState checks it, and hidePanel resets it to -1.
		activity.mode = 0;
		
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null)
		{
			
			// If the content is larger than the view in either dimension, the layout is redone
			// before the panel slides in.
			if (KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() || KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight())
				KDCollage.collageEngine.updateLayout(true);
		}
		
		// Disables the project view and clears its selection, so taps on the collage do nothing
		// while the panel is open.
		activity.projectView.setEnabled(false);
		activity.projectView.collage.clearSelection();
		selectImage.setVisibility(View.INVISIBLE);
		
		setupGallery(gallery, showMode);
		cogButton.setVisibility(View.INVISIBLE);
		cogButton.setOnClickListener(null);

		// Plays the hide animation only when the edit bar is actually visible, but always marks it
		// invisible.
		if(activity.editLayout.isShown())
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
		activity.editLayout.setVisibility(View.INVISIBLE);
		bgPanel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		bgPanel.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
        activity.getSupportActionBar().setTitle(R.string.btn_edit_3);
	}
	
	/**
	 * With cancelSettings, the last pending pick is cancelled before the snapshot is restored, so
	 * a pick still waiting does not overwrite it; when the changes are kept, the engine is marked
	 * dirty instead. In both cases the project view is re-enabled and the edit bar slides back in.
	 */
	public void hidePanel(boolean cancelSettings)
	{
		activity.mode = -1;
        if (cancelSettings) {
			if (pendingTask != null)
				pendingTask.cancel(false);
			applyPendingSettings();
		}
		else
			KDCollage.collageEngine.dirty = true;
		KDCollage.collageEngine.invalidateView();
		activity.projectView.setEnabled(true);
		if (bgPanel.isShown())
		{
			bgPanel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			bgPanel.setVisibility(View.INVISIBLE);
		}
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}
	
	/**
	 * Parses the snapshot back into the shader fields, rebuilds the paints and redraws, then
	 * clears the snapshot so a second call does nothing; with no snapshot the shaders are left as
	 * they are.
	 */
	public void applyPendingSettings()
	{
		if (popupValue != null)
		{
			XmlDocument doc = new XmlDocument();
			doc.parse(popupValue);
			this.collageState.borderPainter.shaders.readFields(doc.root);
			collageState.borderPainter.updatePaints();
			collageState.redraw();
			popupValue = null;
		}
	}
	
	/**
	 * Writes only while this panel is open (mode 0). The palette and any snapshot go under keys
	 * shared with other panels, which are told apart by the PopupMode value.
	 */
	public void saveState(Bundle bundle)
	{
		if (bundle != null && activity.mode == 0)
		{
			bundle.putInt("PopupMode", 0);
			bundle.putByte("PopupShowMode", showMode);
			if (popupValue != null)
				bundle.putString("PopupValue", popupValue);
		}
	}
	
	/**
	 * Finds the gallery position that matches the engine's current shader by a linear search of
	 * the shown palette. Returns 0 when the shader is of another type or its value is not in the
	 * palette, so the first item is selected in that case.
	 */
	public int selectedIndex()
	{
		if (showMode == collageState.borderPainter.shaders.type)
		{
			
			int currentValue;
			switch (collageState.borderPainter.shaders.type)
			{
			case 0:
				currentValue = collageState.borderPainter.shaders.color;
				for (int i = 0; i < solidColors.length; i++)
				{
					if (solidColors[i] == currentValue)
						return i;
				}
				break;
			case 1:
				int[] value = collageState.borderPainter.shaders.colors;
				for (int i = 0; i < gradientColors.length; i++)
				{
					if (FileNameUtils.arraysEqual(gradientColors[i], value))
						return i;
				}
				break;
			case 2:
				currentValue = collageState.borderPainter.shaders.texture.resourceId;
				for (int i = 0; i < textureIds.length; i++)
				{
					if (textureIds[i] == currentValue)
						return i;
				}
				break;
			}
		}
		return 0;
	}
		
}
