/*
 * Describes how an area is filled and builds the matching Shader. The fill can be a solid color, a
 * vertical gradient, a tiled texture or a texture cropped and scaled to cover the area.
 * createShaderInRect picks the shader by type, and texture types fall back to a solid fill when no
 * bitmap is present. writeFields/readFields store the type, color, gradient stops with their
 * count, texture state and texture scale as XML children, and copyFrom reuses that pair.
 */
package ru.dalvalia.android.collage.style;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;

import ru.dalvalia.android.utils.ImageItem;
import ru.dalvalia.android.utils.RectFit;
import ru.dalvalia.xml.XmlElement;

public class FillStyle {
	// 1: vertical gradient, 2: tiled texture, 4: texture filling the rect, otherwise solid color
	public byte type = 0;
	public int color = Color.WHITE;
	/**
	 * Gradient stops used by type 1, spread evenly from top to bottom because null positions are
	 * passed.
	 */
	public int[] colors = {0xFFFFFF00, Color.WHITE};
	public ImageItem texture = new ImageItem();
	/**
	 * Multiplies the tile size for type 2.
	 */
	public float textureScale = 1f;
	
	public FillStyle() {
	}
	
	public Shader createShader(int width, int height) {
		return createShaderInRect(0, 0, width, height);
	}
	
	public Shader createShaderInRect(int x, int y, int right, int bottom) {
		int width = right - x;
		int height = bottom - y;
		
		Shader res = null;
		switch (type) {
			case 1:
				// Start and end share the same x, so the color changes only vertically, from the
				// top edge to the bottom edge.
				res = new LinearGradient(x, y, x, bottom, colors, null, TileMode.REPEAT);
				break;
			case 2:
				if (texture != null && texture.bitmap != null) {
					// Tile width grows with the area: a 600x800 rect at scale 1 gives (600+800)/14
					// = 100 px. The height keeps the bitmap's aspect, so a 200x100 texture tiles
					// at 100x50.
					int sWidth = Math.round((width + height) / 14.0f * textureScale);
					int sHeight = Math.round(sWidth * 
							((float)texture.bitmap.getHeight() / (float)texture.bitmap.getWidth()));
					Bitmap b = Bitmap.createScaledBitmap(texture.bitmap, sWidth, sHeight, true);
					res = new BitmapShader(b, TileMode.REPEAT, TileMode.REPEAT);
				} else {
					// A gradient whose two ends are the same color paints a flat fill.
					res = new LinearGradient(x, y, x, bottom, color, color, TileMode.REPEAT);
				}
				break;
			case 4:
				if (texture != null && texture.bitmap != null) {
					RectF srcRect = new RectF(0f, 0f, width, height);
					// srcRect is both input and output of fillRectF. The lines below read the
					// fitted rect's size and offset back into bitmap pixels.
					RectFit.fillRectF(srcRect, srcRect, texture.bitmap.getWidth(), texture.bitmap.getHeight());
					
					// Bitmap pixels per fitted-rect pixel. For example, a fitted rect of 1200x800
					// at left -300 over a 1500x1000 bitmap gives scaleX 1.25.
					float scaleX = (float)texture.bitmap.getWidth() / srcRect.width();
					float scaleY = (float)texture.bitmap.getHeight() / srcRect.height();
					// The negated offset becomes the crop origin, and the crop spans width*scaleX
					// pixels. In that example, with width 600, the crop runs from 375 to 1125.
					srcRect.left *= -scaleX;
					srcRect.top *= -scaleY;
					srcRect.right = srcRect.left + width * scaleX;
					srcRect.bottom = srcRect.top + height * scaleY;
					
					Bitmap temp = Bitmap.createBitmap(texture.bitmap, (int)srcRect.left, (int)srcRect.top, 
								(int)srcRect.width(), (int)srcRect.height());
					// The crop is stretched to exactly width by height, so one copy covers the
					// rect and REPEAT never shows a seam inside it.
					Bitmap b = Bitmap.createScaledBitmap(temp, width, height, true);
					res = new BitmapShader(b, TileMode.REPEAT, TileMode.REPEAT);
				} else {
					res = new LinearGradient(x, y, x, bottom, color, color, TileMode.REPEAT);
				}
				break;
			default:
				res = new LinearGradient(x, y, x, bottom, color, color, TileMode.REPEAT);
				break;				
		}
		return res;
	}
	
	/**
	 * A null root leaves the fill unchanged. Stops are read as G0 through G(count-1) using the GC
	 * count. The current texture is recycled before its state is reloaded, and a missing TexSc
	 * child resets the scale to 1.
	 */
	public void readFields(XmlElement root) {
		if (root != null) {
			type = Byte.parseByte(root.getChild("T").text);
			color = Integer.parseInt(root.getChild("C").text);
			int cnt = Integer.parseInt(root.getChild("GC").text);
			colors = new int[cnt];
			for (int i = 0; i < cnt; i++) {
				colors[i] = Integer.parseInt(root.getChild("G" + i).text);
			}
			texture.recycleBitmap();
			texture.applyState(root.getChild("Tex"));
			XmlElement xe = root.getChild("TexSc");
			if (xe != null) {
				textureScale = Float.parseFloat(xe.text);
			} else {
				textureScale = 1f;
			}
		}
	}
	
	public void copyFrom(FillStyle fs) {
		if (fs != null) {
			XmlElement x = new XmlElement("assign", null);
			fs.writeFields(x);
			readFields(x);
		}
	}
	
	public void writeFields(XmlElement root) {
		if (root != null) {
			root.addChild("T").text = Byte.toString(type);
			root.addChild("C").text = Integer.toString(color);
			// The count is written first so readFields knows how many G children to expect; two
			// colors give GC=2, G0 and G1.
			root.addChild("GC").text = Integer.toString(colors.length);
			for (int i = 0; i < colors.length; i++) {
				root.addChild("G" + i).text = Integer.toString(colors[i]);
			}
			texture.saveState(root.addChild("Tex"));
			root.addChild("TexSc").text = Float.toString(textureScale);
		}
	}
}
