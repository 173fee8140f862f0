/*
 * Draws an oval filled with a solid colour, a vertical gradient or a tiled bitmap, outlined by a
 * stroked near-white border. In draw mode 1 it also adds a translucent overlay and a centred
 * selection icon. Each setBg method releases any old texture, stores the new fill and rebuilds the
 * shader, the oval path and the icon position for the current size. onSizeChanged rebuilds the
 * same state when the size changes. onDraw only paints with what updateShader prepared.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;

public class RoundImageView extends View
{
	private ShapeDrawable background;
	private Paint borderPaint;
	private Paint highlightPaint;
	private Path clipPath;
	private Bitmap selectBitmap;
	private Bitmap bgTexture;
	/**
	 * 0 means solid colour, 1 gradient and 2 texture; the value is read only in updateShader.
	 */
	private byte bgType;
	private int bgColor;
	private int[] bgGradientColors;
	private int iconX, iconY;
	/**
	 * 1 adds the overlay and selection icon; any other value draws only the fill before the
	 * border.
	 */
	private byte drawMode;
	/**
	 * Border width in pixels, taken from a dimension resource; the oval path is inset by half of
	 * it so the whole stroke stays inside the view.
	 */
	private float strokeWidth;

	public RoundImageView(final Context context)
	{
		super(context);
		init();
	}

	public RoundImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public RoundImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		bgType = 0;
		bgColor = 0xFFFFFF00;
		bgGradientColors = new int[] { 0xFFFFFFFF, 0xFFCCCCCC };
		bgTexture = null;
		background = new ShapeDrawable();
		background.setShape(new OvalShape());
		clipPath = new Path();
		borderPaint = new Paint();
		strokeWidth = getResources().getDimensionPixelSize(R.dimen.round_image_stroke);
		borderPaint.setAntiAlias(true);
		borderPaint.setStrokeWidth(strokeWidth);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xEEFFFFFF);

		selectBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bg_select);

		highlightPaint = new Paint();
		highlightPaint.setAntiAlias(true);
		highlightPaint.setColor(0x44444444);

		drawMode = 0;
	}

	private void updateShader(int width, int height)
	{
		Paint paint = background.getPaint();
		switch (bgType)
		{
			case 1:
				// The gradient runs from top to bottom over the view height, with its colours
				// evenly spaced because the positions array is null.
				paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, bgGradientColors, null, Shader.TileMode.REPEAT));
				break;
			case 2:
				// bgTexture is null when the last decode failed; then no texture is drawn.
				paint.setShader(bgTexture != null ? new BitmapShader(bgTexture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT) : null);
				break;
			case 0:
				paint.setShader(null);
				paint.setColor(bgColor);
				break;
		}
		background.setBounds(0, 0, width, height);
		clipPath.reset();
		// For example, a stroke of 4 on a 100x80 view gives an oval from 2,2 to 98,78, so the
		// outer edge of the stroke touches the view bounds.
		clipPath.addOval(new RectF(strokeWidth / 2.0f, strokeWidth / 2.0f, width - strokeWidth / 2.0f, height - strokeWidth / 2.0f), Path.Direction.CW);
		// Top-left corner that centres selectBitmap; it becomes negative when the bitmap is larger
		// than the view.
		iconX = (width - selectBitmap.getWidth()) / 2;
		iconY = (height - selectBitmap.getHeight()) / 2;
	}

	/**
	 * The texture bitmap belongs to this view, so every setBg method recycles it before a new fill
	 * takes its place.
	 */
	private void recycleTexture()
	{
		if (bgTexture != null)
		{
			bgTexture.recycle();
			bgTexture = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		switch (drawMode)
		{
			case 1:
				background.draw(canvas);
				// The overlay fills the same oval path the border strokes, because highlightPaint
				// keeps the default fill style.
				canvas.drawPath(clipPath, highlightPaint);
				canvas.drawBitmap(selectBitmap, iconX, iconY, null);
				break;
			default:
				background.draw(canvas);
				break;
		}
		// The border is drawn last in every mode so it sits over both the fill and the overlay.
		canvas.drawPath(clipPath, borderPaint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The setBg calls rebuild the shader as well, at the current size.
		updateShader(w, h);
	}

	public void setBgColor(int color)
	{
		recycleTexture();
		bgColor = color;
		bgType = 0;
		// Before the first layout the width and height are 0, which gives an empty shape until
		// onSizeChanged runs.
		updateShader(getWidth(), getHeight());
	}

	public void setBgGradient(int[] colors)
	{
		recycleTexture();
		bgGradientColors = colors;
		bgType = 1;
		updateShader(getWidth(), getHeight());
	}

	/**
	 * recycleTexture runs before decoding, so a failed decode leaves no texture at all rather than
	 * the previous one.
	 */
	public void setBgTexture(int id)
	{
		recycleTexture();
		try
		{
			// If decoding throws, bgTexture stays null and bgType keeps its previous value; a
			// texture type then draws no texture.
			bgTexture = BitmapFactory.decodeResource(getResources(), id);
			bgType = 2;
		}
		catch (Throwable e)
		{
			DebugLog.logError(e);
		}
		updateShader(getWidth(), getHeight());
	}

	/**
	 * Does not invalidate; the new mode appears at the next redraw.
	 */
	public void setDrawMode(byte drawMode)
	{
		this.drawMode = drawMode;
	}
}
