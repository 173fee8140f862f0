/*
 * Keeps the list of text styles shipped in a raw XML resource and renders preview bitmaps of them.
 * The constructor loads the list at once, so the Context must already be able to open resources.
 * Styles are stored as copies, so later changes to a caller's object do not reach the list.
 * Previews follow the order TextStyle needs: measure, then createShaders, then drawText.
 */
package ru.dalvalia.android.collage.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.Vector;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.xml.XmlDocument;
import ru.dalvalia.xml.XmlElement;

public class StyleManager {
	private Context context;
	private Vector<TextStyle> styles;
	
	public StyleManager(Context ctx) {
		context = ctx;
		styles = new Vector<TextStyle>();
		loadStyles();
	}

	public int getCount() {
		return styles.size();
	}
	
	/**
	 * Returns null for an index out of range, a null context, or any error, which is logged rather
	 * than thrown.
	 */
	public Bitmap renderPreview(int styleIdx, Shape shape) {
		Bitmap res = null;
		try {
			String[] text;
			TextStyle ts;
			// type 4 shapes are stamps: preview with their own text and the stamp font
			if (shape == null || shape.type != 4) {
				text = new String[]{"Abc"};
				ts = getStyle(styleIdx);
			} else {
				// Stamps are previewed on a copy so setting the stamps typeface leaves the stored
				// style untouched.
				text = new String[] {((StampItem)shape).getText()};
				ts = new TextStyle();
				ts.copyFrom(getStyle(styleIdx));
				ts.setTypefaceName("stamps");
			}
			if (ts != null && context != null) {
				RectF bounds = new RectF();
				int size = context.getResources().getDimensionPixelSize(R.dimen.gallery_text_style_size);
				ts.measure(text, size, Paint.Align.CENTER, bounds);
				ts.createShaders(text, 0f, 0f, bounds);
				// The bitmap is exactly the measured bounds, rounded to whole pixels, so the text
				// fits with its stroke and shadow padding.
				res = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), Bitmap.Config.ARGB_8888);
				Canvas cnv = new Canvas(res);
				// Starts from fully transparent pixels so only the drawn text shows.
				res.eraseColor(0);
				ts.drawText(cnv, text, Paint.Align.CENTER, bounds, 0, 0);
			}
		} catch (Throwable e) { DebugLog.logError(e); }
		return res;
	}
	
	public TextStyle getStyle(int idx) {
		if (idx >= 0 && idx < styles.size()) {
			return styles.elementAt(idx);
		} else {
			return null;
		}
	}
	
	public void addStyle(TextStyle style) {
		if (style != null) {
			TextStyle ts = new TextStyle();
			ts.copyFrom(style);
			styles.add(ts);
		}
	}
	
	/**
	 * Reads the whole resource into a buffer sized by available() and decodes it as UTF-8. It
	 * expects a TextStyles element with a Count value and children Style0 to Style(Count-1). On
	 * any error the styles added so far stay, the error is logged, and the stream is still closed
	 * by the finally block.
	 */
	public void loadStyles() {
		styles.clear();
		InputStream stream = null;
		try {
			try {
				stream = context.getResources().openRawResource(R.raw.styles);
				byte[] data = new byte[stream.available()];
				if (data.length > 0) {
					stream.read(data);
					String xmlText = new String(data, "utf-8");
					XmlDocument doc = new XmlDocument();
					doc.parse(xmlText);
					if (doc.root.children != null && doc.root.children.length > 0) {
		    			XmlElement cnt = doc.root.getChild("TextStyles");
						int count = cnt.getIntValue("Count", 0);
						for (int i = 0; i < count; i++) {
							TextStyle ts = new TextStyle();
							XmlElement root = cnt.getChild("Style" + i);
							ts.readFields(root);
							// addStyle stores a copy, so this temporary instance is not kept.
							addStyle(ts);
						}
					}
					doc.root.clear();
					System.gc();
				}
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}
}
