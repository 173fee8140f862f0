/*
 * Launches the main activity with a MAIN intent, lays its window out at 480 by 800, prints every
 * shown non-empty text, renders the window into target/screens/start.png, and then prints the
 * texts of any dialogs still showing.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`. Opens the
 * manifest's launcher activity under Robolectric, prints the texts on screen and writes
 * target/screens/start.png. Not named *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN))
				.setup().get();
		// Runs pending main-thread work from setup before the window is measured.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// EXACTLY specs fix the decor at 480 by 800; the bitmap has the same size, so the drawing
		// fills it with no gaps or cropping.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File dir = new File("target/screens");
		// Creates the folder if it is missing; the result is ignored, so an existing folder causes
		// no error.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Dialogs have windows of their own outside the activity's decor view, so they are walked
		// separately, and only those still showing are printed.
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				printTexts(dialog.getWindow().getDecorView());
		System.out.println("Screen written to target/screens/start.png");
	}

	/**
	 * Depth-first walk: a TextView, or a subclass tagged by its simple class name, is printed only
	 * when shown and non-empty; a ViewGroup's children are then visited in index order.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
