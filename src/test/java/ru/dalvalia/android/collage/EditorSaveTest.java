/*
 * Robolectric tests of what the editor keeps, with native graphics so previews are real pixels.
 * Back saves the project and a preview, and the start screen's last recent tile reopens it with
 * its text, alignment and glow. A recreate keeps the layers, the selection and the open panel. An
 * unreadable project gives a toast, and the show_recents preference hides the tiles.
 */
package ru.dalvalia.android.collage;

import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {

	@Test
	public void backSavesTheCollageIntoRecentAndItsTileReopensIt() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		AppFlow.addText(editor, "Kept", R.id.buttonTextAlign3);
		// Opens the panel behind the fourth button's first item and taps child 4 of its bar; the
		// mode buttons sit at even indices, so child 4 sets glow mode 2, which is checked after
		// reopening.
		editor.findViewById(R.id.buttonEdit4).performClick();
		AppFlow.tapPopupItem(0);
		((android.view.ViewGroup) ((android.view.ViewGroup) editor.findViewById(R.id.layoutBottomEditor)).getChildAt(0)).getChildAt(4).performClick();
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		int layers = editor.projectView.collage.layerSet.items.size();
		// Back from the editor saves the project and finishes the screen.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(editor.isFinishing());

		File[] saved = new File(KDCollage.projectStorage.getFolder(false)).listFiles();
		// Exactly two files: the .kdpr project and its .preview image.
		assertEquals(2, saved.length);
		File project = saved[0].getName().endsWith(".kdpr") ? saved[0] : saved[1];
		// A timestamp name: eight digits, an underscore, six digits.
		assertTrue(project.getName().matches("\\d{8}_\\d{6}\\.kdpr"));
		assertNotNull(BitmapFactory.decodeFile(project.getPath() + ".preview"));

		ActivityMain main = AppFlow.startMain();
		// With one saved project only the fourth tile shows, and the third stays invisible.
		View tile = main.findViewById(R.id.frame_last_project4);
		assertEquals(View.VISIBLE, tile.getVisibility());
		assertNotNull(((android.widget.ImageView) main.findViewById(R.id.image_last_project4)).getDrawable());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.frame_last_project3).getVisibility());
		tile.performClick();
		// The tile starts the editor only after loading, so the test waits for the start intent.
		AppFlow.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityEditor reopened = AppFlow.follow(main, ActivityEditor.class);
		assertEquals(project.getPath(), KDCollage.collageEngine.fileName);
		assertEquals(layers, KDCollage.collageEngine.layerSet.items.size());
		// The text was added last, so it is the top layer.
		TextItem text = (TextItem) KDCollage.collageEngine.layerSet.items.get(layers - 1);
		assertEquals("Kept", text.getText());
		assertEquals(android.graphics.Paint.Align.RIGHT, text.alignment);
		assertEquals(2, KDCollage.collageEngine.borderPainter.glowMode);
		assertFalse(reopened.isFinishing());
	}

	@Test
	public void recreationKeepsTheProjectTheSelectionAndTheOpenPanel() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		AppFlow.addText(editor, "Turn", R.id.buttonTextAlign1);
		editor.findViewById(R.id.buttonEdit2).performClick();
		AppFlow.tapPopupItem(1);
		// Mode 3 is the panel that the layer menu's second item opens; its layoutSelectBkgnd view
		// must still be visible after recreation.
		assertEquals(3, editor.mode);
		int layers = editor.projectView.collage.layerSet.items.size();
		int selected = KDCollage.collageEngine.getSelectedIndex();
		// recreate() on the controller that follow stored runs the save and restore of instance
		// state.
		ActivityEditor again = (ActivityEditor) AppFlow.controllers.get(editor).recreate().get();
		assertNotSame(editor, again);
		assertEquals(3, again.mode);
		assertEquals(View.VISIBLE, again.findViewById(R.id.layoutSelectBkgnd).getVisibility());
		assertEquals(layers, again.projectView.collage.layerSet.items.size());
		assertEquals(selected, again.projectView.collage.getSelectedIndex());
		assertEquals("Turn", ((TextItem) again.projectView.collage.getSelectedLayer()).getText());
	}

	@Test
	public void recentsSettingHidesTilesAndAnUnreadableProjectGivesAToast() throws Exception {
		AppFlow.startMain();
		// The first start creates the storage; the garbage file written into its folder is listed
		// as a recent by the second start.
		File bad = new File(KDCollage.projectStorage.getFolder(false), "20200101_000000.kdpr");
		java.nio.file.Files.write(bad.toPath(), "not a collage".getBytes());
		ActivityMain main = AppFlow.startMain();
		main.findViewById(R.id.frame_last_project4).performClick();
		AppFlow.waitUntil(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals(main.getString(R.string.msg_project_noload), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// A failed load starts no editor.
		assertTrue(shadowOf(main).peekNextStartedActivity() == null);

		// commit writes at once, so the next start already reads false.
		android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("show_recents", false).commit();
		ActivityMain hidden = AppFlow.startMain();
		assertEquals(View.INVISIBLE, hidden.findViewById(R.id.frame_last_project4).getVisibility());
	}
}
