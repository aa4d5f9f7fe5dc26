/*
 * Supplies NavigationBrowserActivity's pager with one or two fragment pages: page 0 is a
 * BookmarksFragment and page 1 a HistoryFragment, each configured through an arguments bundle. The
 * constructor folds the bookmark settings into haveBookmarks, and getCount and getItem combine it
 * with historyTab to decide which pages exist.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;

public class ViewPagerAdapter extends FragmentPagerAdapter {
	
	final int PAGE_COUNT = 2;
	String serverBookmarksFile = "";
	boolean allowUserBookmarks;
	boolean historyTab;
	private boolean haveBookmarks;
	private String _appid;
	
	public ViewPagerAdapter(FragmentManager fm, String serverBookmarksFile, boolean serverBookmarksAvailable,
                            boolean allowUserBookmarks, boolean historyTab, String appid) {
		super(fm);
        this.serverBookmarksFile = serverBookmarksFile;
        this.allowUserBookmarks = allowUserBookmarks;
        this.historyTab = historyTab;
        // Example: allowUserBookmarks false, file "b.xml", available false gives false; available
        // true gives true. serverBookmarksFile must be non-null.
        this.haveBookmarks = allowUserBookmarks || ((serverBookmarksFile.length() != 0) && serverBookmarksAvailable);
        this._appid = appid;

	}

	@Override
	public Fragment getItem(int position) {
		
		// With history only, getCount is 1 and the pager asks for position 0; remapping it to 1
		// makes that single page the history list.
		if(historyTab && !haveBookmarks) { position = 1; }
		
		Fragment fragment = null;
		
		// Any position other than 0 or 1 returns null.
		switch (position) {
		case 0:
			BookmarksFragment bookmarksFragment = new BookmarksFragment();
			fragment = bookmarksFragment;
			//Pass file name
			Bundle bookmarksFragmentArguments = new Bundle();
			bookmarksFragmentArguments.putString("serverBookmarksFile", serverBookmarksFile);
			bookmarksFragmentArguments.putBoolean("allowUserBookmarks", allowUserBookmarks);
			bookmarksFragmentArguments.putString("appid", _appid);
			bookmarksFragment.setArguments(bookmarksFragmentArguments);
			break;
		case 1:
			HistoryFragment historyFragment = new HistoryFragment();
			Bundle historyFragmentArguments = new Bundle();
			historyFragmentArguments.putString("appid", _appid);
			historyFragment.setArguments(historyFragmentArguments);
			fragment = historyFragment;

			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Exactly one of historyTab and haveBookmarks true gives 1 page; both true, or both false,
		// gives PAGE_COUNT (2).
		if((historyTab && !haveBookmarks) || (!historyTab && haveBookmarks) ) { return 1; }
		return PAGE_COUNT;
	}
}
