/*
 * Shows the history of one chosen app as a swipe-to-refresh list. The first row is the current
 * entry, and the later rows are earlier versions, each with a download button. A refresh starts a
 * background service for that app. The result comes back as a sticky bus event on the main thread
 * and is fed into the adapter. The rows are kept in the saved state, so a restart shows them again
 * and skips the automatic first fetch. The host activity receives row clicks and download clicks;
 * if it does not implement those interfaces, the clicks do nothing.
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
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.AppZoneAppHistoryListEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.SwipeRefreshListFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppHistoryUpdateService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataAdapter;

import java.util.ArrayList;

import timber.log.Timber;

public class AppZoneCurrentFragment extends SwipeRefreshListFragment {
    /**
     * Created in onAttach, so it already exists when onViewCreated restores saved rows into it and
     * when onSaveInstanceState reads them.
     */
    private DataAdapter<AppZoneApplication> mAdapter;
    /**
     * The app whose history is listed. It is read from the arguments in onCreate and sent to the
     * update service on each refresh. When it is null, no fetch starts on its own.
     */
    private AppZoneApplication mDefaultApp;
    /**
     * Holds the host activity when it implements the interface. Otherwise it stays null, and row
     * clicks and download clicks are then ignored.
     */
    private AppZoneApplication.OnAppClickListener mOnCurrentAppClickListener;
    private AppZoneApplication.OnAppDownloadClickListener mOnAppDownloadClickListener;

    /**
     * The app is stored in the arguments, so it comes back with a recreated fragment. onCreate
     * reads it under the same key.
     */
    public static AppZoneCurrentFragment newInstance(AppZoneApplication defaultApp) {
        AppZoneCurrentFragment frag = new AppZoneCurrentFragment();
        Bundle args = new Bundle();
        args.putParcelable("appzone_app_default", defaultApp);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mDefaultApp = args.getParcelable("appzone_app_default");
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the adapter's current rows, so onViewCreated can show them again without calling
        // the service.
        ArrayList<AppZoneApplication> data = (ArrayList<AppZoneApplication>) mAdapter.getData();
        outState.putParcelableArrayList("appzone.extra_apps", data);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        try {
            mOnCurrentAppClickListener = (AppZoneApplication.OnAppClickListener) activity;
        } catch (final ClassCastException e) {
            Timber.w(e, "%s must implement OnCurrentAppClickListener.", activity.getLocalClassName());
        }

        try {
            mOnAppDownloadClickListener = (AppZoneApplication.OnAppDownloadClickListener) activity;
        } catch (final ClassCastException e) {
            Timber.w(e, "%s must implement OnAppDownloadClickListener.", activity.getLocalClassName());
        }

        // The adapter is built here because the activity supplies the context the adapter needs.
        mAdapter = new CurrentAppListAdapter(activity);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On a restart the saved rows go back into the adapter before it is attached to the list.
        if (savedInstanceState != null) {
            ArrayList<AppZoneApplication> data = savedInstanceState.getParcelableArrayList("appzone.extra_apps");
            mAdapter.setData(data);
        }

        setEmptyText(getString(R.string.appzone_list_current_empty));
        setListAdapter(mAdapter);
        // Sticky registration hands over the last history event at once, so a result posted while
        // the view was gone still reaches the list.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fetches only on a fresh start with an app set. After a restart the saved rows are shown,
        // and new data comes only from a pull to refresh.
        if (savedInstanceState == null && mDefaultApp != null) {
            startUpdate();
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerSticky in onViewCreated, so events stop reaching the fragment once
        // its view is gone.
        EventBus.getDefault().unregister(this);
        setRefreshing(false);

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRefresh() {
        startUpdate();
    }

    private void startUpdate() {
        setRefreshing(true);
        // Existing rows stay visible while the update runs; with no rows, the list is hidden until
        // a result arrives.
        setListShown(mAdapter.getCount() > 0);

        final Intent service = new Intent(getActivity(), AppHistoryUpdateService.class);
        service.putExtra("appzone_app_default", mDefaultApp);
        getActivity().startService(service);
    }

    /**
     * Receives {@code List<AppZoneApplication>} describing the history of the default app for the current device.
     * Must be run on the main thread so we can update the UI.
     *
     * @param event the {@code List<AppZoneApplication>} event describing the history of the default app for the
     *              current device.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(final AppZoneAppHistoryListEvent event) {
        // Only events tagged by the history service are handled; any other event of this type is
        // ignored.
        if (TextUtils.equals(event.tag, "AppHistoryUpdateService")) {
            if (event.e != null) {
                // We've encountered an error
                setEmptyText(getString(R.string.appzone_list_current_error));
                // Rows are cleared so the empty view shows the error text set just above.
                mAdapter.setData(null);
                setListShown(true);
            } else {
                // We've got the data
                if (event.data != null) {
                    // A success event with null data leaves the current rows and the empty text as
                    // they were.
                    setEmptyText(getString(R.string.appzone_list_current_empty));
                    mAdapter.setData(event.data);
                    setListShown(true);
                }
            }

            // Remember to hide the progress bar
            setRefreshing(event.isRunning);
        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        super.onListItemClick(l, v, position, id);

        if (mOnCurrentAppClickListener != null) {
            final AppZoneApplication app = (AppZoneApplication) l.getItemAtPosition(position);
            mOnCurrentAppClickListener.onAppClick(app);
        }
    }

    /**
     * Adapter class that is used to display the app history of the default app that the user has set.
     */
    private class CurrentAppListAdapter extends DataAdapter<AppZoneApplication> {

        /**
         * Every image state falls back to the same app icon. Resetting before loading stops a
         * recycled row from briefly showing the previous app's icon.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .showImageForEmptyUri(R.drawable.ic_appzone_app)
                .showImageOnFail(R.drawable.ic_appzone_app)
                .showImageOnLoading(R.drawable.ic_appzone_app)
                .build();

        CurrentAppListAdapter(final Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                // View holder pattern: the child views are looked up once per inflated row and
                // kept in its tag for later reuse.
                view = getLayoutInflater().inflate(R.layout.list_item_appzone_current, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final AppZoneApplication app = getItem(position);
            ImageLoader.getInstance().displayImage(app.getImgURL(), holder.icon, options);

            // Only the first two rows carry a header: row 0 gets the current heading and row 1 the
            // history heading. With three rows, for example, row 2 hides its header.
            holder.section.setVisibility((position < 2) ? View.VISIBLE : View.GONE);
            holder.section.setText(getString(position == 0 ? R.string.appzone_list_header_current : R.string.appzone_list_header_history));
            holder.name.setText(app.getAppTitle());
            // Row 0 is the current entry, so its version, date and download button are hidden.
            // Each field is set both ways on every bind, because a recycled view may come from the
            // other kind of row.
            holder.version.setText(position == 0 ? "" : app.getAppVersion());
            holder.version.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.date.setText(position == 0 ? "" : app.getUploadDate());
            holder.date.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.download.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            // A new listener is attached on every bind and captures this row's app, so a recycled
            // view never downloads the app it showed before.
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

        class ViewHolder {
            TextView section;
            ImageView icon;
            TextView name;
            TextView version;
            TextView date;
            ImageButton download;

            ViewHolder(final View view) {
                section = (TextView) view.findViewById(R.id.section);
                icon = (ImageView) view.findViewById(R.id.app_icon);
                name = (TextView) view.findViewById(R.id.name);
                version = (TextView) view.findViewById(R.id.version);
                date = (TextView) view.findViewById(R.id.date);
                download = (ImageButton) view.findViewById(R.id.btn_download);
            }
        }
    }
}
