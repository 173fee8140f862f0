/*
 * Runs the editor's border-size panel. It is a bottom bar, built once, with a minus button, a
 * SeekBar and a plus button; each change sets the engine's border size and relayouts the layers.
 * Before the first change in a session the whole project is serialized into pendingValue, so
 * hidePanel(true) can reload it and undo the changes. saveState and restoreState carry that
 * snapshot across a Bundle under PopupMode 7.
 */
package ru.dalvalia.android.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.view.ImgButton;

public class CollageBorderPanel {
	
	/**
	 * One label and one icon per button; buildPanel takes its button count from buttonLabels and
	 * reads buttonIcons at the same index.
	 */
	public CollageBorderPanel(ActivityEditor activity)
	{
		this.activity = activity;
		buttonLabels = new String[2];
		buttonIcons = new int[2];
		buttonLabels[0] = "";
		buttonLabels[1] = "";
		buttonIcons[0] = R.drawable.ic_action_minus;
		buttonIcons[1] = R.drawable.ic_action_plus;
	}

	private ActivityEditor activity;
	private String[] buttonLabels;
	private int[] buttonIcons;
	private SeekBar seekBar;
	
	/**
	 * Snapshots the whole project, not just the border size, because a border change also
	 * relayouts the layers.
	 */
	public void captureValue()
	{
		pendingValue = KDCollage.collageEngine.serializeProject();
	}
	
	/**
	 * showPanel clears pendingValue, so the saved snapshot is read back after calling it.
	 */
	public void restoreState(Bundle bundle)
	{
		if (bundle != null && (bundle.getInt("PopupMode", -1) == 7))
		{
			showPanel();
			pendingValue = null;
			if (bundle.containsKey("PopupValue"))
				pendingValue = bundle.getString("PopupValue");
		}
	}
	
	/**
	 * Cancelling reloads the snapshot; keeping the changes marks the engine dirty. The selection
	 * handles are repositioned afterwards because the layers may have moved.
	 */
	public void hidePanel(boolean cancelChanges)
	{
		activity.mode = -1;
		if (cancelChanges)
			applyPendingValue();
		else
			KDCollage.collageEngine.dirty = true;
		KDCollage.collageEngine.layerSet.selection.updateHandlePosition();
		KDCollage.collageEngine.invalidateView();
		KDCollage.collageEngine.view.setEnabled(true);
		if (bottomPanel.isShown())
		{
			bottomPanel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
			bottomPanel.setVisibility(View.INVISIBLE);
		}
		activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		activity.editLayout.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
	}
	
	/**
	 * Reloads the project from the snapshot and refreshes the selection; pendingValue is cleared
	 * even when it was already null.
	 */
	public void applyPendingValue()
	{
		if (pendingValue != null)
		{
			KDCollage.collageEngine.loadProject(pendingValue, -1f, true);
			KDCollage.collageEngine.refreshSelection();
		}
		pendingValue = null;
	}
	
	/**
	 * Writes only while mode 7 shows that this panel is open.
	 */
	public void saveState(Bundle bundle)
	{
		if (bundle != null && activity.mode == 7)
		{
			bundle.putInt("PopupMode", 7);
			if (pendingValue != null)
				bundle.putString("PopupValue", pendingValue);
		}
	}
	
	private String pendingValue = null;
	
	/**
	 * Tag 0 is the minus button and any other tag is plus; each press moves the SeekBar by 8, and
	 * the resulting onProgressChanged call, with fromUser false, applies the change. Example: a
	 * border of 20 gives progress 12 on minus and 28 on plus.
	 */
	public View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			if (v.getTag() != null && seekBar != null)
			{
				if ((Integer)v.getTag() == 0)
					seekBar.setProgress(KDCollage.collageEngine.borderSize - 8);
				else
					seekBar.setProgress(KDCollage.collageEngine.borderSize + 8);
			}
		}
	};
	
	public SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		// Does nothing once hidePanel has set mode -1. Otherwise it takes the snapshot before the
		// first change, then reads this panel's own SeekBar rather than the parameter.
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (activity.mode != -1)
			{
				if (pendingValue == null)
					captureValue();
				KDCollage.collageEngine.setBorderSize(CollageBorderPanel.this.seekBar.getProgress());
				KDCollage.collageEngine.relayoutLayers(false);
				KDCollage.collageEngine.redraw();
			}
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Changes made from code (the minus/plus buttons) are applied at once
			if (!fromUser)
				onStopTrackingTouch(seekBar);
		}
	};
	public LinearLayout bottomPanel = null;
	
	/**
	 * Appends the bottom bar to layoutBottomEditor and takes it as that view's last child. The
	 * loop adds one button per label and a SeekBar after every button except the last, which gives
	 * minus, SeekBar, plus for the two labels.
	 */
	public void buildPanel()
	{
		LayoutInflater inflater = activity.getLayoutInflater();
		RelativeLayout layBottomEditor = (RelativeLayout)activity.findViewById(R.id.layoutBottomEditor);
		inflater.inflate(R.layout.layout_bottom, layBottomEditor, true);
		bottomPanel = (LinearLayout)layBottomEditor.getChildAt(layBottomEditor.getChildCount() - 1);
		int buttonCount = buttonLabels.length;
		for (int i = 0; i < buttonCount; i++)
		{
			inflater.inflate(R.layout.layout_button, bottomPanel, true);
			ImgButton button = (ImgButton)bottomPanel.getChildAt(bottomPanel.getChildCount() - 1);
			button.setBottomMode(false);
			button.setText(buttonLabels[i]);
			button.setIcon(activity.getResources().getDrawable(buttonIcons[i]));
			button.setTag(i);
			button.setOnClickListener(buttonClickListener);
			if (i != buttonCount - 1)
			{
				inflater.inflate(R.layout.layout_seekbar, bottomPanel, true);
				seekBar = (SeekBar)bottomPanel.getChildAt(bottomPanel.getChildCount() - 1);
			}
		}
	}
	
	/**
	 * Builds the bar on the first show only. The listener is detached while the SeekBar is set to
	 * the current border size, so that setProgress call, which reports fromUser as false, neither
	 * takes a snapshot nor applies a change.
	 */
	public void showPanel()
	{
		activity.mode = 7;
		
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null)
		{
			
			if (KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
					KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight())
			{
				KDCollage.collageEngine.updateLayout(true);
			}
		}
		
		KDCollage.collageEngine.clearSelection();
		KDCollage.collageEngine.view.setEnabled(false);
		if (bottomPanel == null)
			buildPanel();
		pendingValue = null;
		if (seekBar != null)
		{
			seekBar.setOnSeekBarChangeListener(null);
			seekBar.setProgress(KDCollage.collageEngine.borderSize);
			seekBar.setOnSeekBarChangeListener(seekChangeListener);
		}
		if(activity.editLayout.isShown())
			activity.editLayout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_hide));
		activity.editLayout.setVisibility(View.INVISIBLE);
		bottomPanel.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.panel_bottom_show));
		bottomPanel.setVisibility(View.VISIBLE);
		activity.invalidateOptionsMenu();
        activity.getSupportActionBar().setTitle(R.string.label_menu_borders);
	}

}
