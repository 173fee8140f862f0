/*
 * Provides a text-entry screen for collage text blocks, plus the static step that applies its
 * result to the shared KDCollage.collageEngine. The screen opens in edit mode only when launched
 * with a true "CHANGE" extra while the engine's selected layer has type 3; it then prefills text
 * and alignment from that TextItem. Alignment is held in the EditText's gravity,
 * updateAlignButtons mirrors it onto the three align buttons, and Done reads the buttons back to
 * build a result Intent with "ChangeMode", "Text" and "Align" extras. applyTextIntent decodes that
 * Intent and either adds a new text item or rewrites the selected one, then marks the engine dirty
 * and redraws.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;

public class ActivityEditText extends AppCompatActivity
{
	private EditText editText;
	private ImageView alignLeftButton;
	private ImageView alignCenterButton;
	private ImageView alignRightButton;
	private MenuItem doneItem;
	private MenuItem cancelItem;
	/**
	 * Set while the result Intent is built and reset in the finally block, so a second Done during
	 * that window is ignored.
	 */
	private boolean saving;
	/**
	 * True only when the screen was opened to change an existing text block; returned as the
	 * "ChangeMode" extra.
	 */
	private boolean editMode;
	
	/**
	 * Expects the Intent built in onOptionsItemSelected; a null Intent does nothing.
	 */
	public static void applyTextIntent(Intent result)
	{
		if (result!=null)
		{				
			boolean changeMode = result.getBooleanExtra("ChangeMode", false);
			String text = result.getStringExtra("Text");
			Paint.Align align = Paint.Align.LEFT;
			
			// Align codes map 1 to LEFT, 2 to CENTER and 3 to RIGHT; a missing extra or any other
			// code falls back to LEFT.
			switch (result.getIntExtra("Align", 1))
			{
				case 2: align = Paint.Align.CENTER; break;
				case 3: align = Paint.Align.RIGHT; break;
				default: break;
			};
			
			// Only the change branch uses this, and the change is dropped unless it is non-null
			// and of type 3.
			Shape tmpShape = KDCollage.collageEngine.getSelectedLayer();
									
			if (!changeMode)
			{
				// создаем новый текстовый блок
				
				TextItem textItem = KDCollage.collageEngine.layerSet.addTextItem(text);
				if (textItem!=null)
				{
					// Errors are logged rather than rethrown, so a failure while styling the new
					// item does not reach the caller.
					try
					{
						textItem.alignment = align; 
					
						textItem.reverseClip();
						
						KDCollage.collageEngine.dirty = true;
						// Selecting the new item makes it the layer that setupViews prefills from
						// when the editor is next opened in change mode.
						KDCollage.collageEngine.setSelectedLayer(textItem);
						KDCollage.collageEngine.redraw();
					}
					catch (Throwable e)
					{	
						DebugLog.logError(e);
					};
				};
			    
			}
			else
			{
				// 3 - текстовый блок
				if (tmpShape!=null && tmpShape.type==3)
				{
					try
					{
						((TextItem)tmpShape).alignment = align;
						((TextItem)tmpShape).setText(text);
						
						((TextItem)tmpShape).reverseClip();
						
						KDCollage.collageEngine.dirty = true;
						KDCollage.collageEngine.refreshSelection();
						KDCollage.collageEngine.redraw();
					}
					catch (Throwable e)
					{	
						DebugLog.logError(e);
					};
				};
			};
		};
	};
	
	/**
	 * Must run after setContentView, because the findViewById lookups need the inflated layout.
	 */
	public void setupViews()
	{
		saving = false;
		editMode = false;
		
		editText = (EditText)findViewById(R.id.editText1);
		alignLeftButton = (ImageView)findViewById(R.id.buttonTextAlign1);
		alignCenterButton = (ImageView)findViewById(R.id.buttonTextAlign2);
		alignRightButton = (ImageView)findViewById(R.id.buttonTextAlign3);
				
		// This gravity lacks TOP, so in new-text mode none of the align buttons matches it and
		// none is selected until the user taps one; Done then writes no "Align" extra, which
		// applyTextIntent reads as LEFT.
		editText.setGravity(Gravity.CENTER_HORIZONTAL);		
		editText.setTextColor(getResources().getColor(R.color.edit_text_color));

		alignLeftButton.setOnClickListener(alignClickListener);
		alignCenterButton.setOnClickListener(alignClickListener);
		alignRightButton.setOnClickListener(alignClickListener);
		
		Bundle extras = getIntent().getExtras();
		Shape tmpShape = KDCollage.collageEngine.getSelectedLayer();
		
		// All four conditions must hold; otherwise the screen stays in new-text mode even when
		// "CHANGE" is true.
		if (extras!=null && extras.getBoolean("CHANGE", false) && tmpShape!=null && tmpShape.type==3)
		{
			editMode = true;
			setTitle(R.string.title_editor_text_edit);
			editText.setText(((TextItem)tmpShape).getText());
						
			// These gravities are the three that updateAlignButtons tests, so exactly one button
			// ends up selected in edit mode.
			switch (((TextItem)tmpShape).alignment)
			{
				case CENTER: editText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); break;
				case RIGHT: editText.setGravity(Gravity.TOP | Gravity.RIGHT); break;
				default: editText.setGravity(Gravity.TOP | Gravity.LEFT); break;
			};
		};
		
		updateAlignButtons();
	};
	
	/**
	 * Compares the whole gravity value exactly, so a button lights up only when gravity is TOP
	 * combined with its own horizontal flag.
	 */
	public void updateAlignButtons()
	{
		alignLeftButton.setSelected(editText.getGravity()==(Gravity.TOP | Gravity.LEFT));
		alignCenterButton.setSelected(editText.getGravity()==(Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		alignRightButton.setSelected(editText.getGravity()==(Gravity.TOP | Gravity.RIGHT));
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Any failure during creation is only logged, which leaves the activity open with whatever
    	// views were already set up.
    	try
    	{
	    	super.onCreate(savedInstanceState);	        
	        
	        setContentView(R.layout.texteditor);
	        
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        setupViews();
    	}
	    catch (Throwable e)
		{	
			DebugLog.logError(e);
		};
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The items are kept in fields so onOptionsItemSelected can recognise Done by reference.
        cancelItem = menu.add(R.string.action_text_cancel);
        cancelItem.setIcon(R.drawable.ic_action_cancel);
        MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        doneItem = menu.add(R.string.action_text_done);
        doneItem.setIcon(R.drawable.ic_action_done);
        MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    };
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Any item, including Cancel and Up, finishes the screen; only Done with non-blank text
    	// first sets an OK result.
    	if (item!=null)
        {
	    	// Whitespace-only text such as "   " trims to length 0 and is treated like cancel, so
	    	// no result is set.
	    	if (item==doneItem && editText.getText().toString().trim().length()>0 && !saving)
	    	{
	    		saving = true;		    		
	    		try
	    		{
					Intent result = new Intent();
					result.putExtra("ChangeMode", editMode);
					result.putExtra("Text", editText.getText().toString().trim());

					// At most one button is selected, so the first match wins; with none selected,
					// no "Align" extra is written.
					if (alignLeftButton.isSelected())
					{
						result.putExtra("Align", 1);
					}
					else if (alignCenterButton.isSelected())
					{
						result.putExtra("Align", 2);
					}
					else if (alignRightButton.isSelected())
					{
						result.putExtra("Align", 3);
					};
								
					setResult(Activity.RESULT_OK, result);
				}
				finally
		    	{
		    		saving = false;
		    	}; 		    	
		    };
		    
		    finish();
        };
        
	    return true;
    };

	/**
	 * Each tap sets the gravity and refreshes the button states; clicks from other views are
	 * ignored.
	 */
	public View.OnClickListener alignClickListener = new View.OnClickListener()
	{	
		@Override
		public void onClick(View src)
		{
			if (src==alignLeftButton)
			{
				editText.setGravity(Gravity.TOP | Gravity.LEFT);
				updateAlignButtons();
			}
			else
			if (src==alignCenterButton)
			{
				editText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				updateAlignButtons();
			}
			else
			if (src==alignRightButton)
			{				
				editText.setGravity(Gravity.TOP | Gravity.RIGHT);
				updateAlignButtons();
			};
		}
	};
}
