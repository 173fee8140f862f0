/*
 * Mirrors the selected shape in screen space so it can be framed, masked and dragged. updateBounds
 * copies the target's angle and scale and maps its center and rect by the editor's zoom and
 * contentRect offset, and relayout does the same for its clip outline. drawSelection paints either
 * the target's content through the clip mask or a dashed frame with the rotate icon. dragMode
 * comes from the last hitHandle call; beginDrag, dragTo and endDrag then share the start values
 * and the scratch tmpPoint and inverseMatrix. select rebuilds preview, outline, bounds and text
 * layout, in that order, whenever the target changes.
 */
package ru.dalvalia.android.collage.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import ru.dalvalia.android.collage.style.TextStyle;
import ru.dalvalia.android.collagefree.R;

public class Selection extends Shape {

	/**
	 * Limits dragTo: ONLY_MOVE ignores rotate-and-scale drags, ONLY_ROTATE ignores moves,
	 * NO_MOVE_ROTATE ignores both; rotate handles show only for MOVE_ROTATE and ONLY_ROTATE.
	 */
	public enum HandleMode {
		MOVE_ROTATE,
		ONLY_MOVE,
		ONLY_ROTATE,
		NO_MOVE_ROTATE;
	}
	public Selection(Collage collage) {
		super(null);
		this.type = 1;
		this.collage = collage;
		this.init();
	}
	/**
	 * Writes into result the point (x, y) mapped through the inverse of matrix, using inverse as
	 * scratch; when matrix cannot be inverted, result keeps its old values.
	 */
	private void mapPoint(Matrix matrix, Matrix inverse, float x, float y, float[] result) {
		 if (matrix.invert(inverse)) {
		     result[0] = x;
		     result[1] = y;
	         inverse.mapPoints(result);
	     }
	}
	/**
	 * clipBounds2 follows clipBounds so the layers in drawSelection use the latest clip area.
	 */
	@Override
	public void layout(float sx, float sy) {
		super.layout(sx, sy);
		if (this.clipBounds != null) this.clipBounds2.set(this.clipBounds);
	}
	/**
	 * Must run before the rotate icon can appear. handleRadius becomes half the icon width,
	 * replacing the default of 24, and the frame dashes use the project_selection_intervals
	 * dimension for both dash and gap.
	 */
	public void initHandles(Context context) {
    	this.rotateIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rotate);
        this.handleRadius = this.rotateIcon.getWidth() / 2;
        int frameIntervals = context.getResources().getDimensionPixelSize(R.dimen.project_selection_intervals);
        dashEffect = new DashPathEffect(new float[] {frameIntervals, frameIntervals}, 1);
        this.bitmapPaint.setPathEffect(dashEffect);
	}
	/**
	 * With r true, paints the target's own content in screen space through the clip mask.
	 * Otherwise it paints the dashed frame and, when rotation is allowed and no drag runs, the
	 * rotate icon. Nothing is drawn without a non-empty target.
	 */
	public void drawSelection(Canvas canvas, boolean r) {
        if (this.target == null || this.target.isEmpty()) return;
        if (r) {
            // Every save and saveLayer below is matched by a restore in a finally block; the outer
            // one runs only when the clip layer was saved.
            if (this.clip != null) canvas.saveLayer(this.clipBounds2, null, Canvas.ALL_SAVE_FLAG);
            try {
            	canvas.save();
            	try {
		            canvas.concat(this.transform);
		            if (this.target.type == 2) canvas.drawBitmap(((BitmapShape)this.target).cache.bitmap, null, this.rect, this.target.bitmapPaint);
		            else if (this.target.type == 3) {
		            	// When idle and the measured text area is non-empty, the text is drawn
		            	// live with layoutHelper; during a drag, the cached preview bitmap is
		            	// stretched to rect instead.
		            	if (!this.dragging && this.preview != null && this.previewBounds.width() > 0 && this.previewBounds.height() > 0)
		            		layoutHelper.drawText(canvas, ((TextItem)this.target).lines, ((TextItem)this.target).alignment, this.previewBounds, rect.left, rect.top);
		            	else if (this.preview != null) canvas.drawBitmap(this.preview, null, this.rect, this.target.bitmapPaint);
		            }
		            else if (this.target.type == 4) {
		            	if (!this.dragging && this.preview != null && this.previewBounds.width() > 0 && this.previewBounds.height() > 0) {
		            		layoutHelper.drawText(canvas, ((StampItem)this.target).lines, ((StampItem)this.target).alignment, this.previewBounds, rect.left, rect.top);
		            	}
		            	else if (this.preview != null) canvas.drawBitmap(this.preview, null, this.rect, this.target.bitmapPaint);
		            }
            	}
            	finally {
            		canvas.restore();
            	}
	            if (this.clip != null) {
            		// The inner layer holds the white outline, or the clipBounds rectangle when no
            		// hint shows. Restoring it with the MULTIPLY mask paint keeps the content
            		// below only where that shape was drawn, since MULTIPLY's alpha is the product
            		// of both layers.
            		canvas.saveLayer(this.clipBounds2, this.maskPaint, Canvas.ALL_SAVE_FLAG);
            		try {
            			// The border path takes the border painter's corner effect when one is
            			// reachable, otherwise no effect.
            			if (this.collage != null && this.collage.editor != null && this.collage.editor.borderPainter != null) 
        					this.borderPaint.setPathEffect(this.collage.editor.borderPainter.cornerEffect);
            			else this.borderPaint.setPathEffect(null);
            			if (this.collage.showHint) canvas.drawPath(this.outline, this.borderPaint);
		            	else canvas.drawRect(this.clipBounds, this.borderPaint);
            		}
            		finally {
            			canvas.restore();
            		}
	            }
            }
            finally {
            	if (this.clip != null) canvas.restore();
            }
        }
        else {
        	canvas.save();
            canvas.concat(this.transform);
            canvas.drawPath(this.outline2, this.bitmapPaint);
            if ((this.rotateMode == HandleMode.ONLY_ROTATE || this.rotateMode == HandleMode.MOVE_ROTATE) && !this.dragging) {
            	// rotateHandle is set here in untransformed coordinates around anchorPoint;
            	// hitHandle tests text and stamp touches against this last drawn position.
            	this.rotateHandle.set(this.anchorPoint.x - handleRadius, anchorPoint.y - handleRadius, 
            			this.anchorPoint.x + handleRadius, anchorPoint.y + handleRadius);
                if (this.rotateIcon != null) canvas.drawBitmap(this.rotateIcon, null, this.rotateHandle, this.bitmapPaint);
            }
            canvas.restore();
        }
	}
	/**
	 * Re-selecting the current shape, or passing this selection, only resets dragging and
	 * repositions the handle, and in swap mode a non-image is ignored outright. The rebuild order
	 * matters: refreshLayout anchors text at rect, which updateBounds sets.
	 */
	public void select(Shape item) {
		this.dragging = false;
        if (this.target != item && item != this) {
            // in swap mode only images can be selected
            if (item != null && this.collage != null && this.collage.editor != null && this.collage.editor.isSwapMode() && item.type != 2) return;
            this.target = item;
            this.updatePreview();
            this.relayout();
            this.updateBounds();
            this.refreshLayout();
            this.collage.editor.invalidateView();
        }
		this.updateHandlePosition();
	}
	@Override
	public boolean init() {
		// Runs only when Shape.init succeeds. bitmapPaint becomes the 2-pixel frame stroke and
		// maskPaint the white MULTIPLY paint that masks the content.
		if (super.init()) {
	        this.dragging = false;
	        this.rotateMode = HandleMode.MOVE_ROTATE;
	        
	        this.inverseMatrix = new Matrix();
	        
	        this.target = null;
	        
	        this.bitmapPaint.setColor(0xffffa73d);
	        this.bitmapPaint.setStyle(Paint.Style.STROKE);
	        this.bitmapPaint.setStrokeWidth(2);
	        
	        this.scale[0] = 1;
	        this.scale[1] = 1;

	        this.tmpPoint = new float[2];
	        this.handleRadius = 24;
	        this.startPoint = new PointF();
	        
	        this.outerBounds = new RectF();
	        this.innerBounds = new RectF();
	        
	        this.anchorPoint = new PointF();
	        this.rotateHandle = new RectF();
	        
	        this.outline2 = new Path();
	        
	        this.layoutHelper = new TextStyle();
	        this.previewBounds = new RectF();
	        
	        this.clipBounds2 = new RectF();
	        this.maskPaint = new Paint();
	        this.maskPaint.setColor(Color.WHITE);
	        this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	        
	        this.borderPaint = new Paint();
	        this.borderPaint.setColor(Color.WHITE);
        	return true;
		}
		return false;
	}
    protected RectF outerBounds;
    protected RectF innerBounds;
    protected PointF anchorPoint;
    protected RectF rotateHandle;
    private float[] tmpPoint;
	protected PointF startPoint;
    protected float startAngle;
    protected Bitmap rotateIcon;
    protected int handleRadius;
    protected Path outline2;
    protected Paint borderPaint;
    protected Paint maskPaint;
    protected RectF clipBounds2;
	protected DashPathEffect dashEffect;
	public Bitmap preview;
	public RectF previewBounds;
	public TextStyle layoutHelper;
    
	public HandleMode rotateMode;
	public Matrix inverseMatrix;
	public Shape target;

    public boolean dragging;
    /** Режим перетаскивания: 0 — перемещение, 1 — поворот и масштабирование */
    public byte dragMode;
    
    /**
     * Returns true and sets dragMode to 1 when the touch hits a rotate handle; otherwise dragMode
     * stays 0 and Shape.hitTest with (sx, sy) decides. The touch is first mapped through the
     * inverse of transform into the frame's own coordinates.
     */
    public boolean hitHandle(float x, float y, float sx, float sy) {
    	this.dragMode = 0;
        if (this.target != null) {
            this.mapPoint(this.transform, this.inverseMatrix, x, y, this.tmpPoint);
        	boolean areHandles = !(this.rotateMode == HandleMode.NO_MOVE_ROTATE || this.rotateMode == HandleMode.ONLY_MOVE);
            // Text and stamps use the icon rectangle; other shapes use the ring between
            // innerBounds and outerBounds. Example: a rect spanning x 100 to 300 with handleRadius
            // 24 gives inner 112 to 288 and outer 76 to 324, so x 80 hits and x 200 does not.
            boolean manipulateFlag = (this.target.type == 3 || this.target.type == 4 ? 
                	areHandles && this.rotateHandle.contains(this.tmpPoint[0], this.tmpPoint[1]) :
            		areHandles && !this.innerBounds.contains(this.tmpPoint[0], this.tmpPoint[1]) &&
                	this.outerBounds.contains(this.tmpPoint[0], this.tmpPoint[1]));

            if (manipulateFlag) {
            	// startAngle is the bearing of the mapped touch around the frame's screen center;
            	// dragTo subtracts it from each new bearing.
            	this.startAngle = Geometry.angleDegrees(this.center[0], this.center[1], this.tmpPoint[0], this.tmpPoint[1]);
	            // Removing the contentRect offset and the zoom puts startPoint in the target's
	            // content coordinates, which dragTo compares with the touch mapped through the
	            // target's transform.
	            this.tmpPoint[0] -= this.collage.editor.contentRect.left;
	            this.tmpPoint[1] -= this.collage.editor.contentRect.top;
	            this.tmpPoint[0] /= this.collage.editor.zoom;
	            this.tmpPoint[1] /= this.collage.editor.zoom;
	            this.startPoint.set(this.tmpPoint[0], this.tmpPoint[1]);
	            this.dragMode = 1;
	            return true;
            }
        	else return super.hitTest(this.inverseMatrix, sx, sy);
        }        
        return false;
    }
    private float startScale;
    private float[] dragStart = new float[2];
	private float[] startCenter = new float[2];
    /**
     * Records the touch, the target's center and its horizontal scale; dragTo measures every move
     * from these, so a drag needs a prior beginDrag.
     */
    public void beginDrag(float x, float y) {
        if (this.target != null) {
            this.dragStart[0] = x;
            this.dragStart[1] = y;
            this.startCenter[0] = this.target.center[0];
            this.startCenter[1] = this.target.center[1];
            this.startScale = this.target.scale[0];
        }
    }
	@Override
	public boolean release() {
		this.inverseMatrix = null;
		this.target = null;
		this.clipBounds2 = null;
		this.maskPaint = null;
		this.borderPaint = null;
		return super.release();
	}
	public void dragTo(float x, float y) {
		// Does nothing when drags are disabled, nothing is selected, or the touch has not moved
		// from dragStart.
		if (this.rotateMode == HandleMode.NO_MOVE_ROTATE || this.target == null || this.dragStart[0] == x && this.dragStart[1] == y) return;
    	this.dragging = true;
    	switch (this.dragMode) {
    	case 0:
		    if (this.rotateMode == HandleMode.ONLY_ROTATE) break;
            // The offset is measured from the begin point and added to the start center, so
            // repeated moves do not accumulate error.
            this.target.center[0] = this.startCenter[0] - (this.dragStart[0] - x);
		    this.target.center[1] = this.startCenter[1] - (this.dragStart[1] - y);
		    this.target.updateBounds();
		    this.updateBounds();
		    this.collage.editor.invalidateView();
            this.collage.editor.dirty = true;
    		break;
    	case 1:
		    if (this.rotateMode == HandleMode.ONLY_MOVE) break;

            this.mapPoint(this.target.transform, this.inverseMatrix, x, y, this.tmpPoint);
	        
		    // Rotation is the finger's bearing around the target center minus startAngle. Scale is
		    // startScale times the ratio of the mapped finger's distance to startPoint's distance
		    // from that center, e.g. 50 at start and 100 now doubles it, and both axes get the
		    // same scale.
		    this.target.angle = Geometry.angleDegrees(this.target.center[0], this.target.center[1], x, y) - this.startAngle;
		    
		    this.target.scale[0] = this.startScale * Geometry.distanceRatio(this.target.center[0], this.target.center[1], this.startPoint.x, this.startPoint.y, this.tmpPoint[0], this.tmpPoint[1]);
		    this.target.scale[1] = this.target.scale[0];
            
		    this.target.updateBounds();
		    this.updateBounds();
            
		    // Angle and scale come from start values, so in this mode dragStart only feeds the
		    // unchanged-touch check at the top.
		    this.dragStart[0] = x;
		    this.dragStart[1] = y;
		    this.collage.editor.invalidateView();
		    this.collage.editor.dirty = true;
    		break;
    	}
	}
    /**
     * For text and stamps, reverseClip folds the drag's scale into the font size and remeasures,
     * so the preview, bounds and layout are rebuilt at scale 1.
     */
    public void endDrag(float x, float y) {
        if (this.target != null) {
            this.dragStart[0] = x;
            this.dragStart[1] = y;
            
            if (this.target.type == 3) {
            	((TextItem)this.target).reverseClip();
            	this.updatePreview();
            	this.updateBounds();
            	this.refreshLayout();
            }
            else if (this.target.type == 4) {
            	((StampItem)this.target).reverseClip();
            	this.updatePreview();
            	this.updateBounds();
            	this.refreshLayout();
            }
	            
            this.dragging = false;
            this.updateHandlePosition();
            this.collage.editor.invalidateView();
        }
	}
    @Override
    public float getWidth() {
        if (this.target != null) return this.target.getWidth();
        else return 0.0f;
    }
	@Override
	public float getHeight() {
        if (this.target != null) return this.target.getHeight();
        else return 0.0f;
	}
	/**
	 * The old preview is recycled before being replaced; it stays null without a target or when
	 * getBitmap returns null.
	 */
	public void updatePreview() {
        if (this.preview != null) {
            this.preview.recycle();
            this.preview = null;
        }

        if (this.target != null) this.preview = this.target.getBitmap();
	}
    //Получить экранные координаты точек обрезки
	@Override
	public void relayout() {
        // Copies the target's clip, lays it out at the editor zoom, then shifts outline and
        // clipBounds by contentRect into screen space. Without an outline, target or clip, clip
        // becomes null and drawSelection skips the masking layers.
        if (this.outline != null && this.target != null && this.target.clip != null) {
            this.clip = new float[this.target.clip.length];
            System.arraycopy(this.target.clip, 0, this.clip, 0, this.clip.length);
            super.layout(this.collage.editor.zoom, this.collage.editor.zoom);
            this.outline.offset(this.collage.editor.contentRect.left, this.collage.editor.contentRect.top);
	        this.clipBounds.offset(this.collage.editor.contentRect.left, this.collage.editor.contentRect.top);
	        if (this.clipBounds != null) this.clipBounds2.set(this.clipBounds);
        }
        else this.clip = null;
	}
	/**
     * Пересчитывает границы выделения
     */
	@Override
    public void updateBounds() {
        // Example: target center (100, 50), zoom 2, and contentRect left 10 and top 20 give a
        // screen center of (210, 120); rect's edges are mapped the same way. innerBounds shrinks
        // by half the handle radius and outerBounds grows by a full radius to form the grab ring.
        if (this.target != null) {
        	float sc = this.collage.editor.zoom, sx = this.collage.editor.contentRect.left, sy = this.collage.editor.contentRect.top;
            this.angle = this.target.angle;                                        
            this.scale[0] = this.target.scale[0];
            this.scale[1] = this.target.scale[1];
            this.center[0] = this.target.center[0] * sc + sx;
            this.center[1] = this.target.center[1] * sc + sy;
            
            super.updateBounds();
            this.rect.set(this.target.rect);

            this.rect.left = this.rect.left * sc + sx;
            this.rect.top = this.rect.top * sc + sy;
            this.rect.right = sx + this.rect.right * sc;
            this.rect.bottom = this.rect.bottom * sc + sy;

            this.innerBounds.set(this.rect);
            this.outerBounds.set(this.rect);
            
            this.innerBounds.inset(this.handleRadius / 2, this.handleRadius / 2);
            this.outerBounds.inset(-this.handleRadius, -this.handleRadius);
            
            this.outline2.reset();
            this.outline2.addRect(this.rect, Path.Direction.CCW);
        }
    }
	/**
	 * Copies the text or stamp style into layoutHelper, measures into previewBounds and anchors
	 * shaders at rect's screen corner, so it must follow updateBounds; other shapes are untouched.
	 */
	public void refreshLayout() {
        if (this.target != null && this.target.type == 3) {
        	TextItem ti = (TextItem)this.target;
        	this.layoutHelper.copyFrom(ti.layout);
	    	this.layoutHelper.measure(ti.lines, ti.fontSize, ti.alignment, this.previewBounds);
	    	this.layoutHelper.createShaders(ti.lines, this.rect.left, this.rect.top, this.previewBounds);
	    }
        else if (this.target != null && this.target.type == 4) {
        	StampItem ti = (StampItem)this.target;
        	this.layoutHelper.copyFrom(ti.layout);
	    	this.layoutHelper.measure(ti.lines, ti.fontSize, ti.alignment, this.previewBounds);
	    	this.layoutHelper.createShaders(ti.lines, this.rect.left, this.rect.top, this.previewBounds);
	    }
	}
	/**
	 * Picks where the rotate icon sits: the first point whose transformed position lies a full
	 * handleRadius inside the view, from 0 to viewRect's right and bottom. Candidates go in this
	 * order: bottom-right, top-right, top-left and bottom-left corners, then the top, right,
	 * bottom and left edge midpoints. If none fits, bottom-right is kept.
	 */
	public void updateHandlePosition() {
	    float[] ptSrc = new float[16];
	    float[] pt = new float[16];
	    ptSrc[0] = this.rect.right; ptSrc[1] = this.rect.bottom;
	    ptSrc[2] = this.rect.right; ptSrc[3] = this.rect.top;
	    ptSrc[4] = this.rect.left; ptSrc[5] = this.rect.top;
	    ptSrc[6] = this.rect.left; ptSrc[7] = this.rect.bottom;
	    float hw = this.rect.width()/2, hh = this.rect.height()/2;
	    ptSrc[8] = this.rect.left + hw; ptSrc[9] = this.rect.top;
	    ptSrc[10] = this.rect.right; ptSrc[11] = this.rect.top + hh;
	    ptSrc[12] = hw + this.rect.left; ptSrc[13] = this.rect.bottom; 
	    ptSrc[14] = this.rect.left; ptSrc[15] = hh + this.rect.top;
	    
	    int i = 0;
	    this.transform.mapPoints(pt, ptSrc);
	    if (pt[i] - this.handleRadius < 0 || pt[i+1] - this.handleRadius < 0 ||
	    		pt[i]+this.handleRadius > this.collage.editor.viewRect.right || 
	    		pt[i+1]+this.handleRadius > this.collage.editor.viewRect.bottom) {
	    	boolean found = false;
	    	i = 2;
	    	while (i < 8) {
	    		if (pt[i]-this.handleRadius < 0 || pt[i+1]-this.handleRadius < 0 ||
		    		pt[i]+this.handleRadius > this.collage.editor.viewRect.right || 
		    		pt[i+1] + this.handleRadius > this.collage.editor.viewRect.bottom) i += 2;
	    		else { found = true; break; }
	    	}
	    	if (!found || (pt[i]-this.handleRadius < 0 || pt[i+1]-this.handleRadius < 0 ||
		    		pt[i]+this.handleRadius > this.collage.editor.viewRect.right || 
		    		pt[i+1]+this.handleRadius > this.collage.editor.viewRect.bottom)) {
				found = false;
				i = 8;
				while (i < 16) {
					if (pt[i]-this.handleRadius < 0 || pt[i+1]-this.handleRadius < 0 ||
				    		pt[i]+this.handleRadius > this.collage.editor.viewRect.right || 
				    		pt[i+1]+this.handleRadius > this.collage.editor.viewRect.bottom) i += 2;
		    		else { 
		    			found = true;
		    			break; 
		    		}
				}
				// ни одна точка не видна целиком — остаётся первый угол
				if (!found) i = 0;
	    	}
	    }
	    // anchorPoint stores the untransformed point, since drawSelection places the icon after
	    // concatenating transform.
	    this.anchorPoint.x = ptSrc[i++];
	    this.anchorPoint.y = ptSrc[i];
	}
}
