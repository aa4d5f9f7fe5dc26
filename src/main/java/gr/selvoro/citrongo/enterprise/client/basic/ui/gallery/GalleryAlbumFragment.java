/*
 * Lists the albums of the gallery items in GalleryContainer.galleryListItems, showing each album's
 * name, item count and cover. A receiver registered from onCreate to onDestroy reruns loadAlbums
 * on every GalleryContainer.DATA_RECEIVER_NAME broadcast. onActivityCreated runs loadAlbums once
 * when the views exist. loadAlbums clears and refills mAlbums, the same list that backs the
 * adapter, so notifying the adapter is enough to redraw the rows. The host activity must implement
 * OnAlbumSelectListener.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Album list of the gallery picker. The albums are the folders of the items that the full-library
 * picker has put in GalleryContainer.galleryListItems; the list is built again each time that
 * picker broadcasts "GALLERY_DATA_RECEIVED". Tapping an album hands its name to the host.
 */
public class GalleryAlbumFragment extends Fragment {

    /**
     * Receives Album.name, which is the album value of the album's items.
     */
    public interface OnAlbumSelectListener {
        void onSelection(String albumPath);
    }

    private OnAlbumSelectListener mListener;
    private ListView mAlbumList;
    private ProgressBar mLoader;
    private TextView mNoResults;
    /**
     * Also the adapter's backing list; every change must be followed by notifyDataSetChanged.
     */
    private final List<Album> mAlbums = new ArrayList<Album>();
    private AlbumAdapter mAdapter;
    /**
     * Becomes true on the first broadcast. It tells loadAlbums that an empty item list means "no
     * albums" rather than "not loaded yet".
     */
    private boolean mPickerLoaded;

    private final BroadcastReceiver mDataReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set before loading, so an empty result shows the no-results text instead of leaving
            // the loader visible.
            mPickerLoaded = true;
            loadAlbums();
        }
    };

    public static GalleryAlbumFragment newInstance(Bundle args) {
        GalleryAlbumFragment fragment = new GalleryAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryAlbumFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach time when the host cannot receive selections.
            mListener = (OnAlbumSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnAlbumSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click arriving after detach is ignored by the null check in
        // onItemClick.
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(GalleryContainer.DATA_RECEIVER_NAME);
        // On API 33 and later the receiver is registered as not exported, limiting it to
        // broadcasts from inside the app. Older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mDataReceived, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mDataReceived, filter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_album, container, false);
        mAlbumList = (ListView) v.findViewById(R.id.gallery_album_list);
        mLoader = (ProgressBar) v.findViewById(R.id.gallery_album_loader);
        mNoResults = (TextView) v.findViewById(R.id.gallery_album_noresults);
        mAdapter = new AlbumAdapter(inflater.getContext());
        mAlbumList.setAdapter(mAdapter);
        mAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // position indexes mAlbums directly because the adapter is backed by that same
                    // list.
                    mListener.onSelection(mAlbums.get(position).name);
                }
            }
        });
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Items loaded before this fragment appeared are shown now, without waiting for the next
        // broadcast.
        loadAlbums();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate on the same activity.
        getActivity().unregisterReceiver(mDataReceived);
    }

    /**
     * Groups the loaded items by album, keeping the order of first appearance (newest first, as
     * the picker sorts them). Until the picker has loaded anything the loader stays visible.
     */
    private void loadAlbums() {
        // A broadcast can arrive before onCreateView has created the adapter and views. In that
        // case nothing happens here, and onActivityCreated loads later.
        if (mAdapter == null) {
            return;
        }
        Map<String, Album> byName = new LinkedHashMap<String, Album>();
        // Iterates over a copy of the shared static list rather than the list itself.
        for (GalleryItem item : new ArrayList<GalleryItem>(GalleryContainer.galleryListItems)) {
            // An item without an album appears in no row.
            if (item.album == null) {
                continue;
            }
            Album album = byName.get(item.album);
            if (album == null) {
                // The first item seen for an album becomes its cover. Items A(x), B(y), C(x) give
                // album x (cover A, count 2) and then album y (cover B, count 1), in that order.
                album = new Album(item.album, item);
                byName.put(item.album, album);
            }
            album.count++;
        }
        mAlbums.clear();
        mAlbums.addAll(byName.values());
        mAdapter.notifyDataSetChanged();

        // Before any broadcast, with no items, the loader stays up and the visibility of the list
        // and of the no-results text is left untouched. The adapter has still been refreshed
        // above.
        if (!mPickerLoaded && GalleryContainer.galleryListItems.isEmpty()) {
            return;
        }
        mLoader.setVisibility(View.GONE);
        // Exactly one of the no-results text and the list is visible.
        mNoResults.setVisibility(mAlbums.isEmpty() ? View.VISIBLE : View.GONE);
        mAlbumList.setVisibility(mAlbums.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * name is the grouping key. loadAlbums increments count once for each item of the album, the
     * cover included.
     */
    static class Album {
        final String name;
        final GalleryItem cover;
        int count;

        Album(String name, GalleryItem cover) {
            this.name = name;
            this.cover = cover;
        }
    }

    private class AlbumAdapter extends ArrayAdapter<Album> {
        private final LayoutInflater mInflater;

        AlbumAdapter(Context context) {
            // The resource id is 0 because getView inflates its own row layout. Passing mAlbums
            // makes the adapter read the fragment's list.
            super(context, 0, mAlbums);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, and every view in the row is set below.
                convertView = mInflater.inflate(R.layout.gallery_album_row, parent, false);
            }
            Album album = getItem(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.gallery_album_row_icon);
            TextView text = (TextView) convertView.findViewById(R.id.gallery_album_row_text);
            text.setText(album.name + " (" + album.count + ")");
            // Clears a recycled row's old cover before deciding whether this album shows one.
            icon.setImageDrawable(null);
            // Kind 2 is an image, whose file can be shown as the cover; videos keep no cover.
            if (album.cover.selector == 2) {
                ImageLoader.getInstance().displayImage("file://" + album.cover.path, icon);
            }
            return convertView;
        }
    }
}
