/*
 * Shows the user's saved collage projects on two swipeable pages, page 0 backed by
 * KDCollage.projectStorage.recentPaths and page 1 by favoritePaths, each drawn as a grid of preview
 * images. A tap on a grid cell starts ProjectLoadTask, which loads the project through
 * KDCollage.collageEngine and, on success, closes the screen with RESULT_OK. A long press stores
 * the cell position in selectedIndex and opens a four-item menu: move, open, remove (after a
 * confirmation dialog) and duplicate. Every action reads pager.getCurrentItem() to pick which list
 * selectedIndex refers to, so the page and the index must agree. After a successful change the
 * pager adapter is set again so the grids rebuild from the updated lists. Each start asks for
 * storage write permission, and a granted request rescans the project files.
 */
package ru.dalvalia.android.collage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.RectFit;
import ru.dalvalia.android.utils.StoragePermissionHelper;
import ru.dalvalia.android.utils.StoragePermissionHelper.PermissionCallback;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.ads.BannerAds;

public class ActivityProjects extends AppCompatActivity {

	/**
	 * One grid page of projects; setup must run before it can show items, because the adapter and
	 * both listeners are assigned only there.
	 */
	public static class ProjectsFragment extends Fragment {

		private ProjectPreviewAdapter adapter;
		private Activity activity;
		private OnItemClickListener clickListener;
		/**
		 * When true the page shows favoritePaths, otherwise recentPaths.
		 */
		private boolean favorites;
		private OnItemLongClickListener longClickListener;

		public void reload() {
			// updateViews ignores null, so reload() does nothing when getView() returns null.
			updateViews(getView());
		}

		// Создание представления фрагмента
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Inflates the grid layout and fills it at once with whatever setup has already
			// assigned.
			View view = inflater.inflate(R.layout.layout_grid_projects, null);
			updateViews(view);
			return view;
		}

		/**
		 * Shows either the empty-list text or the grid; the hidden one is INVISIBLE, which keeps its
		 * space. The adapter and listeners are attached only when the selected
		 * list has at least one path.
		 */
		public void updateViews(View view) {
			if (view != null) {
				TextView emptyText = (TextView) view.findViewById(R.id.TextViewEmptyProjects);
				GridView grid = (GridView) view.findViewById(R.id.GridViewProjects);
				// With no project storage there is nothing to list, so the empty text is shown.
				if (KDCollage.projectStorage != null) {
					if ((favorites && KDCollage.projectStorage.favoritePaths.size() < 1)
								|| (!favorites && KDCollage.projectStorage.recentPaths.size() < 1)) {
						emptyText.setVisibility(View.VISIBLE);
						grid.setVisibility(View.INVISIBLE);
					} else {
						emptyText.setVisibility(View.INVISIBLE);
						grid.setVisibility(View.VISIBLE);
						grid.setAdapter(adapter);
						grid.setOnItemClickListener(clickListener);
						grid.setOnItemLongClickListener(longClickListener);
					}
				} else {
					emptyText.setVisibility(View.VISIBLE);
					grid.setVisibility(View.INVISIBLE);
				}
			}
		}

		/**
		 * Builds a fresh ProjectPreviewAdapter on each call, so calling it again picks up lists
		 * that changed in the meantime.
		 */
		public void setup(boolean favorites, OnItemClickListener clickListener,
					OnItemLongClickListener longClickListener, Activity activity) {
			this.favorites = favorites;
			this.activity = activity;
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
			adapter = new ProjectPreviewAdapter(this.favorites, this.activity);
			reload();
		}

	}

	/**
	 * Loads one project off the UI thread while a non-cancelable progress dialog blocks the
	 * screen.
	 */
	private class ProjectLoadTask extends AsyncTask<Void, Void, Boolean> {

		private String projectName;
		private boolean favorite;

		/**
		 * favorite tells the engine which list projectName came from: true for favoritePaths,
		 * false for recentPaths.
		 */
		public ProjectLoadTask(String projectName, boolean favorite) {
			this.projectName = projectName;
			this.favorite = favorite;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return loadProject(voids);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onProjectLoaded(result);
		}

		@Override
		protected void onPreExecute() {
			ActivityProjects.this.showDialog(PROGRESS_DIALOG_ID);
		}

		protected Boolean loadProject(Void... voids) {
			// The first argument is always null here; the result decides whether the activity
			// closes.
			return KDCollage.collageEngine.loadProjectFile(null, projectName, favorite);
		}

		protected void onProjectLoaded(Boolean result) {
			if (result) {
				// On success the progress dialog is not dismissed; it goes away when finish()
				// closes the activity.
				ActivityProjects.this.setResult(RESULT_OK);
				ActivityProjects.this.finish();
			} else {
				// On failure the dialog is dismissed so the user can pick another project, and a
				// toast reports the error.
				ActivityProjects.this.dismissDialog(PROGRESS_DIALOG_ID);
				SystemUtils.showToast(ActivityProjects.this,
							ActivityProjects.this.getString(R.string.msg_project_noload),
							Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Items for the long-press menu. Positions 0 to 3 match the cases in dialogClickListener:
	 * move, open, remove, duplicate.
	 */
	private class ProjectMenuAdapter extends BaseAdapter {

		/**
		 * Instance arrays, so replacing entries in the constructor affects only this menu.
		 */
		private final int[] titleIds = { R.string.menu_item_project1, R.string.menu_item_project2,
					R.string.menu_item_project3, R.string.menu_item_project4 };

		private final int[] iconIds = { R.drawable.ic_my_collages_dark, R.drawable.ic_action_edit_dark,
					R.drawable.ic_action_remove_dark, R.drawable.ic_action_copy_dark };

		private LayoutInflater inflater;
		/**
		 * True on API level 12 and above; on older levels the non-dark icon set is used.
		 */
		private boolean modernIcons = Build.VERSION.SDK_INT > 11;

		/**
		 * The menu dialog is removed and built again on every long press, so this constructor
		 * reads the current page each time. Item 0 then gets the title and icon for the page the
		 * user is on.
		 */
		public ProjectMenuAdapter(Activity activity) {
			super();
			inflater = activity.getLayoutInflater();
			// Для старых версий подменяем иконки
			if (!modernIcons) {
				iconIds[1] = R.drawable.ic_action_edit;
				iconIds[2] = R.drawable.ic_action_remove;
				iconIds[3] = R.drawable.ic_action_copy;
			}
			// Если текущий лист - Избранное, то меняем иконку и
			// наименование первого элемента менюхи
			if (pager.getCurrentItem() == 1) {
				// On the favorites page the first item uses menu_item_project5 and a favdel icon
				// instead of menu_item_project1.
				titleIds[0] = R.string.menu_item_project5;
				if (!modernIcons)
					iconIds[0] = R.drawable.ic_action_favdel;
				else
					iconIds[0] = R.drawable.ic_action_favdel_dark;
			} else {
				titleIds[0] = R.string.menu_item_project1;
				if (!modernIcons)
					iconIds[0] = R.drawable.ic_my_collages;
				else
					iconIds[0] = R.drawable.ic_my_collages_dark;
			}
		}

		@Override
		public int getCount() {
			return titleIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A standard view holder: a new row is inflated only when convertView is null, and
			// recycled rows reuse the cached label and icon.
			ItemViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.list_item_icon, parent, false);
				holder = new ItemViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.list_item_image);
				holder.label = (TextView) convertView.findViewById(R.id.list_item_text);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}
			holder.label.setText(titleIds[position]);
			holder.icon.setImageResource(iconIds[position]);
			return convertView;
		}

		private class ItemViewHolder {

			TextView label;
			ImageView icon;

		}

	}

	/**
	 * Joins the ViewPager pages with action-bar tabs and creates a ProjectsFragment for each page
	 * index.
	 */
	private class ProjectsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {

		private final Activity activity;
		private final ActionBar actionBar;
		private final ViewPager viewPager;
		private final String[] titles;

		/**
		 * The order matters: the action bar is configured, the pager gets this adapter and page
		 * listener, tabs are added, and finally any fragments already held by getSupportFragmentManager() are wired up
		 * again.
		 */
		public ProjectsPagerAdapter(AppCompatActivity activity, ViewPager pager, String[] titles) {
			super(activity.getSupportFragmentManager());
			this.activity = activity;
			this.titles = titles;
			// Настраиваем action-бар на вкладки
			actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// Настраиваем ViewPager и его адаптер
			viewPager = pager;
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			setupTabs();
			// Fragments in that list that were not built by getItem(int) in this activity instance have
			// no adapter or listeners, so they are set up here.
			updateFragments(activity.getSupportFragmentManager());
		}

		// Создание фрагмента для страницы
		@Override
		public Fragment getItem(int index) {
			// Index 1 builds the favorites page and any other index builds the recent page. The
			// same flag goes into the arguments under "Favorites" so updateFragments can rebuild
			// it later.
			ProjectsFragment fragment = new ProjectsFragment();
			fragment.setup(index == 1, projectClickListener, projectLongClickListener,
						activity);
			Bundle args = new Bundle();
			args.putBoolean("Favorites", index == 1);
			fragment.setArguments(args);
			return fragment;
		}

		// Количество страниц
		@Override
		public int getCount() {
			// Two pages, one per title given in onCreate.
			return titles.length;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		// При смене страницы выбираем соответствующую вкладку
		@Override
		public void onPageSelected(int position) {
			// Pairs with the handler below: here the page position goes to actionBar.setSelectedNavigationItem, and there
			// tab.getPosition() goes to viewPager.setCurrentItem, so tabs and pages share one index.
			actionBar.setSelectedNavigationItem(position);
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		// При выборе вкладки переключаем страницу
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			viewPager.setCurrentItem(tab.getPosition());
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		/**
		 * Adds one tab per title, each with this object as its listener, in title order so tab i
		 * matches page i.
		 */
		public void setupTabs() {
			for (int i = 0; i < titles.length; i++) {
				ActionBar.Tab tab = actionBar.newTab();
				tab.setText(titles[i]);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
			notifyDataSetChanged();
		}

		/**
		 * fm.getFragments() may return null or hold null entries; both are skipped. Only ProjectsFragment
		 * instances whose arguments contain "Favorites" are set up again.
		 */
		public void updateFragments(FragmentManager fm) {
			List<Fragment> fragments = fm.getFragments();
			if (fragments == null)
				return;
			for (Fragment fragment : fragments) {
				if (fragment != null) {
					if (fragment instanceof ProjectsFragment) {
						Bundle args = fragment.getArguments();
						if (args != null && args.containsKey("Favorites")) {
							boolean favorites = args.getBoolean("Favorites", false);
							((ProjectsFragment) fragment).setup(favorites, projectClickListener,
										projectLongClickListener, activity);
						}
					}
				}
			}
		}

	}

	/**
	 * Builds preview cells for one list. Each path gets ".preview" appended and that file is
	 * decoded as the cell image.
	 */
	public static class ProjectPreviewAdapter extends BaseAdapter {

		private boolean favorites;
		private Activity activity;
		private int previewSize;

		public ProjectPreviewAdapter(boolean favorites, Activity activity) {
			super();
			this.favorites = favorites;
			this.activity = activity;
			// The cell side in pixels. Every cell is a previewSize square and the image inside is
			// sized from it.
			previewSize = this.activity.getResources().getDimensionPixelSize(R.dimen.template_preview_size);
		}

		/**
		 * Sizes the ImageView from the square cell minus its padding. If there is no bitmap
		 * drawable, for example when the preview file could not be decoded, the view stays
		 * previewSize by previewSize.
		 */
		private void applyPreviewSize(ImageView image) {
			Rect imageRect = new Rect(image.getPaddingLeft(), image.getPaddingTop(), previewSize
						- image.getPaddingRight(), previewSize - image.getPaddingBottom());
			Rect viewRect = new Rect(0, 0, previewSize, previewSize);
			Drawable d = image.getDrawable();
			if (d != null && d instanceof BitmapDrawable) {
				// RectFit.fitRect receives the padded inner rectangle, the outer rectangle and the
				// bitmap's minimum size.
				RectFit.fitRect(imageRect, viewRect, d.getMinimumWidth(), d.getMinimumHeight());
				// The padding is added back to whatever size fitRect leaves in viewRect. For
				// example, a viewRect of 80x60 with 4-pixel padding on each side gives layout
				// params of 88x68.
				viewRect.right += image.getPaddingRight() + image.getPaddingLeft();
				viewRect.bottom += image.getPaddingTop() + image.getPaddingBottom();
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewRect.width(), viewRect.height());
			image.setLayoutParams(lp);
		}

		@Override
		public int getCount() {
			// Reads projectStorage with no null check, so this adapter is only attached by
			// updateViews after it has checked the store.
			return favorites ? KDCollage.projectStorage.favoritePaths.size()
						: KDCollage.projectStorage.recentPaths.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int index) {
			// Every item in one adapter gets the same id: 1 for favorites, 0 for recent.
			return favorites ? 1L : 0L;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			// The path at index gets ".preview" appended; "dir/name" becomes "dir/name.preview".
			StringBuilder fileName = new StringBuilder();
			if (favorites)
				fileName.append(KDCollage.projectStorage.favoritePaths.elementAt(index));
			else
				fileName.append(KDCollage.projectStorage.recentPaths.elementAt(index));
			fileName.append(".preview");
			LinearLayout layout = null;
			try {
				ImageView image = null;
				// A new cell is a centered vertical LinearLayout with one framed ImageView as
				// child 0.
				if (view == null) {
					layout = new LinearLayout(activity);
					layout.setLayoutParams(new AbsListView.LayoutParams(previewSize, previewSize));
					layout.setGravity(Gravity.CENTER);
					layout.setOrientation(LinearLayout.VERTICAL);
					image = new ImageView(activity);
					image.setBackgroundResource(R.drawable.frame_collages);
					image.setScaleType(ImageView.ScaleType.FIT_CENTER);
					image.setImageBitmap(BitmapFactory.decodeFile(fileName.toString()));
					applyPreviewSize(image);
					layout.addView(image);
				} else {
					// A recycled view is expected to be a layout this adapter created, with the
					// ImageView at child 0; only the bitmap and size are replaced.
					layout = (LinearLayout) view;
					image = (ImageView) layout.getChildAt(0);
					image.setImageBitmap(BitmapFactory.decodeFile(fileName.toString()));
					applyPreviewSize(image);
				}
			} catch (Throwable e) {
				// Any failure is only logged; layout then holds whatever was assigned before the
				// error.
				DebugLog.logError(e);
			}
			return layout;
		}

	}

	// Идентификаторы диалогов
	public static final int PROGRESS_DIALOG_ID = 1;
	/**
	 * Ids passed to showDialog and dismissDialog and handled in onCreateDialog.
	 */
	public static final int MENU_DIALOG_ID = 2;
	public static final int REMOVE_DIALOG_ID = 3;

	/**
	 * Titles for page 0 and page 1, filled in onCreate.
	 */
	private String[] tabTitles;

	private ProjectsPagerAdapter pagerAdapter;

	private ViewPager pager;

	// Выбранный элемент для работы
	private int selectedIndex;

	/**
	 * The root layout, used as the Snackbar anchor and as the banner ad container.
	 */
	private LinearLayout projectsLayout;

	// Перемещение проекта
	public void moveProject() {
		// selectedIndex is a position in the list of the page currently shown. An index out of
		// range fails inside the try and is only logged.
		try {
			if (selectedIndex != -1) {
				// Page 1 means favoritePaths; any other page means recentPaths.
				boolean isFavorite = pager.getCurrentItem() == 1;
				String fileName;
				if (isFavorite)
					fileName = KDCollage.projectStorage.favoritePaths.elementAt(selectedIndex);
				else
					fileName = KDCollage.projectStorage.recentPaths.elementAt(selectedIndex);
				// Перемещаем проект и проверяем результат
				if (KDCollage.projectStorage.moveProject(fileName, isFavorite)) {
					int crItem = pager.getCurrentItem();
					// Setting the adapter again rebuilds the pages from the changed lists. The
					// page index is saved first and restored afterward so the user stays on the
					// same tab.
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(crItem);
				} else {
					SystemUtils.showToast(this, getString(R.string.err_move_project), Toast.LENGTH_SHORT);
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	// Дублирование проекта
	public void duplicateProject() {
		// Same flow as moveProject, but the store is asked to duplicate the project.
		try {
			if (selectedIndex != -1) {
				boolean isFavorite = pager.getCurrentItem() == 1;
				String fileName;
				if (isFavorite)
					fileName = KDCollage.projectStorage.favoritePaths.elementAt(selectedIndex);
				else
					fileName = KDCollage.projectStorage.recentPaths.elementAt(selectedIndex);
				// Дублируем проект и проверяем результат
				if (KDCollage.projectStorage.duplicateProject(fileName, isFavorite)) {
					int crItem = pager.getCurrentItem();
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(crItem);
				} else {
					SystemUtils.showToast(this, getString(R.string.err_dublicate_project), Toast.LENGTH_SHORT);
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	// Удаление проекта
	public void removeProject() {
		// Same flow as moveProject; runs only from the positive button of the removal confirmation
		// dialog.
		try {
			if (selectedIndex != -1) {
				boolean isFavorite = pager.getCurrentItem() == 1;
				String fileName;
				if (isFavorite)
					fileName = KDCollage.projectStorage.favoritePaths.elementAt(selectedIndex);
				else
					fileName = KDCollage.projectStorage.recentPaths.elementAt(selectedIndex);
				// Удаляем проект и проверяем результат
				if (KDCollage.projectStorage.deleteProject(null, fileName, isFavorite)) {
					int crItem = pager.getCurrentItem();
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(crItem);
				} else {
					SystemUtils.showToast(this, getString(R.string.err_remove_project), Toast.LENGTH_SHORT);
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	// Обработчик назначения разрешений записи во внешнее хранилище
	public PermissionCallback permissionHandler = new PermissionCallback() {

		// Passed to StoragePermissionHelper in onStart and also called directly from
		// onRequestPermissionsResult.
		@Override
		public void onStart() {
		}

		// Only a false result rescans and refreshes. onRequestPermissionsResult passes false when
		// the permission is granted, so a grant makes the grids reload.
		@Override
		public void onPermissionResult(boolean result) {
			// по результатам выбора доступа
			if (!result) {
				// Before the pager adapter exists there are no pages to refresh, so nothing is
				// done.
				if (pagerAdapter != null) {
					// Пересканируем файлы проектов
					if (KDCollage.projectStorage != null)
						KDCollage.projectStorage.refresh();
					// Обновляем список
					pagerAdapter.updateFragments(getSupportFragmentManager());
				}
			}
		}

		@Override
		public void onShowRationale() {
			// запрос о необходимости предоставить разрешения
			Snackbar.make(projectsLayout, R.string.msg_permission_write_storage_rationale,
						Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_ok, new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// Request code 1 is the value checked in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(ActivityProjects.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
				}
			}).show();
		}

		// Permission refused: the rationale text is shown again as a long toast and the lists are
		// not rescanned.
		@Override
		public void onCancel() {
			// отказались предоставлять разрешения
			SystemUtils.showToast(ActivityProjects.this, getString(R.string.msg_permission_write_storage_rationale),
						Toast.LENGTH_LONG);
		}

	};

	/**
	 * The page index, not the AdapterView, picks the list: page 0 loads from recentPaths, any
	 * other page from favoritePaths. adapter, view and id are ignored, so null may be passed.
	 */
	public OnItemClickListener projectClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			if (pager.getCurrentItem() == 0)
				new ProjectLoadTask(KDCollage.projectStorage.recentPaths.elementAt(position), false).execute();
			else
				new ProjectLoadTask(KDCollage.projectStorage.favoritePaths.elementAt(position), true).execute();
		}

	};

	public OnItemLongClickListener projectLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Remembers the pressed cell for the menu actions and for onSaveInstanceState.
			selectedIndex = position;
			// The cached dialog is removed first so onCreateDialog builds a new ProjectMenuAdapter
			// for the current page.
			removeDialog(MENU_DIALOG_ID);
			showDialog(MENU_DIALOG_ID);
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}

	};

	// Обработчик нажатия в диалоге
	public DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the menu position; the values 0 to 3 follow the item order in
			// ProjectMenuAdapter.
			if (selectedIndex != -1)
				switch (which) {
					case 0:
						moveProject();
						break;
					case 1:
						// Opens the selected project the same way a tap does; the extra arguments
						// are not used by that listener.
						projectClickListener.onItemClick(null, null, selectedIndex, pager.getCurrentItem());
						break;
					case 2:
						// Removal needs confirmation: the confirm dialog is built again and
						// removeProject runs only from its positive button.
						removeDialog(REMOVE_DIALOG_ID);
						showDialog(REMOVE_DIALOG_ID);
						break;
					case 3:
						duplicateProject();
						break;
				}
		}

	};

	public View.OnClickListener backClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			finish();
		}

	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Кнопка Home закрывает окно
				finish();
				break;
		}
		// Every item counts as handled, not only Home.
		return true;
	}

	/**
	 * Обработчик события создания активити
	 * 
	 * @param savedInstanceState Сохраненное состояние параметров активити
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any failure while building the screen is logged and the activity closes.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.projects);
			SystemUtils.updateScreenSize(this);
			// -1 means no project is selected; every menu action checks for it before reading a
			// list.
			selectedIndex = -1;
			if (savedInstanceState != null)
				selectedIndex = savedInstanceState.getInt("lastProjectIndex", selectedIndex);
			// Two titles give two tabs and two pages; their order fixes which page index is
			// favorites.
			tabTitles = new String[2];
			tabTitles[0] = getResources().getString(R.string.label_favorites_group_1);
			tabTitles[1] = getResources().getString(R.string.label_favorites_group_2);
			pager = (ViewPager) findViewById(R.id.pager);
			// pager must already be found here, because the adapter constructor attaches itself to
			// it.
			pagerAdapter = new ProjectsPagerAdapter(this, pager, tabTitles);
			projectsLayout = (LinearLayout) findViewById(R.id.layoutProjects);
			// Without the image saver or the engine, a project can't be opened, so the screen
			// closes at once.
			if (KDCollage.imageSaver == null || KDCollage.collageEngine == null)
				finish();
		} catch (Throwable e) {
			DebugLog.logError(e);
			finish();
		}
	}

	/**
	 * Обработчик создания диалоговых форм активити
	 * 
	 * @param id Идентификатор создаваемой диалоговой формы
	 * @return Созданное диалоговое окно
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are cached by id, which is why the menu and confirm dialogs are removed before
		// they are shown again.
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {
			case PROGRESS_DIALOG_ID:
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(R.string.msg_project_loading));
				dlg.setIndeterminate(true);
				dlg.setCancelable(false);
				break;
			case MENU_DIALOG_ID:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.menu_title_projects);
				// The menu items are the adapter rows, and a tap on one calls dialogClickListener
				// with its position.
				builder.setAdapter(new ProjectMenuAdapter(this), dialogClickListener);
				dialog = builder.create();
				break;
			case REMOVE_DIALOG_ID:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.label_project_del).setMessage(R.string.msg_remove_project)
							.setPositiveButton(R.string.label_del, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									removeProject();
								}
							}).setNegativeButton(R.string.label_cancel, null);
				dialog = builder.create();
				break;
			default:
				// Ids other than the three above go to the default handling.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Обработчик событий после уничтожения окна
	 */
	@Override
	protected void onDestroy() {
		// Exceptions from the superclass teardown are swallowed.
		try {
			super.onDestroy();
		} catch (Throwable e) {
		}
	}

	/**
	 * Обработчик событий нажатия на кнопку устройства
	 * 
	 * @param keyCode Код нажатой кнопки
	 * @param event Объект события нажатия кнопки
	 * @return Признак обработки нажатия
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key shows an info toast and is consumed; all other keys go to the
		// default handling.
		boolean result = false;
		// Если нажата кнопка меню
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
			SystemUtils.showToast(this, getString(R.string.msg_projects_info), Toast.LENGTH_SHORT);
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Receives the result of the request made from the rationale Snackbar.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A request counts as granted only if the first result is PERMISSION_GRANTED; an empty
		// result array counts as refused.
		if (requestCode == 1) {
			// определили разрешения
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// выданы необходимые разрешения
				permissionHandler.onPermissionResult(false);
			} else {
				// Разрешения не выданы
				permissionHandler.onCancel();
			}
		}
	}

	/**
	 * Метод, вызываемый при возврате в активити
	 */
	@Override
	protected void onResume() {
		// The banner is attached on resume and detached in onStop, so it is present only while the
		// screen is active.
		super.onResume();
		BannerAds.attach(this, projectsLayout);
	}

	/**
	 * Метод, вызываемый при сохранении состояния активити
	 * 
	 * @param outState Контейнер для сохранения состояния
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the long-pressed index under the same key that onCreate reads back.
		try {
			// Сохраняем индекс выбранного проекта
			outState.putInt("lastProjectIndex", selectedIndex);
			super.onSaveInstanceState(outState);
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	/**
	 * Обработчик события запуска активити
	 */
	@Override
	protected void onStart() {
		// Runs on every start, so returning to this screen checks the permission again.
		super.onStart();
		StoragePermissionHelper.requestStoragePermission(this, permissionHandler);
	}

	/**
	 * Обработчик остановки активити
	 */
	@Override
	protected void onStop() {
		// Detached before super.onStop(), the reverse of the attach order in onResume.
		BannerAds.detach(this, projectsLayout);
		super.onStop();
	}

}
