/*
 * Draws one collage cell holding a bitmap, either freely transformed or masked to the cell's clip
 * polygon, and renders it again at export resolution. Geometry (outline, clipBounds, transform,
 * rect, centroid) comes from Shape; this class adds the image source in cache, the masking paints
 * and the placeholder label offsets. draw paints on screen with the bitmap already loaded, while
 * renderTo reloads the image at a size matched to the output, draws it and then recycles it.
 * fitBounds and fitBitmap set center and scale from the bitmap size and then call updateBounds, so
 * they only change the placement once a bitmap is loaded.
 */
package ru.dalvalia.android.collage.layout;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.ImageItem;
import ru.dalvalia.android.utils.RectFit;
import ru.dalvalia.xml.XmlElement;

public class BitmapShape extends Shape {

	/**
	 * Holds the image source and the loaded bitmap; getWidth and getHeight read the bitmap's pixel
	 * size, so a shape without a bitmap reports zero size and isEmpty is true.
	 */
	public ImageItem cache;
	/**
	 * Layer bounds passed to saveLayer when masking; copied from clipBounds on each layout.
	 */
	protected RectF bounds;
	/**
	 * White paint with the MULTIPLY transfer mode, used to merge the mask layer over the drawn
	 * bitmap.
	 */
	protected Paint multiplyPaint;
	/**
	 * Paints the white mask shape; its path effect is replaced on every draw to round or square
	 * the corners.
	 */
	protected Paint strokePaint;
	/**
	 * Semi-transparent black fill painted over an empty clipped cell as the placeholder
	 * background.
	 */
	protected Paint shadowPaint;

	/**
	 * Label offsets in percent of the larger label size; 0 keeps the labels centered on the
	 * centroid.
	 */
	public int textDx;
	public int textDy;

	public BitmapShape(Collage collage) {
		super(collage);
		// Type code written to the Type element by saveState.
		type = 2;
	}

	@Override
	public void layout(float fitWidth, float fitHeight) {
		super.layout(fitWidth, fitHeight);
		if (clipBounds != null) {
			bounds.set(clipBounds);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (cache.bitmap != null) {
			if (clip != null) {
				// Masking: the bitmap is drawn into an offscreen layer, then a second layer with
				// the shape painted in white is merged using MULTIPLY. Under the Porter-Duff
				// multiply rule the result alpha is source alpha times destination alpha, so
				// pixels inside the white shape keep the bitmap colors and pixels outside, where
				// the mask layer is transparent, become transparent.
				canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
				try {
					canvas.save();
					try {
						canvas.concat(transform);
						canvas.drawBitmap(cache.bitmap, null, rect, bitmapPaint);
					} finally {
						canvas.restore();
					}

					canvas.saveLayer(bounds, multiplyPaint, Canvas.ALL_SAVE_FLAG);
					try {
						// Uses the editor's corner effect so the mask corners match the border
						// rounding; with no border painter the corners stay sharp.
						if ((collage != null) && (collage.editor != null) && (collage.editor.borderPainter != null)) {
							strokePaint.setPathEffect(collage.editor.borderPainter.cornerEffect);
						} else {
							strokePaint.setPathEffect(null);
						}
						// showHint selects the exact polygon outline; otherwise only its bounding
						// rectangle is used as the mask.
						if (collage.showHint) {
							canvas.drawPath(outline, strokePaint);
						} else {
							canvas.drawRect(clipBounds, strokePaint);
						}
					} finally {
						canvas.restore();
					}
				} finally {
					canvas.restore();
				}
			} else {
				canvas.save();
				try {
					canvas.concat(transform);
					canvas.drawBitmap(cache.bitmap, null, rect, bitmapPaint);
				} finally {
					canvas.restore();
				}
			}
		} else if (clip != null) {
			// With no bitmap and outside export rendering, paints the placeholder shadow and the
			// two labels clipped to the cell.
			if (!collage.editor.rendering) {
				if (collage.editor.borderPainter != null) {
					shadowPaint.setPathEffect(collage.editor.borderPainter.cornerEffect);
				} else {
					shadowPaint.setPathEffect(null);
				}
				canvas.drawPath(outline, shadowPaint);

				// Labels are created lazily on first use.
				if (collage.addPhotoTitle == null) {
					collage.initLabels();
				}

				canvas.save();
				try {
					if (collage.showHint) {
						canvas.clipPath(outline);
					} else {
						canvas.clipRect(clipBounds);
					}

					collage.labelPaint.getTextBounds(collage.addPhotoTitle, 0, collage.addPhotoTitle.length(), collage.titleBounds);
					collage.labelPaint.getTextBounds(collage.addPhotoHint, 0, collage.addPhotoHint.length(), collage.hintBounds);

					// text offsets are given in percent of the label size
					int dx = 0;
					int dy = 0;
					// Example: title width 200, hint width 150 and textDx 10 give dx = round(200 /
					// 100 * 10) = 20 pixels to the right.
					if ((textDx != 0) || (textDy != 0)) {
						dx = Math.round((Math.max(collage.titleBounds.width(), collage.hintBounds.width()) / 100.0f) * textDx);
						dy = Math.round((Math.max(collage.titleBounds.height(), collage.hintBounds.height()) / 100.0f) * textDy);
					}

					// The title's baseline sits half its height above the centroid and the hint's
					// baseline half its height below, both shifted by the same offsets.
					canvas.drawText(collage.addPhotoTitle, centroid[0] + dx, centroid[1] + dy - collage.titleBounds.height() / 2, collage.labelPaint);
					canvas.drawText(collage.addPhotoHint, centroid[0] + dx, centroid[1] + dy + collage.hintBounds.height() / 2, collage.labelPaint);
				} finally {
					canvas.restore();
				}
			}
		}
	}

	@Override
	public void renderTo(Canvas canvas, int width, int height, Matrix tmpMatrix) {
		// Requests garbage collection before a large bitmap is loaded for export.
		System.gc();

		float rotation = angle;

		// Factors from editor pixels to output pixels; a 2000x1500 output of a 1000x750 editor
		// gives 2 on both axes.
		final float fitWidth = (float)width / collage.editor.width;
		final float fitHeight = (float)height / collage.editor.height; 

		// Recomputes outline and clipBounds at output resolution; bounds follows through the
		// layout override.
		if (clip != null) {
			layout(fitWidth, fitHeight);
		}

		PointF dc = new PointF();
		dc.x = center[0] * fitWidth;
		dc.y = center[1] * fitHeight;

		// Target rectangle in output pixels, rounded outward so the bitmap covers whole pixels.
		RectF drawRect = new RectF(
			(float)Math.floor(rect.left * fitWidth),
			(float)Math.floor(rect.top * fitHeight),
			(float)Math.ceil(rect.right * fitWidth),
			(float)Math.ceil(rect.bottom * fitHeight)
		);

		boolean isLoaded = false;
		// Requests a bitmap 1.5 times the longer side of the target.
		cache.maxSize = (int)(Math.max(drawRect.width(), drawRect.height()) * 1.5);
		// shrink the requested size until the bitmap can be loaded
		while (!isLoaded) {
			try {
				System.gc();
				isLoaded = cache.reload(false);
			} catch (Throwable t) {
				DebugLog.logError(t);
			}
			if (!isLoaded) {
				// Each failed attempt cuts the size by one eighth in integer steps, e.g. 1200,
				// 1050, 919; below 100 the loop gives up and nothing is drawn.
				cache.maxSize = cache.maxSize - cache.maxSize / 8;
				if (cache.maxSize < 100) {
					break;
				}
			}
		}

		if (isLoaded && (cache.bitmap != null)) {
			try {
				tmpMatrix.reset();
				// Only the rotation is applied, around the scaled center; position and scale are
				// already in drawRect.
				tmpMatrix.preRotate(rotation, dc.x, dc.y);

				if (clip != null) {
					canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
					try {
						canvas.save();
						try {
							canvas.concat(tmpMatrix);
							bitmapPaint.setFilterBitmap(true);
							canvas.drawBitmap(cache.bitmap, null, drawRect, bitmapPaint);
						} finally {
							canvas.restore();
						}

						canvas.saveLayer(bounds, multiplyPaint, Canvas.ALL_SAVE_FLAG);
						try {
							Boolean success = false;
							if ((collage != null) && (collage.editor != null)) {
								// Rescales the editor's shared borderWidth and cornerRadius to the
								// output size, and they stay changed after this call; the border
								// is only rescaled when its current width is at least 0.45.
								// Example: a 2000x1000 output, border version 1 and borderSize 44
								// give 1500 * (20 / 2000) = 15. The base (width + height) / 2 uses
								// integer division.
								if (collage.editor.borderWidth >= 0.45) {
									if (collage.editor.borderVersion == 1) {
										collage.editor.borderWidth = (((width + height) / 2) * ((collage.editor.borderSize - 24) / 2000.0f));
									} else {
										collage.editor.borderWidth = (((width + height) / 2) * (collage.editor.borderSize / 2000.0f));
									}
								}
								collage.editor.cornerRadius = ((width + height) / 2) * (collage.editor.cornerSize / 400.0f);

								CornerPathEffect p = null;
								// A cornerSize of 0 leaves the mask corners sharp.
								if (collage.editor.cornerSize != 0) {
									p = new CornerPathEffect(collage.editor.cornerRadius);
								}
								strokePaint.setPathEffect(p);
								success = true;
							}

							if (!success) {
								strokePaint.setPathEffect(null);
							}
							if (collage.showHint) {
								canvas.drawPath(outline, strokePaint);
							} else {
								canvas.drawRect(clipBounds, strokePaint);
							}
						} finally {
							canvas.restore();
						}
					} finally {
						canvas.restore();
					}
				} else {
					canvas.save();
					try {
						canvas.concat(tmpMatrix);
						bitmapPaint.setFilterBitmap(true);
						canvas.drawBitmap(cache.bitmap, null, drawRect, bitmapPaint);
					} finally {
						canvas.restore();
					}
				}
			} catch (Throwable t) {
				DebugLog.logError(t);
			}
			// The export bitmap is recycled after drawing even when drawing threw, so draw then
			// takes its no-bitmap branch.
			cache.bitmap.recycle();
			cache.bitmap = null;
		}
		// Resets the request size to 640 whether or not loading succeeded.
		cache.maxSize = 640;
	}

	/**
	 * Picks a target area: the given area, else clipBounds when the cell is clipped and loaded,
	 * else the middle half of the editor (for 800x600, from 200,150 to 600,450). RectFit.fillRectF
	 * sizes res from that area and the bitmap dimensions, and res yields the new center and a
	 * separate scale per axis; without a bitmap only updateBounds runs.
	 */
	public void fitBounds(RectF area) {
		RectF rc = new RectF();
		RectF res = new RectF();
		if (area != null) {
			rc.set(area);
		} else if ((clip != null) && (clipBounds != null) && (cache.bitmap != null)) {
			rc.set(clipBounds);
		} else {
			int width = collage.editor.width;
			int height = collage.editor.height;

			rc.set(width / 4, height / 4, width - width / 4, height - height / 4);
		}
		// For a rotated shape with no given area, the target is mapped through the inverse
		// transform into unrotated space first.
		if ((angle != 0) && (area == null)) {
			Matrix invMatrix = new Matrix();
			if (transform.invert(invMatrix)) {
				invMatrix.mapRect(rc);
			}
		}

		if (rc.width() > 0) {
			if (cache.bitmap != null) {
				RectFit.fillRectF(rc, res, cache.bitmap.getWidth(), cache.bitmap.getHeight());
				if (res.width() > 0.0f) {
					center[0] = res.centerX();
					center[1] = res.centerY();

					scale[0] = res.width() / cache.bitmap.getWidth();
					scale[1] = res.height() / cache.bitmap.getHeight();
				}
			}
		}
		updateBounds();
	}

	/**
	 * Writes Shape's geometry first, then the image source under Bitmap, then the label offsets as
	 * integers.
	 */
	@Override
	public void saveState(XmlElement parentElement) {
		if (parentElement != null) {
			super.saveState(parentElement);
			XmlElement bitmapElement = parentElement.addChild("Bitmap");

			cache.saveState(bitmapElement);

			parentElement.addChild("AddTextDx").text = Integer.toString(textDx);
			parentElement.addChild("AddTextDy").text = Integer.toString(textDy);
		}
	}

	@Override
	public void loadState(XmlElement parentElement, boolean isUndo) {
		if (parentElement != null) {
			XmlElement bitmapElement;
			// On undo the bitmap reference is left as it is.
			if (!isUndo) {
				bitmapElement = parentElement.getChild("Bitmap");
				cache.applyState(bitmapElement);
			}
			// Offsets default to 0 when their elements are absent; present but non-numeric text
			// makes Integer.parseInt throw NumberFormatException.
			textDx = 0;
			textDy = 0;
			XmlElement textDxElement = parentElement.getChild("AddTextDx");
			if (textDxElement != null) {
				textDx = Integer.parseInt(textDxElement.text);
			}
			XmlElement textDyElement = parentElement.getChild("AddTextDy");
			if (textDyElement != null) {
				textDy = Integer.parseInt(textDyElement.text);
			}
			// Shape's fields are read last, after the image source.
			super.loadState(parentElement, isUndo);
		}
	}

	/**
	 * Creates this class's fields before calling super.init(), because Shape.init runs relayout
	 * and updateBounds, which reach the overridden layout (writing bounds) and getWidth (reading
	 * cache).
	 */
	@Override
	public boolean init() {
		cache = new ImageItem();

		bounds = new RectF();

		multiplyPaint = new Paint();
		multiplyPaint.setColor(0xFFFFFFFF);
		multiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		strokePaint = new Paint();
		strokePaint.setColor(0xFFFFFFFF);

		shadowPaint = new Paint();
		shadowPaint.setColor(0xAA000000);

		textDx = 0;
		textDy = 0;

		return super.init();
	}

	@Override
	public boolean release() {
		if (cache != null) {
			cache.recycleBitmap();
			cache = null;
			bounds = null;
			multiplyPaint = null;
			strokePaint = null;
			shadowPaint = null;
		}
		return super.release();
	}

	@Override
	public void reset() {
		if (cache != null) {
			cache.recycleBitmap();
			cache.resourceId = 0;
			cache.path = null;
		}
	}

	@Override
	public float getWidth() {
		return ((cache != null) && (cache.bitmap != null)) ? cache.bitmap.getWidth() : 0.0f;
	}

	@Override
	public float getHeight() {
		return ((cache != null) && (cache.bitmap != null)) ? cache.bitmap.getHeight() : 0.0f;
	}

	/**
	 * Fits the loaded bitmap inside the current rect, mapped back to unrotated space when angle is
	 * nonzero, using RectFit.fitRectF; a rect narrower than 1 pixel is first rebuilt by
	 * fitBounds(null). Does nothing without a bitmap.
	 */
	public void fitBitmap() {
		if (cache.bitmap != null) {
			if (rect.width() < 1.0f) {
				fitBounds(null);
			}

			RectF rc = new RectF();
			RectF res = new RectF();
			rc.set(rect);
			if (angle != 0) {
				Matrix invMatrix = new Matrix();
				if (transform.invert(invMatrix)) {
					invMatrix.mapRect(rc);
				}
			}
			RectFit.fitRectF(rc, res, cache.bitmap.getWidth(), cache.bitmap.getHeight());

			if (res.width() > 0.0f) {
				center[0] = res.centerX();
				center[1] = res.centerY();

				scale[0] = res.width() / cache.bitmap.getWidth();
				scale[1] = res.height() / cache.bitmap.getHeight();
			}
			updateBounds();
		}

	}

	@Override
	public void resetTransform() {
		// Shape.resetTransform moves the center to 0,0; fitBounds then places the bitmap again in
		// its default area.
		super.resetTransform();
		fitBounds(null);
	}

	/**
	 * Frees only the pixel data; the image source fields in cache are left as they are.
	 */
	@Override public void recycleBitmap() {
		if (cache.bitmap != null) {
			cache.bitmap.recycle();
			cache.bitmap = null;
		}
	}
}
