/*
 * Shows template collages as pages of preview grids, one page per TemplateCatalog group, with
 * action bar tabs kept in step with a ViewPager. Tapping a preview starts a TemplateLoadTask,
 * which reads the template text, loads it into the shared KDCollage.collageEngine on a background
 * thread behind a progress dialog, and on success returns RESULT_OK and closes. onCreate must
 * build the catalog before the pager adapter, because the adapter and every page fragment receive
 * it through setup. Fragments the system recreates are re-bound by their stored "PosIndex"
 * argument. The visible page is saved to AppSettings on finish and restored on the next create.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.dalvalia.android.collage.templates.TemplateCatalog;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.ads.BannerAds;

public class ActivityTemplates extends AppCompatActivity
{
	
	/**
	 * Built in onCreate and shared by reference with the pager adapter, every page fragment and
	 * its grid adapter, and the load task.
	 */
	private TemplateCatalog templateSource;
	/**
	 * Group names; their count sets how many pages and tabs exist.
	 */
	private String[] templateNames;
	/**
	 * Container the banner is attached to in onResume and detached from in onStop.
	 */
	private LinearLayout templatesLayout;
	/**
	 * Its current item is the group index used when a template is tapped, and the value saved as
	 * AppSettings.lastTemplates.
	 */
	private ViewPager pager;
	/**
	 * The screen now shown; after a rotation the load task hands its result to this new instance.
	 */
	private static ActivityTemplates current;

	/**
	 * Grid adapter over one template group; each cell shows a preview image between two badge
	 * views.
	 */
	public static class TemplateGridAdapter extends BaseAdapter
	{
		private int groupIndex;
		private Activity activity;
		private TemplateCatalog templateSource;
		
		public TemplateGridAdapter(int groupIndex, TemplateCatalog source, Activity activity)
		{
			super();
			this.groupIndex = groupIndex;
			templateSource = source;
			this.activity = activity;
		}
		
		@Override
		public int getCount()
		{
			// The cell count is the group's size. getItem returns null and getItemId returns the
			// group index for every cell, so click handling relies only on the position argument.
			return templateSource.groupSize(groupIndex);
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position) { return groupIndex; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TemplateViewHolder holder;
			View cell;
			// A cell is inflated once and its child views are cached in a holder stored as the
			// tag; recycled cells reuse that holder instead of looking the views up again.
			if (convertView == null)
			{
				cell = activity.getLayoutInflater().inflate(R.layout.item_preview_template, null);
				holder = new TemplateViewHolder();
				holder.badgeLeft = (ImageView)cell.findViewById(R.id.ImageViewTemplateNew1);
				holder.preview = (ImageView)cell.findViewById(R.id.ImageViewTemplatePreview);
				holder.badgeRight = (ImageView)cell.findViewById(R.id.ImageViewTemplateNew2);
				cell.setTag(holder);
			}
			else
			{
				holder = (TemplateViewHolder)convertView.getTag();
				cell = convertView;
			}
			
			if (holder != null)
			{
				// Badges show only for flagged templates, and only while AppSettings.firstRunTime
				// or AppSettings.runCounter is below 4. For example, a flagged item with
				// runCounter 2 shows both badges, while firstRunTime 10 and runCounter 5 hide
				// them. INVISIBLE keeps the badges' space, so the cell layout does not shift.
				if ((templateSource.isFlagged(groupIndex, position)) && (
						(AppSettings.firstRunTime < 4) || (AppSettings.runCounter < 4)))
				{
					holder.badgeLeft.setVisibility(View.VISIBLE);
					holder.badgeRight.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.badgeLeft.setVisibility(View.INVISIBLE);
					holder.badgeRight.setVisibility(View.INVISIBLE);
				}
				// Set on every bind, because a recycled cell still carries the previous template's
				// image.
				holder.preview.setImageResource(templateSource.getPreviewImage(groupIndex, position));
			}
			
			return cell;
		}
		
	    private final class TemplateViewHolder 
	    {
	        public ImageView preview;
	        public ImageView badgeLeft;
	        public ImageView badgeRight;
	    }		
	}

	/**
	 * One page per group. setup must run before the view is created; otherwise templateSource is
	 * null and onCreateView returns null.
	 */
	public static class TemplatesPageFragment extends Fragment
	{
		private OnItemClickListener itemClickListener;
		private TemplateGridAdapter gridAdapter;
		private TemplateCatalog templateSource;
		private Activity activity;
		private int groupIndex;
		
		public TemplatesPageFragment()
		{
			super();
		}
		
		/**
		 * Stores the shared references and builds a new grid adapter for the group. Called from
		 * getItem for new pages and from restoreFragments for recreated ones.
		 */
		public void setup(int groupIndex, OnItemClickListener itemClickListener, TemplateCatalog templateSource, Activity activity)
		{
			this.groupIndex = groupIndex;
			this.itemClickListener = itemClickListener;
			this.templateSource = templateSource;
			this.activity = activity;
			gridAdapter = new TemplateGridAdapter(groupIndex, templateSource, activity);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View result = null;
			if (templateSource != null)
			{
				// For an empty group, a centered text label fills the page instead of a grid.
				if (templateSource.groupSize(groupIndex) < 1)
				{
					TextView emptyText = new TextView(getActivity());
					emptyText.setGravity(Gravity.CENTER);
					emptyText.setText(R.string.label_empty_projects);
					emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
					LinearLayout layout = new LinearLayout(getActivity());
					layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setGravity(Gravity.CENTER);
					layout.addView(emptyText);
					result = layout;
				}
				else
				{
					// The grid is built in code; its column count and spacing come from resources,
					// so they can differ per screen configuration.
					GridView gridView = new GridView(getActivity(), null, android.R.attr.gridViewStyle);
		        	gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        		gridView.setNumColumns(getResources().getInteger(R.integer.projects_collums_count));
		    		gridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.template_preview_border));
		    		gridView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.template_preview_border), 0, 0);
		    		gridView.setSelector(R.drawable.selectable_background_main);
		    		gridView.setGravity(Gravity.CENTER);
		    		gridView.setAdapter(gridAdapter);
		    		// The activity's shared listener reads the pager's current item, so it picks
		    		// the group of whichever page is visible.
		    		gridView.setOnItemClickListener(itemClickListener);
		    		result = gridView;
				}
			}
			
			return result;
		}
	}
		
	/**
	 * Fragment pager adapter that also keeps the tabs and the pager in step: selecting a tab moves
	 * the pager, and swiping the pager selects the matching tab.
	 */
	private class TemplatesPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener
	{
		private final ActionBar actionBar;
		private final ViewPager pager;
		private final String[] pageTitles;

		/**
		 * Runs from onCreate after templateSource is set. The last step, restoreFragments, hands
		 * that catalog and the click listener to any fragments that were recreated.
		 */
		public TemplatesPagerAdapter(AppCompatActivity activity, ViewPager pager, String[] pageTitles)
		{
			super(activity.getSupportFragmentManager());
			this.pageTitles = pageTitles;
			this.actionBar = activity.getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			this.pager = pager;
			this.pager.setAdapter(this);
			this.pager.setOnPageChangeListener(this);
			populateTabs();
			restoreFragments(activity.getSupportFragmentManager());
		}
		
		// Re-binds fragments restored by the fragment manager to this activity's data.
		public void restoreFragments(FragmentManager fragmentManager)
		{
			List<Fragment> fragments = fragmentManager.getFragments();
			if (fragments != null)
			{
				for (Fragment fr : fragments)
				{
					if ((fr != null) && (fr instanceof TemplatesPageFragment))
					{
						Bundle data = fr.getArguments();
						if (data != null)
						{
							// A missing "PosIndex" key reads as -1, and such fragments are left
							// unbound.
							int tabIndex = data.getInt("PosIndex", -1);
							if (tabIndex != -1)
								((TemplatesPageFragment)fr).setup(tabIndex, itemClickListener, templateSource, ActivityTemplates.this);
						}
					}
				}
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Tab positions map one-to-one onto page indexes, because populateTabs adds the tabs
			// in pageTitles order.
			pager.setCurrentItem(tab.getPosition());
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		
		@Override
		public void onPageSelected(int position)
		{
			// Mirrors a swipe onto the tabs; the resulting tab callback sets the pager to the page
			// it is already on.
			actionBar.setSelectedNavigationItem(position);
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {}
		
		@Override
		public int getCount()
		{
			return pageTitles.length;
		}

		@Override
		public Fragment getItem(int index)
		{
			// A new page gets both setup, for immediate use, and a "PosIndex" argument. The
			// argument survives recreation and lets restoreFragments re-bind the page.
			TemplatesPageFragment page = new TemplatesPageFragment();
			page.setup(index, itemClickListener, templateSource, ActivityTemplates.this);
			Bundle data = new Bundle();
			data.putInt("PosIndex", index);
			page.setArguments(data);
			return page;
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		
		public void populateTabs()
		{
			ActionBar.Tab tab;
			for (int i = 0; i < pageTitles.length; ++i)
			{
				tab = actionBar.newTab();
				tab.setText(pageTitles[i]);
				tab.setTabListener(this);
				actionBar.addTab(tab);
			}
			// Tells the pager that its page count now matches pageTitles.
			notifyDataSetChanged();
		}
	}

	/**
	 * Loads one template into the collage engine. The constructor reads the template text on the
	 * calling thread; only loadProject runs in the background.
	 */
	private class TemplateLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		private String templatePath;
		
		public TemplateLoadTask(int groupIndex, int templateIndex)
		{
			// Holds the text FileNameUtils.readText returns for the group's template file; it is
			// passed to loadProject as is.
			templatePath = FileNameUtils.readText(getResources(), templateSource.getTemplateFile(groupIndex, templateIndex), false);
		}

		@Override
		protected void onPreExecute()
		{
			// Dialog 1 is the non-cancelable progress dialog built in onCreateDialog.
			showDialog(1);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			return applyTemplate(params);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			handleResult(result);
		}
		
		protected Boolean applyTemplate(Void... params)
		{
			Boolean result = false;
			try
			{
				// Any throwable, errors included, is logged and turned into false. onPostExecute
				// therefore still runs and takes the failure branch.
				result = KDCollage.collageEngine.loadProject(templatePath, AppSettings.ratio, false);
			}
			catch (Throwable e)
			{
				DebugLog.logError(e);
				result = false;
			}
			return result;
		}
		
		protected void handleResult(Boolean result)
		{
			// The result goes to the screen now shown, a new instance after a rotation. On success
			// the dialog is not dismissed; the activity finishes with RESULT_OK, and finish also
			// saves the current page.
			if (result)
			{
				current.setResult(Activity.RESULT_OK);
				current.finish();
			}
			else
			{
				// On failure the progress dialog is closed and the user stays on the page to pick
				// again.
				current.dismissDialog(1);
				SystemUtils.showToast(current, current.getString(R.string.err_template_noload), Toast.LENGTH_SHORT);
			}
		}
	}
	
	public OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			pager.getCurrentItem();
			// position is the cell index within the visible page's group, and the pager's current
			// item gives the group.
			new TemplateLoadTask(pager.getCurrentItem(), position).execute();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		switch (id)
	    {
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	        // Id 1 is the template-loading progress dialog; every other id falls through to the
	        // base class.
	        case 1:
	        	ProgressDialog pdlg = new ProgressDialog(this);
	        	dialog = pdlg;
	        	pdlg.setMessage(getString(R.string.msg_templates_load));
	        	pdlg.setIndeterminate(true);
	        	// Non-cancelable, so the screen cannot be left while loadProject is running.
	        	pdlg.setCancelable(false);
	        	break;
	    }
	    return(dialog);
	}

	@Override
	public void finish()
	{
		try
		{
			// pager is null when onCreate failed before finding it; in that case nothing is saved.
			if (pager != null)
			{
				// onCreate reads this value to reopen the same page next time.
				AppSettings.lastTemplates = pager.getCurrentItem();
				AppSettings.save(ActivityTemplates.this);
			}
			super.finish();
		}
		catch (Throwable e)
		{
			DebugLog.logError(e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			current = this;
		    setContentView(R.layout.templates);
		    // Settings are loaded only on a fresh start; on recreation, the static AppSettings
		    // values already in memory are kept.
		    if (savedInstanceState == null)
		    	AppSettings.load(this);
		    
		    templateSource = new TemplateCatalog(this);
		    
		    templateNames = templateSource.getGroupNames();
		    pager = (ViewPager)findViewById(R.id.pager_templates);
		    // The adapter is not stored in a field; the pager holds it after the constructor calls
		    // setAdapter.
		    new TemplatesPagerAdapter(this, pager, templateNames);
		    // Restores the last page; this needs the adapter in place first.
		    pager.setCurrentItem(AppSettings.lastTemplates);
		    
			templatesLayout = (LinearLayout)findViewById(R.id.layoutTemplates);
		    
		    // The screen depends on the shared static engine and image saver; if either is missing,
		    // it closes immediately.
		    if ((KDCollage.imageSaver == null) || (KDCollage.collageEngine == null))
		    	finish();
		    	
		    System.gc();
		}
		catch (Throwable e) 
		{
			// Any failure during setup is logged and the screen closes.
			DebugLog.logError(e);
			finish();
		}
	}

	@Override
	protected void onDestroy() 
	{
		try
		{
			super.onDestroy();
		}
		catch (Throwable t)
		{}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with the detach in onStop, so the banner is in the layout only while the screen
		// is active.
		BannerAds.attach(this, templatesLayout);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		try
		{
			super.onSaveInstanceState(outState);
		}
		catch (Throwable t)
		{
			DebugLog.logError(t);
		}
	}

	@Override
	protected void onStop()
	{
		BannerAds.detach(this, templatesLayout);
		super.onStop();
	}
}
