package ru.dalvalia.android.collage.layout;

import android.graphics.Paint;

/**
 * A single-character text item with type 4. Its font size is twice the text default, and it always
 * uses the "stamps" typeface, centered.
 */
public class StampItem extends TextItem {

	public StampItem(Collage collage) {
		super(collage);
		this.type = 4;
		this.fontSize *= 2; 
	}
    @Override
    public void setText(String text) {
        // Only the first character is kept.
        if (text != null && text.length() > 1) super.setText(text.substring(0, 1));
        else super.setText(text);
    }
	@Override
	public void reverseClip() {
    	this.layout.setTypefaceName("stamps");
    	this.alignment = Paint.Align.CENTER;
    	super.reverseClip();
    }
	@Override
	public void resetTransform() {
		super.resetTransform();
		// Doubles the default size that the superclass reset just set, then measures the text again.
		this.fontSize *= 2;
		this.reverseClip();
	}
}
