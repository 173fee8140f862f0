/*
 * Tests how photos reach a collage: the built-in gallery's album list, album grid and selected
 * strip; another app's picker listed in that gallery; the system picker chosen by the gallery_type
 * setting; and a single pick used as the background. Setup writes three Camera images in bucket 11
 * (red, green, blue, so blue is newest) and one yellow Download image in bucket 22. Screens are
 * chained with AppFlow's follow and returnResult helpers, and each step checks request codes,
 * extras and result intents.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ru.dalvalia.android.collage.gallery.ActivityBucketImages;
import ru.dalvalia.android.collage.gallery.ActivityGallery;
import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/**
	 * Ids 1 to 4 in this order, and dateTaken rises with the id.
	 */
	private FakeMediaStore.Image red, green, blue, other;

	@Before
	public void media() throws Exception {
		// Must precede add() so the ids restart at 1 for each test.
		FakeMediaStore.install();
		File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM");
		red = FakeMediaStore.add(root, "Camera", 11, Color.RED);
		green = FakeMediaStore.add(root, "Camera", 11, Color.GREEN);
		blue = FakeMediaStore.add(root, "Camera", 11, Color.BLUE);
		other = FakeMediaStore.add(root, "Download", 22, Color.YELLOW);
	}

	private static ListView albums(ActivityGallery gallery) {
		// Tab 0 of the pager holds the album list; tab 1 holds the selected strip page.
		return (ListView) AppFlow.selectTab(gallery, R.id.pager_gallery, 0);
	}

	private static View selectedStrip(ActivityGallery gallery) {
		return AppFlow.selectTab(gallery, R.id.pager_gallery, 1);
	}

	/** The album's row (the list has a padding header, so rows start at 1). */
	private static View albumRow(ListView list, String name) {
		// Only laid-out children are scanned, so the album must be on screen; rows are matched by
		// their label text.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(R.id.TextBucketName);
			if (label != null && name.contentEquals(label.getText()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no album " + name);
	}

	private static ActivityBucketImages openAlbum(ActivityGallery gallery, String name) {
		ListView list = albums(gallery);
		View row = albumRow(list, name);
		// The position is taken from the view because the header shifts every row by one.
		list.performItemClick(row, list.getPositionForView(row), 0);
		ShadowActivity.IntentForResult request = shadowOf(gallery).peekNextStartedActivityForResult();
		// Albums open with request code 1.
		assertEquals(1, request.requestCode);
		return AppFlow.follow(gallery, ActivityBucketImages.class);
	}

	private static int emptySlots() {
		// Counts layers of type 2 that are still empty; a new collage has two.
		int n = 0;
		for (Shape s : KDCollage.collageEngine.layerSet.items)
			if (s.type == 2 && s.isEmpty())
				n++;
		return n;
	}

	@Test
	public void builtInGalleryFillsTheEmptySlots() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		assertEquals(2, emptySlots());
		AppFlow.tapLayer(editor, KDCollage.collageEngine.layerSet.items.get(0));
		Intent pick = shadowOf(editor).peekNextStartedActivityForResult().intent;
		// MaxCount equals the number of empty slots, here 2.
		assertEquals(2, pick.getIntExtra("MaxCount", 0));
		ActivityGallery gallery = AppFlow.follow(editor, ActivityGallery.class);

		ListView list = albums(gallery);
		// Both spacers are on screen, each a view of its own.
		assertEquals(list.getAdapter().getCount(), list.getChildCount());
		assertNotSame(list.getChildAt(0), list.getChildAt(list.getChildCount() - 1));
		View camera = albumRow(list, "Camera");
		// Non-digits are stripped from the count label; Camera holds 3.
		assertEquals("3", ((TextView) camera.findViewById(R.id.TextBucketCount)).getText().toString().replaceAll("\\D", ""));
		// The path shown is the album folder's parent, DCIM, since the files sit in DCIM/Camera.
		assertEquals(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM").getPath(),
				((TextView) camera.findViewById(R.id.TextBucketPath)).getText().toString());
		assertFalse(((TextView) camera.findViewById(R.id.TextBucketDate)).getText().toString().isEmpty());
		ImageView thumb = camera.findViewById(R.id.ImageBucket);
		// The thumbnail loads later, so the test waits for CENTER_CROP.
		AppFlow.waitUntil(() -> thumb.getScaleType() == ImageView.ScaleType.CENTER_CROP);

		ActivityBucketImages album = openAlbum(gallery, "Camera");
		GridView grid = album.findViewById(R.id.gridBucketImages);
		// The store sorts newest first, so positions 0, 1 and 2 are blue (id 3), green and red.
		assertEquals(3, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 2, 2);
		// The third pick goes over MaxCount 2 and shows the limit message, with %d replaced by 2.
		assertEquals(album.getString(R.string.msg_gallery_max_count).replace("%d", "2"), ShadowToast.getTextOfLatestToast());
		AppFlow.selectMenuItem(album, album.getString(R.string.action_text_done));
		AppFlow.returnResult(gallery, album);
		LinearLayout strip = selectedStrip(gallery).findViewById(R.id.LayoutSelectedList1);
		assertEquals(2, strip.getChildCount());
		assertEquals(String.format(gallery.getString(R.string.caption_gallery_count_2), 2, 2),
				((TextView) selectedStrip(gallery).findViewById(R.id.TextViewBucketSelect1)).getText().toString());

		AppFlow.selectMenuItem(gallery, gallery.getString(R.string.action_text_done));
		// The gallery's result lists the two picked file paths under "ImagesList".
		String[] paths = shadowOf(gallery).getResultIntent().getStringArrayExtra("ImagesList");
		assertEquals(2, paths.length);
		AppFlow.returnResult(editor, gallery);
		// Slots fill later, so the test waits until none is empty.
		AppFlow.waitUntil(() -> emptySlots() == 0);
		assertTrue(KDCollage.collageEngine.dirty);
		// The newest photos come first: blue, then green.
		BitmapShape first = (BitmapShape) KDCollage.collageEngine.layerSet.items.get(0);
		assertEquals(Color.BLUE, first.cache.bitmap.getPixel(5, 5));
	}

	@Test
	public void anotherAppsPickJoinsTheSelectionAndTheStripRemovesIt() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "org.example.photos";
		picker.activityInfo.name = "org.example.photos.Pick";
		picker.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		picker.activityInfo.applicationInfo.packageName = "org.example.photos";
		picker.nonLocalizedLabel = "Photos";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(get, picker);

		AppFlow.tapLayer(editor, KDCollage.collageEngine.layerSet.items.get(1));
		ActivityGallery gallery = AppFlow.follow(editor, ActivityGallery.class);
		View page = selectedStrip(gallery);
		ListView apps = page.findViewById(R.id.ListViewOtherApps);
		// Two of the adapter's items are spacers, which leaves one app.
		assertEquals(1, apps.getAdapter().getCount() - 2);
		AppFlow.draw(gallery);
		assertNotSame(apps.getChildAt(0), apps.getChildAt(apps.getChildCount() - 1));
		// Position 1 is the first app, after the header spacer.
		apps.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult request = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(2, request.requestCode);
		assertEquals(new ComponentName("org.example.photos", "org.example.photos.Pick"), request.intent.getComponent());
		// A result carrying the Download image's URI adds one strip entry; its close button
		// removes it and brings back the empty label.
		shadowOf(gallery).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(FakeMediaStore.uriOf(other)));
		LinearLayout strip = page.findViewById(R.id.LayoutSelectedList1);
		assertEquals(1, strip.getChildCount());
		strip.getChildAt(0).findViewById(R.id.ButtonCloseSelected).performClick();
		assertEquals(0, strip.getChildCount());
		assertEquals(View.VISIBLE, page.findViewById(R.id.TextViewNoSelected1).getVisibility());
	}

	@Test
	public void androidGallerySettingLoadsThePickedImageIntoTheSlot() {
		// With this setting a slot tap starts GET_CONTENT with request code 7 instead of the
		// built-in gallery.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("gallery_type", "androidgallery").commit();
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		Shape slot = KDCollage.collageEngine.layerSet.items.get(1);
		AppFlow.tapLayer(editor, slot);
		ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(7, request.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// A cancelled pick leaves the slot empty and clears the selection.
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(slot.isEmpty());
		assertNull(KDCollage.collageEngine.getSelectedLayer());

		AppFlow.tapLayer(editor, slot);
		request = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(FakeMediaStore.uriOf(green)));
		assertFalse(slot.isEmpty());
		assertEquals(Color.GREEN, ((BitmapShape) slot).cache.bitmap.getPixel(3, 3));
		assertTrue(KDCollage.collageEngine.dirty);
	}

	@Test
	public void oneGalleryPickBecomesTheBackgroundImage() {
		ActivityEditor editor = AppFlow.newCollage(AppFlow.startMain(), 0, 0);
		// Item 3 of the background popup asks the gallery for one image in background mode, with
		// request code 6.
		editor.findViewById(R.id.buttonEdit3).performClick();
		AppFlow.tapPopupItem(3);
		ShadowActivity.IntentForResult request = shadowOf(editor).peekNextStartedActivityForResult();
		assertEquals(6, request.requestCode);
		assertEquals(1, request.intent.getIntExtra("MaxCount", 0));
		assertTrue(request.intent.getBooleanExtra("SelectBgMode", false));
		ActivityGallery gallery = AppFlow.follow(editor, ActivityGallery.class);
		// Download holds only the yellow image.
		ActivityBucketImages album = openAlbum(gallery, "Download");
		((GridView) album.findViewById(R.id.gridBucketImages)).performItemClick(null, 0, 0);
		// A single pick finishes the album at once, and the gallery finishes on its result, with
		// no done action.
		assertTrue(album.isFinishing());
		AppFlow.returnResult(gallery, album);
		assertTrue(gallery.isFinishing());
		AppFlow.returnResult(editor, gallery);
		// Type 4 is the image background; it is applied later, hence the wait.
		AppFlow.waitUntil(() -> KDCollage.collageEngine.borderPainter.shaders.type == 4);
		assertNotNull(KDCollage.collageEngine.borderPainter.shaders.texture.bitmap);
		assertEquals(Color.YELLOW, KDCollage.collageEngine.borderPainter.shaders.texture.bitmap.getPixel(2, 2));
	}
}
