/*
 * Extends the base shadow-and-stroke style with a fill and a typeface, and draws multi-line text
 * as glyph paths. measure must run first: it creates the paints and stores line height, baseline
 * offset and stroke padding in private fields, and it sets the bounds. createShaders then builds
 * one gradient per line from that line height, and drawText uses all of them, painting shadow,
 * inner stroke, outer stroke and fill in that order. Serialization adds a Fill child and a
 * Typeface child to the base fields.
 */
package ru.dalvalia.android.collage.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;

import ru.dalvalia.android.utils.FontUtils;
import ru.dalvalia.xml.XmlElement;

public class TextStyle extends BaseTextStyle {
	/**
	 * Survives createPaints, so its typeface is the one applyTypeface copies onto the rebuilt
	 * layer paints.
	 */
	public Paint fillPaint = new Paint(
			Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG);
	public FillStyle fillStyle;
	public Path textPath;
	/**
	 * One shader per text line, indexed like the text array.
	 */
	public Shader[] shaders;
	private float lineHeight;
	private String typefaceName;
	private float baseline;
	/**
	 * Half the widest stroke plus half the shadow radius, set by measure; it pads each side of the
	 * text.
	 */
	private float halfStroke;

	public TextStyle() {
		fillPaint.setTextAlign(Align.CENTER);
		fillStyle = new FillStyle();
		// The default fill is a two-stop white-to-white gradient.
		fillStyle.type = 1;
		fillStyle.colors = new int[2];
		fillStyle.colors[0] = Color.WHITE; 
		fillStyle.colors[1] = Color.WHITE; 
		textPath = new Path();
		typefaceName = null;
	}

	public void drawText(Canvas cnv, String[] text, Align align, RectF bounds, float dx, float dy) {
		float tx = dx;
		switch (align) {
			case LEFT: tx += halfStroke; break;
			// The paints are center-aligned for CENTER, so x is the middle of the measured bounds.
			case CENTER: tx += bounds.width() / 2f; break;
			case RIGHT: tx += bounds.right - halfStroke; break;
		}
		float ty = dy;
		for (int i = 0; i < text.length; i++) {
			// ty moves to the bottom of the current line before drawing. Drawing at ty - baseline
			// leaves the descent plus padding below the glyphs.
			ty += lineHeight;
			if (text[i] != null) {
				// Later layers paint over earlier ones. With the defaults, the 0.18 inner stroke
				// lies under the 0.08 outer stroke, and the fill goes on top.
				if (shadowPaint != null) {
					shadowPaint.getTextPath(text[i], 0, text[i].length(), tx, ty - baseline, textPath);
					cnv.drawPath(textPath, shadowPaint);
					// textPath is shared by every layer, so it is reset each time to keep paths
					// from piling up.
					textPath.reset();
				}
				if (innerStrokePaint != null) {
					innerStrokePaint.getTextPath(text[i], 0, text[i].length(), tx, ty - baseline, textPath);
					cnv.drawPath(textPath, innerStrokePaint);
					textPath.reset();
				}
				if (outerStrokePaint != null) {
					outerStrokePaint.getTextPath(text[i], 0, text[i].length(), tx, ty - baseline, textPath);
					cnv.drawPath(textPath, outerStrokePaint);
					textPath.reset();
				}
				// If there are fewer shaders than lines, the extra lines keep the last shader set
				// on fillPaint.
				if (shaders != null && i < shaders.length) {
					fillPaint.setShader(shaders[i]);
				}
				fillPaint.getTextPath(text[i], 0, text[i].length(), tx, ty - baseline, textPath);
				cnv.drawPath(textPath, fillPaint);
				textPath.reset();
			}
		}
	}

	/**
	 * A null root is ignored, and a missing Typeface child sets the typeface name to null.
	 */
	@Override
	public void readFields(XmlElement root) {
		if (root != null) {
			super.readFields(root);
			fillStyle.readFields(root.getChild("Fill"));
			XmlElement xe = root.getChild("Typeface");
			if (xe != null) {
				setTypefaceName(xe.text);
			} else {
				setTypefaceName((String)null);
			}
		}
	}

	@Override
	public void copyFrom(BaseTextStyle ts) {
		super.copyFrom(ts);
		if (ts instanceof TextStyle) {
			fillStyle.copyFrom(((TextStyle)ts).fillStyle);
			setTypefaceName(((TextStyle)ts).getTypefaceName());
		}
	}

	/**
	 * Null or empty text or a non-positive size leaves the bounds at zero and the paints
	 * unchanged. At size 100 with the defaults, padding is (max(18, 8) + 8) / 2 = 13. The bounds
	 * are then the widest line plus 26 wide and, per line, |top| + bottom + 26 tall.
	 */
	public void measure(String[] text, float textSize, Align align, RectF bounds) {
		bounds.set(0f, 0f, 0f, 0f);
		if (text != null && text.length > 0 && textSize > 0) {
			createPaints(textSize);
			applyTypeface();
			fillPaint.setTextSize(textSize);
			fillPaint.setTextAlign(align);
			if (shadowPaint != null) { 
				shadowPaint.setTextSize(textSize);
				shadowPaint.setTextAlign(align);
			}
			if (outerStrokePaint != null) { 
				outerStrokePaint.setTextSize(textSize);
				outerStrokePaint.setTextAlign(align);
			}
			if (innerStrokePaint != null) { 
				innerStrokePaint.setTextSize(textSize);
				innerStrokePaint.setTextAlign(align);
			}
			Paint.FontMetrics fm = fillPaint.getFontMetrics();
			// The width never drops below 2 px, even for blank lines.
			int textWidth = 2;
			Rect _bounds = new Rect();
			for (int i = 0; i < text.length; i++) {
				if (text[i] != null) {
					fillPaint.getTextBounds(text[i], 0, text[i].length(), _bounds);
					// Uses the right edge of each line's tight glyph bounds and keeps the widest.
					if (textWidth < _bounds.right) {
						textWidth = _bounds.right;
					}
				}
			}
			float dx = 0, dy = 0;
			if (innerStrokePaint != null) {
				dx = innerStrokePaint.getStrokeWidth();
			}
			if (outerStrokePaint != null) {
				dx = Math.max(dx, outerStrokePaint.getStrokeWidth());
			}
			if (shadowPaint != null) {
				dx += shadowRadius * textSize;
			}
			dy = dx = dx / 2f;
			halfStroke = dx;
			baseline = fm.bottom + dy;
			lineHeight = Math.abs(fm.top) + fm.bottom + dy + dy;
			bounds.right = textWidth + dx + dx;
			bounds.bottom = lineHeight * text.length;
		}
	}
	
	public String getTypefaceName() {
		return typefaceName;
	}
	
	/**
	 * Nothing happens when the name is the same reference or equal ignoring case, and null to null
	 * is skipped by the identity test. Otherwise the typeface is looked up and pushed to whichever
	 * stroke paints currently exist.
	 */
	public void setTypefaceName(String fontName) {
		if (fontName != typefaceName && 
				(typefaceName == null || !typefaceName.equalsIgnoreCase(fontName))) {
			typefaceName = fontName;
			Typeface tf = FontUtils.getTypefaceByName(typefaceName);
			fillPaint.setTypeface(tf);
			applyTypeface();
		}
	}
	
	@Override
	public void writeFields(XmlElement root) {
		if (root != null) {
			super.writeFields(root);
			fillStyle.writeFields(root.addChild("Fill"));
			// A null typeface name is stored as null text.
			root.addChild("Typeface").text = getTypefaceName();
		}
	}

	public void applyTypeface() {
		Typeface tf = fillPaint.getTypeface();
		if (shadowPaint != null) {
			shadowPaint.setTypeface(tf);
		}
		if (outerStrokePaint != null) {
			outerStrokePaint.setTypeface(tf);
		}
		if (innerStrokePaint != null) {
			innerStrokePaint.setTypeface(tf);
		}
	}
	
	/**
	 * Depends on lineHeight from measure. Each line gets a vertical gradient from fillStyle.colors
	 * that spans exactly one line height, with stops evenly spaced, and top steps down by
	 * lineHeight per line.
	 */
	public void createShaders(String[] text, float left, float top, RectF rcBounds) {
		shaders = null;
		if (text != null && text.length > 0) {
			shaders = new Shader[text.length];
			for (int i = 0; i < shaders.length; i++) {
				shaders[i] = new LinearGradient(left, top, left, top + lineHeight, 
						fillStyle.colors, null, TileMode.MIRROR);
				top += lineHeight;
			}
		}
	}

	/**
	 * Compares the base widths and colors, the fill type and a two-stop gradient; a style whose
	 * stops number other than two is never equal to another. The typeface, the plain fill color
	 * and the texture are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res = true;
		if (o != this) {
			if (o == null) {
				res = false;
			} else {
				TextStyle other = (TextStyle)o;
				if (other.outerWidth != outerWidth || other.innerWidth != innerWidth || 
						other.shadowRadius != shadowRadius ||
						other.outerColor != outerColor || other.innerColor != innerColor ||
						other.shadowColor != shadowColor ||
						other.fillStyle.type != fillStyle.type ||
						other.fillStyle.colors.length != fillStyle.colors.length || 
						other.fillStyle.colors.length != 2 ||
						other.fillStyle.colors[0] != fillStyle.colors[0] ||
						other.fillStyle.colors[1] != fillStyle.colors[1]) {
					res = false;
				}
			}
		}
		return res;
	}
}
