package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

/**
 * Base of the native pages that show one list, in the manner of a ListFragment: the subclass
 * inflates its layout (holding a ListView with id android.R.id.list, and optionally an
 * android.R.id.empty view and the list_container/progress_container pair), then fills it in
 * onViewCreated.
 */
public abstract class NativeListPage extends NativeApplicationPage
{
	private ListView _listView;
	private TextView _emptyView;
	private View _listContainer;
	private View _progressContainer;

	public NativeListPage(String id)
	{
		super(id);
	}

	public abstract View onCreateView(LayoutInflater inflater) throws Exception;

	protected abstract void onViewCreated(Activity activity, String pageDescription, VirtualMachineExecutionContext vm) throws Exception;

	@Override
	public void createView(Activity activity, String pageDescription, VirtualMachineExecutionContext vm) throws Exception
	{
		_hostActivity = activity;
		_vm = vm;
		_pageView = onCreateView(activity.getLayoutInflater());

		_listView = (ListView) _pageView.findViewById(android.R.id.list);
		View empty = _pageView.findViewById(android.R.id.empty);
		_emptyView = (empty instanceof TextView) ? (TextView) empty : null;
		_listContainer = _pageView.findViewById(R.id.list_container);
		_progressContainer = _pageView.findViewById(R.id.progress_container);

		if (_listView != null)
		{
			if (_emptyView != null)
				_listView.setEmptyView(_emptyView);

			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					onListItemClick((ListView) parent, view, position, id);
				}
			});
		}

		onViewCreated(activity, pageDescription, vm);
	}

	/**
	 * Called when an item of the list is tapped; subclasses override it.
	 */
	public void onListItemClick(ListView l, View v, int position, long id)
	{
	}

	public ListView getListView()
	{
		return _listView;
	}

	public void setListAdapter(ListAdapter adapter)
	{
		if (_listView != null)
			_listView.setAdapter(adapter);
	}

	public ListAdapter getListAdapter()
	{
		return (_listView != null) ? _listView.getAdapter() : null;
	}

	public void setEmptyText(int resId)
	{
		if (_emptyView != null)
			_emptyView.setText(resId);
	}

	/**
	 * Shows the list (true) or the progress indicator (false).
	 */
	public void setListShown(boolean shown)
	{
		if (_progressContainer != null)
			_progressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
		if (_listContainer != null)
			_listContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	@Override
	public void cleanUpIfPossible()
	{
		if (_listView != null)
		{
			_listView.setOnItemClickListener(null);
			_listView.setOnCreateContextMenuListener(null);
		}
		_listView = null;
		_emptyView = null;
		_listContainer = null;
		_progressContainer = null;
	}
}
