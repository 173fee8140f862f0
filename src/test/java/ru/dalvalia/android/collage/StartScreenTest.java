/*
 * Covers the main screen's extras: the about dialog, the preferences screen, the first-run dialog
 * and its run counter, the storage permission flow, and the ad banner. The preference helpers skip
 * the UI widgets: pref finds an entry by title, click fires its click listener, and choose copies
 * what the list dialog does with a picked value. Stored settings are checked by calling
 * AppSettings.load and then reading its static fields.
 */
package ru.dalvalia.android.collage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	/**
	 * Only the screen's top-level preferences are searched; contentEquals lets a styled
	 * CharSequence title match the plain string, and an absent title fails with that title as the
	 * message.
	 */
	private static Preference pref(ActivityPreferences screen, String title) {
		for (int i = 0; i < screen.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = screen.getPreferenceScreen().getPreference(i);
			if (title.contentEquals(p.getTitle()))
				return p;
		}
		throw new AssertionError(title);
	}

	private static void click(Preference p) {
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** What the list dialog does with a picked entry. */
	private static void choose(ListPreference p, String value) {
		// The value is stored only when no change listener is set or the listener returns true,
		// the same gate Android's list preference applies after a pick.
		if (p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			p.setValue(value);
	}

	@Test
	public void aboutShowsNameVersionAndAuthorOfTheFullEdition() {
		ActivityMain main = AppFlow.startMain();
		AppFlow.selectMenuItem(main, main.getString(R.string.label_title_about));
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("KD Collage", ((TextView) about.findViewById(R.id.textAppName)).getText().toString());
		assertEquals(main.getString(R.string.label_version) + ": 2.3", ((TextView) about.findViewById(R.id.textAppVersion)).getText().toString());
		assertFalse(((TextView) about.findViewById(R.id.textAppAuthor)).getText().toString().isEmpty());
		// The about dialog must not show a negative button.
		assertFalse(about.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
	}

	@Test
	public void settingsAreStoredResetSharedAndExplained() {
		ActivityMain main = AppFlow.startMain();
		AppFlow.selectMenuItem(main, main.getString(R.string.label_pref_title));
		ActivityPreferences screen = AppFlow.follow(main, ActivityPreferences.class);
		assertNotNull(screen.getSupportActionBar());
		ListPreference format = (ListPreference) pref(screen, screen.getString(R.string.label_pref_format));
		ListPreference quality = (ListPreference) pref(screen, screen.getString(R.string.label_pref_quality));
		ListPreference gallery = (ListPreference) pref(screen, screen.getString(R.string.caption_pref_gallery_types));
		ListPreference ratio = (ListPreference) pref(screen, screen.getString(R.string.caption_ratio_settings_1));
		CheckBoxPreference recents = (CheckBoxPreference) pref(screen, screen.getString(R.string.label_pref_recents));
		assertTrue(quality.isEnabled());
		// Choosing PNG must disable the quality list, and the reset further down must enable it
		// again.
		choose(format, "PNG");
		assertFalse(quality.isEnabled());
		choose(gallery, "androidgallery");
		// After load, ratio value "3" is expected as about 1.3333, and the check after reset
		// expects the same number.
		choose(ratio, "3");
		recents.setChecked(false);
		AppSettings.load(main);
		assertFalse(AppSettings.jpegFormat);
		assertFalse(AppSettings.kdGalleryType);
		assertFalse(AppSettings.showRecents);
		assertEquals(1.3333f, AppSettings.ratio, 0.001f);

		// Reset shows msg_pref_reset, turns JPEG, gallery type and recents back on, and sets
		// quality to 90.
		click(pref(screen, screen.getString(R.string.label_pref_reset)));
		assertEquals(screen.getString(R.string.msg_pref_reset), ShadowToast.getTextOfLatestToast());
		assertTrue(quality.isEnabled());
		AppSettings.load(main);
		assertTrue(AppSettings.jpegFormat && AppSettings.kdGalleryType && AppSettings.showRecents);
		assertEquals(90, AppSettings.jpegQuality);
		assertEquals(1.3333f, AppSettings.ratio, 0.001f);

		// This entry starts a chooser whose wrapped SEND text contains "details?id=".
		click(pref(screen, screen.getString(R.string.label_thanks_pref)));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id="));

		click(pref(screen, screen.getString(R.string.title_licenses)));
		Dialog licences = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) licences.findViewById(R.id.textLicenses)).getText().toString().contains("Apache License"));
		// The home item finishes the preferences screen.
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thanksForBuyingOpensOnceOnTheFirstLaunchAndTheCounterRisesOncePerLaunch() {
		// counter_run rises once for each activity built with setup and not on pause and resume;
		// dialog id 3 exists only for the first build, with a count of 1.
		ActivityController<ActivityMain> first = Robolectric.buildActivity(ActivityMain.class).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first.get());
		assertEquals(1, prefs.getInt("counter_run", 0));
		assertNotNull(shadowOf(first.get()).getDialogById(3));
		first.pause().resume();
		assertEquals(1, prefs.getInt("counter_run", 0));
		ActivityMain second = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertEquals(2, prefs.getInt("counter_run", 0));
		assertNull(shadowOf(second).getDialogById(3));
	}

	@Test
	public void storagePermissionIsAskedForADenialExplainedAndAGrantShowsTheProjects() throws Exception {
		ActivityMain main = AppFlow.startMainAsIs();
		// The first activity started for a result must use request code 1 before any permission
		// answer is given.
		assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
		// A denied write permission must show the rationale toast.
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(main.getString(R.string.msg_permission_write_storage_rationale), ShadowToast.getTextOfLatestToast());

		// The file is written into the recent folder before the grant, so the grant result is
		// expected to list it first and show frame_last_project4.
		File recent = new File(KDCollage.projectStorage.getFolder(false), "20240101_101010.kdpr");
		java.nio.file.Files.write(recent.toPath(), "x".getBytes());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(recent.getPath(), KDCollage.projectStorage.recentPaths.get(0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.frame_last_project4).getVisibility());
	}

	@Test
	public void bannerJoinsTheScreenWhileItIsShown() {
		// The AdView must be the layout's last child after setup and gone after pause and stop;
		// the templates screen must also end with one.
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
		LinearLayout root = main.get().findViewById(R.id.layoutMain);
		assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
		main.pause().stop();
		assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof AdView);
		ActivityTemplates templates = Robolectric.buildActivity(ActivityTemplates.class).setup().get();
		LinearLayout layout = templates.findViewById(R.id.layoutTemplates);
		assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
	}
}
