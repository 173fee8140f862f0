/*
 * Checks the templates screen and the template resources against TemplateCatalog. It covers tab
 * titles and grid sizes, the last tab remembered under "last_templates", a picked template opening
 * in the editor with clips equal to its XML, recreation while a load is pending, and a sweep over
 * every template. The clips helper parses a template's XML into the clip text of each root Layer
 * in document order, and the editor check and the sweep both compare against it.
 */
package ru.dalvalia.android.collage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.templates.TemplateCatalog;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.xml.XmlDocument;
import ru.dalvalia.xml.XmlElement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {

	/**
	 * A Layer with no clip child makes getChild's result dereference here, so such a template
	 * fails the test.
	 */
	private static List<String> clips(String template) {
		XmlDocument doc = new XmlDocument();
		doc.parse(template);
		List<String> res = new ArrayList<>();
		for (XmlElement layer : doc.root.getChildren("Layer"))
			res.add(layer.getChild("clip").text);
		return res;
	}

	@Test
	public void templatesScreenShowsFourGroupsAndReopensTheLastTab() {
		ActivityMain main = AppFlow.startMain();
		main.findViewById(R.id.buttonCollage1).performClick();
		ActivityTemplates templates = AppFlow.follow(main, ActivityTemplates.class);
		ActionBar bar = templates.getSupportActionBar();
		TemplateCatalog catalog = new TemplateCatalog(templates);
		assertEquals(4, bar.getTabCount());
		// For each of the four tabs, the tab title must equal the catalog's group name and the
		// grid's count must equal the group size.
		for (int i = 0; i < 4; i++) {
			assertEquals(catalog.getGroupNames()[i], bar.getTabAt(i).getText().toString());
			GridView grid = AppFlow.visibleGrid(AppFlow.selectTab(templates, R.id.pager_templates, i));
			assertEquals(catalog.groupSize(i), grid.getAdapter().getCount());
		}
		// Tab 2 is left selected before Home, so 2 is stored under last_templates and selected
		// again on the next visit.
		AppFlow.selectTab(templates, R.id.pager_templates, 2);
		templates.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(templates.isFinishing());
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(main).getInt("last_templates", -1));
		main.findViewById(R.id.buttonCollage1).performClick();
		// Takes one started-for-result record off the main screen's shadow before follow runs.
		shadowOf(main).getNextStartedActivityForResult();
		ActivityTemplates again = AppFlow.follow(main, ActivityTemplates.class);
		assertEquals(2, again.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void pickedTemplateOpensACleanEditorWithItsSlotsAtTheChosenRatio() {
		Context ctx = RuntimeEnvironment.getApplication();
		// ratio_collage "2" must give a page whose width divided by height is 1.5, within 0.01.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("ratio_collage", "2").commit();
		ActivityMain main = AppFlow.startMain();
		ActivityEditor editor = AppFlow.newCollage(main, 1, 3);
		int file = new TemplateCatalog(ctx).getTemplateFile(1, 3);
		List<String> expected = clips(FileNameUtils.readText(ctx.getResources(), file, false));
		// Each slot must have type 2 and a clip equal, within 1e-4, to the comma-separated floats
		// of the matching Layer, and the slot count must equal the Layer count.
		List<Shape> items = KDCollage.collageEngine.layerSet.items;
		assertEquals(expected.size(), items.size());
		for (int i = 0; i < items.size(); i++) {
			assertEquals(2, items.get(i).type);
			assertArrayEquals(FileNameUtils.parseFloats(expected.get(i), ","), items.get(i).clip, 1e-4f);
		}
		float[] page = KDCollage.collageEngine.getPageSize();
		assertEquals(1.5f, page[0] / page[1], 0.01f);
		// A null fileName and a false dirty flag mean the collage is new, unsaved and untouched.
		assertNull(KDCollage.collageEngine.fileName);
		assertFalse(KDCollage.collageEngine.dirty);
		assertFalse(editor.isFinishing());
	}

	@Test
	public void aTemplateStillLoadingWhenTheScreenTurnsClosesTheNewScreen() {
		ActivityMain main = AppFlow.startMain();
		main.findViewById(R.id.buttonCollage1).performClick();
		ActivityTemplates templates = AppFlow.follow(main, ActivityTemplates.class);
		// Between holdTasks and releaseTasks, the load started by the tap stays pending while
		// recreate builds the new activity; that new activity must then finish with RESULT_OK.
		AppFlow.holdTasks();
		AppFlow.visibleGrid(AppFlow.selectTab(templates, R.id.pager_templates, 0)).performItemClick(null, 0, 0);
		ActivityTemplates turned = (ActivityTemplates) AppFlow.controllers.get(templates).recreate().get();
		AppFlow.releaseTasks();
		assertTrue(turned.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(turned).getResultCode());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void everyTemplateIsADistinctGridWithItsOwnPreviewColourAndItsPointsFileHoldsItsClips() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		TemplateCatalog catalog = new TemplateCatalog(RuntimeEnvironment.getApplication());
		Set<List<String>> seen = new HashSet<>();
		int count = 0;
		for (int g = 0; g < 4; g++) {
			// Preview colours are compared only within one tab, by each preview's centre pixel,
			// while seen holds clip lists from all tabs, so no layout may repeat anywhere.
			Set<Integer> colours = new HashSet<>();
			for (int i = 0; i < catalog.groupSize(g); i++) {
				Bitmap preview = BitmapFactory.decodeResource(res, catalog.getPreviewImage(g, i));
				assertTrue("two previews alike on one tab", colours.add(preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2)));
				int id = catalog.getTemplateFile(g, i);
				List<String> clips = clips(FileNameUtils.readText(res, id, false));
				// Every template must have at least two Layers.
				assertTrue(clips.size() >= 2);
				assertTrue("same layout twice", seen.add(clips));
				count++;
				String name = res.getResourceEntryName(id);
				// The points file is the raw resource named after the template with "_points" in
				// the same package; getIdentifier returns 0 when there is none, and then the check
				// is skipped.
				int points = res.getIdentifier(name + "_points", "raw", res.getResourcePackageName(id));
				if (points != 0) {
					byte[] raw = FileNameUtils.readText(res, points, false).getBytes("UTF-8");
					// The first byte must not be 0xEF and the text must end with CRLF; its lines
					// must then equal the template's clips in order.
					assertTrue(raw[0] != (byte) 0xEF && new String(raw, "UTF-8").endsWith("\r\n"));
					assertEquals(clips, java.util.Arrays.asList(FileNameUtils.readLines(res, points, false)));
				}
			}
		}
		// The four groups must hold 96 templates in all.
		assertEquals(96, count);
	}
}
