/*
 * Robolectric tests of the start screen. One builds ActivityMain and checks its two buttons, the
 * three KDCollage singletons and the uncancellable licence dialog it shows. The other walks from
 * the start through a new collage, the projects screen and preferences with debug logging on, and
 * expects nothing logged under the app's tag.
 */
package ru.dalvalia.android.collage;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void startShowsTwoButtonsBehindLicenceDialog() {
		// setup() runs create, start and resume, so the layout and any startup dialog exist before
		// the checks.
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Button collage = main.findViewById(R.id.buttonCollage1);
		Button projects = main.findViewById(R.id.buttonCollage2);
		assertEquals(main.getString(R.string.btn_new_collage), collage.getText().toString());
		assertEquals(main.getString(R.string.btn_my_collages), projects.getText().toString());
		assertTrue(collage.isShown() && projects.isShown());
		// Starting ActivityMain fills these static fields.
		assertNotNull(KDCollage.collageEngine);
		assertNotNull(KDCollage.imageSaver);
		assertNotNull(KDCollage.projectStorage);
		// The signature check fails here; its dialog can't be cancelled.
		boolean licence = false;
		// Any shown AlertDialog whose message is the licence text satisfies the check.
		for (android.app.Dialog d : ShadowDialog.getShownDialogs())
			licence |= d.isShowing() && d instanceof android.app.AlertDialog
					&& main.getString(R.string.msg_apk_file).equals(org.robolectric.Shadows.shadowOf((android.app.AlertDialog) d).getMessage().toString());
		assertTrue(licence);
		// The activity stays open under the dialog.
		assertFalse(main.isFinishing());
	}

	@Test
	public void everyScreenOpensFromTheStartWithoutALoggedError() {
		// The flag is static, so the finally block turns it off again before later tests run.
		ru.dalvalia.android.utils.DebugLog.debugEnabled = true;
		try {
			ActivityMain main = AppFlow.startMain();
			// Template 0 of group 2.
			AppFlow.newCollage(main, 2, 0);
			main.findViewById(R.id.buttonCollage2).performClick();
			AppFlow.follow(main, ActivityProjects.class);
			AppFlow.selectMenuItem(main, main.getString(R.string.label_pref_title));
			AppFlow.follow(main, ActivityPreferences.class);
			// An empty log under this tag means no screen logged an error on the way.
			assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("KD APP").isEmpty());
		} finally {
			ru.dalvalia.android.utils.DebugLog.debugEnabled = false;
		}
	}
}
