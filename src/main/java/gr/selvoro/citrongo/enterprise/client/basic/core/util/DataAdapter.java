package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List-backed adapter shared by the project's lists: holds the rows, the context and its inflater;
 * subclasses only build the row views.
 */
public abstract class DataAdapter<T> extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	private final List<T> mData;

	public DataAdapter(Context context) {
		this(context, null);
	}

	public DataAdapter(Context context, List<T> data) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		// The adapter shows the caller's own list, so rows the caller adds or removes show up
		// after notifyDataSetChanged.
		this.mData = (data != null) ? data : new ArrayList<T>();
	}

	public Context getContext() {
		return mContext;
	}

	public LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	public List<T> getData() {
		return mData;
	}

	public void setData(List<T> data) {
		if (data == mData) {
			notifyDataSetChanged();
			return;
		}
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addItem(T item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
