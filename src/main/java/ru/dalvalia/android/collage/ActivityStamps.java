/*
 * Lets the user pick a stamp glyph from a grid of characters drawn in the "stamps" typeface and
 * returns it to the caller in a result intent. onCreate sets change mode from the "CHANGE" extra
 * and whether the selected shape is a stamp (type 4), keeping its first character so the adapter
 * can highlight that cell. Picking a cell sets RESULT_OK with "ChangeMode" and "Text" and closes
 * the screen. The caller passes that intent to the static applyResult, which either creates a new
 * stamp or replaces the text of the selected one, then marks the engine modified and refreshes it.
 */
package ru.dalvalia.android.collage;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FontUtils;

public class ActivityStamps extends AppCompatActivity
{
	/**
	 * Position p shows the character firstChar + p, e.g. position 0 is '!' and position 2 is '#'.
	 */
	private class StampAdapter extends BaseAdapter
	{
		public final char firstChar = '!';
		public final char lastChar = 'k';
		public final Typeface typeface;
		public final int borderPadding;
		public final int selectedIndex;
		public final int textColor;
		public final int fontSize;

		public StampAdapter ()
		{
			fontSize = getResources ().getDimensionPixelSize (R.dimen.stamps_font_size);
			textColor = getResources ().getColor (R.color.stamps_color);
			borderPadding = getResources ().getDimensionPixelSize (R.dimen.template_preview_border);
			typeface = FontUtils.getTypefaceByName("stamps");
			// Turns the current stamp's character into a grid position, with -1 meaning no
			// highlight; it relies on onCreate having set changeMode and currentChar before the
			// adapter is built.
			if (changeMode)
				selectedIndex = currentChar - firstChar;
			else selectedIndex = -1;
		}

		@Override
		public int getCount ()
		{
			// Both bounds are shown: 107 - 33 + 1 = 75 cells.
			return lastChar - firstChar + 1;
		}

		@Override
		public Object getItem (int position)
		{
			return null;
		}

		@Override
		public long getItemId (int position)
		{
			return position;
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				TextView textView = new TextView (ActivityStamps.this);
				view = textView;
				textView.setLayoutParams (new AbsListView.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				textView.setPadding (borderPadding, borderPadding, borderPadding, borderPadding);
				textView.setGravity (Gravity.CENTER);
				// If the typeface failed to load the cell is left blank, and onCreate closes the
				// screen in that case.
				if (typeface != null)
				{
					textView.setTextSize (fontSize);
					textView.setTextColor (textColor);
					textView.setTypeface (typeface);
					textView.setText (Character.toString ((char)(firstChar + position)));
				}
			}
			else
			{
				// A recycled cell is given new text only when its character differs from the one
				// for this position.
				CharSequence symbol = ((TextView)view).getText ();
				if (symbol != null && symbol.charAt (0) != (char)(firstChar + position))
					((TextView)view).setText (Character.toString ((char)(firstChar + position)));
			}
			if (view != null)
			{
				// The background is set on every bind, so a recycled cell loses any earlier
				// highlight.
				if (selectedIndex == position)
					view.setBackgroundResource (R.drawable.list_focused_main);
				else view.setBackgroundDrawable (null);
			}
			return view;
		}
	};

	private boolean changeMode;
	private char currentChar;
	private StampAdapter adapter;
	private GridView gridView;

	public View.OnClickListener closeListener = new View.OnClickListener ()
	{
		@Override
		public void onClick (View view)
		{
			finish ();
		}
	};

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener ()
	{
		// handling blocks reentry while the result is built; finally always clears it and closes
		// the screen, even if building the intent throws.
		public boolean handling = false;

		@Override
		public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
		{
			if (!handling)
			{
				handling = true;
				try
				{
					Intent intent = new Intent ();
					intent.putExtra ("ChangeMode", changeMode);
					intent.putExtra ("Text", Character.toString ((char)(adapter.firstChar + position)));
					setResult (RESULT_OK, intent);
				}
				finally
				{
					handling = false;
					finish ();
				}
			}
		}
	};

	/**
	 * Applies a result intent from this screen to the collage and needs KDCollage.collageEngine to
	 * be non-null; null data is ignored.
	 */
	public static void applyResult (Intent data)
	{
		if (data != null)
		{
			boolean changeMode = data.getBooleanExtra ("ChangeMode", false);
			String text = data.getStringExtra ("Text");
			Shape shape = KDCollage.collageEngine.getSelectedLayer ();

			if (!changeMode)
			{
				// In add mode a new stamp is made from the text and nothing is added if
				// createStamp returns null; errors while adding are logged and swallowed.
				StampItem item = KDCollage.collageEngine.layerSet.addStampItem(text);
				if (item != null)
				{
					try
					{
				    	item.reverseClip ();
						KDCollage.collageEngine.dirty = true;
						KDCollage.collageEngine.setSelectedLayer(item);
						KDCollage.collageEngine.redraw();
					}
					catch (Throwable e)
					{
						DebugLog.logError (e);
					}
				}
			}
			else if (shape != null && shape.type == 4)
			{
				StampItem item = (StampItem)shape;
				try
				{
					item.setText (text);
			    	item.reverseClip ();
					KDCollage.collageEngine.dirty = true;
					KDCollage.collageEngine.refreshSelection();
					KDCollage.collageEngine.redraw();
				}
				catch (Throwable e)
				{
					DebugLog.logError (e);
				}
			}
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		try
		{
			super.onCreate (savedInstanceState);
			setContentView (R.layout.activity_stamps);
			getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

			Bundle extras = getIntent ().getExtras ();
			Shape shape = KDCollage.collageEngine.getSelectedLayer ();
			changeMode = extras != null && extras.getBoolean ("CHANGE", false);
			// Change mode needs both the extra and a selected stamp; if the stamp has no text,
			// currentChar stays 0 and selectedIndex becomes 0 - 33 = -33, which matches no cell.
			changeMode = changeMode && shape != null && shape.type == 4;
			currentChar = 0;
			if (changeMode && shape != null && shape.type == 4)
			{
				if(((StampItem)shape).text != null && ((StampItem)shape).text.length () > 0)
				{
					currentChar = ((StampItem)shape).text.charAt (0);
					setTitle (R.string.title_editor_stamps_edit);
				}
			}
			gridView = (GridView)findViewById (R.id.stampsGrid);
			adapter = new StampAdapter ();
			gridView.setAdapter (adapter);
			gridView.setOnItemClickListener (itemClickListener);
			gridView.setSelector (R.drawable.selectable_background_main);
			// Even after wiring, the screen closes if saver, engine or typeface are missing,
			// and any exception during setup is logged and closes it too.
			if (KDCollage.imageSaver == null || KDCollage.collageEngine == null || adapter.typeface == null)
				finish ();
			System.gc ();
		}
		catch (Throwable e)
		{
			DebugLog.logError (e);
			finish ();
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		switch (item.getItemId ())
		{
			case android.R.id.home:
				finish ();
				break;
		}
		return true;
	}
}
