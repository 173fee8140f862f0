/*
 * A shape that shows multiline text: setText splits it into lines, and reverseClip folds the
 * vertical scale into fontSize, remeasures the lines with the TextStyle into bounds and resets the
 * scale to 1. Drawing, export rendering and preview bitmaps all rely on that measurement. State is
 * saved to XML with the size relative to the editor height.
 */
package ru.dalvalia.android.collage.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.dalvalia.android.collage.style.TextStyle;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.xml.XmlElement;

public class TextItem extends Shape {

	public TextItem(Collage collage) {
		super(collage);
		this.type = 3;
	}
	@Override
	public void draw(Canvas canvas) {
		// Empty bounds draw nothing. After drawing, the canvas is restored once, and again when a
		// clip is set, so the saves made before it must match that count.
		if (this.bounds.width() > 0 && this.bounds.height() > 0) {
			super.draw(canvas);
			this.layout.drawText(canvas, this.lines, this.alignment, this.bounds, rect.left, rect.top);
			canvas.restore();
			if (this.clip != null) canvas.restore();
		}
	}
    @Override
    public void renderTo(Canvas canvas, int width, int height, Matrix transform) {
    	System.gc();
    	try {
	        // Center and rect scale by the output-to-editor ratio, but fontSize scales only by the
	        // vertical one: a 1000-pixel-high editor rendered at 2000 doubles the font. These
	        // changes stay on the item.
	        float sx = (float)width / this.collage.editor.width, sy = (float)height / this.collage.editor.height;
	        this.center[0] *= sx; this.center[1] *= sy;
	        this.rect.set(this.rect.left * sx, this.rect.top * sy, this.rect.right * sx, this.rect.bottom * sy);
	        this.fontSize *= sy;
    	}
    	catch (Throwable ex) {
    		DebugLog.logError(ex);
    	}
        this.reverseClip();
        this.draw(canvas);
    }
	/**
	 * A null text keeps the previous lines.
	 */
	public void setText(String text) {
		this.text = text;
	    if (text != null) lines = text.split("\n");
	}
	public String getText() {
        return this.text;
	}
	@Override
	public void saveState(XmlElement element) {
		if (element != null) {
			super.saveState(element);
         	XmlElement el = element.addChild("Text");
		    el.text = this.getText();
		    el = element.addChild("Size");
		    // Size is stored relative to editor height, e.g. fontSize 60 at height 1200 is written
		    // as 0.05; loadState multiplies it back.
		    el.text = Float.toString(this.fontSize / this.collage.editor.height);
		    el = element.addChild("Align");
		    el.text = this.alignment.toString();
		    this.layout.writeFields(element.addChild("Style"));
		}
	}
	@Override
	public void loadState(XmlElement element, boolean isUndo) {
		if (element != null) {
			super.loadState(element, isUndo);
			// Scale is reset before reverseClip so it does not multiply the loaded font size.
			this.scale[0] = 1;
            this.scale[1] = 1;
            XmlElement tmp = element.getChild("Text");
            this.setText(tmp.text);
            tmp = element.getChild("Size");
            this.fontSize = Float.parseFloat(tmp.text) * this.collage.editor.height;
            tmp = element.getChild("Align");
            this.alignment = Paint.Align.valueOf(tmp.text);
            tmp = element.getChild("Style");
            this.layout.readFields(tmp);
            this.reverseClip();
		}
	}
    public String[] lines;
    public String text;
    public float fontSize;
    public RectF bounds;
    public Paint.Align alignment;
    public TextStyle layout;
	@Override
	public boolean init() {
		this.lines = null;
	    this.bounds = new RectF();
	    // Default size is the sum of the screen sides over 30, e.g. (1080 + 1920) / 30 = 100.
	    this.fontSize = (SystemUtils.screenWidth + SystemUtils.screenHeight) / 30;
		this.layout = new TextStyle();
	    this.alignment = Paint.Align.CENTER;
		return super.init();
	}
	@Override
	public boolean release() {
		this.layout = null;
		this.lines = null;
	    this.bounds = null;
		return super.release();
	}
	@Override
	public float getWidth() {
		return (this.bounds.width() > 0 ? this.bounds.width() : 0);
	}
	@Override
	public float getHeight() {
		// Without measured text, the height falls back to rect's height when rect has width, else
		// 40.
		return (this.bounds.height() > 0 ? this.bounds.height() : (this.rect.width() > 0 ? this.rect.height() : 40));
	}
	/**
	 * Example: fontSize 40 with scale[1] 1.5 becomes 60 and is remeasured; only the vertical scale
	 * counts.
	 */
	public void reverseClip() {
		this.fontSize *= this.scale[1];
		this.layout.measure(this.lines, this.fontSize, this.alignment, this.bounds);
		this.layout.createShaders(this.lines, this.rect.left, this.rect.top, this.bounds);
	    this.scale[1] = 1;
	    this.scale[0] = 1;
	    this.updateBounds();
	}
	@Override
	public void recycleBitmap() {
		// текст не хранит растровых изображений
	}
	@Override
	public void resetTransform() {
		super.resetTransform();
        this.center[0] = this.collage.editor.width / 2;
        this.center[1] = this.collage.editor.height / 2;
        this.fontSize = (SystemUtils.screenWidth + SystemUtils.screenHeight) / 30;
        this.reverseClip();
	}
	/**
	 *  Возвращает изображение представления текста
	 *  Если текст пустой либо при любой ошибке возвращает null
	 */
	@Override
	public Bitmap getBitmap() {
		try {
			if (this.lines != null) {
				// The preview fits a square of side max(screenWidth / 1.7777, 140), about 608 on a
				// 1080-wide screen; smaller text keeps its own bounds.
				float bound = Math.max((float)SystemUtils.screenWidth / 1.7777f, 140.0f);
	            RectF samplingBounds = new RectF(0, 0, bound, bound);
	            RectF resultBounds = new RectF();
	            
		        if (this.bounds.width() > bound || this.bounds.height() > bound) {
		            ru.dalvalia.android.utils.RectFit.fitRectF(samplingBounds, resultBounds, this.getWidth(), this.getHeight());
		        }
		        else resultBounds.set(this.bounds);
		        
		        float w = resultBounds.width(), h = resultBounds.height();
		        if (w > 0 && h > 0) {
		            // Lines are measured at the preview height divided by the line count, which
		            // changes layout's measurement, so reverseClip afterward remeasures at the
		            // item's own font size.
		            this.layout.measure(this.lines, resultBounds.height() / this.lines.length, this.alignment, resultBounds);
		            this.layout.createShaders(this.lines, 0, 0, resultBounds);
		            
		            Bitmap rez = Bitmap.createBitmap(Math.round(resultBounds.width()), Math.round(resultBounds.height()), Bitmap.Config.ARGB_8888);
		            Canvas c = new Canvas(rez);
		            
		            rez.eraseColor(Color.TRANSPARENT);
		            this.layout.drawText(c, this.lines, this.alignment, resultBounds, 0, 0);
		            
		            this.reverseClip();
		            return rez;
		        }
	            return null;
			}
		}
		catch (Throwable ex) {
			DebugLog.logError(ex);
		}
        return null;
	}

}
