/*
 * Lists AppZone apps in a swipe-to-refresh list. An update starts `AppListUpdateService` with the
 * default app taken from the arguments, and results return as `AppZoneAppsListEvent` over
 * EventBus, accepted only when tagged "AppListUpdateService". The adapter is created in
 * `onAttach`, before the view callbacks use it. Its data is saved in `onSaveInstanceState` and
 * restored in `onViewCreated`, and `onActivityCreated` fetches only when there is no saved state,
 * so recreation reuses the last list. Download taps in a row go to the activity's
 * `OnAppDownloadClickListener`.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.AppZoneAppsListEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.SwipeRefreshListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppListUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Fragment that lists the apps hosted in AppZone
 */
@SuppressWarnings("UnusedDeclaration")
public class AppZoneAplicationListFragment extends SwipeRefreshListFragment {

	/**
	 * Default app read from the arguments (null if absent) and sent to the service on every
	 * update.
	 */
	private AppZoneApplication mDefaultApp;
	/**
	 * Created in `onAttach`; `onSaveInstanceState`, `onViewCreated` and `startUpdate` use it
	 * afterwards.
	 */
	private DataAdapter<AppZoneApplication> mAdapter;
	/**
	 * Null when the activity does not implement the listener; row clicks check for this.
	 */
	private AppZoneApplication.OnAppDownloadClickListener mOnAppDownloadClickListener;

	public static AppZoneAplicationListFragment newInstance(AppZoneApplication defaultApp) {
		AppZoneAplicationListFragment frag = new AppZoneAplicationListFragment();
		Bundle args = new Bundle();
		args.putParcelable("appzone_app_default", defaultApp);
		frag.setArguments(args);
		return frag;
	}

	public AppZoneAplicationListFragment() {
		// empty constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mDefaultApp = (getArguments() != null) ? (AppZoneApplication) getArguments().getParcelable("appzone_app_default") : null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast requires the adapter's data to be an `ArrayList` for the result to be stored as
		// a parcelable list.
		ArrayList<AppZoneApplication> data = (ArrayList) this.mAdapter.getData();
		outState.putParcelableArrayList("appzone.extra_apps", data);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.mOnAppDownloadClickListener = (AppZoneApplication.OnAppDownloadClickListener) activity;
		} catch (ClassCastException e) {
			Timber.w(e, "%s must implement OnAppDownloadClickListener.", activity.getLocalClassName());
		}
		this.mAdapter = new AppZoneAplicationListAdapter(activity);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restores the saved list; because `onActivityCreated` then skips `startUpdate`, rotation
		// shows the old data without fetching.
		if (savedInstanceState != null) {
			ArrayList<AppZoneApplication> data = savedInstanceState.getParcelableArrayList("appzone.extra_apps");
			this.mAdapter.setData(data);
		}

		setEmptyText(getString(R.string.appzone_list_apps_empty));
		setListAdapter(this.mAdapter);

		// `registerSticky` immediately delivers the last sticky event of a matching type, so a
		// result posted while no view existed is still shown; it pairs with the unregister in
		// `onDestroyView`.
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null) {
			startUpdate();
		}
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		// Stops the refresh indicator as the view is torn down.
		setRefreshing(false);
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		startUpdate();
	}

	private void startUpdate() {
		setRefreshing(true);
		// With 0 items the list is hidden in favour of the progress display; with, say, 5 items
		// the old rows stay visible while refreshing.
		setListShown(mAdapter.getCount() > 0);

		Intent service = new Intent(getActivity(), AppListUpdateService.class);
		// The extra is added even when the default app is null.
		service.putExtra("appzone_app_default", this.mDefaultApp);
		getActivity().startService(service);
	}

	/**
	 * EventBus calls this on the main thread; events with any other tag are ignored entirely.
	 */
	public void onEventMainThread(AppZoneAppsListEvent event) {
		if (TextUtils.equals(event.tag, "AppListUpdateService")) {
			// An error wins: it shows the error text and clears the data. An event with neither an
			// error nor data leaves the list untouched and only updates the refresh state.
			if (event.e != null) {
				setEmptyText(getString(R.string.appzone_list_apps_error));
				mAdapter.setData(null);
				setListShown(true);
			} else if (event.data != null) {
				setEmptyText(getString(R.string.appzone_list_apps_empty));
				mAdapter.setData(event.data);
				setListShown(true);
			}
			// Follows the service's `isRunning` flag, so intermediate events keep the indicator
			// spinning.
			setRefreshing(event.isRunning);
		}
	}

	private class AppZoneAplicationListAdapter extends DataAdapter<AppZoneApplication> {

		/**
		 * One options object shared by all rows: the app icon placeholder appears while loading,
		 * for an empty URL and on failure. Images are cached in memory and on disk, and the view
		 * is reset first so a recycled row never shows the previous app's icon.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.resetViewBeforeLoading(true)
			.showImageForEmptyUri(R.drawable.ic_appzone_app)
			.showImageOnFail(R.drawable.ic_appzone_app)
			.showImageOnLoading(R.drawable.ic_appzone_app)
			.build();

		AppZoneAplicationListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and tags a holder only for new rows; recycled rows reuse their stored
			// lookups.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.list_item_appzone_current, parent, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			final AppZoneApplication app = getItem(position);
			ImageLoader.getInstance().displayImage(app.getImgURL(), holder.icon, options);
			// The header is visible only on row 0, so it appears once above the list.
			holder.section.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
			holder.section.setText(R.string.appzone_list_header_apps);
			holder.name.setText(app.getAppTitle());
			holder.version.setText(app.getAppVersion());
			holder.date.setText(app.getUploadDate());
			// A fresh listener per bind captures this position's app, so a recycled row always
			// downloads the item it now shows.
			holder.download.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnAppDownloadClickListener != null) {
						mOnAppDownloadClickListener.onAppDownloadClick(app);
					}
				}
			});

			return view;
		}

		/**
		 * Caches the row's child views so `findViewById` runs once per inflated row.
		 */
		class ViewHolder {
			TextView section;
			ImageView icon;
			TextView name;
			TextView version;
			TextView date;
			ImageButton download;
			ViewHolder(View view) {
				this.section = (TextView) view.findViewById(R.id.section);
				this.icon = (ImageView) view.findViewById(R.id.app_icon);
				this.name = (TextView) view.findViewById(R.id.name);
				this.version = (TextView) view.findViewById(R.id.version);
				this.date = (TextView) view.findViewById(R.id.date);
				this.download = (ImageButton) view.findViewById(R.id.btn_download);
			}
		}

	}

}
