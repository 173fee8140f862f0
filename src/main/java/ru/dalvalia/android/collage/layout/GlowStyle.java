/*
 * Paints the page background fill and handles panning of the content when it is larger than the
 * view. rebuildPath() builds an even-odd outline from an oversized outer rectangle plus the clip
 * path of each qualifying layer, so layer areas become holes in the fill. draw() and drawBox()
 * paint that outline, or a plain rectangle when no path was added or a regular fill is asked for.
 * With glowMode 1 the fill carries its own shadow; with 2 a white shadow-casting layer is drawn
 * under it first. resize() recomputes border, corner radius and paints from the new size.
 */
package ru.dalvalia.android.collage.layout;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import ru.dalvalia.android.collage.style.FillStyle;
import ru.dalvalia.xml.XmlElement;

public class GlowStyle {
	public CollageProject page;
	public byte glowMode;
	public CornerPathEffect cornerEffect;
	public Paint fillPaint, shadowPaint;
	public FillStyle shaders;
	private Path outline;
	/**
	 * Last touch position; movement is measured from here and it is reset on every down, up and
	 * applied move.
	 */
	private PointF lastPoint;
	private int pathCount;
	
	public GlowStyle(CollageProject parent) {
		page = parent;
		glowMode = 1;
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		shaders = new FillStyle();
		outline = new Path();
		lastPoint = new PointF();
		pathCount = 0;
		updatePaints();
	}

	public void updatePaints() {
		shadowPaint.setColor(0xffffffff);
		shadowPaint.setPathEffect(cornerEffect);
		shadowPaint.setShadowLayer((float) Math.round((page.width + page.height) * 0.004), 0.0f, 0.0f, 0xff222222);
		fillPaint.setPathEffect(cornerEffect);
		fillPaint.setShader(shaders.createShader(page.width, page.height));
		if (glowMode == 1)
			fillPaint.setShadowLayer((float) Math.round((page.width + page.height) * 0.005), 0.0f, 0.0f, 0xff000000);
		else
			fillPaint.setShadowLayer(0, 0, 0, 0xff000000);
	}
	
	public void onTouch(int action, float x, float y) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			lastPoint.x = x;
			lastPoint.y = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning happens only when the content does not fit inside the view and the finger
			// actually moved.
			if (!page.viewRect.contains(page.contentRect) && 
					(lastPoint.x != x || lastPoint.y != y)) {
				int deltaX = (int)(x - lastPoint.x);
				int deltaY = (int)(y - lastPoint.y);
				// The first four checks block moves further in a direction whose edge is already
				// at its limit.
				if (page.contentRect.left >= 0 &&  deltaX > 0)
					deltaX = 0;
				if (page.contentRect.top >= 0 &&  deltaY > 0)
					deltaY = 0;
				if (page.contentRect.right <= page.viewRect.right && deltaX < 0)
					deltaX = 0;
				if (page.contentRect.bottom <= page.viewRect.bottom && deltaY < 0)
					deltaY = 0;
				// The next four shrink a move so it stops exactly at the limit: with left at -10
				// and deltaX 25, left would reach 15, so deltaX becomes 10 and left lands on 0.
				if ((page.contentRect.left + deltaX) > 0 && deltaX > 0)
					deltaX -= (page.contentRect.left + deltaX);
				if ((page.contentRect.top + deltaY) > 0 && deltaY > 0)
					deltaY -= (page.contentRect.top + deltaY);
				if ((page.contentRect.right + deltaX) < page.viewRect.right && deltaX < 0)
					deltaX += (page.viewRect.right - (page.contentRect.right + deltaX));
				if ((page.contentRect.bottom + deltaY) < page.viewRect.bottom && deltaY < 0)
					deltaY += (page.viewRect.bottom - (page.contentRect.bottom + deltaY));
				page.contentRect.offset(deltaX, deltaY);
				lastPoint.x = x;
				lastPoint.y = y;
				page.invalidateView();
			}
			break;
		}
	}

	public void resize(int width, int height) {		
		// Border width is recalculated only when it is at least 0.45. With width 1000 and height
		// 800 the mean is 900; borderSize 40 gives 18, or 7.2 for borderVersion 1, which first
		// subtracts 24.
		if (page.borderWidth >= 0.45) {
			if (page.borderVersion == 1) 
				page.borderWidth = ((width + height) / 2) * ((page.borderSize - 24) / 2000.0f);
			else
				page.borderWidth = ((width + height) / 2) * (page.borderSize / 2000.0f);
		}
		// With the same 900 mean, cornerSize 20 gives a corner radius of 45.
		page.cornerRadius = ((width + height) / 2) * (page.cornerSize / 400.0f);
		// Kept in the field, which draw() uses as well.
		cornerEffect = page.cornerSize != 0 ? new CornerPathEffect(page.cornerRadius) : null;
		
		shadowPaint.setColor(0xffffffff);
		shadowPaint.setPathEffect(cornerEffect);
		// Sizes here are scaled by 1.005 to match the slightly larger rectangle drawBox() paints.
		shadowPaint.setShadowLayer((float) Math.round((width * 1.005 + height * 1.005) * 0.004), 0.0f, 0.0f, 0xff222222);
		fillPaint.setPathEffect(cornerEffect);
		fillPaint.setShader(shaders.createShader((int) (width * 1.005), (int) (height * 1.005)));
		if (glowMode == 1)
			fillPaint.setShadowLayer((float) Math.round((width * 1.005 + height * 1.005) * 0.005), 
					0.0f, 0.0f, 0xff000000);
		else
			fillPaint.setShadowLayer(0.0f, 0.0f, 0.0f, 0xff000000);
	}

	public void drawBox(Canvas canvas, int width, int height, boolean regular) {
		if (page == null || canvas == null)
			return;
		// A plain rectangle is drawn when rebuildPath() added no layer path or a regular fill is
		// asked for; glowMode 2 draws the shadow layer beneath the fill.
		if (pathCount < 1 || regular) {
			if (glowMode == 2) {
				canvas.drawRect(0, 0, (int) (width * 1.005), (int) (height * 1.005), shadowPaint);
			}
			canvas.drawRect(0, 0, (int) (width * 1.005), (int) (height * 1.005), fillPaint);
		} else {
			if (glowMode == 2) {
				canvas.drawPath(outline, shadowPaint);
			}
			canvas.drawPath(outline, fillPaint);
		}
	}

	public void draw(Canvas canvas, boolean regular) {
		if (page != null && canvas != null) {
			if (pathCount < 1 || regular) {
				if (glowMode == 2) {
					// The path effect is cleared for the rectangle and restored to cornerEffect
					// for the outline, so this method changes the paints that drawBox() later
					// uses.
					shadowPaint.setPathEffect(null);
					canvas.drawRect(0, 0, page.width, page.height, shadowPaint);
				}
				fillPaint.setPathEffect(null);
				canvas.drawRect(0, 0, page.width, page.height, fillPaint);
			} else {
				if (glowMode == 2) {
					shadowPaint.setPathEffect(cornerEffect);
					canvas.drawPath(outline, shadowPaint);
				}
				fillPaint.setPathEffect(cornerEffect);
				canvas.drawPath(outline, fillPaint);
			}
		}
	}

	public void writeState(XmlElement elem) {
		if (elem != null) {
			XmlElement node = elem.addChild("Fill");
			node.addChild("Glow").text = Byte.toString(glowMode);
			shaders.writeFields(node);
		}
	}

	public void readState(XmlElement elem, boolean flagOnly) {
		if (elem != null) {
			XmlElement node = elem.getChild("Fill");
			if (node != null) {
				XmlElement child = node.getChild("Glow");
				if (child != null) {
					// A Glow value that is not a number throws here; a missing Glow node gives
					// mode 2.
					glowMode = Byte.parseByte(child.text);
				} else
					glowMode = 2;
				// With flagOnly only the glow mode is read and the fill fields are left as they
				// are.
				if (!flagOnly)
					shaders.readFields(node);
			}
		}
	}
	
	public void rebuildPath(boolean smart, int width, int height) {
		pathCount = 0;
		outline.reset();
		outline.setFillType(Path.FillType.EVEN_ODD);
		// The outer rectangle reaches four corner radii beyond each edge, so the corner effect
		// rounds it outside the drawn area and not at the page corners.
		float overdraw = page.cornerRadius;
		outline.addRect(new RectF(-overdraw * 4.0f, -overdraw * 4.0f, 
				width + overdraw * 4.0f, height + overdraw * 4.0f), Path.Direction.CCW);
		
		int n = page.layerSet.items.size();
		for (int i = 0; i < n; i++) {
			// Only layers with a clip are added; when smart is true, empty layers are skipped too.
			// Each added path becomes a hole under even-odd filling, and pathCount drives the
			// choice in draw().
			if (page.layerSet.getItem(i).clip != null && (!page.layerSet.getItem(i).isEmpty() || !smart)) {
				outline.addPath(page.layerSet.getItem(i).path);
				pathCount++;
			}
		}
	}
}
