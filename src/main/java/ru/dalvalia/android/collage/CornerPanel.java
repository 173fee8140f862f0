/*
 * Shows a bottom panel with a minus button, a seek bar and a plus button that change
 * KDCollage.collageEngine.cornerSize while editor.mode is 6, hiding editor.editLayout in the
 * meantime. show() builds the views on first use, sets the seek bar to the current size without
 * firing its listener, and clears savedProgress. The first applied change records the earlier size
 * in savedProgress. hide(true) restores that size through revertProgress(), while hide(false)
 * keeps the change and marks the engine dirty. saveState and restoreState carry mode 6 and
 * savedProgress through a Bundle under "PopupMode" and "PopupValue".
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

public class CornerPanel {
	private ActivityEditor editor;
	private String[] labels;
	private int[] icons;
	private SeekBar seekBar;
	public LinearLayout panel = null;
	/**
	 * Tag 0 is the minus button and any other tag is plus, each stepping 5 from the engine's
	 * current size. For example, a cornerSize of 20 becomes progress 15. The change reaches the
	 * engine through seekBarListener, because a programmatic setProgress reports fromUser as
	 * false.
	 */
	public View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null) return;
			if (seekBar != null) {
				if (((Integer)v.getTag()).intValue() == 0) {
					seekBar.setProgress(KDCollage.collageEngine.cornerSize - 5);
				} else {
					seekBar.setProgress(KDCollage.collageEngine.cornerSize + 5);
				}
			}
		}
	};
	
	public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes made in code, such as those from the buttons, are applied at once. A user
			// drag is applied only in onStopTrackingTouch, so the engine is not repainted at every
			// step of the drag.
			if (!fromUser) {
				onStopTrackingTouch(seekBar);
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// After hide() has set mode to -1, seek bar events no longer touch the engine.
			if (editor.mode != -1) {
				// This runs before setCornerSize, so savedProgress holds the size from before the
				// first change. Later changes in the same session keep that first value.
				if (savedProgress == -1) {
					saveProgress();
				}
				KDCollage.collageEngine.setCornerSize(CornerPanel.this.seekBar.getProgress());
				KDCollage.collageEngine.borderPainter.updatePaints();
				KDCollage.collageEngine.redraw();
			}
		}
		
	};
	/**
	 * -1 means no change has been applied since show(). Both revertProgress and saveState treat it
	 * as "nothing to restore".
	 */
	private int savedProgress = -1;
	
	public CornerPanel(ActivityEditor editor) {
		this.editor = editor;
		labels = new String[2];
		icons = new int[2];
		labels[0] = ""; icons[0] = R.drawable.ic_action_minus;
		labels[1] = ""; icons[1] = R.drawable.ic_action_plus;
	}
	
	public void saveProgress() {
		this.savedProgress = KDCollage.collageEngine.cornerSize;
	}
	
	/**
	 * show() resets savedProgress to -1, so the Bundle value has to be read after show() and not
	 * before.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("PopupMode", -1) == 6) {
				show();
				savedProgress = -1;
				if (savedInstanceState.containsKey("PopupValue")) {
					savedProgress = savedInstanceState.getInt("PopupValue");
				}
			}
		}
	}
	
	public void hide(boolean isCancel) {
		editor.mode = -1;
		if (isCancel) {
			revertProgress();
		} else {
			KDCollage.collageEngine.dirty = true;
		}
		KDCollage.collageEngine.layerSet.selection.reset();
		KDCollage.collageEngine.invalidateView();
		KDCollage.collageEngine.view.setEnabled(true);
		if (panel.isShown()) {
			panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE); 
		}
		editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		editor.editLayout.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
	}
	
	/**
	 * Reapplies the recorded size with the same update, repaint and redraw sequence used when a
	 * change is applied. It then clears the record, so a second call does nothing.
	 */
	public void revertProgress() {
		if (savedProgress != -1) {
			KDCollage.collageEngine.setCornerSize(savedProgress);
			KDCollage.collageEngine.borderPainter.updatePaints();
			KDCollage.collageEngine.redraw();
		}
		savedProgress = -1;
	}
	
	public void saveState(Bundle outState) {
		if (outState != null) {
			if (editor.mode == 6) {
				outState.putInt("PopupMode", 6);
				if (savedProgress != -1) {
					outState.putInt("PopupValue", savedProgress);
				}
			}
		}
	}
	
	/**
	 * Appends layout_bottom to layoutBottomEditor and takes the last child as the panel. Each
	 * button's tag is its index, which buttonListener uses to pick minus or plus.
	 */
	public void buildViews() {
		LayoutInflater inflater = editor.getLayoutInflater();
		RelativeLayout bottomLayout = (RelativeLayout) editor.findViewById(R.id.layoutBottomEditor);
		inflater.inflate(R.layout.layout_bottom, bottomLayout, true);
		this.panel = (LinearLayout)bottomLayout.getChildAt(bottomLayout.getChildCount() - 1);
		int buttonsCount = this.labels.length;
		for (int i = 0; i < buttonsCount; i++) {
			inflater.inflate(R.layout.layout_button, this.panel, true);
			ImgButton button = (ImgButton)this.panel.getChildAt(this.panel.getChildCount() - 1);
			button.setBottomMode(false);
			button.setText(labels[i]);
			button.setIcon(editor.getResources().getDrawable(icons[i]));
			button.setTag(i);
			button.setOnClickListener(buttonListener);
			// the seek bar sits between the minus and plus buttons
			if (i != buttonsCount - 1) {
				inflater.inflate(R.layout.layout_seekbar, this.panel, true);
				this.seekBar = (SeekBar)this.panel.getChildAt(this.panel.getChildCount() - 1);
			}
		}
	}
	
	public void show() {
		editor.mode = 6;
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null) {
			// If the content rectangle is larger than the view in either dimension, the layout is
			// recomputed before the panel covers the bottom of the screen.
			if ((KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
				KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight())) {
				KDCollage.collageEngine.updateLayout(true);
			}
		}
		KDCollage.collageEngine.clearSelection();
		KDCollage.collageEngine.view.setEnabled(false);
		if (this.panel == null) {
			buildViews();
		}
		savedProgress = -1;
		if (this.seekBar != null) {
			// The listener is detached while syncing. Otherwise setProgress would run
			// onStopTrackingTouch, which would record and apply the size before the user changed
			// anything.
			this.seekBar.setOnSeekBarChangeListener(null);
			this.seekBar.setProgress(KDCollage.collageEngine.cornerSize);
			this.seekBar.setOnSeekBarChangeListener(seekBarListener);
		}
		if (editor.editLayout.isShown()) {
			editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
		} 
		editor.editLayout.setVisibility(View.INVISIBLE); 
		panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
		editor.getSupportActionBar().setTitle(R.string.label_menu_corners);
	}
}
