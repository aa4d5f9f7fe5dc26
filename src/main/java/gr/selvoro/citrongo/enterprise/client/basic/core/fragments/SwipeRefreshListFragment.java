package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.ListFragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * ListFragment whose content is wrapped in a SwipeRefreshLayout: a pull down at the top of the list calls
 * onRefresh(), setRefreshing() shows or hides the indicator.
 */
public class SwipeRefreshListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listFragmentView = super.onCreateView(inflater, container, savedInstanceState);
		mSwipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
		mSwipeRefreshLayout.addView(listFragmentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mSwipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// The layout's child is the fragment's container, which never scrolls: ask the list instead.
		mSwipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
			@Override
			public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
				return getListView().canScrollVertically(-1);
			}
		});
		return mSwipeRefreshLayout;
	}

	public void setRefreshing(boolean refreshing) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(refreshing);
		}
	}

	@Override
	public void onRefresh() {
	}
}
