/*
 * Moves, scales and rotates the layer currently selected in KDCollage.collageEngine using eight
 * buttons inside a horizontal scroll view, while editor.mode is 2. show() builds the views on
 * first use and switches the selection handle to ONLY_MOVE; hide() switches it back to
 * MOVE_ROTATE. The first click that acts on a shape serializes the project into savedValue.
 * hide(true) reloads that snapshot and refreshes the selection, while hide(false) marks the engine
 * dirty. saveState and restoreState carry mode 2 and the snapshot through a Bundle under
 * "PopupMode" and "PopupValue". updateEnabled enables the buttons only while a layer is selected.
 */
package ru.dalvalia.android.collage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ru.dalvalia.android.collage.layout.Selection;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.view.ImgButton;

public class TransformPanel {
	private ActivityEditor editor;
	private HorizontalScrollView scrollView = null;
	private ImgButton moveLeftButton;
	private ImgButton moveUpButton;
	private ImgButton moveRightButton;
	private ImgButton moveDownButton;
	private ImgButton zoomOutButton;
	private ImgButton zoomInButton;
	private ImgButton rotateLeftButton;
	private ImgButton rotateRightButton; 
	private String savedValue;
	/**
	 * Each click makes one fixed step: the angle changes by 2, or both scale factors are
	 * multiplied or divided by 1.04, or the center moves by screenWidth / 120. For example, a
	 * screenWidth of 1080 gives a move of 9 per click. Zooming in and then out returns the scale
	 * to its earlier value, apart from rounding.
	 */
	public View.OnClickListener buttonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Shape shape = KDCollage.collageEngine.getSelectedLayer();
			if (shape == null) return;
			// The snapshot is taken before the first edit only, so a cancel undoes every step made
			// in this session.
			if (savedValue == null) {
				saveValue();
			}
			if (v == rotateLeftButton) {
				shape.angle -= 2;
			} else if (v == rotateRightButton) {
				shape.angle += 2;
			} else if (v == zoomInButton) {
				shape.scale[0] *= 1.04;
				shape.scale[1] *= 1.04;
			} else if (v == zoomOutButton) {
				shape.scale[0] /= 1.04;
				shape.scale[1] /= 1.04;
			} else if (v == moveLeftButton) {
				shape.center[0] -= (float) (ru.dalvalia.android.utils.SystemUtils.screenWidth / 120);
			} else if (v == moveRightButton) {
				shape.center[0] += (float) (ru.dalvalia.android.utils.SystemUtils.screenWidth / 120);
			} else if (v == moveUpButton) {
				shape.center[1] -= (float) (ru.dalvalia.android.utils.SystemUtils.screenWidth / 120);
			} else if (v == moveDownButton) {
				shape.center[1] += (float) (ru.dalvalia.android.utils.SystemUtils.screenWidth / 120);
			}
			updateEnabled();
			// Type 3 is handled as a TextItem and type 4 as a StampItem, and both recompute
			// through reverseClip. All other types recompute their bounds directly. The selection
			// bounds and handle are then updated so they follow the changed shape.
			switch (shape.type) {
			case 3:
				((TextItem)shape).reverseClip();
				break;
			case 4:
				((StampItem)shape).reverseClip();
				break;
			default:
				shape.updateBounds();
				break;
			}
			KDCollage.collageEngine.layerSet.selection.updateBounds();
			KDCollage.collageEngine.layerSet.selection.updateHandlePosition();
			KDCollage.collageEngine.invalidateView();
		}
	};
	
	public TransformPanel(ActivityEditor editor) {
		super();
		this.editor = editor;
	}
	
	/**
	 * Inflates layout_move_rotate into layoutBottomEditor, takes the last child as the scroll
	 * view, and finds the eight buttons by id. If the button layout is not found, the buttons are
	 * left unassigned.
	 */
	private void buildViews() {
		LayoutInflater inflater = editor.getLayoutInflater();
		RelativeLayout bottomLayout = (RelativeLayout) editor.findViewById(R.id.layoutBottomEditor);
		inflater.inflate(R.layout.layout_move_rotate, bottomLayout, true);
		this.scrollView = (HorizontalScrollView)bottomLayout.getChildAt(bottomLayout.getChildCount() - 1);
		if (this.scrollView != null) {
			LinearLayout buttonsLayout = (LinearLayout)scrollView.findViewById(R.id.LayoutPositionButtons);
			if (buttonsLayout != null) {
				rotateLeftButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonRotate1);
				rotateRightButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonRotate2);
				zoomInButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonZoom1);
				zoomOutButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonZoom2);
				moveLeftButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonLocation1);
				moveRightButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonLocation2);
				moveUpButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonLocation3);
				moveDownButton = (ImgButton)buttonsLayout.findViewById(R.id.ButtonLocation4);
				
				// four buttons fit on one screen width
				final int width = ru.dalvalia.android.utils.SystemUtils.screenWidth/4;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				rotateLeftButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				rotateRightButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				zoomInButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				zoomOutButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				moveLeftButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				moveRightButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				moveUpButton.setLayoutParams(lp);
				lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
				moveDownButton.setLayoutParams(lp);
				
				zoomOutButton.setOnClickListener(buttonListener);
				zoomInButton.setOnClickListener(buttonListener);
				rotateLeftButton.setOnClickListener(buttonListener);
				rotateRightButton.setOnClickListener(buttonListener);
				moveLeftButton.setOnClickListener(buttonListener);
				moveRightButton.setOnClickListener(buttonListener);
				moveUpButton.setOnClickListener(buttonListener);
				moveDownButton.setOnClickListener(buttonListener);
			}
			// The panel starts hidden, and show() makes it visible with its animation.
			this.scrollView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void show() {
		editor.mode = 2;
		if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null) {
			if ((KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
				KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight())) {
				KDCollage.collageEngine.updateLayout(true);
			}
		}
		// Unlike the other panels, show() keeps the current selection, because the buttons act on
		// the selected layer.
		savedValue = null;
		if (this.scrollView == null) {
			buildViews();
		}
		KDCollage.collageEngine.layerSet.selection.rotateMode = Selection.HandleMode.ONLY_MOVE;
		KDCollage.collageEngine.invalidateView();
		// This must come after buildViews, because updateEnabled uses the button fields that
		// buildViews assigns.
		updateEnabled();
		if (editor.editLayout.isShown()) {
			editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
		} 
		editor.editLayout.setVisibility(View.INVISIBLE); 
		scrollView.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		scrollView.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
		editor.getSupportActionBar().setTitle(R.string.label_layers_edit);
		// scroll to the end and back to hint that the panel can be scrolled
		scrollView.post(new Runnable () {
			public void run() {
				scrollView.fullScroll(View.FOCUS_RIGHT);
			}
		});
		// After 700 ms the panel scrolls back to the start, following the scroll to the end posted
		// just above.
		scrollView.postDelayed(new Runnable () {
			public void run() {
				scrollView.fullScroll(View.FOCUS_LEFT);
			}
		}, 700L);
	}
	
	/**
	 * show() clears savedValue, so the Bundle's snapshot is assigned only after show() returns.
	 */
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			if (savedInstanceState.getInt("PopupMode", -1) == 2) {
				show();
				savedValue = null;
				if (savedInstanceState.containsKey("PopupValue")) {
					savedValue = savedInstanceState.getString("PopupValue");
				}
			}
		}
	}
	
	/**
	 * The handle mode is restored to MOVE_ROTATE before the selection is reset, undoing the
	 * ONLY_MOVE setting made by show().
	 */
	public void hide(boolean isCancel) {
		editor.mode = -1;
		if (isCancel) {
			revertValue();
		} else {
			KDCollage.collageEngine.dirty = true;
		}
		KDCollage.collageEngine.layerSet.selection.rotateMode = Selection.HandleMode.MOVE_ROTATE;
		KDCollage.collageEngine.layerSet.selection.reset();
		KDCollage.collageEngine.invalidateView();
		if (scrollView.isShown()) {
			scrollView.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
			scrollView.setVisibility(View.INVISIBLE); 
		}
		editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
		editor.editLayout.setVisibility(View.VISIBLE); 
		editor.invalidateOptionsMenu();
	}
	
	/**
	 * Guarded here as well as in the click handler, so calling it more than once keeps the
	 * earliest snapshot.
	 */
	public void saveValue() {
		if (savedValue == null) { 
			savedValue = KDCollage.collageEngine.serializeProject();
		}
	}
	
	public void saveState(Bundle outState) {
		if (outState != null) {
			if (editor.mode == 2) {
				outState.putInt("PopupMode", 2);
				if (savedValue != null) {
					outState.putString("PopupValue", savedValue);
				}
			}
		}
	}
	
	/**
	 * After the reload, refreshSelection is called so the selection matches the restored layers.
	 * The snapshot is then cleared, so a second call does nothing.
	 */
	public void revertValue() {
		if (savedValue != null) {
			KDCollage.collageEngine.loadProject(savedValue, -1.0f, true);
			KDCollage.collageEngine.refreshSelection();
		}
		savedValue = null;
	}
	
	/**
	 * Called after show() and after every click, so the buttons are enabled exactly when
	 * getSelectedLayer returns a shape.
	 */
	public void updateEnabled() {
		Shape shape = KDCollage.collageEngine.getSelectedLayer();
		rotateLeftButton.setEnabled(shape != null);
		rotateRightButton.setEnabled(shape != null);
		zoomOutButton.setEnabled(shape != null);
		zoomInButton.setEnabled(shape != null);
		moveLeftButton.setEnabled(shape != null);
		moveRightButton.setEnabled(shape != null);
		moveUpButton.setEnabled(shape != null);
		moveDownButton.setEnabled(shape != null);
	}
}
