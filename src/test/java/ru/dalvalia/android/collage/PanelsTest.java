/*
 * Tests the editor's panels for background, glow, borders, corners, proportions, swap and
 * transform, reached through the toolbar popups and the AppFlow helpers. Each test starts from a
 * new collage whose editor picks images through the system picker, with two Camera images in the
 * fake store: red, then the newer blue. Results are read from KDCollage.collageEngine, the project
 * the editor works on. done() closes a panel and keeps its changes, while the cancel action is
 * shown to undo them.
 */
package ru.dalvalia.android.collage;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelsTest {

	/**
	 * Red gets id 1 and blue id 2, so blue is the newer image.
	 */
	private FakeMediaStore.Image red, blue;
	private ActivityEditor editor;
	private CollageProject project;

	@Before
	public void editorWithSystemPicker() throws Exception {
		// Must come before add() so the ids restart at 1 and no rows are left from other tests.
		FakeMediaStore.install();
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
		red = FakeMediaStore.add(root, "Camera", 11, Color.RED);
		blue = FakeMediaStore.add(root, "Camera", 11, Color.BLUE);
		// With this setting, filling a slot goes through a system picker request, answered in
		// fill() with request code 7.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("gallery_type", "androidgallery").commit();
		editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		project = KDCollage.collageEngine;
	}

	/**
	 * Opens the popup under a toolbar button and taps its item at the given position.
	 */
	private void openMenuItem(int button, int item) {
		editor.findViewById(button).performClick();
		AppFlow.tapPopupItem(item);
	}

	private void done() {
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
	}

	/**
	 * Taps the slot, answers the picker request 7 with the image's URI, and draws the editor once
	 * before returning the shape.
	 */
	private BitmapShape fill(int slot, FakeMediaStore.Image image) {
		BitmapShape shape = (BitmapShape) project.layerSet.items.get(slot);
		AppFlow.tapLayer(editor, shape);
		AppFlow.pickWithSystemPicker(editor, 7, FakeMediaStore.uriOf(image));
		AppFlow.draw(editor);
		return shape;
	}

	@Test
	public void backgroundPanelSetsColoursGradientsAndTexturesAndTheFileKeepsThem() {
		Gallery cells = editor.findViewById(R.id.gallery_bg);
		// Item 0 of this popup is the colour palette, which puts the editor in mode 0.
		openMenuItem(R.id.buttonEdit3, 0);
		assertEquals(0, editor.mode);
		assertEquals(editor.getString(R.string.btn_edit_3), editor.getSupportActionBar().getTitle().toString());
		// Colour cell 12 gives red, as the next wait shows; the colour is applied later, hence the
		// wait.
		cells.performItemClick(null, 12, 12);
		AppFlow.waitUntil(() -> project.borderPainter.shaders.color == Color.RED);
		assertEquals(0, project.borderPainter.shaders.type);
		android.graphics.Bitmap shown = AppFlow.draw(editor);
		int[] at = new int[2];
		editor.projectView.getLocationInWindow(at);
		// Window position of the project view plus the content rect's offset gives a pixel 2 px
		// inside the page's top-left corner.
		assertEquals(Color.RED, shown.getPixel(at[0] + project.contentRect.left + 2, at[1] + project.contentRect.top + 2));
		done();

		// Item 1 sets gradients (type 1) and item 2 sets textures (type 2), with 75 texture cells.
		openMenuItem(R.id.buttonEdit3, 1);
		cells.performItemClick(null, 1, 1);
		AppFlow.waitUntil(() -> project.borderPainter.shaders.type == 1);
		done();
		openMenuItem(R.id.buttonEdit3, 2);
		assertEquals(75, cells.getAdapter().getCount());
		cells.performItemClick(null, 4, 4);
		AppFlow.waitUntil(() -> project.borderPainter.shaders.type == 2);
		// A texture keeps its resource id, and the resource's entry name starts with "pattern_".
		int texture = project.borderPainter.shaders.texture.resourceId;
		assertTrue(editor.getResources().getResourceEntryName(texture).startsWith("pattern_"));
		assertNotNull(project.borderPainter.shaders.texture.bitmap);
		done();
		assertTrue(project.dirty);

		// Round trip: the serialized project, loaded into a fresh one, keeps type 2 and the same
		// texture.
		CollageProject reloaded = new CollageProject(editor, null);
		assertTrue(reloaded.loadProject(project.serializeProject(), -1f, false));
		assertEquals(2, reloaded.borderPainter.shaders.type);
		assertEquals(texture, reloaded.borderPainter.shaders.texture.resourceId);
	}

	@Test
	public void aTexturePickStillAppliesWhenThePaletteChangesDuringItsDelay() {
		openMenuItem(R.id.buttonEdit3, 2);
		// Tasks are held here, so the texture pick's delayed work runs only after done() and the
		// switch to the colour palette.
		AppFlow.holdTasks();
		((Gallery) editor.findViewById(R.id.gallery_bg)).performItemClick(null, 60, 60);
		done();
		openMenuItem(R.id.buttonEdit3, 0);
		AppFlow.releaseTasks();
		// The held pick still lands as a texture after release, despite the later palette change.
		assertEquals(2, project.borderPainter.shaders.type);
		assertTrue(editor.getResources().getResourceEntryName(project.borderPainter.shaders.texture.resourceId).startsWith("pattern_"));
	}

	@Test
	public void backgroundImageFromTheSystemPickerFillsThePage() {
		openMenuItem(R.id.buttonEdit3, 3);
		// The background image pick uses request code 8; the result sets type 4 with the picked
		// file as its bitmap.
		AppFlow.pickWithSystemPicker(editor, 8, FakeMediaStore.uriOf(blue));
		assertEquals(4, project.borderPainter.shaders.type);
		assertEquals(Color.BLUE, project.borderPainter.shaders.texture.bitmap.getPixel(1, 1));
	}

	@Test
	public void glowBordersAndCornersPanelsChangeTheFrame() {
		int[] toolbar = new int[2], at = new int[2];
		// The toolbar's screen position is recorded before the panel takes its place.
		editor.editLayout.getLocationOnScreen(toolbar);
		openMenuItem(R.id.buttonEdit4, 0);
		assertEquals(5, editor.mode);
		ViewGroup bar = AppFlow.panelBar(editor);
		// The panel takes the toolbar's place.
		bar.getLocationOnScreen(at);
		assertEquals(toolbar[1], at[1]);
		assertEquals(editor.editLayout.getHeight(), bar.getHeight());
		assertEquals(View.INVISIBLE, editor.editLayout.getVisibility());
		for (int mode = 0; mode < 3; mode++) {
			// Glow buttons sit at even child indices 0, 2 and 4; clicking one sets glowMode to
			// index/2 and selects only that button.
			bar.getChildAt(mode * 2).performClick();
			assertEquals(mode, project.borderPainter.glowMode);
			for (int other = 0; other < 3; other++)
				assertEquals(other == mode, bar.getChildAt(other * 2).isSelected());
		}
		done();

		Shape slot = project.layerSet.items.get(0);
		// The first slot's width before the border changes, for the comparison below.
		int width = slot.clipBounds.width();
		openMenuItem(R.id.buttonEdit4, 1);
		assertEquals(7, editor.mode);
		bar = AppFlow.panelBar(editor);
		int border = project.borderSize;
		// Child 2 adds 8 and child 0 subtracts 8; one addition then two subtractions give
		// border+8-16 = border-8.
		bar.getChildAt(2).performClick();
		assertEquals(border + 8, project.borderSize);
		bar.getChildAt(0).performClick();
		bar.getChildAt(0).performClick();
		assertEquals(border - 8, project.borderSize);
		((SeekBar) bar.getChildAt(1)).setProgress(50);
		assertEquals(50, project.borderSize);
		// After the border is set to 50, the first slot's clip width ends narrower than it was
		// before the panel opened.
		assertTrue(slot.clipBounds.width() < width);
		done();

		openMenuItem(R.id.buttonEdit4, 2);
		assertEquals(6, editor.mode);
		bar = AppFlow.panelBar(editor);
		((SeekBar) bar.getChildAt(1)).setProgress(100);
		assertEquals(100, project.cornerSize);
		bar.getChildAt(0).performClick();
		assertEquals(95, project.cornerSize);
		((SeekBar) bar.getChildAt(1)).setProgress(0);
		bar.getChildAt(0).performClick();
		assertEquals(0, project.cornerSize);
		bar.getChildAt(2).performClick();
		assertEquals(5, project.cornerSize);
		done();
		assertTrue(project.dirty);
	}

	@Test
	public void proportionsPanelResizesAndTurnsThePage() {
		AppFlow.selectMenuItem(editor, editor.getString(R.string.label_collage_proportions));
		assertEquals(4, editor.mode);
		ViewGroup bar = AppFlow.panelBar(editor);
		// The first proportion button starts selected, and cancelling returns to equal sides.
		assertTrue(bar.getChildAt(0).isSelected());
		// Child 8 sets 16:9; child 12 then turns the page to 9:16 and relabels child 8 as "9:16".
		bar.getChildAt(8).performClick();
		assertEquals(16f / 9f, (float) project.pageWidth / project.pageHeight, 0.01f);
		assertTrue(bar.getChildAt(8).isSelected());
		assertFalse(bar.getChildAt(0).isSelected());
		bar.getChildAt(12).performClick();
		assertEquals(9f / 16f, (float) project.pageWidth / project.pageHeight, 0.01f);
		assertEquals("9:16", ((ru.dalvalia.android.view.ImgButton) bar.getChildAt(8)).getText());
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_cancel));
		assertEquals(project.pageHeight, project.pageWidth);
	}

	@Test
	public void swapPanelTradesTwoPhotosAndCancelAfterATurnUndoesEverySwap() {
		BitmapShape a = fill(0, red);
		BitmapShape b = fill(1, blue);
		AppFlow.tapLayer(editor, a);
		// Item 0 of the second popup is the swap panel, mode 8.
		openMenuItem(R.id.buttonEdit2, 0);
		assertEquals(8, editor.mode);
		AppFlow.tapLayer(editor, a);
		AppFlow.tapLayer(editor, b);
		assertEquals(Color.BLUE, a.cache.bitmap.getPixel(1, 1));
		assertEquals(Color.RED, b.cache.bitmap.getPixel(1, 1));
		done();
		assertTrue(project.dirty);

		AppFlow.tapLayer(editor, a);
		openMenuItem(R.id.buttonEdit2, 0);
		AppFlow.tapLayer(editor, a);
		AppFlow.tapLayer(editor, b);
		// The editor is recreated mid-swap; mode 8 survives, and a, b and project still refer to
		// the same shapes. After the earlier swap a is blue and b red; the swap before recreation
		// makes a red, this one makes a blue, the next makes a red again, and cancel restores the
		// state at panel open: a blue, b red.
		editor = (ActivityEditor) AppFlow.controllers.get(editor).recreate().get();
		AppFlow.draw(editor);
		assertEquals(8, editor.mode);
		AppFlow.tapLayer(editor, a);
		AppFlow.tapLayer(editor, b);
		assertEquals(Color.BLUE, a.cache.bitmap.getPixel(1, 1));
		AppFlow.tapLayer(editor, a);
		AppFlow.tapLayer(editor, b);
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_cancel));
		assertEquals(Color.BLUE, ((BitmapShape) project.layerSet.items.get(0)).cache.bitmap.getPixel(1, 1));
		assertEquals(Color.RED, ((BitmapShape) project.layerSet.items.get(1)).cache.bitmap.getPixel(1, 1));
	}

	@Test
	public void transformPanelStepsTheSelectedLayer() {
		BitmapShape photo = fill(0, red);
		AppFlow.tapLayer(editor, photo);
		openMenuItem(R.id.buttonEdit2, 2);
		assertEquals(2, editor.mode);
		// Baseline values for the selected photo before the step buttons.
		float angle = photo.angle, scale = photo.scale[0], x = photo.center[0], y = photo.center[1];
		// Rotate2 adds 2 degrees and Zoom1 scales by 1.04; Location2 and Location4 together raise
		// both centre coordinates.
		editor.findViewById(R.id.ButtonRotate2).performClick();
		editor.findViewById(R.id.ButtonZoom1).performClick();
		editor.findViewById(R.id.ButtonLocation2).performClick();
		editor.findViewById(R.id.ButtonLocation4).performClick();
		assertEquals(angle + 2, photo.angle, 0.01f);
		assertEquals(scale * 1.04f, photo.scale[0], 0.001f);
		assertTrue(photo.center[0] > x && photo.center[1] > y);
		// Rotate1, Location1 and Location3 undo the turn and the move, while the zoom stays.
		editor.findViewById(R.id.ButtonRotate1).performClick();
		editor.findViewById(R.id.ButtonLocation1).performClick();
		editor.findViewById(R.id.ButtonLocation3).performClick();
		assertEquals(angle, photo.angle, 0.01f);
		assertEquals(x, photo.center[0], 0.01f);
		assertEquals(y, photo.center[1], 0.01f);
		assertTrue(editor.findViewById(R.id.ButtonZoom2).isEnabled());
		// A tap beside the page drops the selection.
		float[] beside = { 2, editor.projectView.getHeight() / 2f };
		AppFlow.touch(editor.projectView, android.view.MotionEvent.ACTION_DOWN, beside);
		AppFlow.touch(editor.projectView, android.view.MotionEvent.ACTION_UP, beside);
		assertFalse(editor.findViewById(R.id.ButtonZoom2).isEnabled());
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_cancel));
		// Cancel restores the scale from before the panel and leaves no layer selected.
		assertEquals(scale, photo.scale[0], 0.001f);
		assertSame(null, project.getSelectedLayer());
	}
}
