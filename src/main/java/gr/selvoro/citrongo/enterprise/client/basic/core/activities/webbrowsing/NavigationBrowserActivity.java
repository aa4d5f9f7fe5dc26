/*
 * Shows a swipeable bookmarks and history picker and returns the URL the user picks to the
 * activity that started it. onCreate reads the launching intent's extras and hands them to
 * ViewPagerAdapter, which builds the pages. It also puts the action bar in tab mode and keeps tabs
 * and pager in step both ways: a swipe selects the tab at the same position, and picking a tab
 * moves the pager. The three pass...Data callbacks are called by the fragments, and each ends the
 * activity with the chosen URL.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;

public class NavigationBrowserActivity extends Activity implements HistoryFragment.onPassHistoryDataListener,
		BookmarksFragment.onPassBookmarksDataListener, BookmarksFragment.onPassServerBookmarksDataListener{

	private ViewPager mPager;
	private ActionBar.Tab tab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_browser);

		ActionBar mActionBar = getActionBar();

		mActionBar.setIcon(R.drawable.transp_pixel);
		tab = mActionBar.newTab();

		final Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, because getExtras returns null when there are
		// none. A missing boolean key reads as false and a missing string as null. A null
		// serverBookmarksFile would fail in the ViewPagerAdapter constructor, which calls length()
		// on it.
		String serverBookmarksFile = extras.getString("serverBookmarksFile");

		boolean _historyTab = extras.getBoolean("historytab");
		boolean _bookmarksTab = extras.getBoolean("bookmarksTab");
		boolean _allowUserBookmarks = extras.getBoolean("allowUserBookmarks");
		String _appId = extras.getString("appid");
        boolean serverBookmarksAvailable = extras.getBoolean("serverBookmarksAvailable");
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// ViewPager
		mPager = (ViewPager) findViewById(R.id.pager);
		// Listening when the page is swiped
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// Tab index and page index match only because tabs are added in the same order as the
			// adapter's pages: bookmarks first, then history.
			@Override
			public void onPageSelected(int position) {
				// on changing the page
				// make respected tab selected
				getActionBar().setSelectedNavigationItem(position);
			}
		});

		FragmentManager fm = getFragmentManager();
        ViewPagerAdapter viewpageradapter = new ViewPagerAdapter(fm, serverBookmarksFile, serverBookmarksAvailable,
                _allowUserBookmarks,_historyTab, _appId);
		mPager.setAdapter(viewpageradapter);

		// Tab Listener
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
				// The tab's position is used directly as the pager page, the mirror of
				// onPageSelected above.
				mPager.setCurrentItem(tab.getPosition());
			}

			@Override
			public void onTabUnselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabReselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		// Adding Bookmarks and History Tabs
		if (_bookmarksTab){
			// Adding a tab whose position is on screen selects it and fires onTabSelected, which
			// moves the pager. The tab and pager listeners therefore stay consistent from the
			// start.
			mActionBar.addTab(mActionBar.newTab().setText("Bookmarks").setTabListener(tabListener));
		}
		if (_historyTab){
			mActionBar.addTab(mActionBar.newTab().setText("History").setTabListener(tabListener));
		}

	}

    @Override
	protected void onResume()
	{
		super.onResume();
		// Paired with activityPaused in onPause, so GlobalApplicationContext is told when this
		// screen enters and leaves the foreground.
		GlobalApplicationContext.activityResumed();
	}
	
	@Override
	protected void onPause()
	{					
		super.onPause();
		GlobalApplicationContext.activityPaused();
	}

	//implements HistoryFragment.onPassHistoryDataListener
	@Override
	public void passHistoryData(String type, String url) {

		// type is ignored. The URL goes back under "pagename" with RESULT_OK, and finish() closes
		// the picker at once.
		Intent data = new Intent();
		data.putExtra("pagename", url);
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public void passBookmarksData(String key, String url) {

		// Same result contract as passHistoryData; key is not used.
		Intent data = new Intent();
		data.putExtra("pagename", url);
		setResult(RESULT_OK, data);
		finish();		
		
	}

	@Override
	public void passServerBookmarksData(String key, String url) {

		// Server bookmarks return through the same "pagename" result as user bookmarks, so the
		// caller cannot tell the two apart.
		Intent data = new Intent();
		data.putExtra("pagename", url);
		setResult(RESULT_OK, data);
		finish();		
		
	}	
}
