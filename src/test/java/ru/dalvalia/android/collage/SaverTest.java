/*
 * Checks the save screen reached from the editor's menu: JPEG save and share, PNG output under a
 * ratio preference, wallpaper, and the favourites toggle. The save helper presses a button, picks
 * the first of three sizes, waits until KDCollage.imageSaver.saveTask is null, and then expects
 * exactly one file containing "-kdcollage." in the given folder. Because of that single-file
 * check, each folder may receive only one save per test, which is why sharing is checked in its
 * own Share subfolder.
 */
package ru.dalvalia.android.collage;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.SystemUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaverTest {

	/**
	 * Opens the editor's menu item titled btn_edit_4 and follows the activity it starts to the
	 * saver.
	 */
	private static ActivitySaver openSaver(ActivityEditor editor) {
		AppFlow.selectMenuItem(editor, editor.getString(R.string.btn_edit_4));
		return AppFlow.follow(editor, ActivitySaver.class);
	}

	/** Presses a save button, picks the first size and waits for the written file. */
	private static File save(ActivitySaver saver, int button, String folder) {
		saver.findViewById(button).performClick();
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		// Three sizes are offered and item 0 is picked; for the first test's collage this gives
		// 720 by 720.
		assertEquals(3, sizes.getListView().getAdapter().getCount());
		sizes.getListView().performItemClick(null, 0, 0);
		// A null saveTask is taken as the sign that the background write has finished.
		AppFlow.waitUntil(() -> KDCollage.imageSaver.saveTask == null);
		File[] files = new File(folder).listFiles((dir, name) -> name.contains("-kdcollage."));
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void saveWritesTheCollageAtTheChosenSizeAndShareSendsIt() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		AppFlow.addText(editor, "Print", R.id.buttonTextAlign2);
		ActivitySaver saver = openSaver(editor);
		File image = save(saver, R.id.saverButtonSave1, SystemUtils.findStorageRoot("KD Collage", false));
		// Date-and-time style name: eight digits, an underscore, six digits, then -kdcollage.jpg.
		assertTrue(image.getName().matches("\\d{8}_\\d{6}-kdcollage\\.jpg"));
		Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
		assertEquals(720, bitmap.getWidth());
		assertEquals(720, bitmap.getHeight());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(image.getName()));

		File shared = save(saver, R.id.saverButtonSave2, SystemUtils.getSubDir("KD Collage", "Share"));
		Intent chooser = shadowOf(saver).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("file://" + shared.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void pngSettingWritesAPngAndWallpaperSetsTheCollage() {
		// The preferences are committed before the main screen starts, so the app finds them when
		// it launches; with ratio_collage "4" and the first size, the PNG is expected at 1140 by
		// 640.
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
				.edit().putString("image_format", "PNG").putString("ratio_collage", "4").commit();
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		ActivitySaver saver = openSaver(editor);
		File image = save(saver, R.id.saverButtonSave1, SystemUtils.findStorageRoot("KD Collage", false));
		assertTrue(image.getName().endsWith("-kdcollage.png"));
		Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
		// 16:9, the short side 640.
		assertEquals(640, bitmap.getHeight());
		assertEquals(1140, bitmap.getWidth());

		// The third button sets the wallpaper instead of writing a file; success is checked by the
		// toast and by a bitmap on the shadow WallpaperManager's system slot.
		saver.findViewById(R.id.saverButtonSave3).performClick();
		AppFlow.waitUntil(() -> KDCollage.imageSaver.saveTask == null);
		assertEquals(saver.getString(R.string.msg_saving_wallpaper_complete), ShadowToast.getTextOfLatestToast());
		assertNotNull(shadowOf(WallpaperManager.getInstance(saver)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}

	@Test
	public void favoritesButtonMovesTheProjectAndBack() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		ActivitySaver saver = openSaver(editor);
		// The button's label switches between saver_save_4_1 and saver_save_4_2 and tells which
		// action the next press performs.
		Button favorites = saver.findViewById(R.id.saverButtonSave4);
		assertEquals(saver.getString(R.string.saver_save_4_1), favorites.getText().toString());
		favorites.performClick();
		// After the first press, the engine's fileName lies directly in the favourites folder, and
		// both the project and its ".preview" sibling exist there.
		File folder = new File(KDCollage.projectStorage.getFolder(true));
		String project = KDCollage.collageEngine.fileName;
		assertEquals(folder.getPath(), new File(project).getParent());
		assertTrue(new File(project).exists() && new File(project + ".preview").exists());
		assertEquals(saver.getString(R.string.saver_save_4_2), favorites.getText().toString());
		assertEquals(saver.getString(R.string.msg_saving_favorites_complete), ShadowToast.getTextOfLatestToast());

		// The second press asks for confirmation; after the positive button, the test waits for
		// the project file to disappear, then expects the first label again and keepPageSize
		// false.
		favorites.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppFlow.waitUntil(() -> !new File(project).exists());
		assertEquals(saver.getString(R.string.saver_save_4_1), favorites.getText().toString());
		assertFalse(KDCollage.collageEngine.keepPageSize);
	}
}
