/*
 * Shows a bottom panel of three buttons that set borderPainter.glowMode to 0, 1 or 2 while
 * editor.mode is 5, and disables editor.effectsButton in the meantime. Before the first change in
 * a session, the whole project is serialized into savedValue. hide(true) then reloads that
 * snapshot through revertValue(), while hide(false) keeps the change and marks the engine dirty.
 * updateSelection highlights the button that matches the current glowMode, after each click and on
 * show(). saveState and restoreState carry mode 5 and the snapshot through a Bundle under
 * "PopupMode" and "PopupValue".
 */
package ru.dalvalia.android.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.view.ImgButton;

public class GlowPanel {
	private ActivityEditor editor;
	private String[] labels;
	private int[] icons;
	public LinearLayout panel = null;
	/**
	 * The button tag is the index set in buildViews, and it maps directly to glowMode. Tags other
	 * than 0 to 2 leave the mode unchanged but still repaint and refresh the highlight.
	 */
	public View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() == null) return;
			if (KDCollage.collageEngine != null) {
				// The snapshot is taken only while savedValue is null, so it captures the project
				// as it was before the first glow change of this session.
				if (savedValue == null) {
					saveValue();
				}
				switch ((Integer)v.getTag()) {
				case 0:
					KDCollage.collageEngine.borderPainter.glowMode = 0;
					break;
				case 1:
					KDCollage.collageEngine.borderPainter.glowMode = 1;
					break;
				case 2:
					KDCollage.collageEngine.borderPainter.glowMode = 2;
					break;
				}
				KDCollage.collageEngine.borderPainter.updatePaints();
				KDCollage.collageEngine.redraw();
				updateSelection();
			}
		}
	};
	/**
	 * Serialized project from before the first change, or null when nothing has been changed since
	 * show().
	 */
	private String savedValue;
	
	public GlowPanel(ActivityEditor editor) {
		this.editor = editor;
		labels = new String[3];
		icons = new int[3];
		labels[0] = editor.getString(R.string.label_collage_glow_1); icons[0] = R.drawable.ic_action_border_type1;
		labels[1] = editor.getString(R.string.label_collage_glow_2); icons[1] = R.drawable.ic_action_border_type2;
		labels[2] = editor.getString(R.string.label_collage_glow_3); icons[2] = R.drawable.ic_action_border_type3;
	}
	
	public void saveValue() {
		this.savedValue = KDCollage.collageEngine.serializeProject(); 
	}
	
	/**
	 * show() clears savedValue, so the snapshot from the Bundle is assigned only after show()
	 * returns.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("PopupMode", -1) == 5) {
				show();
				savedValue = null;
				if (savedInstanceState.containsKey("PopupValue")) {
					savedValue = savedInstanceState.getString("PopupValue");
				}
			}
		}
	}
	
	/**
	 * Re-enables effectsButton, which show() disabled for the duration of the panel.
	 */
	public void hide(boolean isCancel) {
		editor.mode = -1;
		if (isCancel) {
			revertValue();
		} else {
			KDCollage.collageEngine.dirty = true;
		}
		KDCollage.collageEngine.layerSet.selection.reset();
		KDCollage.collageEngine.invalidateView();
		editor.effectsButton.setEnabled(true);
		if (panel.isShown()) {
			panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
			panel.setVisibility(View.INVISIBLE); 
		}
		editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		editor.editLayout.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
	}
	
	/**
	 * Reloads the whole serialized project rather than only the glow mode. It then clears the
	 * snapshot, so repeated calls do nothing.
	 */
	public void revertValue() {
		if (savedValue != null) {
			KDCollage.collageEngine.loadProject(savedValue, -1.0f, true);
		}
		savedValue = null;
	}
	
	public void saveState(Bundle outState) {
		if (outState != null) {
			if (editor.mode == 5) {
				outState.putInt("PopupMode", 5);
				if (savedValue != null) {
					outState.putString("PopupValue", savedValue);
				}
			}
		}
	}
	
	/**
	 * A layout_image view is inserted after every button except the last. The panel's children
	 * therefore alternate button, image, button, image, button, and updateSelection relies on that
	 * order.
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
			button.setText(labels[i]);
			button.setIcon(editor.getResources().getDrawable(icons[i]));
			button.setTag(i);
			button.setOnClickListener(buttonListener);
			if (i != buttonsCount - 1) {
				inflater.inflate(R.layout.layout_image, this.panel, true);
			}
		}
	}
	
	/**
	 * k counts buttons only, so it equals the glow mode that button sets. For example, glowMode 2
	 * selects child 4 (i = 4, k = 2) and deselects children 0 and 2.
	 */
	public void updateSelection() {
		if (KDCollage.collageEngine != null) {
			byte glowType = KDCollage.collageEngine.borderPainter.glowMode;
			int buttonCount = panel.getChildCount();
			int k = 0;
			// buttons are at even positions, separators in between
			for (int i = 0; i < buttonCount; i++) {
				if (i % 2 == 0) {
					panel.getChildAt(i).setSelected(glowType == k);
					k++;
				}
			}
		}
	}
	
	public void show() {
		editor.mode = 5;
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null) {
			if ((KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
				KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight())) {
				KDCollage.collageEngine.updateLayout(true);
			}
		}
		editor.effectsButton.setEnabled(false);
		KDCollage.collageEngine.clearSelection();
		if (this.panel == null) {
			buildViews();
		}
		// The highlight is refreshed on every show(), because glowMode may have changed by other
		// means since the panel was last open.
		updateSelection();
		savedValue = null;
		if (editor.editLayout.isShown()) {
			editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
		} 
		editor.editLayout.setVisibility(View.INVISIBLE); 
		panel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		panel.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
		editor.getSupportActionBar().setTitle(R.string.label_collage_glow);
	}
}
