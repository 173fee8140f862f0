package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Walks the app the way a user does: taps, the intents it sends, the results it gets back. */
final class AppFlow {

	static ActivityMain startMain() {
		return Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Builds the activity the given one started last, which must be of the expected class. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished child's result back to the activity that started it. */
	static void returnResult(Activity parent, Activity child) {
		ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull(request);
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void waitUntil(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Start screen -> new collage -> a template of the group -> the editor on it. */
	static ActivityEditor newCollage(ActivityMain main, int group, int index) {
		main.findViewById(R.id.buttonCollage1).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(2, request.requestCode);
		ActivityTemplates templates = follow(main, ActivityTemplates.class);
		pickTemplate(templates, group, index);
		shadowOf(main).receiveResult(request.intent, shadowOf(templates).getResultCode(), shadowOf(templates).getResultIntent());
		return follow(main, ActivityEditor.class);
	}

	static void pickTemplate(ActivityTemplates templates, int group, int index) {
		GridView grid = visibleGrid(selectTab(templates, R.id.pager_templates, group));
		grid.performItemClick(null, index, index);
		waitUntil(templates::isFinishing);
	}

	/** Taps the action-bar tab and returns the view of the page it shows. */
	static View selectTab(AppCompatActivity activity, int pagerId, int tab) {
		activity.getSupportActionBar().setSelectedNavigationItem(tab);
		ShadowLooper.idleMainLooper();
		assertEquals(tab, ((ViewPager) activity.findViewById(pagerId)).getCurrentItem());
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + tab).getView();
	}

	static GridView visibleGrid(View v) {
		if (v instanceof GridView && v.isShown())
			return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = visibleGrid(((ViewGroup) v).getChildAt(i));
				if (g != null)
					return g;
			}
		return null;
	}

	/** Builds the activity's options menu and selects the item with the given title. */
	static void selectMenuItem(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.contentEquals(item.getTitle())) {
				activity.onOptionsItemSelected(item);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
