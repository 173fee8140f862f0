/*
 * The built-in gallery: an Albums page (BucketsFragment) and an Other apps page
 * (OtherAppsFragment, which also shows the selection) on a ViewPager with action-bar tabs. It
 * returns the picked files as the String[] extra "ImagesList".
 */
package ru.dalvalia.android.collage.gallery;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.dalvalia.android.collagefree.R;

public class ActivityGallery extends AppCompatActivity {

	/**
	 * The most images that may be picked; 0 means no limit.
	 */
	public int maxCount;
	public boolean selectBgMode;
	public long selectedBucketId;
	public ThumbnailLoader thumbnailLoader;
	public GalleryPages pages;
	private MenuItem doneItem;

	/**
	 * Page 0 lists the albums, page 1 the picker apps and the selection; each tab selects its page.
	 */
	public class GalleryPages extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

		public BucketsFragment bucketsFragment;
		public OtherAppsFragment otherAppsFragment;
		private final ActionBar actionBar;
		private final ViewPager viewPager;

		public GalleryPages(ViewPager pager, String[] titles) {
			super(getSupportFragmentManager());
			actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Fragments the FragmentManager recreated are not built by getItem, so they get the
			// activity here, before their views are made.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if (fragments != null)
				for (Fragment fragment : fragments)
					setupPage(fragment);
			if (bucketsFragment == null)
				setupPage(new BucketsFragment());
			if (otherAppsFragment == null)
				setupPage(new OtherAppsFragment());
			viewPager = pager;
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			for (String title : titles) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText(title);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
			notifyDataSetChanged();
		}

		private void setupPage(Fragment fragment) {
			if (fragment instanceof BucketsFragment) {
				bucketsFragment = (BucketsFragment) fragment;
				bucketsFragment.setActivity(ActivityGallery.this);
			} else if (fragment instanceof OtherAppsFragment) {
				otherAppsFragment = (OtherAppsFragment) fragment;
				otherAppsFragment.setActivity(ActivityGallery.this);
			}
		}

		@Override
		public Fragment getItem(int index) {
			return index == 0 ? bucketsFragment : otherAppsFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		maxCount = getIntent().getIntExtra("MaxCount", 0);
		selectBgMode = getIntent().getBooleanExtra("SelectBgMode", false);
		String[] titles = { getString(R.string.label_gallery_albums), getString(R.string.label_gallery_apps) };
		pages = new GalleryPages((ViewPager) findViewById(R.id.pager_gallery), titles);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The loader loops until it is cancelled, so it runs on the pool and never holds up the
		// serial executor the editor loads images with.
		thumbnailLoader = new ThumbnailLoader(this);
		thumbnailLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		pages.bucketsFragment.recycleThumbnails();
		pages.otherAppsFragment.recycleSelectedThumbnails();
	}

	@Override
	protected void onPause() {
		if (thumbnailLoader != null) {
			thumbnailLoader.cancel(true);
			thumbnailLoader = null;
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == 2)
			pages.otherAppsFragment.addPickedImage(data);
		else if (requestCode == 1)
			pages.otherAppsFragment.restoreSelection(data);
	}

	/**
	 * Returns the picked files, nulls dropped, as "ImagesList"; with none the result is cancelled.
	 */
	public void finishSelection() {
		String[] paths = pages.otherAppsFragment.getSelectedPaths();
		ArrayList<String> list = new ArrayList<String>();
		if (paths != null)
			for (String path : paths)
				if (path != null)
					list.add(path);
		if (list.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent result = new Intent();
			result.putExtra("ImagesList", list.toArray(new String[list.size()]));
			setResult(RESULT_OK, result);
		}
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With one image allowed the pick itself finishes, so there is no Done item.
		if (maxCount != 1) {
			doneItem = menu.add(R.string.action_text_done);
			doneItem.setIcon(R.drawable.ic_action_done);
			MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == doneItem)
			finishSelection();
		else if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
