/*
 * Holds the colors and size fractions for a text shadow and two stroke layers, and turns them into
 * Android Paints for a given text size. createPaints rebuilds each Paint from scratch and leaves a
 * layer null when its width or radius is zero or negative. toText, loadFromText and copyFrom all
 * go through the writeFields/readFields pair of XML children, so a field added to one must be
 * added to the other under the same child name.
 */
package ru.dalvalia.android.collage.style;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import ru.dalvalia.xml.XmlDocument;
import ru.dalvalia.xml.XmlElement;

public class BaseTextStyle {
	// Widths and the shadow radius are fractions of the text size
	public Paint shadowPaint = null;
	public int shadowColor = Color.BLACK;
	public float shadowRadius = 0.08f;

	public Paint outerStrokePaint = null;
	public int outerColor = 0xFF33A4C9; 
	public float outerWidth = 0.08f;
	
	public Paint innerStrokePaint = null;
	public int innerColor = Color.WHITE; 
	public float innerWidth = 0.18f;
	
	public BaseTextStyle() {
	}
		
	/**
	 * The string is produced before the root is cleared, so clearing only releases the temporary
	 * tree.
	 */
	public String toText() {
		XmlDocument doc = new XmlDocument();
		writeFields(doc.root);
		String text = doc.toXml();
		doc.root.clear();
		return text;        						
	}

	/**
	 * Must run again whenever textSize changes, because stroke widths and the blur radius become
	 * absolute pixels here. With the defaults and textSize 100, the outer stroke is 8 px, the
	 * inner stroke 18 px and the shadow blur 8 px.
	 */
	public void createPaints(float textSize) {
		shadowPaint = null;
		outerStrokePaint = null;
		innerStrokePaint = null;
		
		if (outerWidth > 0) {
			outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
			outerStrokePaint.setColor(outerColor);
			outerStrokePaint.setStrokeWidth(outerWidth * textSize);
			outerStrokePaint.setStyle(Style.FILL_AND_STROKE);
			outerStrokePaint.setStrokeCap(Cap.ROUND);
			outerStrokePaint.setStrokeJoin(Join.ROUND);
			outerStrokePaint.setTextAlign(Align.CENTER);
		}

		if (innerWidth > 0) {
			innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
			innerStrokePaint.setColor(innerColor); 
			innerStrokePaint.setStrokeWidth(innerWidth * textSize);
			innerStrokePaint.setStyle(Style.FILL_AND_STROKE);
			innerStrokePaint.setStrokeCap(Cap.ROUND);
			innerStrokePaint.setStrokeJoin(Join.ROUND);
			innerStrokePaint.setTextAlign(Align.CENTER);
		}

		if (shadowRadius > 0) {
			shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
			shadowPaint.setColor(shadowColor);
			shadowPaint.setTextAlign(Align.CENTER);
			shadowPaint.setStrokeCap(Cap.ROUND);
			shadowPaint.setStrokeJoin(Join.ROUND);
			// The shadow strokes as wide as the wider layer so its silhouette covers both strokes.
			// With the defaults at size 100 that is max(18, 8) = 18.
			shadowPaint.setStrokeWidth(Math.max(innerWidth * textSize, outerWidth * textSize));			
			shadowPaint.setStyle(Style.FILL_AND_STROKE);
			// Zero offsets spread the blur evenly around the glyphs instead of shifting it.
			shadowPaint.setShadowLayer(shadowRadius * textSize, 0f, 0f, shadowColor);
		}
	}
	
	/**
	 * Null text leaves every field as it was.
	 */
	public void loadFromText(String text) {
		if (text != null) {
			XmlDocument doc = new XmlDocument();
			doc.parse(text);
			readFields(doc.root);
			doc.root.clear();
			System.gc();
		}		
	}

	/**
	 * Integer.parseInt and Float.parseFloat throw on text they cannot parse. Fields assigned
	 * before the failing child keep their new values.
	 */
	public void readFields(XmlElement root) {
		shadowRadius = Float.parseFloat(root.getChild("ShS").text);
		shadowColor = Integer.parseInt(root.getChild("ShC").text);
		outerWidth = Float.parseFloat(root.getChild("S1W").text);
		outerColor = Integer.parseInt(root.getChild("S1C").text);
		innerWidth = Float.parseFloat(root.getChild("S2W").text);
		innerColor = Integer.parseInt(root.getChild("S2C").text);				
	}

	/**
	 * Copies through a temporary XML element rather than field by field. ts.writeFields and
	 * readFields dispatch to any overrides, so a subclass's serialized fields take part in the
	 * round trip.
	 */
	public void copyFrom(BaseTextStyle ts) {
		if (ts != null) {
			XmlElement elm = new XmlElement("assign", null);
			ts.writeFields(elm);
			readFields(elm);
		}
	}

	/**
	 * Colors are written as signed decimal ints, so 0xFF33A4C9 becomes a negative number, which
	 * Integer.parseInt reads back unchanged.
	 */
	public void writeFields(XmlElement root) {
		root.addChild("ShS").text = Float.toString(shadowRadius);
		root.addChild("ShC").text = Integer.toString(shadowColor);
		root.addChild("S1W").text = Float.toString(outerWidth);
		root.addChild("S1C").text = Integer.toString(outerColor);
		root.addChild("S2W").text = Float.toString(innerWidth);
		root.addChild("S2C").text = Integer.toString(innerColor);				
	}
}
