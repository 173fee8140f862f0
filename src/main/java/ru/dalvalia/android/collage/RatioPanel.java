/*
 * Runs the editor's aspect-ratio toolbar: one button per ratio plus a final button that flips
 * orientation. The first click takes a serialized snapshot of the project; each click then
 * reshapes the page through the shared ImageSaver. Closing with cancel reloads the snapshot, and
 * otherwise marks the project modified. Mode 4 marks the panel as open, and saveState/restoreState
 * carry that mode and the snapshot across instance-state saves.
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

public class RatioPanel {
  private ActivityEditor editor;
  
  /**
   * Labels are paired by index with ratioValues, which hold long side over short side, so both
   * label sets share one value table.
   */
  private String[] landscapeRatios = {"1:1", "3:2", "4:3", "7:5", "16:9", "3:1"};
  private String[] portraitRatios = {"1:1", "2:3", "3:4", "5:7", "9:16", "1:3"};
  private float[] ratioValues = {1.0F, 1.5F, 1.3333F, 1.4F, 1.7777F, 3.0F};
  
  /**
   * Serialized project taken before the first change; null means nothing has been changed since
   * the panel opened.
   */
  private String popupValue;
  
  public LinearLayout bottomPanel = null;
  
  public RatioPanel(ActivityEditor editor) {
    this.editor = editor;
  }

  public void rememberRatio() {
    popupValue = KDCollage.collageEngine.serializeProject();
  }
  
  /**
   * showRatioPanel clears popupValue, so the saved snapshot must be read after calling it, as done
   * here.
   */
  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null &&
        savedInstanceState.getInt("PopupMode", -1) == 4) {
      // if RATIO panel was visible - restore it
      showRatioPanel();
      popupValue = null;
      if (savedInstanceState.containsKey("PopupValue")) {
        popupValue = savedInstanceState.getString("PopupValue");
      }
    }
  }
  
  public void hideRatioPanel(boolean wasCanceled) {
    editor.mode = -1;
    if (wasCanceled) {
      // restore old project
      restoreRemembered();
    } else {
      // Confirming keeps the changes and flags the project as modified.
      KDCollage.collageEngine.dirty = true;
    }
    KDCollage.collageEngine.layerSet.selection.updateHandlePosition();
    KDCollage.collageEngine.invalidateView();
    editor.projectView.setEnabled(true);

    if (bottomPanel.isShown()) {
      bottomPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
      bottomPanel.setVisibility(View.INVISIBLE);
    }
    editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
    editor.editLayout.setVisibility(View.VISIBLE);
    
    editor.invalidateOptionsMenu();
  }
  
  public void restoreRemembered() {
    if (popupValue != null) {
      // Reloads the snapshot; without one, cancel leaves the page as it is.
      KDCollage.collageEngine.loadProject(popupValue, -1.0F, true);
    }
    popupValue = null;
  }
  
  public void saveState(Bundle outState) {
    if (outState != null && editor.mode == 4) {
      // if RATIO panel is visible - save it
      outState.putInt("PopupMode", 4);
      if (popupValue != null) {
        outState.putString("PopupValue", popupValue);
      }
    }
  }
  
  /**
   * Highlights the button whose ratio is nearest the page ratio and relabels the ratio buttons for
   * the current orientation.
   */
  public void updateButtons() {
    final float delta = 0.4F;
    boolean portrait = KDCollage.collageEngine.portrait;
    // calculate original ratio
    float ratio = 0.0F;
    if (KDCollage.collageEngine.pageWidth > KDCollage.collageEngine.pageHeight)
      ratio = (float)KDCollage.collageEngine.pageWidth / (float)KDCollage.collageEngine.pageHeight;
    else
      ratio = (float)KDCollage.collageEngine.pageHeight / (float)KDCollage.collageEngine.pageWidth;

    int origIndex = -1;
    // Only ratios closer than 0.4 can match; the strict comparison keeps the earlier entry on a
    // tie. Example: 1920x1080 gives 1.7778, 3:2 is first taken (diff 0.278), then 16:9 wins (diff
    // 0.0001).
    float dif = delta;
    for (int i = 0; i < ratioValues.length; i++) {
      if (Math.abs(ratio - ratioValues[i]) < dif) {
        origIndex = i;
        dif = Math.abs(ratio - ratioValues[i]);
      }
    }
    
    // select corresponding button
    float index = 0.0F;
    int len = bottomPanel.getChildCount();
    for (int i = 0; i < len; i++) {
      // Even children are buttons and odd ones are separator images, so button i / 2 maps to ratio
      // index i / 2.
      if (i % 2 == 0) {
        bottomPanel.getChildAt(i).setSelected(origIndex == index);
        index = index + 1;
        // update button's texts
        if (i < len - 1) {
          if (portrait) {
            ((ImgButton)bottomPanel.getChildAt(i)).setText(portraitRatios[i / 2]);
          } else {
            ((ImgButton)bottomPanel.getChildAt(i)).setText(landscapeRatios[i / 2]);
          }
        }
      }
    }
  }
  
  public void createPanel() {
    LayoutInflater inflater = editor.getLayoutInflater();
    RelativeLayout layoutBottom = (RelativeLayout)editor.findViewById(R.id.layoutBottomEditor);
    inflater.inflate(R.layout.layout_bottom, layoutBottom, true);
    // inflate with attach returns the parent, so the new panel is taken as the parent's last
    // child.
    bottomPanel = (LinearLayout)layoutBottom.getChildAt(layoutBottom.getChildCount() - 1);

    int len = portraitRatios.length;
    for (int i = 0; i < len; i++) {
      // add ratios
      inflater.inflate(R.layout.layout_button, bottomPanel, true);

      ImgButton b = (ImgButton)bottomPanel.getChildAt(bottomPanel.getChildCount() - 1);
      b.setText(portraitRatios[i]);
      b.setTag(ratioValues[i]);
      b.setOnClickListener(ratioClickListener);
      
      inflater.inflate(R.layout.layout_image, bottomPanel, true);
    }

    inflater.inflate(R.layout.layout_button, bottomPanel, true);
    ImgButton b = (ImgButton)bottomPanel.getChildAt(bottomPanel.getChildCount() - 1);
    // The tag -1 marks the flip button; the click listener treats any non-positive tag as a flip.
    b.setTag(-1.0F);
    b.setIcon(editor.getResources().getDrawable(R.drawable.ic_action_ratio));
    b.setOnClickListener(ratioClickListener);
  }
  
  public void showRatioPanel() {
    editor.mode = 4;
    
    if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null) {
      // The layout is recomputed only when the content is larger than the view.
      if (KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
        KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight()) {
        KDCollage.collageEngine.updateLayout(true);
      }
    }
    
    // Disabling the project view stops touches from editing layers while the panel is open.
    editor.projectView.setEnabled(false);
    KDCollage.collageEngine.clearSelection();

    if (bottomPanel == null) createPanel();
    updateButtons();
    
    // reset remembered project
    popupValue = null;
    
    if (editor.editLayout.isShown()) {
      editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
    }
    editor.editLayout.setVisibility(View.INVISIBLE);
    bottomPanel.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
    bottomPanel.setVisibility(View.VISIBLE);
    
    editor.invalidateOptionsMenu();
    editor.getSupportActionBar().setSubtitle(R.string.label_collage_proportions);
  }

  //== Click listeners
  public View.OnClickListener ratioClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // A null tag means the view is not a ratio button and the click is ignored.
      if (v.getTag() != null) {
        // if first press save old project state
        if (popupValue == null) {
          rememberRatio();
        }
        
        final float ratio = (Float)v.getTag();

        // apply new format
        if (ratio > 0.0F)
          KDCollage.imageSaver.applyAspectRatio(ratio);
        else {
          // flip orientation
          KDCollage.imageSaver.flipOrientation(false);
        }
        
        // update button state
        updateButtons();
      }
    }
  };
}
