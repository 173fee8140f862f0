/*
 * Keeps the ordered shapes of a collage, with later ones on top. Hit tests scan from the end, and
 * draw paints the shapes below the selected one onto one canvas and those above it onto another.
 * Touches reach the Selection through onTouch, and removal and clear release shapes after dropping
 * the selection. Text and stamp items are built centered with the stored styles but join the list
 * only through addItem.
 */
package ru.dalvalia.android.collage.layout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Vector;

import ru.dalvalia.android.collage.style.TextStyle;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.SystemUtils;

public class Collage {

	public Collage(CollageProject editor) {
		this.editor = editor;
		this.showHint = false;
		this.textLayout = null;
	    items = new Vector<Shape>();
	    matrix = new Matrix(); 
	    selection = new Selection(this);
	}
    /**
     * Scans from the end, so the topmost hit shape wins; returns null when nothing is hit.
     */
    public Shape findItemAt(float x, float y) {
    	for (int i = items.size() - 1; i >= 0; i--)
    		if (items.elementAt(i).hitTest(matrix, x, y)) return items.elementAt(i);
    	return null;
    }
    /**
     * Down selects the hit shape, or clears the selection on a miss, then records the drag start;
     * move drags; any other action ends the drag. The returned target may be the previous one,
     * since select ignores non-images in swap mode.
     */
    public Shape onTouch(float x, float y, int action) {
    	switch (action) {
	    	case MotionEvent.ACTION_DOWN: {
	    		selection.select(findItemAt(x, y));
	    		selection.beginDrag(x, y);
	    		break;
	    	}
	    	case MotionEvent.ACTION_MOVE:
	    		selection.dragTo(x, y);
	    		break;
		default:
			selection.endDrag(x, y);
			break;
    	}
		return selection.target;
    }
    public Shape getItem(int index) {
        if (index >= 0 && index < items.size()) return items.elementAt(index);
        else return null;
    }
	/**
	 * The item is not put into items; the caller must pass it to addItem. A set textLayout
	 * supplies its style before reverseClip measures it.
	 */
	public TextItem addTextItem(String text) {
		TextItem rez = new TextItem(this);
		rez.setText(text);
		rez.center[0] = this.editor.width / 2;
		rez.center[1] = this.editor.height / 2;
		if (textLayout != null) rez.layout.copyFrom(textLayout);
		rez.reverseClip();
		return rez;
	}

    public void clear() {
        int count = items.size();
        for (int i = 0; i < count; i++) items.elementAt(i).release();
        items.clear();
        selection.select(null);
    }
    public void draw(Canvas canvas, Canvas tmpCanvas) {
        boolean hasMask = true;
        int count = items.size();
        // index is the selected shape's position, or count when none is selected or it is empty.
        // The selected shape itself is never drawn here; if it is not in the list, indexOf gives
        // -1 and every shape goes to tmpCanvas.
        int index = (selection.target == null || selection.target.isEmpty() ? count : items.indexOf(selection.target));
        for (int i = 0; i < index; i++) {
            if (items.elementAt(i).clip == null) {
                // The border is painted once, just before the first unclipped shape.
                if (hasMask) {
                    editor.borderPainter.draw(canvas, false);
                    hasMask = false;
                }
                items.elementAt(i).draw(canvas);
            }
            else {
                items.elementAt(i).draw(canvas);
                if (i == count - 1) editor.borderPainter.draw(canvas, false);
            }
        }

        // If no border was painted yet, a selected shape without clip gets it on canvas, between
        // the lower shapes and the upper layer.
        if (hasMask && selection.target != null && selection.clip == null) {
            editor.borderPainter.draw(canvas, false);
            hasMask = false;
        }

        for (int i = index + 1; i < count; i++) {
            if (items.elementAt(i).clip == null) {
                if (hasMask) {
                    editor.borderPainter.draw(tmpCanvas, false);
                    hasMask = false;
                }
                items.elementAt(i).draw(tmpCanvas);
            }
            else {
                items.elementAt(i).draw(tmpCanvas);
                if (i == count - 1) editor.borderPainter.draw(tmpCanvas, false);
            }
        }

        // Example: a single selected clipped shape; both loops skip, the check above fails, and
        // the border lands on tmpCanvas.
        if (hasMask && index == count - 1 && selection.target != null)
            editor.borderPainter.draw(tmpCanvas, false);
    }
    public boolean addItem(Shape item) {
    	return items.add(item);
    }
    
	public BitmapShape findFirstImage() {
        for (Shape item : items) {
        	if (item != null && item.type == 2) {
            	if (item.isEmpty()) return (BitmapShape)item;
            }
        }
		return null;
	}
	public StampItem addStampItem(String text) {
		StampItem rez = new StampItem(this);
		rez.setText(text);
		rez.center[0] = this.editor.width / 2;
		rez.center[1] = this.editor.height / 2;
		if (stampLayout != null) rez.layout.copyFrom(stampLayout);
		rez.reverseClip();
		return rez;
	}
	/**
	 * <p>Удаляет клип из фотоколлажа.</p>
	 * @param item клип для удаления
	 */
	public void removeItem(Shape item) {
		// Deselecting first keeps the selection off a released shape; a shape not in the list
		// gives -1, which removeItemAt ignores.
		if (selection.target == item) selection.select(null);
		removeItemAt(items.indexOf(item));
	}
	protected void removeItemAt(int index) {
		if (index >= 0 && index < items.size()) {
			items.elementAt(index).release();
			items.remove(index);
			editor.redraw();
		}
	}
	public int countImages() {
		int rez = 0;
		for (Shape item : items) {
			if (item != null && item.type == 2 && item.isEmpty())
				rez++;
		}
		return rez;
	}
	public void initLabels() {
		this.addPhotoTitle = this.editor.context.getResources().getString(R.string.label_add_photo_1); 
		this.addPhotoHint = this.editor.context.getResources().getString(R.string.label_add_photo_2);
		this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.labelPaint.setTextAlign(Paint.Align.CENTER);
		// Mean screen side over 28, e.g. (1080 + 1920) / 2 / 28, about 53.
		this.labelPaint.setTextSize((SystemUtils.screenWidth + SystemUtils.screenHeight) / 2 / 28);
		this.labelPaint.setColor(Color.LTGRAY);
		this.titleBounds = new Rect();
		this.hintBounds = new Rect();
	}
	/**
	 * The hint shows unless there is exactly one shape, or the first shape's clip has at least six
	 * values whose first six, rounded to four decimals, match a fixed set. With no shapes the hint
	 * shows.
	 */
	public void updateHintVisibility() {
    	showHint = true;
    	if (items.size() == 1) showHint = false;
    	else if (items.size() > 0) {
    		Shape tmp = this.getItem(0);
    		if (tmp != null && tmp.clip != null && tmp.clip.length > 5) {
    			if (Math.round(tmp.clip[0] * 10000) == 5050 && Math.round(tmp.clip[1] * 10000) == 280 &&
        				Math.round(tmp.clip[2] * 10000) == 6578 && Math.round(tmp.clip[3] * 10000) == 3217 &&
        				Math.round(tmp.clip[4] * 10000) == 9701 && Math.round(tmp.clip[5] * 10000) == 3846)
    				showHint = false;
    		}
    	}
	}
    public Matrix matrix;
    protected CollageProject editor;
    public Selection selection;
    public Vector<Shape> items;
    public boolean showHint;
    public Rect titleBounds, hintBounds;
	public Paint labelPaint;
	public String addPhotoTitle, addPhotoHint;
	public TextStyle textLayout;
	public TextStyle stampLayout;

}
