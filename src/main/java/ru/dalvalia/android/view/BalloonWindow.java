/*
 * Builds a popup menu shaped like a speech balloon, with one row per label (and an optional icon),
 * and opens it above an anchor view. setItems copies the labels and icons and calls buildItems,
 * which reads the sizes from resources, fills the vertical container and works out totalHeight.
 * show relies on those sizes: it centres the balloon over the anchor, keeps it on screen, and
 * redraws the background so the pointer still aims at the anchor. Tapping a row closes the popup
 * and then passes the row's index to the item listener.
 */
package ru.dalvalia.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.SystemUtils;

public class BalloonWindow {
	private Context context;
	public View anchor;
	private PopupWindow popup;
	private LinearLayout container;
	private AdapterView.OnItemClickListener onItemClickListener;
	private PopupWindow.OnDismissListener onShowListener;

	private String[] labels;
	private Drawable[] icons;
	private int itemHeight;
	private int separatorSize;
	private int itemWidth;
	private int borderSize;
	private int bottomSize;
	private int cornerSize;
	private int shadowSize;
	private int totalHeight;

	/**
	 * Dismisses the popup before notifying the listener. The parent argument is always null, and
	 * the view id, which is the row index set in buildItems, is passed as both position and id.
	 */
	private View.OnClickListener itemClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			popup.dismiss();
			if (onItemClickListener != null)
				onItemClickListener.onItemClick(null, v, v.getId(), v.getId());
		}
	};

	public BalloonWindow(Context context) {
		this.context = context;

		anchor = null;
		labels = null;
		icons = null;

		// The container stays the popup's only content view, and buildItems refills it each time
		// the items change.
		popup = new PopupWindow(this.context);
		container = new LinearLayout(this.context);

		onItemClickListener = null;
		onShowListener = null;

		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		container.setOrientation(LinearLayout.VERTICAL);

		popup.setContentView(container);
		popup.setTouchable(true);
		popup.setAnimationStyle(R.style.animation_balloon);
	}

	// xOffset shifts the balloon's pointer horizontally when the window is clamped to the screen edge
	private void drawBackground(int xOffset) {
		// All eight radii are equal, so every corner of the rectangle gets the same circular
		// rounding of cornerSize.
		float[] arrCorners = { cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize, cornerSize,
				cornerSize, };
		Path path = new Path();
		// The fill body sits inside the outline, inset by the border plus half the shadow. The
		// bottomSize strip at the bottom is left for the pointer triangle.
		path.addRoundRect(new RectF(borderSize + shadowSize / 2, borderSize + shadowSize / 2, itemWidth - borderSize
				- shadowSize / 2, totalHeight - borderSize - shadowSize / 2 - bottomSize), arrCorners, Path.Direction.CW);
		// Triangle pointer, 2*bottomSize wide at its base, with its tip moved sideways by xOffset
		// from the horizontal centre.
		path.moveTo(itemWidth / 2 - bottomSize + xOffset, totalHeight - borderSize - shadowSize / 2 - bottomSize);
		path.lineTo(itemWidth / 2 + xOffset, totalHeight - shadowSize / 2 - borderSize);
		path.lineTo(itemWidth / 2 + bottomSize + xOffset, totalHeight - borderSize - shadowSize / 2 - bottomSize);
		path.close();
		// PathShape scales the path from an itemWidth by totalHeight frame to the drawable's
		// bounds, which show sets to the same size.
		ShapeDrawable draw1 = new ShapeDrawable(new PathShape(path, itemWidth, totalHeight));
		draw1.setPadding(borderSize, borderSize, borderSize, borderSize);
		Paint fillPaint1 = draw1.getPaint();
		if (fillPaint1 != null) {
			// Both gradient stops use the same colour, so the fill is a flat balloon_window_bg.
			LinearGradient gradient1 = new LinearGradient(0, 0, 0, totalHeight, new int[] {
					context.getResources().getColor(R.color.balloon_window_bg),
					context.getResources().getColor(R.color.balloon_window_bg), }, null, Shader.TileMode.CLAMP);
			fillPaint1.setShader(gradient1);
			fillPaint1.setStyle(Paint.Style.FILL);
		}

		// Outer outline: the same rounded rectangle and pointer, inset only by shadowSize and
		// stroked with borderSize so the shadow layer has room.
		Path path2 = new Path();
		path2.addRoundRect(new RectF(shadowSize, shadowSize, itemWidth - shadowSize, totalHeight - shadowSize - bottomSize),
				arrCorners, Path.Direction.CW);
		path2.moveTo(itemWidth / 2 - bottomSize - borderSize / 2 + xOffset, totalHeight - shadowSize - bottomSize);
		path2.lineTo(itemWidth / 2 + xOffset, totalHeight - shadowSize);
		path2.lineTo(itemWidth / 2 + bottomSize + borderSize / 2 + xOffset, totalHeight - shadowSize - bottomSize);
		path2.close();
		ShapeDrawable draw2 = new ShapeDrawable(new PathShape(path2, itemWidth, totalHeight));
		Paint fillPaint2 = draw2.getPaint();
		if (fillPaint2 != null) {
			fillPaint2.setColor(context.getResources().getColor(R.color.balloon_window_border));
			fillPaint2.setStrokeWidth(borderSize);
			fillPaint2.setShadowLayer(shadowSize / 2, 0, 0, context.getResources()
					.getColor(R.color.balloon_window_shadow));
			fillPaint2.setStyle(Paint.Style.STROKE);
		}

		// The stroked outline is drawn first and the fill is drawn over it, so the fill covers the
		// inner half of the stroke.
		Drawable[] layerArr = new Drawable[] { draw2, draw1 };
		popup.setBackgroundDrawable(new LayerDrawable(layerArr));
	}

	@SuppressWarnings("deprecation")
	private void buildItems() {
		// Runs even when labels is null, so the container is always emptied first.
		container.removeAllViews();

		if (labels == null)
			return;

		Resources res = context.getResources();
		itemHeight = res.getDimensionPixelSize(R.dimen.balloon_item_height);
		separatorSize = res.getDimensionPixelSize(R.dimen.ballon_window_separator_size);
		itemWidth = res.getDimensionPixelSize(R.dimen.balloon_item_width);
		borderSize = res.getDimensionPixelSize(R.dimen.ballon_window_border);
		bottomSize = res.getDimensionPixelSize(R.dimen.balloon_window_bottom_size);
		cornerSize = res.getDimensionPixelSize(R.dimen.balloon_window_corner_size);
		shadowSize = res.getDimensionPixelSize(R.dimen.balloon_window_shadow_size);
		// Rows, separators, the container's top and bottom padding, the shadow and the pointer
		// strip. For example, 3 rows of 48 with a border of 2, a shadow of 4, a bottom of 10 and a
		// separator of 1 give 144+4+4+10+2 = 164.
		totalHeight = itemHeight * labels.length + (borderSize + borderSize) + shadowSize + bottomSize
				+ (separatorSize * (labels.length - 1));
		container.setPadding(borderSize, borderSize, borderSize, borderSize);

		for (int i = 0; i < labels.length; i++) {
			ImgButton item = new ImgButton(context);
			item.setAlign(Paint.Align.LEFT);
			item.setText(labels[i]);
			item.setTextColor(context.getResources().getColor(R.color.balloon_window_text));
			item.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.ballon_window_text_size));
			item.setBackgroundResource(R.drawable.selector_item);
			// When icons is set, it must have at least as many entries as labels, because it is
			// indexed by the label index.
			if (icons != null)
				item.setIcon(icons[i]);
			// The row index becomes the view id, and itemClickHandler reports it as the position.
			item.setId(i);
			item.setOnClickListener(itemClickHandler);
			item.setPadding(borderSize + shadowSize, borderSize + shadowSize, borderSize + shadowSize, borderSize
					+ shadowSize);
			container.addView(item, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					itemHeight));

			if (i < labels.length - 1) {
				View separator = new View(context);
				separator.setBackgroundResource(R.color.balloon_window_separator);
				container.addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						separatorSize));
			}
		}
	}

	public void show(View anchor) {
		// Closes a balloon that is already open so it can be shown again at the new anchor.
		if (popup.isShowing())
			dismiss();

		try {
			// Leaves before any sizes are used, because itemWidth and totalHeight only exist after
			// buildItems has run with labels.
			if (labels == null || labels.length == 0)
				return;

			this.anchor = anchor;

			int[] anchorXY = new int[2];
			anchor.getLocationOnScreen(anchorXY);
			// Centres the balloon on the anchor. With the anchor at x=10 and width 40 and an
			// itemWidth of 200: 10-(100-20) = -70.
			anchorXY[0] -= (itemWidth / 2 - anchor.getWidth() / 2);
			// Lifts the balloon so that its bottom, less the shadow and border, lines up with the
			// anchor's top edge.
			anchorXY[1] -= (totalHeight - shadowSize - borderSize);
			if (anchorXY[0] < 0) {
				// Following the example, a negative offset of -70 pins the window to x=0 and moves
				// the pointer 70 px to the left, so its tip lands at 30, the anchor's centre.
				drawBackground(anchorXY[0]);
				anchorXY[0] = 0;
			} else if (anchorXY[0] + itemWidth > SystemUtils.screenWidth) {
				// The excess is positive, so the pointer moves right by the same amount the window
				// is pulled back to the left.
				int excess = anchorXY[0] + itemWidth - SystemUtils.screenWidth;
				drawBackground(excess);
				anchorXY[0] = SystemUtils.screenWidth - itemWidth;
			} else
				drawBackground(0);

			popup.setWidth(itemWidth);
			popup.setHeight(totalHeight);

			popup.showAtLocation(anchor, 0, anchorXY[0], anchorXY[1]);

			// The show listener reuses the OnDismissListener type, and its onDismiss is called
			// right after the popup appears.
			if (onShowListener != null)
				onShowListener.onDismiss();
		} catch (Throwable t) {
			// Any failure while showing is logged and not thrown again, so the caller never sees
			// an exception.
			DebugLog.logError(t);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnShowListener(PopupWindow.OnDismissListener listener) {
		onShowListener = listener;
	}

	public void setItems(String[] labels, Drawable[] icons) {
		// A null argument keeps the earlier array. Non-null arrays are copied, so later changes by
		// the caller to the array itself don't reach the menu.
		if (labels != null) {
			this.labels = new String[labels.length];
			System.arraycopy(labels, 0, this.labels, 0, labels.length);
		}
		if (icons != null) {
			this.icons = new Drawable[icons.length];
			System.arraycopy(icons, 0, this.icons, 0, icons.length);
		}
		buildItems();
	}

	public boolean isShowing() {
		return popup.isShowing();
	}

	public void dismiss() {
		popup.dismiss();
	}

	public void setPopupDismissListener(PopupWindow.OnDismissListener listener) {
		popup.setOnDismissListener(listener);
	}
}
