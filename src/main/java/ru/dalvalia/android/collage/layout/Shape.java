/*
 * Base collage item: keeps a position (center, angle, scale) and an optional clip polygon, and
 * turns them into the rectangle, matrix and paths used to draw and hit-test it. The constructor
 * calls the overridable init, which sets defaults and runs relayout and updateBounds, and adds the
 * item to the collage only when init succeeds. layout converts clip, stored as x,y pairs in
 * fractions of the editor area inside the border, into pixel points, the path and outline, and the
 * integer clipBounds. updateBounds rebuilds rect and transform from center, scale and angle and
 * keeps the center within limits taken from clipBounds. saveState and loadState store positions as
 * fractions of the editor size.
 */
package ru.dalvalia.android.collage.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.utils.geometry.GeometryMath;
import ru.dalvalia.android.utils.geometry.PolygonGeometry;
import ru.dalvalia.xml.XmlElement;

public class Shape {
	/**
	 * Subclass type code stored by saveState; BitmapShape uses 2.
	 */
	public byte type;

	/**
	 * Center in editor pixels; also the pivot of the rotation in transform.
	 */
	public float[] center;
	/**
	 * Passed to Matrix.preRotate, so measured in degrees.
	 */
	public float angle;
	public float[] size;
	public float[] scale;
	/**
	 * Clip polygon as x0,y0,x1,y1,... fractions of the inner editor area; null means the item is
	 * not clipped.
	 */
	public float[] clip;
	/**
	 * Set once the clip order is reversed so layout checks the orientation only once; loadState
	 * clears it.
	 */
	public boolean reversed;

	/**
	 * Integer extent of outline in pixels, set by layout.
	 */
	public Rect clipBounds;
	/**
	 * Unrotated image rectangle: center plus or minus half of size.
	 */
	public RectF rect;

	/**
	 * With a border, outline is the polygon pushed out one pixel per axis; path holds the
	 * unshifted points.
	 */
	public Path outline;
	public Path path;

	protected Collage collage;
	protected Matrix transform;

	/**
	 * Clip points in pixels after layout; also the polygon that hitTest uses.
	 */
	protected float[] transformedPoints;
	/**
	 * Average of the clip vertices in pixels.
	 */
	protected float[] centroid;

	protected Paint bitmapPaint;
	protected RectF rotatedBounds;

	/**
	 * Allowed range of center per axis, index 0 the lower limit and 1 the upper, filled by
	 * updateLimits.
	 */
	protected float[] limitX;
	protected float[] limitY;

	public Shape(Collage collage) {
		this.collage = collage;
		// Registration with the collage only happens if init succeeded.
		if (init()) {
			if (this.collage != null) {
				this.collage.addItem(this);
			}
		}
	}

	// reverses the order of the clip points, keeping each x/y pair together
	private void reverseClip() {
		reversed = true;

		float[] dst = new float[clip.length];
		int j = dst.length - 1;
		for (int i = 0; i < dst.length; i++) {
			dst[j - 1] = clip[i];
			dst[j] = clip[i + 1];
			i++;
            j--; j--;
        }

		System.arraycopy(dst, 0, clip, 0, dst.length);
	}

	public void layout(float fitWidth, float fitHeight) {
		if ((outline != null) && (path != null) && (clip != null)) {
			if (collage != null) {

				// Paths are rebuilt from scratch and transformedPoints is a new array on each
				// call.
				outline.reset();
				path.reset();
				transformedPoints = new float[clip.length];

				centroid[0] = 0.0f;
				centroid[1] = 0.0f;


				float minX;
				float minY;
				float maxX = 0;
				float maxY = 0;

				// Example: editor width 1000, fit 1 and border 10 give width 980, so clip x 0.5
				// maps to 490 + 10 = 500.
				int bord = Math.round(collage.editor.borderWidth);
				int width = Math.round(collage.editor.width * fitWidth - bord - bord);
				int height = Math.round(collage.editor.height * fitHeight - bord - bord);
				// minX and minY start at the full output size and maxX and maxY at 0, so the first
				// vertex sets them.
				minX = Math.round(collage.editor.width * fitWidth);
				minY = Math.round(collage.editor.height * fitHeight);

				int i = 0;
				while (i < clip.length - 1) {
					transformedPoints[i] = clip[i] * width;
					transformedPoints[i + 1] = clip[i + 1] * height;
					i++;
					i++;
	            }

				i = 0;
				while (i < clip.length - 1) {
					transformedPoints[i] += bord;
					transformedPoints[i + 1] += bord;

	                centroid[0] += transformedPoints[i];
	                centroid[1] += transformedPoints[i + 1];

	                i++;
	                i++;
	            }

				// Divides by the vertex count in integer arithmetic; 8 floats give 4 vertices.
				centroid[0] /= transformedPoints.length / 2;
				centroid[1] /= transformedPoints.length / 2;

                // make sure the points go in the expected direction around the centroid
                if (!reversed) {
                    float a0 = GeometryMath.distance(centroid[0], centroid[1],
                    		transformedPoints[0], transformedPoints[1]);
                    a0 = GeometryMath.polarAngle(centroid[0], centroid[1],
                    		transformedPoints[0], transformedPoints[1], a0);

                    float a1 = GeometryMath.distance(centroid[0], centroid[1],
                    		transformedPoints[2], transformedPoints[3]);
                    a1 = GeometryMath.polarAngle(centroid[0], centroid[1],
                    		transformedPoints[2], transformedPoints[3], a1);

                    // A first vertex angle greater than the second triggers a reversal, unless a0
                    // is above 270 and a1 below 90, which counts as wrapping around. Example: 100
                    // then 80 reverses, 350 then 10 does not. After reversing, layout runs again
                    // with reversed set, so the check happens only once.
                    if ((a0 > a1) && !((a0 > 270.0f) && (a1 < 90.0f))) {
                        reverseClip();
                        layout(fitWidth, fitHeight);
                        return;
                    }
                }


				i = 0;
				while (i < transformedPoints.length - 1) {
					float x = transformedPoints[i];
					float y = transformedPoints[i + 1];

					if (bord > 0) {
						 // With a border, each vertex is replaced by the point from
						 // PolygonGeometry.buildCurvedOutline whenever it returns one.
						 float[] pt = PolygonGeometry.buildCurvedOutline(transformedPoints, i, bord);
						 if (pt != null) {
							 x = pt[0];
							 y = pt[1];
						 }
					}

			        if (i == 0) {
			            path.moveTo(x, y);
			        } else {
			        	path.lineTo(x, y);
			        }
			        // The outline vertex moves one pixel further from the centroid on each axis,
			        // so outline is slightly larger than path.
			        if (bord > 0) {
			            if (x < centroid[0]) {
			                x -= 1;
			            } else {
			                x += 1;
			            }
			            if (y < centroid[1]) {
			                y -= 1;
			            } else {
			                y += 1;
			            }
			        }
			        if (i == 0) {
			        	outline.moveTo(x, y);
			        } else {
			        	outline.lineTo(x, y);
			        }

			        if (minX > x) {
			        	minX = x;
			        }
			        if (minY > y) {
			        	minY = y;
			        }

			        if (maxX < x) {
			        	maxX = x;
			        }
			        if (maxY < y) {
			        	maxY = y;
			        }

			        i++;
			        i++;
			    }
			    outline.close();
			    path.close();


			    // Coordinates are truncated to int.
			    clipBounds.set((int)minX, (int)minY, (int)maxX, (int)maxY);

			}
		}
	}

	/**
	 * When clipped, saves and clips to the outline (or to clipBounds when showHint is off), then
	 * saves again and applies transform; these saves stay on the canvas stack for the caller.
	 */
	public void draw(Canvas canvas) {
		if (clip != null) {
			canvas.save();
		    if (collage.showHint) {
			    canvas.clipPath(outline);
		    } else {
			    canvas.clipRect(clipBounds);
		    }
		}

		canvas.save();
		canvas.concat(transform);
	}

	/**
	 * Does nothing here; BitmapShape overrides it.
	 */
	public void renderTo(Canvas canvas, int width, int height, Matrix tmpMatrix) {
	}

    /**
     * Center, scale and rect are divided by the editor size so they load at any editor size, with
     * V2 marking this format; angle is stored as is.
     */
    public void saveState(XmlElement parentElement) {
    	float width = collage.editor.width;
    	float height = collage.editor.height;

    	parentElement.addChild("V2").text = Boolean.toString(true);
    	parentElement.addChild("Type").text = Byte.toString(type);
    	parentElement.addChild("An").text = Float.toString(angle);
    	parentElement.addChild("Cx").text = Float.toString(center[0] / width);
    	parentElement.addChild("Cy").text = Float.toString(center[1] / height);
    	parentElement.addChild("Sx").text = Float.toString(scale[0] / width);
    	parentElement.addChild("Sy").text = Float.toString(scale[1] / height);
    	parentElement.addChild("l").text = Float.toString(rect.left / width);
    	parentElement.addChild("t").text = Float.toString(rect.top / height);
    	parentElement.addChild("r").text = Float.toString(rect.right / width);
    	parentElement.addChild("b").text = Float.toString(rect.bottom / height);
    	parentElement.addChild("clip").text = FileNameUtils.floatArrayToString(clip);
    }

    public void loadState(XmlElement parentElement, boolean isUndo) {
    	float width = collage.editor.width;
    	float height = collage.editor.height;

    	reversed = false;
    	XmlElement v2Element = parentElement.getChild("V2");
    	// Without V2, values are scaled by the ratio of the editor size to getPageSize; with V2
    	// they are multiplied by the editor size directly, so Cx 0.5 in an editor 1000 wide gives
    	// center 500.
    	if (v2Element == null) {
    		final float[] fitSize = collage.editor.getPageSize();
    	    fitSize[0] = width / fitSize[0];
    	    fitSize[1] = height / fitSize[1];

	    	scale[0] = fitSize[0] * Float.parseFloat(parentElement.getChild("Sx").text);
	    	scale[1] = fitSize[1] * Float.parseFloat(parentElement.getChild("Sy").text);
	    	center[0] = fitSize[0] * Float.parseFloat(parentElement.getChild("Cx").text);
	    	center[1] = fitSize[1] * Float.parseFloat(parentElement.getChild("Cy").text);
	    	rect.left = fitSize[0] * Float.parseFloat(parentElement.getChild("l").text);
	    	rect.top = fitSize[1] * Float.parseFloat(parentElement.getChild("t").text);
	    	rect.right = fitSize[0] * Float.parseFloat(parentElement.getChild("r").text);
	    	rect.bottom = fitSize[1] * Float.parseFloat(parentElement.getChild("b").text);
    	} else {
	    	scale[0] = width * Float.parseFloat(parentElement.getChild("Sx").text);
	    	scale[1] = height * Float.parseFloat(parentElement.getChild("Sy").text);
	    	center[0] = width * Float.parseFloat(parentElement.getChild("Cx").text);
	    	center[1] = height * Float.parseFloat(parentElement.getChild("Cy").text);
	    	rect.left = width * Float.parseFloat(parentElement.getChild("l").text);
	    	rect.top = height * Float.parseFloat(parentElement.getChild("t").text);
	    	rect.right = width * Float.parseFloat(parentElement.getChild("r").text);
	    	rect.bottom = height * Float.parseFloat(parentElement.getChild("b").text);
    	}
    	angle = Float.parseFloat(parentElement.getChild("An").text);
    	// outline, path and transformedPoints keep the previous clip until layout runs again.
    	clip = FileNameUtils.parseFloats(parentElement.getChild("clip").text, ",");
    }

    /**
     * Any exception during setup is logged and makes init return false. The center starts at the
     * editor middle when a collage exists, and since clip is null here relayout builds no paths.
     */
    public boolean init() {
    	boolean result = true;
		try {
	    	bitmapPaint = new Paint();
	    	bitmapPaint.setAntiAlias(true);
	    	bitmapPaint.setFilterBitmap(true);
	    	bitmapPaint.setDither(true);

			center = new float[2];
			scale = new float[2];
			size = new float[2];
			if (collage != null) {
				center[0] = collage.editor.width / 2;
				center[1] = collage.editor.height / 2;
			}
			scale[0] = 1.0f;
			scale[1] = 1.0f;
			angle = 0.0f;

			transform = new Matrix();
			rect = new RectF();
			rotatedBounds = new RectF();

			reversed = false;
			outline = new Path();
			path = new Path();
			clipBounds = new Rect();
			outline.reset();
			path.reset();

			centroid = new float[2];

			limitX = new float[2];
			limitY = new float[2];

			clip = null;
			relayout();
			updateBounds();
		} catch (Throwable tr) {
			DebugLog.logError(tr);
			result = false;
		}
		return result;
	}

    /**
     * Without a clip, inverts transform into tmpMatrix, maps the touch point into unrotated space
     * and tests it against a box of rect's size around center. Otherwise the point is tested
     * against transformedPoints, and the result is false when layout has produced none.
     */
    public boolean hitTest(Matrix tmpMatrix, float x, float y) {
    	boolean result = false;

		if ((clip == null) && (tmpMatrix != null)) {
			if (transform.invert(tmpMatrix)) {
		    	float szx = rect.width() / 2;
		    	float szy = rect.height() / 2;

		    	float[] pts = new float[] {x, y};
		    	tmpMatrix.mapPoints(pts);

		    	result = ((pts[0] >= center[0] - szx) && (pts[0] <= center[0] + szx))
		    		&& ((pts[1] >= center[1] - szy) && (pts[1] <= center[1] + szy));
			} else {
				DebugLog.logInfo("not matrix invert " + String.valueOf(tmpMatrix != null));
			}
		} else if (transformedPoints != null) {
	        // even-odd ray casting against the clip polygon
	        float[] pts = transformedPoints;
	        boolean inside = false;
	        // j trails i by one vertex and starts at the last, so every edge including the closing
	        // one is visited once; the second test checks whether the edge crosses the horizontal
	        // line through y to the right of x.
	        for (int i = 0, j = pts.length - 2; i < pts.length - 1; j = i, i++, i++) {
	            if (((pts[i + 1] > y) != (pts[j + 1] > y))
	                && (x < (pts[j] - pts[i]) * (y - pts[i + 1]) / (pts[j + 1] - pts[i + 1]) + pts[i])) {
	                inside = !inside;
	            }
	        }
	        result = inside;
		}
    	return result;
    }

    /**
     * Clears the geometry objects; a failure partway is logged and returns false.
     */
    public boolean release() {
    	boolean result = true;
		try {
			transform.reset();
			transform = null;
			bitmapPaint.reset();
			bitmapPaint = null;
			center = null;
			scale = null;
			rect = null;
			rotatedBounds = null;
			outline.reset();
			path.reset();
			outline = null;
			path = null;
			clipBounds = null;
		} catch (Throwable tr) {
			DebugLog.logError(tr);
			result = false;
		}
		return result;
	}

    public void reset() {
    }

    public float getWidth() {
		return 0.0f;
	}

	public float getHeight() {
		return 0.0f;
	}

	/**
	 * The center goes to 0,0, not the editor middle; BitmapShape fits the bitmap again after
	 * calling this.
	 */
	public void resetTransform() {
		angle = 0.0f;
		center[0] = 0.0f;
		center[1] = 0.0f;
		transform.reset();
		scale[0] = 1.0f;
		scale[1] = 1.0f;
	}

	public void recycleBitmap() {
	}

	public Bitmap getBitmap() {
		return null;
	}

	/**
	 * True when either intrinsic dimension is below one pixel, which holds for every plain Shape
	 * since getWidth returns 0.
	 */
	public boolean isEmpty() {
		return (getWidth() < 1.0f) || (getHeight() < 1.0f);
	}

	/**
	 * More than two floats means at least two vertices.
	 */
	public boolean hasClip() {
		return (clip != null) && (clip.length > 2);
	}

	/**
	 * Returns -1 when there is no collage.
	 */
	public int indexInCollage() {
		return collage != null ? collage.items.indexOf(this) : -1;
	}

	/**
	 * Lays out at editor resolution.
	 */
	public void relayout() {
		layout(1.0f, 1.0f);
	}

    // repeats until the center no longer has to be clamped into the clip area
    public void updateBounds() {
    	boolean clamp = false;
    	do {
        	// size is the intrinsic size times scale; rect centers it on center, transform rotates
        	// about center, and rotatedBounds is the axis-aligned box of the rotated rect.
        	size[0] = getWidth() * scale[0];
           	size[1] = getHeight() * scale[1];
        	rect.set(center[0] - size[0] / 2, center[1] - size[1] / 2, center[0] + size[0] / 2, center[1] + size[1] / 2);
	    	transform.reset();
	    	transform.preRotate(angle, center[0], center[1]);
	    	transform.mapRect(rotatedBounds, rect);

	    	updateLimits();
	    	// A clamped center starts another pass so rect and rotatedBounds follow the new
	    	// center.
	    	clamp = clampCenter();
    	} while (clamp);
    }

    /**
     * Example on x with clipBounds 0 to 100: an image 40 wide gets limits 20 and 80 and stays
     * inside; one 160 wide gets 100 - 80 = 20 and 0 + 80 = 80, so both its edges stay beyond the
     * clip and it covers the cell. Without outline or clip the limits are left unchanged.
     */
    public void updateLimits() {
    	if (outline != null) {
    		if (clip != null) {
		    	if (rotatedBounds.width() < clipBounds.width()) {
		    		limitX[0] = clipBounds.left + rotatedBounds.width() / 2;
		    		limitX[1] = clipBounds.right - rotatedBounds.width() / 2;
		    	} else {
		    		limitX[0] = clipBounds.right - rotatedBounds.width() / 2;
		    		limitX[1] = clipBounds.left + rotatedBounds.width() / 2;
		    	}

		    	if (rotatedBounds.height() < clipBounds.height()) {
		    		limitY[0] = clipBounds.top + rotatedBounds.height() / 2;
		    		limitY[1] = clipBounds.bottom - rotatedBounds.height() / 2;
		    	} else {
		    		limitY[0] = clipBounds.bottom - rotatedBounds.height() / 2;
		    		limitY[1] = clipBounds.top + rotatedBounds.height() / 2;
		    	}
    		}
    	}
    }

    /**
     * Moves center onto the limit it passes on each axis and returns true if anything moved.
     */
    public boolean clampCenter() {
		boolean clamp = false;
		if (outline != null) {
    		if (clip != null) {
		    	if (center[0] < limitX[0]) {
		    		center[0] = limitX[0];
		    		clamp = true;
		    	}
		    	if (center[0] > limitX[1]) {
		    		center[0] = limitX[1];
		    		clamp = true;
		    	}

		    	if (center[1] < limitY[0]) {
		    		center[1] = limitY[0];
		    		clamp = true;
		    	}
		    	if (center[1] > limitY[1]) {
		    		center[1] = limitY[1];
		    		clamp = true;
		    	}
    		}
    	}
		return clamp;
    }
}
