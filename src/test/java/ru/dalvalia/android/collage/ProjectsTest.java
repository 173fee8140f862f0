/*
 * Exercises the projects screen through the app's own flow helpers: each test first saves collages
 * by backing out of the editor, then opens the projects screen from the main screen and inspects
 * its two tabbed grids. The helpers build on one another: page selects a tab and returns its grid
 * only while that grid is visible, count turns a hidden grid into zero, and menu long-presses a
 * grid item and clicks the dialog row whose text matches a string resource. The tests depend on
 * the static KDCollage project storage and engine, which the activities change as they run.
 */
package ru.dalvalia.android.collage;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collagefree.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectsTest {

	/**
	 * Builds a collage from template group 0, item 1, adds the text and presses Back; the later
	 * counts on the recent tab depend on this Back press having stored the project.
	 */
	private static void saveCollage(ActivityMain main, String text) {
		ActivityEditor editor = AppFlow.newCollage(main, 0, 1);
		AppFlow.addText(editor, text, R.id.buttonTextAlign1);
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(editor.isFinishing());
	}

	/**
	 * A tab with no projects shows its empty-text view instead of the grid, as the first test
	 * checks on tab 1, so a grid that is not VISIBLE is reported as null.
	 */
	private static GridView page(ActivityProjects projects, int tab) {
		View page = AppFlow.selectTab(projects, R.id.pager, tab);
		GridView grid = page.findViewById(R.id.GridViewProjects);
		return grid.getVisibility() == View.VISIBLE ? grid : null;
	}

	private static int count(ActivityProjects projects, int tab) {
		GridView grid = page(projects, tab);
		return grid == null ? 0 : grid.getAdapter().getCount();
	}

	/** Long-presses a collage and taps the menu row that reads the word; all four rows fit in the dialog. */
	private static void menu(ActivityProjects projects, int tab, int index, int word) {
		GridView grid = page(projects, tab);
		// The listener is called directly with a null view and id 0, so it has to work from the
		// position alone.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, index, 0);
		// Runs the queued main-thread work so the dialog is showing before ShadowDialog is asked
		// for it.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(4, rows.getChildCount());
		// The last of the four rows must end within the list's height, so every row can be reached
		// without scrolling.
		assertTrue(rows.getChildAt(3).getBottom() <= rows.getHeight());
		for (int i = 0; i < rows.getChildCount(); i++)
			if (projects.getString(word).contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.list_item_text)).getText())) {
				rows.performItemClick(null, i, i);
				org.robolectric.shadows.ShadowLooper.idleMainLooper();
				return;
			}
		throw new AssertionError("no row reads " + projects.getString(word));
	}

	private static ActivityProjects openProjects(ActivityMain main) {
		main.findViewById(R.id.buttonCollage2).performClick();
		// The projects screen must be started for a result with request code 1; returnResult later
		// hands its result back to the main screen.
		assertEquals(1, shadowOf(main).peekNextStartedActivityForResult().requestCode);
		return AppFlow.follow(main, ActivityProjects.class);
	}

	@Test
	public void projectsScreenListsRecentAndFavoritesAndOpensAProject() throws Exception {
		ActivityMain main = AppFlow.startMain();
		saveCollage(main, "First");
		// Waits just over a second so the two saves fall in different seconds.
		Thread.sleep(1100);
		saveCollage(main, "Second");
		ActivityProjects projects = openProjects(main);
		assertEquals(2, projects.getSupportActionBar().getTabCount());
		assertEquals(2, count(projects, 0));
		assertEquals(View.VISIBLE, AppFlow.selectTab(projects, R.id.pager, 1).findViewById(R.id.TextViewEmptyProjects).getVisibility());
		// The Menu key on this screen is expected to show the msg_projects_info toast.
		projects.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(projects.getString(R.string.msg_projects_info), ShadowToast.getTextOfLatestToast());

		GridView recent = page(projects, 0);
		// Tapping item 0 of the recent tab finishes the screen, and its result makes the main
		// screen open the editor; since the last layer then reads "Second", item 0 is the newer of
		// the two saves.
		recent.performItemClick(null, 0, 0);
		AppFlow.waitUntil(projects::isFinishing);
		AppFlow.returnResult(main, projects);
		AppFlow.follow(main, ActivityEditor.class);
		TextItem text = (TextItem) KDCollage.collageEngine.layerSet.items.lastElement();
		assertEquals("Second", text.getText());
	}

	@Test
	public void longPressMenuMovesDuplicatesDeletesAndReportsFailures() throws Exception {
		ActivityMain main = AppFlow.startMain();
		saveCollage(main, "Only");
		ActivityProjects projects = openProjects(main);
		// menu_item_project1 on a recent project moves it: recent drops from 1 to 0 and favourites
		// rises from 0 to 1.
		menu(projects, 0, 0, R.string.menu_item_project1);
		assertEquals(0, count(projects, 0));
		assertEquals(1, count(projects, 1));
		// A copy is named by the second it is made in.
		Thread.sleep(1100);
		// menu_item_project4 duplicates the favourite; the folder listing confirms two .kdpr files
		// on disk, not just two grid entries.
		menu(projects, 1, 0, R.string.menu_item_project4);
		assertEquals(2, count(projects, 1));
		assertEquals(2, new File(KDCollage.projectStorage.getFolder(true)).list((d, n) -> n.endsWith(".kdpr")).length);
		// menu_item_project3 deletes only after its confirmation dialog is answered with the
		// positive button.
		menu(projects, 1, 0, R.string.menu_item_project3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(1, count(projects, 1));
		// menu_item_project5 moves the remaining favourite back to the recent tab.
		menu(projects, 1, 0, R.string.menu_item_project5);
		assertEquals(1, count(projects, 0));

		// A project removed behind the screen's back can't be moved.
		String path = KDCollage.projectStorage.recentPaths.get(0);
		assertTrue(new File(path).delete());
		menu(projects, 0, 0, R.string.menu_item_project1);
		assertEquals(projects.getString(R.string.err_move_project), ShadowToast.getTextOfLatestToast());
		assertFalse(projects.isFinishing());
	}
}
