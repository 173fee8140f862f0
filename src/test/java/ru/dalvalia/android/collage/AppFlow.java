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
import org.robolectric.android.controller.ActivityController;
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

	/** The controllers of the activities `follow` built. */
	static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.IdentityHashMap<>();

	/** Starts the app as a user who has allowed storage access. */
	static ActivityMain startMain() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		return startMainAsIs();
	}

	static ActivityMain startMainAsIs() {
		return Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Builds the activity the given one started last, which must be of the expected class. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Hands a finished child's result back to the activity that started it. */
	static void returnResult(Activity parent, Activity child) {
		ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull(request);
		shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static final java.util.List<Runnable> heldTasks = new java.util.ArrayList<>();

	/** Keeps the app's background tasks waiting, as on a slow device, until `releaseTasks`. */
	static void holdTasks() {
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(heldTasks::add);
	}

	static void releaseTasks() {
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		while (!heldTasks.isEmpty())
			heldTasks.remove(0).run();
		ShadowLooper.idleMainLooper();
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
		ActivityEditor editor = follow(main, ActivityEditor.class);
		draw(editor);
		return editor;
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

	/** Lays out and draws the activity's window as the screen would, and returns the pixels. */
	static android.graphics.Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		ShadowLooper.idleMainLooper();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		ShadowLooper.idleMainLooper();
		return bitmap;
	}

	/** Taps item `position` of the editor's open balloon menu. */
	static void tapPopupItem(int position) {
		android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("no menu open", popup != null && popup.isShowing());
		popup.getContentView().findViewById(position).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The centre of a layer in the view's coordinates. */
	static float[] onScreen(ru.dalvalia.android.collage.layout.CollageProject p, float x, float y) {
		return new float[] { p.contentRect.left + x * p.zoom, p.contentRect.top + y * p.zoom };
	}

	static void touch(View view, int action, float[] at) {
		touch(view, action, at, android.os.SystemClock.uptimeMillis());
	}

	static void touch(View view, int action, float[] at, long time) {
		android.view.MotionEvent e = android.view.MotionEvent.obtain(time, time, action, at[0], at[1], 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		ShadowLooper.idleMainLooper();
	}

	/** Two quick taps at a point of the view. */
	static void doubleTap(View view, float[] at) {
		long t = android.os.SystemClock.uptimeMillis();
		touch(view, android.view.MotionEvent.ACTION_DOWN, at, t);
		touch(view, android.view.MotionEvent.ACTION_UP, at, t + 20);
		touch(view, android.view.MotionEvent.ACTION_DOWN, at, t + 120);
		touch(view, android.view.MotionEvent.ACTION_UP, at, t + 140);
	}

	/** Add menu -> text screen -> typed text, alignment button, Done -> back in the editor. */
	static void addText(ActivityEditor editor, String text, int alignButton) {
		editor.findViewById(R.id.buttonEdit1).performClick();
		tapPopupItem(0);
		typeText(follow(editor, ActivityEditText.class), editor, text, alignButton);
	}

	static void typeText(ActivityEditText screen, ActivityEditor editor, String text, int alignButton) {
		((android.widget.EditText) screen.findViewById(R.id.editText1)).setText(text);
		screen.findViewById(alignButton).performClick();
		selectMenuItem(screen, screen.getString(R.string.action_text_done));
		assertTrue(screen.isFinishing());
		returnResult(editor, screen);
	}

	/** A tap on the layer: down and up at its centre, then the tap timeout passes. */
	static void tapLayer(ActivityEditor editor, ru.dalvalia.android.collage.layout.Shape layer) {
		float[] at = onScreen(editor.projectView.collage, layer.center[0], layer.center[1]);
		touch(editor.projectView, android.view.MotionEvent.ACTION_DOWN, at);
		touch(editor.projectView, android.view.MotionEvent.ACTION_UP, at);
		ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The bar of the open panel: the visible child of the editor's bottom area. */
	static ViewGroup panelBar(ActivityEditor editor) {
		ViewGroup bottom = editor.findViewById(R.id.layoutBottomEditor);
		for (int i = 0; i < bottom.getChildCount(); i++)
			if (bottom.getChildAt(i).getVisibility() == View.VISIBLE)
				return (ViewGroup) bottom.getChildAt(i);
		throw new AssertionError("no panel open");
	}

	/** Answers the system picker the editor started with an image. */
	static void pickWithSystemPicker(ActivityEditor editor, int requestCode, android.net.Uri image) {
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
	}
}
