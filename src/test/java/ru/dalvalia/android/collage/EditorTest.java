/*
 * Robolectric tests with native graphics that drive ActivityEditor through AppFlow as a user
 * would. They cover touch gestures that select, move, scale and turn layers, and the toolbar's
 * popup menus with their double-tap shortcuts. They add, edit, delete and reset text and stamp
 * layers, and apply style presets and the style screen. They also check how Cancel, Done, Back and
 * Home end a panel or the screen. Each test starts its own collage from template 0 of group 0,
 * whose layer 0 is an empty photo slot.
 */
package ru.dalvalia.android.collage;

import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

	/**
	 * The popup shown last anywhere in the application, which is how the editor's balloon menus
	 * are found.
	 */
	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void canvasFitsThePageAndTouchesSelectMoveAndTurnLayers() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		android.graphics.Rect page = editor.projectView.collage.contentRect;
		// The page lies inside the view: left from 0, right within its width, bottom within its
		// height.
		assertTrue(page.width() > 0 && page.left >= 0 && page.right <= editor.projectView.getWidth()
				&& page.bottom <= editor.projectView.getHeight());
		// An empty photo slot: the item listener asks the gallery for photos.
		Shape slot = editor.projectView.collage.layerSet.items.get(0);
		AppFlow.tapLayer(editor, slot);
		assertSame(slot, editor.projectView.collage.getSelectedLayer());
		// The tap starts a request for a result with code 5.
		assertEquals(5, shadowOf(editor).getNextStartedActivityForResult().requestCode);

		AppFlow.addText(editor, "Hello", R.id.buttonTextAlign2);
		TextItem text = (TextItem) editor.projectView.collage.getSelectedLayer();
		// Keeping it among favorites saves it, so it is clean again.
		AppFlow.selectMenuItem(editor, editor.getString(R.string.btn_edit_4));
		// The saver screen is built from the intent the editor started.
		AppFlow.follow(editor, ActivitySaver.class).findViewById(R.id.saverButtonSave4).performClick();
		assertFalse(editor.projectView.collage.dirty);
		AppFlow.draw(editor);
		float[] start = AppFlow.onScreen(editor.projectView.collage, text.center[0], text.center[1]);
		float x0 = text.center[0];
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_DOWN, start);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_MOVE, new float[] { start[0] + 20, start[1] });
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_UP, new float[] { start[0] + 20, start[1] });
		// A 20 pixel drag moves the centre by 20 / zoom page units; at zoom 2 that is 10, within
		// 0.5.
		assertEquals(x0 + 20 / editor.projectView.collage.zoom, text.center[0], 0.5f);
		// Moving the text marks the project dirty again.
		assertTrue(editor.projectView.collage.dirty);

		// The rotate handle is drawn on the corner of the selection frame.
		AppFlow.draw(editor);
		// Read after the draw, so it is the frame of the text as last drawn.
		android.graphics.RectF frame = editor.projectView.collage.layerSet.selection.rect;
		float[] handle = { frame.right, frame.bottom };
		float size = text.fontSize;
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_DOWN, handle);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_MOVE, new float[] { handle[0] + 40, handle[1] + 40 });
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_UP, new float[] { handle[0] + 40, handle[1] + 40 });
		// Dragging the corner 40 pixels outward both ways enlarges the text.
		assertTrue(text.fontSize > size);
		AppFlow.draw(editor);
		// Taking the handle round to the far side of the on-screen centre and back turns the text half round.
		float[] centre = editor.projectView.collage.layerSet.selection.center;
		handle = new float[] { frame.right, frame.bottom };
		// The handle mirrored through the centre: centre (100, 100) and handle (150, 130) give
		// (50, 70).
		float[] opposite = { 2 * centre[0] - handle[0], 2 * centre[1] - handle[1] };
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_DOWN, handle);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_MOVE, opposite);
		// The angle at the far side is kept, then the handle goes back and the two angles are
		// compared.
		float across = text.angle;
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_MOVE, handle);
		// The difference is folded into 0 to 360; a difference of -180 gives (-180 % 360 + 360) %
		// 360 = 180, within 1 degree.
		assertEquals(180f, ((across - text.angle) % 360 + 360) % 360, 1f);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_UP, handle);

		// Drawing the page with the text selected leaves the caller's saved canvas state alone.
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				editor.projectView.getWidth(), editor.projectView.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		canvas.save();
		editor.projectView.collage.drawPage(canvas, false);
		// One save on a fresh canvas makes the count 2, so drawPage must restore everything it
		// saves.
		assertEquals(2, canvas.getSaveCount());
	}

	@Test
	public void toolbarButtonsToggleTheirMenusAndDoubleTapsOpenTheRightOne() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		// The toolbar is under the page, and each menu opens on screen just above its button.
		int[] page = new int[2], button = new int[2];
		editor.projectView.getLocationOnScreen(page);
		for (int id : new int[] { R.id.buttonEdit1, R.id.buttonEdit3, R.id.buttonEdit4 }) {
			View b = editor.findViewById(id);
			b.performClick();
			b.getLocationOnScreen(button);
			// The button's top is at or below the page's bottom.
			assertTrue(page[1] + editor.projectView.getHeight() <= button[1]);
			// The popup's screen position comes from its root view's window layout params.
			android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams();
			assertTrue(at.x >= 0 && at.y >= 0 && at.x + popup().getWidth() <= editor.projectView.getWidth());
			// The menu's bottom edge falls inside the upper half of its button.
			assertTrue(at.y + popup().getHeight() > button[1] && at.y + popup().getHeight() < button[1] + b.getHeight() / 2);
		}
		assertTrue(popup().isShowing());
		// With c children the menu counts c / 2 + 1 items; 4 or 5 children give 3.
		assertEquals(3, ((android.view.ViewGroup) popup().getContentView()).getChildCount() / 2 + 1);
		// Tapping the button of the open menu again closes it.
		editor.findViewById(R.id.buttonEdit4).performClick();
		assertFalse(popup().isShowing());
		editor.findViewById(R.id.buttonEdit2).performClick();
		// With no layer selected, the layer button only shows a toast.
		assertEquals(editor.getString(R.string.msg_select_layer), ShadowToast.getTextOfLatestToast());
		// A double tap beside the page opens the background menu.
		AppFlow.doubleTap(editor.projectView, new float[] { 2, editor.projectView.getHeight() / 2f });
		assertTrue(popup().isShowing());
		// The anchor tells which toolbar button the open menu belongs to.
		assertSame(editor.findViewById(R.id.buttonEdit3), editor.popupMenu.anchor);
		// Back closes an open menu first.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(popup().isShowing());
		AppFlow.addText(editor, "Hi", R.id.buttonTextAlign1);
		Shape text = editor.projectView.collage.getSelectedLayer();
		// A double tap on the text opens the layer menu of the second button.
		AppFlow.doubleTap(editor.projectView, AppFlow.onScreen(editor.projectView.collage, text.center[0], text.center[1]));
		assertTrue(popup().isShowing());
		assertSame(editor.findViewById(R.id.buttonEdit2), editor.popupMenu.anchor);
	}

	@Test
	public void textIsAddedEditedAndBlankTextIsRefused() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		// Counts the template's slots; a new text adds one layer.
		int before = editor.projectView.collage.layerSet.items.size();
		// The third alignment button gives right alignment.
		AppFlow.addText(editor, "One\nTwo", R.id.buttonTextAlign3);
		TextItem text = (TextItem) editor.projectView.collage.getSelectedLayer();
		assertEquals(before + 1, editor.projectView.collage.layerSet.items.size());
		assertEquals("One\nTwo", text.getText());
		assertEquals(Paint.Align.RIGHT, text.alignment);

		// Item 0 of the layer menu edits the selected text, and the text screen opens filled with
		// it.
		editor.findViewById(R.id.buttonEdit2).performClick();
		AppFlow.tapPopupItem(0);
		ActivityEditText screen = AppFlow.follow(editor, ActivityEditText.class);
		assertEquals("One\nTwo", ((android.widget.EditText) screen.findViewById(R.id.editText1)).getText().toString());
		AppFlow.typeText(screen, editor, "Three", R.id.buttonTextAlign1);
		assertEquals("Three", text.getText());
		assertEquals(Paint.Align.LEFT, text.alignment);
		// The same TextItem changes in place and no layer is added.
		assertEquals(before + 1, editor.projectView.collage.layerSet.items.size());

		editor.findViewById(R.id.buttonEdit1).performClick();
		AppFlow.tapPopupItem(0);
		ActivityEditText blank = AppFlow.follow(editor, ActivityEditText.class);
		((android.widget.EditText) blank.findViewById(R.id.editText1)).setText("   ");
		// Text of only spaces counts as blank, so Done ends the screen with RESULT_CANCELED.
		AppFlow.selectMenuItem(blank, blank.getString(R.string.action_text_done));
		assertTrue(blank.isFinishing());
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(blank).getResultCode());
	}

	@Test
	public void stampsAreAddedAndChanged() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		editor.findViewById(R.id.buttonEdit1).performClick();
		AppFlow.tapPopupItem(1);
		ActivityStamps stamps = AppFlow.follow(editor, ActivityStamps.class);
		GridView grid = stamps.findViewById(R.id.stampsGrid);
		// Stamps run from '!' to 'k' inclusive: 107 - 33 + 1 = 75.
		assertEquals('k' - '!' + 1, grid.getAdapter().getCount());
		// Position 3 is '$', the fourth character counting from '!' ('!', '"', '#', '$').
		grid.performItemClick(null, 3, 3);
		AppFlow.returnResult(editor, stamps);
		StampItem stamp = (StampItem) editor.projectView.collage.getSelectedLayer();
		assertEquals("$", stamp.getText());

		editor.findViewById(R.id.buttonEdit2).performClick();
		// On a stamp, item 0 of the layer menu reopens the stamp grid, and the pick changes the
		// same StampItem.
		AppFlow.tapPopupItem(0);
		ActivityStamps change = AppFlow.follow(editor, ActivityStamps.class);
		((GridView) change.findViewById(R.id.stampsGrid)).performItemClick(null, 0, 0);
		AppFlow.returnResult(editor, change);
		assertSame(stamp, editor.projectView.collage.getSelectedLayer());
		assertEquals("!", stamp.getText());
	}

	@Test
	public void deleteRemovesATextAndResetPutsAMovedLayerBack() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		// The count before the text is added, which the delete below must bring back.
		int slots = editor.projectView.collage.layerSet.items.size();
		AppFlow.addText(editor, "Gone", R.id.buttonTextAlign1);
		Shape text = editor.projectView.collage.getSelectedLayer();
		float x = text.center[0];
		float[] at = AppFlow.onScreen(editor.projectView.collage, text.center[0], text.center[1]);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_DOWN, at);
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_MOVE, new float[] { at[0] + 30, at[1] });
		AppFlow.touch(editor.projectView, MotionEvent.ACTION_UP, new float[] { at[0] + 30, at[1] });
		// The 30 pixel drag moved the centre by more than 1.
		assertNotEquals(x, text.center[0], 1f);
		editor.findViewById(R.id.buttonEdit2).performClick();
		// Item 4 of the layer menu resets the layer to its old centre.
		AppFlow.tapPopupItem(4);
		assertEquals(x, text.center[0], 1f);
		editor.findViewById(R.id.buttonEdit2).performClick();
		// Item 2 deletes the selected layer.
		AppFlow.tapPopupItem(2);
		assertEquals(slots, editor.projectView.collage.layerSet.items.size());
		assertTrue(editor.projectView.collage.dirty);
	}

	@Test
	public void stylePresetsAndTheStyleScreenRestyleTheText() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		AppFlow.addText(editor, "Styled", R.id.buttonTextAlign2);
		TextItem text = (TextItem) editor.projectView.collage.getSelectedLayer();
		editor.findViewById(R.id.buttonEdit2).performClick();
		AppFlow.tapPopupItem(1);
		assertEquals(3, editor.mode);
		android.widget.Gallery presets = editor.findViewById(R.id.gallery_bg);
		// A separate StyleManager on the same context gives the presets to compare with.
		ru.dalvalia.android.collage.style.StyleManager styles = new ru.dalvalia.android.collage.style.StyleManager(editor);
		assertEquals(6, presets.getAdapter().getCount());
		presets.performItemClick(null, 3, 3);
		// A preset is applied later, not on the tap, so the test waits until the text's layout
		// matches preset 3.
		AppFlow.waitUntil(() -> styles.getStyle(3).toText().equals(text.layout.toText()));
		assertEquals(styles.getStyle(3).toText(), editor.projectView.collage.layerSet.textLayout.toText());

		editor.findViewById(R.id.buttonCog).performClick();
		ActivityTextStyle screen = AppFlow.follow(editor, ActivityTextStyle.class);
		// The two reset buttons zero the outer border width and the shadow radius.
		screen.findViewById(R.id.buttonBorderReset1).performClick();
		screen.findViewById(R.id.buttonShadowReset).performClick();
		AppFlow.selectMenuItem(screen, screen.getString(R.string.action_text_done));
		AppFlow.returnResult(editor, screen);
		assertEquals(0f, text.layout.outerWidth, 0f);
		assertEquals(0f, text.layout.shadowRadius, 0f);
		// Returning from the style screen closes the panel, leaving mode -1 as any closed panel
		// does.
		assertEquals(-1, editor.mode);
		assertTrue(editor.projectView.collage.dirty);

		// A preset still waiting out its delay when a photo slot gets selected leaves the slot alone.
		editor.findViewById(R.id.buttonEdit2).performClick();
		AppFlow.tapPopupItem(1);
		// From here the preset's background task is held and runs only after the slot is selected.
		AppFlow.holdTasks();
		presets.performItemClick(null, 1, 1);
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		Shape slot = editor.projectView.collage.layerSet.items.get(0);
		AppFlow.tapLayer(editor, slot);
		// Running the held preset must leave the selected slot as it is.
		AppFlow.releaseTasks();
		assertSame(slot, editor.projectView.collage.getSelectedLayer());
	}

	@Test
	public void cancelRestoresDoneKeepsBackStepsOutAndHomeSavesAndLeaves() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		ru.dalvalia.android.collage.layout.GlowStyle glow = editor.projectView.collage.borderPainter;
		byte before = glow.glowMode;
		// A glow mode other than the current one: 1 when the current is 2, otherwise 2.
		byte other = (byte) (before == 2 ? 1 : 2);
		editor.findViewById(R.id.buttonEdit4).performClick();
		AppFlow.tapPopupItem(0);
		android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.layoutBottomEditor)).getChildAt(0);
		// The bar's mode buttons sit at even indices, so child other * 2 sets mode other; child 4
		// sets mode 2.
		bar.getChildAt(other * 2).performClick();
		assertEquals(other, glow.glowMode);
		// Cancel restores the mode the panel opened with and closes the panel.
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_cancel));
		assertEquals(before, editor.projectView.collage.borderPainter.glowMode);
		assertEquals(-1, editor.mode);

		editor.findViewById(R.id.buttonEdit4).performClick();
		AppFlow.tapPopupItem(0);
		bar = (android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.layoutBottomEditor)).getChildAt(0);
		bar.getChildAt(other * 2).performClick();
		// Done keeps the new mode.
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		assertEquals(other, editor.projectView.collage.borderPainter.glowMode);

		// Back: first the open menu, then the open panel, then the screen.
		editor.findViewById(R.id.buttonEdit4).performClick();
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertFalse(popup().isShowing());
		editor.findViewById(R.id.buttonEdit4).performClick();
		// Item 2 of the fourth button's menu opens panel mode 6.
		AppFlow.tapPopupItem(2);
		assertEquals(6, editor.mode);
		// Back with a panel open closes only the panel and leaves the editor running.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(-1, editor.mode);
		assertFalse(editor.isFinishing());
		// Home, the up arrow, finishes the editor and saves the project as one recent path.
		editor.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(editor.isFinishing());
		assertEquals(1, KDCollage.projectStorage.recentPaths.size());
	}
}
