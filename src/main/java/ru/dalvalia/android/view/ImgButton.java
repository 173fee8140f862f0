/*
 * A view that draws an optional icon and an optional single line of text, either side by side or,
 * in bottomMode, with the text below the icon. Values start from init defaults and can then come
 * from XML attributes read as resource ids or from setters. layoutContents computes iconBounds and
 * textBounds from the padding and the current size. It runs on every onLayout, and onDraw runs it
 * again when a box is still empty. The setters only invalidate, so the boxes are recomputed on the
 * next layout or when they are empty.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import ru.dalvalia.android.utils.RectFit;

public class ImgButton extends View
{
	protected int shadowColor;
	protected int shadowSize;
	protected int textColor;
	protected int textSize;
	protected String text;
	protected Drawable icon;
    protected boolean bottomMode;
	protected Align align;
	protected Rect iconBounds;
	protected Rect textBounds;
	protected Paint paint;
	float rotation = 0.0f;

	/**
	 * init runs before readAttributes so that attribute values override the defaults.
	 */
	public ImgButton(Context context, AttributeSet attrs, int defStyle)
	{
        super(context, attrs, defStyle);
		init();
		readAttributes(attrs);
	}

	public ImgButton(Context context, AttributeSet attrs)
	{
        super(context, attrs);
		init();
		readAttributes(attrs);
	}

	/**
	 * Without attributes the view keeps the init defaults until its setters are called.
	 */
	public ImgButton(Context context)
	{
        super(context);
		init();
	}

	protected void init()
	{
		shadowColor = 0xFF000000;
		shadowSize = 0;
		textColor = 0xFFFFFFFF;
		textSize = 24;
		text = null;
        bottomMode = false;
		icon = null;
		align = Align.CENTER;
		iconBounds = new Rect();
		textBounds = new Rect();
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	/**
	 * Each recognised attribute is read as a resource id and resolved through getResources, so it
	 * must be given as a resource reference rather than a literal value.
	 */
	protected void readAttributes(AttributeSet attrs)
	{
		if (attrs != null)
		{
			int count = attrs.getAttributeCount();
			for (int i = 0; i < count; ++i)
			{
				final String name = attrs.getAttributeName(i);
				if ("text".equals(name))
					text = getResources().getString(attrs.getAttributeResourceValue(i, 0));
				else if ("icon".equals(name))
					icon = getResources().getDrawable(attrs.getAttributeResourceValue(i, 0));
				else if ("textSize".equals(name))
					textSize = getResources().getDimensionPixelSize(attrs.getAttributeResourceValue(i, 0));
				else if ("textColor".equals(name))
					textColor = getResources().getColor(attrs.getAttributeResourceValue(i, 0));
				else if ("shadowColor".equals(name))
					shadowColor = getResources().getColor(attrs.getAttributeResourceValue(i, 0));
				else if ("shadowSize".equals(name))
					shadowSize = getResources().getDimensionPixelSize(attrs.getAttributeResourceValue(i, 0));
				else if ("bottomMode".equals(name))
					bottomMode = getResources().getBoolean(attrs.getAttributeResourceValue(i, 0));
			}
		}
	}

	/**
	 * The paint is set up first because the text box is measured with the current size: its width
	 * is measureText rounded by adding 0.5, and its height is textSize.
	 */
	public void layoutContents()
	{
		Rect insideRect = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setShadowLayer(shadowSize, 0.0f, 0.0f, shadowColor);
		if (text != null)
			textBounds.set(0, 0, (int) (paint.measureText(text) + 0.5), textSize);
		else
			textBounds.set(0, 0, 0, 0);
		if (icon != null)
		{
			iconBounds.set(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			// An icon taller than the inside height minus 2 is passed to RectFit.fitRect together
			// with the inside rectangle and its own size, and the result replaces the icon's box.
			if (iconBounds.height() > (insideRect.height() - 2))
			{
				Rect tmpRect = new Rect(insideRect);
				RectFit.fitRect(tmpRect, tmpRect, iconBounds.width(), iconBounds.height());
				iconBounds.set(tmpRect);
			}
			if (icon instanceof BitmapDrawable)
				((BitmapDrawable)icon).getPaint().setShadowLayer(shadowSize, 0.0f, 0.0f, shadowColor);
			else if (icon instanceof NinePatchDrawable)
				((NinePatchDrawable)icon).getPaint().setShadowLayer(shadowSize, 0.0f, 0.0f, shadowColor);
		}
		else
			iconBounds.set(0, 0, 0, 0);
		// Both boxes are moved back to the origin so that the offsets below are absolute; a fitted
		// icon box would otherwise start at the padding corner.
		iconBounds.offset(-iconBounds.left, -iconBounds.top);
		textBounds.offset(-textBounds.left, -textBounds.top);
        if (!bottomMode)
        {
            switch (align)
            {
                case LEFT:
                {
                    int iconX = getPaddingLeft();
                    int iconY = insideRect.top + (insideRect.height() - iconBounds.height()) / 2;
                    int textY = insideRect.top + (insideRect.height() - textBounds.height()) / 2;
                    iconBounds.offset(iconX, iconY);
                    // The gap between icon and text is three quarters of the icon's x, using
                    // integer division. For example, a padding of 8 and a 32 px icon place the
                    // text at 8 + 32 + 6 = 46.
                    textBounds.offset(iconX + iconBounds.width() + iconX / 4 * 3, textY);
                    break;
                }
                case RIGHT:
                    break;
                case CENTER:
                default:
                {
                    int totalWidth = iconBounds.width() + textBounds.width();
                    // Icon and text are centred as a group in the full width, not the padded area,
                    // and the start is clamped at 0 when they overflow. For example, a width of
                    // 200, an icon of 40 and text of 100 give an iconX of 30.
                    int iconX = (getWidth() - totalWidth) / 2;
                    int iconY = insideRect.top + (insideRect.height() - iconBounds.height()) / 2;
                    int textY = insideRect.top + (insideRect.height() - textBounds.height()) / 2;
                    if (iconX < 0)
                        iconX = 0;
                    iconBounds.offset(iconX, iconY);
                    // The text starts 1.1 icon widths after iconX, truncated: 30 + 40 * 1.1 gives
                    // 74.
                    textBounds.offset((int) (iconX + iconBounds.width() * 1.1), textY);
                    break;
                }
            }
        }
        else
        {
            // The icon, a gap of 10% of the icon height, and the text are stacked and centred
            // vertically in the full height, ignoring padding.
            int totalHeight = iconBounds.height() + textBounds.height();
            int topY = (getHeight() - totalHeight) / 2;
            switch (align)
            {
                case LEFT:
                {
                    int iconX = getPaddingLeft(), textX = getPaddingLeft();
                    int textY = (int) (topY + iconBounds.height() * 1.1);
                    iconBounds.offset(iconX, topY);
                    textBounds.offset(textX, textY);
                    break;
                }
                case RIGHT:
                    break;
                case CENTER:
                default:
                {
                    // Icon and text are each centred horizontally on their own width.
                    int centerX = (getWidth() - iconBounds.width()) / 2;
                    int centerTextX = (getWidth() - textBounds.width()) / 2;
                    int textY = (int) (topY + iconBounds.height() * 1.1);
                    iconBounds.offset(centerX, topY);
                    textBounds.offset(centerTextX, textY);
                    break;
                }
            }
        }
		// The drawable's bounds take its minimum size from the computed top-left corner, so a box
		// fitted above only affects where the icon sits.
		if (icon != null)
		{
			iconBounds.right = iconBounds.left + icon.getMinimumWidth();
			iconBounds.bottom = iconBounds.top + icon.getMinimumHeight();
			icon.setBounds(iconBounds);
		}
		// drawText uses textBounds.bottom as the baseline, so the box is raised by the font
		// metrics' bottom minus 2 px to keep descenders near the box.
		if (text != null)
			textBounds.offset(0, -paint.getFontMetricsInt().bottom + 2);
	}

	public Drawable getIcon()
	{
		return icon;
	}

	public int getShadowColor()
	{
		return shadowColor;
	}

	public int getShadowSize()
	{
		return shadowSize;
	}

	public String getText()
	{
		return text;
	}

	public int getTextColor()
	{
		return textColor;
	}

	public int getTextSize()
	{
		return textSize;
	}

	public Typeface getTypeface()
	{
		return paint.getTypeface();
	}

	/**
	 * A box narrower than 1 px triggers layoutContents before drawing, for example when text was
	 * set after a layout that ran while the text was null.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (icon != null)
		{
			if (iconBounds.width() < 1)
				layoutContents();
			icon.draw(canvas);
		}
		if (text != null)
		{
			if (textBounds.width() < 1)
				layoutContents();
			canvas.drawText(text, textBounds.left, textBounds.bottom, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		layoutContents();
	}

	/**
	 * Requests neither a redraw nor a relayout; the new alignment applies at the next
	 * layoutContents call.
	 */
	public void setAlign(Align align)
	{
		this.align = align;
	}

    public void setBottomMode(boolean bottomMode)
    {
        this.bottomMode = bottomMode;
    }

	public void setIcon(Drawable icon)
	{
		this.icon = icon;
		invalidate();
	}

	public void setShadowColor(int shadowColor)
	{
		this.shadowColor = shadowColor;
		invalidate();
	}

	public void setShadowSize(int shadowSize)
	{
		this.shadowSize = shadowSize;
		invalidate();
	}

	public void setText(int resId)
	{
		text = getContext().getString(resId);
		invalidate();
	}

	public void setText(String text)
	{
		this.text = text;
		invalidate();
	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
		invalidate();
	}

	public void setTextSize(int textSize)
	{
		this.textSize = textSize;
		invalidate();
	}

	/**
	 * Changes only the paint; the measured text width is updated at the next layoutContents call.
	 */
	public void setTypeface(Typeface tf)
	{
		paint.setTypeface(tf);
	}
}
