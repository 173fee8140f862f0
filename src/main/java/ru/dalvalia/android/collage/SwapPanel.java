/*
 * Runs the editor's swap mode, where tapping two image frames exchanges their pictures and
 * rotation angles. Before the first swap it records every layer together with its image cache,
 * plus a serialized project. Cancel puts those caches back and reloads the project, while confirm
 * marks the project modified. Mode 8 marks the panel as open, and only the serialized project
 * survives an instance-state save, so a restored panel undoes changes through the project alone.
 */
package ru.dalvalia.android.collage;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.Selection;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.ImageItem;

public class SwapPanel {
  private ActivityEditor editor;
  
  /**
   * Layer references and their image caches at matching indices, taken before the first swap.
   */
  private Shape[] selectedItems = null;
  private ImageItem[] savedSwapData = null;
  private String savedProject = null;
  
  /**
   * The first frame picked; it waits for a second pick and is reset after every swap attempt.
   */
  public BitmapShape swapFirst = null;
  public TextView swapView = null;
  
  public SwapPanel(ActivityEditor editor) {
    this.editor = editor;
  }
  
  public void rememberSwap() {
    selectedItems = null;
    savedSwapData = null;
    savedProject = null;

    // Arrays are sized from the current layer count, so the snapshot covers every layer, with null
    // caches for non-image layers.
    selectedItems = new Shape[KDCollage.collageEngine.layerSet.items.size()];
    savedSwapData = new ImageItem[selectedItems.length];
    
    int len = selectedItems.length;
    for (int i = 0; i < len; i++) {
      selectedItems[i] = KDCollage.collageEngine.layerSet.items.elementAt(i);
      if (selectedItems[i] != null && selectedItems[i].type == 2) {
        savedSwapData[i] = ((BitmapShape)selectedItems[i]).cache;
      } else {
        savedSwapData[i] = null;
      }
    }
    savedProject = KDCollage.collageEngine.serializeProject();
  }
  
  public void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null &&
        savedInstanceState.getInt("PopupMode", -1) == 8) {
      // if SWAP panel was visible - restore it
      showSwapPanel();
      selectedItems = null;
      savedSwapData = null;
      
      savedProject = null;
      if (savedInstanceState.containsKey("PopupValue")) {
        savedProject = savedInstanceState.getString("PopupValue");
      }
    }
  }
  
  public void swapSelected(BitmapShape second) {
    // Anything other than an image frame as the second pick, or no first pick, cancels the pending
    // pair.
    if (second == null || second.type != 2 || swapFirst == null) {
      swapFirst = null;
      return;
    }
    // swap cache info; a snapshot restored after rotation is kept, so cancel still undoes the swaps
    // made before it
    if (selectedItems == null && savedProject == null)
      rememberSwap();
    
    ImageItem a = swapFirst.cache;
    ImageItem b = second.cache;
    float angleA = swapFirst.angle;
    float angleB = second.angle;
    
    // Pictures and angles move only when both frames have a cache; otherwise only the pending
    // first pick is dropped.
    if (a != null && b != null) {
      swapFirst.cache = b;
      second.cache = a;

      swapFirst.angle = angleB;
      second.angle = angleA;

      // Each frame is refitted to its new picture, then its bounds and layout are rebuilt.
      swapFirst.fitBounds((RectF) null);
      second.fitBounds((RectF) null);
      swapFirst.updateBounds();
      second.updateBounds();
      
      swapFirst.relayout();
      second.relayout();
      KDCollage.collageEngine.clearSelection();
    }
    swapFirst = null;
  }

  public void onItemSelected(Shape item) {
    if (item == null) {
      swapFirst = null;
    } else if (item.type == 2) {
      // An empty frame can only receive a picture, so it never becomes the first pick.
      if (item.isEmpty()) {
        // for empty item swap second only
        if (swapFirst != null) {
          // swap these items: a -> b
          swapSelected((BitmapShape)item);
        }
      } else {
        if (swapFirst != null) {
          // swap these items: a -> b
          swapSelected((BitmapShape)item);
        } else {
          swapFirst = (BitmapShape)item;
        }
      }
    }
  }
  
  public void hideSwapPanel(boolean wasCanceled) {
    editor.mode = -1;
    if (wasCanceled) {
      // restore old project
      restoreRemembered();
    } else {
      KDCollage.collageEngine.dirty = true;
    }
    
    KDCollage.collageEngine.clearSelection();
    KDCollage.collageEngine.setSwapMode(false);
    KDCollage.collageEngine.layerSet.selection.rotateMode = Selection.HandleMode.MOVE_ROTATE;
    
    if (swapView.isShown()) {
      swapView.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
      swapView.setVisibility(View.INVISIBLE);
    }
    editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
    editor.editLayout.setVisibility(View.VISIBLE);
    
    editor.invalidateOptionsMenu();
  }
  
  public void restoreRemembered() {
    // Cache objects are put back by index before the project reload, for layers that are still
    // image frames.
    if (selectedItems != null && savedSwapData != null) {
      int len = selectedItems.length;
      for (int i = 0; i < len; i++) {
        if (selectedItems[i] == null || selectedItems[i].type != 2 || savedSwapData[i] == null) continue;
        ((BitmapShape)selectedItems[i]).cache = savedSwapData[i];
      }
    }
    if (savedProject != null) {
      // The last flag is true only when cache references were recorded in this session, not after
      // a restore.
      KDCollage.collageEngine.loadProject(savedProject, -1.0F, selectedItems != null);
    }
    savedProject = null;
    selectedItems = null;
    savedSwapData = null;
  }
  
  public void saveState(Bundle outState) {
    // save SWAP panel
    if (outState != null && editor.mode == 8) {
      outState.putInt("PopupMode", 8);
      if (savedProject != null) {
        outState.putString("PopupValue", savedProject);
      }
    }
  }
  
  public void createPanel() {
    LayoutInflater inflater = editor.getLayoutInflater();
    RelativeLayout layoutBottom = (RelativeLayout)editor.findViewById(R.id.layoutBottomEditor);
    inflater.inflate(R.layout.layout_swap, layoutBottom, true);
    swapView = (TextView)layoutBottom.getChildAt(layoutBottom.getChildCount() - 1);
  }
  
  public void showSwapPanel() {
    editor.mode = 8;
    
    if (KDCollage.collageEngine != null && KDCollage.collageEngine.view != null) {
      if (KDCollage.collageEngine.contentRect.width() > KDCollage.collageEngine.view.getWidth() ||
        KDCollage.collageEngine.contentRect.height() > KDCollage.collageEngine.view.getHeight()) {
        KDCollage.collageEngine.updateLayout(true);
      }
    }
    
    KDCollage.collageEngine.clearSelection();
    // Swap mode and locking move-and-rotate keep taps as swap picks;
    // hideSwapPanel undoes both.
    KDCollage.collageEngine.setSwapMode(true);
    // Both settings are restored by hideSwapPanel.
    KDCollage.collageEngine.layerSet.selection.rotateMode = Selection.HandleMode.NO_MOVE_ROTATE;
    
    if (swapView == null) createPanel();
    
    // reset remembered project
    selectedItems = null;
    savedSwapData = null;
    
    savedProject = null;
    swapFirst = null;

    if (editor.editLayout.isShown()) {
      editor.editLayout.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_hide));
    }
    editor.editLayout.setVisibility(View.INVISIBLE);
    swapView.startAnimation(AnimationUtils.loadAnimation(editor, R.anim.panel_bottom_show));
    swapView.setVisibility(View.VISIBLE);
    
    editor.invalidateOptionsMenu();
    editor.getSupportActionBar().setSubtitle(R.string.label_collage_proportions);
  }

  public boolean isSwapPanelVisible() {
    // The panel counts as visible only when swap mode is set and its view is actually on screen.
    return editor.mode == 8 && swapView.isShown();
  }
}
