/*
 * Edits the style of the selected text or stamp layer on a private copy, then hands the result
 * back as a serialized string. refreshPreview builds styleEditor once from
 * KDCollage.collageEngine's selected layer, renders its bitmap into the preview, and repaints five
 * color swatches. Every edit (typeface, color pick, reset) changes styleEditor.layout and calls
 * refreshPreview again. Done puts the serialized style under "TextStyle" in the result intent, and
 * applyStyleResult parses that intent into the real layer and redraws the engine. Across
 * recreation the style is kept under "PreviewStyle".
 */
package ru.dalvalia.android.collage;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FontUtils;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.view.ImgButton;
import yuku.ambilwarna.AmbilWarnaDialog;

// Layer types: 3 is a text layer, 4 is a stamp layer.
public class ActivityTextStyle extends AppCompatActivity
{
	private ImgButton borderColor2Button;
	private ImgButton borderReset2Button;
	private ImgButton shadowColorButton;
	private ImgButton shadowResetButton;
	private ImgButton bgColor1Button;
	private ImgButton bgColor2Button;
	private ImgButton borderColor1Button;
	private ImgButton borderReset1Button;
	/**
	 * Working copy, created lazily in refreshPreview; the real layer changes only through
	 * applyStyleResult.
	 */
	private TextItem styleEditor;
	private ImageView previewView;
	/**
	 * Each refresh replaces this bitmap, and the old one is recycled once the new one is shown.
	 */
	private Bitmap previewBitmap;
	private Spinner typefaceSpinner;
	/**
	 * Guards the done handling against running again while the result intent is being built.
	 */
	private boolean finishing;
	/**
	 * A one-pixel black stroke drawn around every swatch.
	 */
	private Paint borderPaint;
	/**
	 * The button whose color dialog is open; colorListener uses it to decide which style field
	 * receives the picked color.
	 */
	private View colorTarget;
	/**
	 * The dialog's starting color, set in showColorDialog before showDialog.
	 */
	private int dialogColor;
	private MenuItem doneItem;
	private MenuItem cancelItem;
	
	public View.OnClickListener clickListener = new View.OnClickListener() 
	{
	    @Override
		public void onClick(View v)
	    {
	    	// Reset buttons set a size to zero. drawBorder then paints that swatch transparent,
	    	// because its active flag needs a size above 0.
	    	if (v == borderReset1Button)
	    	{
	    		styleEditor.layout.outerWidth = 0f;
	    		refreshPreview();
	    	} else if (v == borderReset2Button)
	    	{
	    		styleEditor.layout.innerWidth = 0f;
	    		refreshPreview();
	    	} else if (v == shadowResetButton)
	    	{
	    		styleEditor.layout.shadowRadius = 0f;
	    		refreshPreview();
	    	} else if (v == bgColor1Button)
	    		showColorDialog(v);
	    	else if (v == bgColor2Button)
	    		showColorDialog(v);
	    	else if (v == borderColor1Button)
	    		showColorDialog(v);
	    	else if (v == borderColor2Button)
	    		showColorDialog(v);
	    	else if (v == shadowColorButton)
	    		showColorDialog(v);
	    }
	};

	public OnItemSelectedListener typefaceSelectedListener = new OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Typeface changes are ignored for stamp layers. The spinner position maps to a font
			// name through FontUtils.
			if ((styleEditor != null) && (styleEditor.type != 4))
			{
				styleEditor.layout.setTypefaceName(FontUtils.getFontName(position));
				refreshPreview();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	public AmbilWarnaDialog.OnAmbilWarnaListener colorListener = new AmbilWarnaDialog.OnAmbilWarnaListener()
	{
	    @Override
		public void onCancel(AmbilWarnaDialog dialog)
	    {}

	    @Override
		public void onOk(AmbilWarnaDialog dialog, int color)
	    {
	    	// colorTarget is null until showColorDialog has run once, and then nothing changes.
	    	if (colorTarget != null)
	    	{
	    		if (colorTarget == borderColor1Button)
	    		{
	    			// Picking a border or shadow color also sets a fixed nonzero size, so a
	    			// feature that was reset becomes visible again. For example, a reset second
	    			// border comes back with innerWidth 0.18f.
	    			styleEditor.layout.outerColor = color;
	    			styleEditor.layout.outerWidth = 0.08f;
	    		}
	    		else if (colorTarget == borderColor2Button)
	    		{
	    			styleEditor.layout.innerColor = color;
	    			styleEditor.layout.innerWidth = 0.18f;
	    		}
	    		else if (colorTarget == shadowColorButton)
	    		{
	    			styleEditor.layout.shadowColor = color;
	    			styleEditor.layout.shadowRadius = 0.08f;
	    		}
	    		else if (colorTarget == bgColor1Button)
	    		{
	    			// Background colors have no size, so their swatches are always drawn as
	    			// active.
	    			styleEditor.layout.fillStyle.colors[0] = color;
	    		}
	    		else if (colorTarget == bgColor2Button)
	    		{
	    			styleEditor.layout.fillStyle.colors[1] = color;
	    		}
	    		refreshPreview();
	    	}
	    }
	};

	/**
	 * Repaints a swatch in place: fills the icon bitmap with the color when active or clears it to
	 * transparent, then strokes its outline. The rectangle ends at width-1 and height-1 so the
	 * one-pixel stroke stays inside; a 24-pixel icon gets a rectangle from 0 to 23. The icon must
	 * be a BitmapDrawable over a mutable bitmap, like those refreshPreview creates.
	 */
	private void drawBorder(Drawable drawable, int color, boolean active)
	{
		BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
		Bitmap bitmap = bmpDrawable.getBitmap();
		if (active)
			bitmap.eraseColor(color);
		else
			bitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0f, 0f, bitmap.getWidth() - 1, bitmap.getHeight() - 1, borderPaint);
	}
	
	/**
	 * Static, and run with this activity's result intent. It acts on whichever layer the shared
	 * engine has selected at that moment. The style string is first loaded into the layer set's
	 * textLayout / stampLayout (the defaults for new items), when it has one, then into the layer.
	 * Each branch marks the engine dirty, refreshes the selection and redraws; a throwable is logged.
	 */
	public static void applyStyleResult(Intent data)
	{
        Shape layer = KDCollage.collageEngine.getSelectedLayer();
		if (layer != null && (layer.type == 3))
		{
			TextItem item = (TextItem)layer;
			try
			{
				if (KDCollage.collageEngine.layerSet.textLayout != null)
					KDCollage.collageEngine.layerSet.textLayout.loadFromText(data.getStringExtra("TextStyle"));
				item.layout.loadFromText(data.getStringExtra("TextStyle"));
				// The same parse-then-reverseClip order the preview copy goes through in
				// refreshPreview.
				item.reverseClip();
				KDCollage.collageEngine.dirty = true;
				KDCollage.collageEngine.refreshSelection();
				KDCollage.collageEngine.redraw();
			} 
			catch (Throwable t)
			{
				DebugLog.logError(t);
			}
		}
		if (layer != null && (layer.type == 4))
		{
			StampItem item = (StampItem)layer;
			try
			{
				if (KDCollage.collageEngine.layerSet.stampLayout != null)
					KDCollage.collageEngine.layerSet.stampLayout.loadFromText(data.getStringExtra("TextStyle"));
				item.layout.loadFromText(data.getStringExtra("TextStyle"));
				item.reverseClip();
				KDCollage.collageEngine.dirty = true;
				KDCollage.collageEngine.refreshSelection();
				KDCollage.collageEngine.redraw();
			} 
			catch (Throwable t)
			{
				DebugLog.logError(t);
			}
		}
	}

	/**
	 * Must run after setContentView. The spinner is filled before the first refresh so that
	 * refreshPreview's setSelection has an adapter.
	 */
	public void initViews()
	{
		finishing = false;
		borderPaint = new Paint();
		borderPaint.setColor(Color.BLACK);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(1f);
		
		previewView = (ImageView)findViewById(R.id.imageStylePreview);
		typefaceSpinner = (Spinner)findViewById(R.id.spinnerTypeface);
		bgColor1Button = (ImgButton)findViewById(R.id.buttonBgColor1);
		bgColor2Button = (ImgButton)findViewById(R.id.buttonBgColor2);
		borderColor1Button = (ImgButton)findViewById(R.id.buttonBorderColor1);
		borderReset1Button = (ImgButton)findViewById(R.id.buttonBorderReset1);
		borderColor2Button = (ImgButton)findViewById(R.id.buttonBorderColor2);
		borderReset2Button = (ImgButton)findViewById(R.id.buttonBorderReset2);
		shadowColorButton = (ImgButton)findViewById(R.id.buttonShadowColor);
		shadowResetButton = (ImgButton)findViewById(R.id.buttonShadowReset);
		
		shadowColorButton.setAlign(Paint.Align.LEFT);
		borderColor2Button.setAlign(Paint.Align.LEFT);
		borderColor1Button.setAlign(Paint.Align.LEFT);
		bgColor1Button.setAlign(Paint.Align.LEFT);
		bgColor2Button.setAlign(Paint.Align.LEFT);
		
		shadowColorButton.setOnClickListener(clickListener);
		borderColor1Button.setOnClickListener(clickListener);
		borderColor2Button.setOnClickListener(clickListener);
		bgColor1Button.setOnClickListener(clickListener);
		bgColor2Button.setOnClickListener(clickListener);
		shadowResetButton.setOnClickListener(clickListener);
		borderReset2Button.setOnClickListener(clickListener);
		borderReset1Button.setOnClickListener(clickListener);
		typefaceSpinner.setOnItemSelectedListener(typefaceSelectedListener);
		
		loadTypefaces();
		refreshPreview();
	}

	public void loadTypefaces()
	{
		FontUtils.init(this);
		// If fontNames is still null after init, there are no fonts to offer and the screen
		// closes.
		if (FontUtils.fontNames != null)
		{
			// The adapter gets its own copy of the names array.
			String[] tsArray = new String[FontUtils.fontNames.length];
			System.arraycopy(FontUtils.fontNames, 0, tsArray, 0, tsArray.length);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tsArray);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			typefaceSpinner.setAdapter(adapter);
		}
		else
			finish();
	}

	public void refreshPreview()
	{
        Shape layer = null;
		try
		{
	        layer = KDCollage.collageEngine.getSelectedLayer();
			// styleEditor is built only on the first refresh that finds a text or stamp layer;
			// later refreshes keep the edited copy. A stamp layer gets a StampItem, but both kinds
			// are read through TextItem casts, so StampItem is a TextItem.
			if ((layer != null) && (styleEditor == null) && ((layer.type == 3) || (layer.type == 4)))
			{
				if (layer.type == 4)
					styleEditor = new StampItem(null);
				else
					styleEditor = new TextItem(null);
				// The preview text is the layer's first line, or a placeholder label when the
				// layer has no lines.
				if ((((TextItem)layer).lines != null) && (((TextItem)layer).lines.length > 0))
					styleEditor.setText(((TextItem)layer).lines[0]);
				else
					styleEditor.setText(getString(R.string.label_style_edit));
				styleEditor.layout.copyFrom(((TextItem)layer).layout);
				styleEditor.reverseClip();
			}
			// The new bitmap is set on the view before the old one is recycled, so the view never
			// holds a recycled bitmap.
			Bitmap oldBitmap = previewBitmap;
			previewBitmap = styleEditor.getBitmap();
			previewView.setImageBitmap(previewBitmap);
			if (oldBitmap != null)
				oldBitmap.recycle();
			// For stamp layers the typeface spinner is hidden and its height is collapsed to zero.
			if (layer.type == 4)
			{
				typefaceSpinner.setVisibility(View.INVISIBLE);
				typefaceSpinner.getLayoutParams().height = 0;
			}
		}
		catch (Throwable t)
		{
			DebugLog.logError(t);
		}
		// Runs even when the try block failed, as long as a copy exists.
		if (styleEditor != null)
		{
			// Selecting the position the spinner already shows would report it again on hosts
			// that call the listener for every setSelection, and that report refreshes here.
			int fontIndex = FontUtils.indexOfFont(styleEditor.layout.getTypefaceName());
			if (typefaceSpinner.getSelectedItemPosition() != fontIndex)
				typefaceSpinner.setSelection(fontIndex);
			int cellSize = getResources().getDimensionPixelSize(R.dimen.text_styles_preview_color_size);
			// Swatch icons are created once at the dimension size, and later refreshes repaint the
			// same bitmaps.
			if (bgColor1Button.getIcon() == null)
				bgColor1Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(cellSize, cellSize, Config.ARGB_8888)));
			if (bgColor2Button.getIcon() == null)
				bgColor2Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(cellSize, cellSize, Config.ARGB_8888)));
			if (borderColor1Button.getIcon() == null)
				borderColor1Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(cellSize, cellSize, Config.ARGB_8888)));
			if (borderColor2Button.getIcon() == null)
				borderColor2Button.setIcon(new BitmapDrawable(Bitmap.createBitmap(cellSize, cellSize, Config.ARGB_8888)));
			if (shadowColorButton.getIcon() == null)
				shadowColorButton.setIcon(new BitmapDrawable(Bitmap.createBitmap(cellSize, cellSize, Config.ARGB_8888)));
			// Background swatches are always active; border and shadow swatches only when their
			// size is above 0.
			drawBorder(bgColor1Button.getIcon(), styleEditor.layout.fillStyle.colors[0], true);
			drawBorder(bgColor2Button.getIcon(), styleEditor.layout.fillStyle.colors[1], true);
			drawBorder(borderColor1Button.getIcon(), styleEditor.layout.outerColor, styleEditor.layout.outerWidth > 0f);
			drawBorder(borderColor2Button.getIcon(), styleEditor.layout.innerColor, styleEditor.layout.innerWidth > 0f);
			drawBorder(shadowColorButton.getIcon(), styleEditor.layout.shadowColor, styleEditor.layout.shadowRadius > 0f);
			// Needed because the bitmap pixels changed in place while the drawable object stayed
			// the same.
			bgColor1Button.invalidate();
			bgColor2Button.invalidate();
			borderColor1Button.invalidate();
			borderColor2Button.invalidate();
			shadowColorButton.invalidate();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
		    setContentView(R.layout.text_style_editor);
		    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		    if (KDCollage.collageEngine != null)
		    {
		    	SystemUtils.updateScreenSize(this);
		    	initViews();
		    	// On recreation, the saved "PreviewStyle" overrides the style just copied from the
		    	// layer. If a saved style exists but no copy could be built, for example because
		    	// no text or stamp layer is selected, the screen closes.
		    	if ((savedInstanceState != null) && (styleEditor != null) && (savedInstanceState.containsKey("PreviewStyle")))
		    	{
		    		styleEditor.layout.loadFromText(savedInstanceState.getString("PreviewStyle"));
		    		refreshPreview();
		    	}
		    	else if ((savedInstanceState != null) && (savedInstanceState.containsKey("PreviewStyle")) && (styleEditor == null))
		    		finish();
		    }
		    else
		    	finish();
		}
		catch (Throwable t)
		{
			DebugLog.logError(t);
			// After an error the screen closes only when the engine itself is missing.
			if (KDCollage.collageEngine == null)
				finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
	    {
	        // Dialog 1 is the color picker, starting at dialogColor. Without a target it is not
	        // built and null is returned.
	        case 1:
	        	if (colorTarget != null)
	        		dialog = new AmbilWarnaDialog(this, dialogColor, colorListener).getDialog();
	            break;
	    }
	    return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		cancelItem = menu.add(R.string.action_text_cancel);
		cancelItem.setIcon(R.drawable.ic_action_cancel);
		// Both items use the same flags: shown in the action bar with their text when there is
		// room.
		MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		doneItem = menu.add(R.string.action_text_done);
		doneItem.setIcon(R.drawable.ic_action_done);
		MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item != null)
		{
	        // Only the done item, with a copy present, sets RESULT_OK with the serialized style.
	        // Every other item, cancel included, closes the screen without setting a result.
	        if ((item == doneItem) && !finishing && (styleEditor != null))
	        {
	        	finishing = true;
	        	try
	        	{
			        Intent intent = new Intent();
			        intent.putExtra("TextStyle", styleEditor.layout.toText());
			    	setResult(RESULT_OK, intent);
		        	finish();
	        	}
	        	finally
	        	{
	        		finishing = false;
	        	}
	        }
        	finish();
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore unsaved edits after recreation.
		if (styleEditor != null)
			outState.putString("PreviewStyle", styleEditor.layout.toText());
	}

	public void showColorDialog(View target)
	{
		colorTarget = target;
		// White is the starting color when the target matches none of the five buttons.
		dialogColor = Color.WHITE;
		if (target == bgColor1Button)
			dialogColor = styleEditor.layout.fillStyle.colors[0];
		else if (target == bgColor2Button)
			dialogColor = styleEditor.layout.fillStyle.colors[1];
		else if (target == borderColor1Button)
			dialogColor = styleEditor.layout.outerColor;
		else if (target == borderColor2Button)
			dialogColor = styleEditor.layout.innerColor;
		else if (target == shadowColorButton)
			dialogColor = styleEditor.layout.shadowColor;
		// Removing the dialog first makes onCreateDialog build a new picker with the current
		// dialogColor instead of reusing the cached one.
		removeDialog(1);
		showDialog(1);
	}
}
