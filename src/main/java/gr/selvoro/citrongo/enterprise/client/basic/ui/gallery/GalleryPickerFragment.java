/*
 * Shows the device's images and videos in a grid of square cells and lets the user pick one or
 * several of them, keeping the picks in the shared GalleryContainer.selectedItems list. Arguments
 * read in onCreate set the media kinds, an optional size limit, single or multi selection and an
 * optional album name. With no album name, onActivityCreated starts a background MediaStore scan
 * that fills the shared GalleryContainer.galleryListItems list and sorts it newest first. With an
 * album name, the fragment filters that already-filled list instead. Once items are ready,
 * executeResultFromRequest binds ImageAdapter and reports the selection state to the host
 * activity, and a GALLERY_CLEAR_UI_DATA broadcast empties the selection.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Grid picker whose host activity must implement OnPickerInteractionListener, which is checked in
 * onAttach. The activity is told about selection changes and about the view being torn down.
 */
public class GalleryPickerFragment extends Fragment {
    private OnPickerInteractionListener mListener;
    /**
     * The host gets onActionBarMenu(2) whenever at least one item is selected and
     * onActionBarMenu(1) when none is. onDestroy receives true when this picker was opened for an
     * album.
     */
    public interface OnPickerInteractionListener {
        void onActionBarMenu(int menuType);
        void onDestroy(boolean wasAlbum);
    }

    GridView gallery;
    TextView noResults;
    ProgressBar pickerLoader;

    DisplayMetrics mDisplayMetrics;

    /**
     * Screen width in pixels, read in onActivityCreated before loadFromLibrary runs, so it is set
     * before any cell is sized in reworkGalleryRows.
     */
    int mPhoneWidth;
    /**
     * Chooses what getImagesFromLibrary scans: 1 scans videos, 2 scans images, 3 scans both, and
     * any other value scans nothing and leaves the grid empty.
     */
    int mSelector;
    /**
     * Upper bound on MediaStore SIZE, which is in bytes. A value of zero or less turns the filter
     * off.
     */
    int mBinarySizeFilter;
    /**
     * When false, each click replaces the whole selection. When true, clicks toggle items in and
     * out of it.
     */
    boolean mMultiSelection;
    /**
     * A non-null value makes this an album picker that filters the already scanned list, and it
     * also stops the GALLERY_DATA_RECEIVED broadcast.
     */
    String mAlbumName;

    /**
     * Unchecks every recorded checkbox and empties the shared selection. It only does so once the
     * grid has an adapter, so a broadcast that arrives before setupGallery leaves the selection
     * untouched.
     */
    private BroadcastReceiver clearSelectedItems = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.clearAllCheckBoxes();
                GalleryContainer.selectedItems.clear();
            }

        }
    };

    /**
     * Items backing the grid, where a grid position indexes straight into this list. In the
     * library path it is replaced by the shared GalleryContainer.galleryListItems, so filling one
     * fills the other.
     */
    ArrayList<GalleryItem> itemsHolder = new ArrayList<GalleryItem>();
    ImageAdapter adapter;
    /**
     * Three columns unless onCreate finds landscape, which gives four; any other orientation keeps
     * three.
     */
    int mGridColumns = 3;

    /**
     * The Bundle should carry picker_selector, picker_size_filter, picker_multi_selection and, for
     * an album picker, album_name. Keys that are missing read as 0, false or null.
     */
    public static GalleryPickerFragment newInstance(Bundle args) {
        GalleryPickerFragment fragment = new GalleryPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public GalleryPickerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mSelector = args.getInt("picker_selector");
            mBinarySizeFilter = args.getInt("picker_size_filter");
            mMultiSelection = args.getBoolean("picker_multi_selection");
            mAlbumName = args.getString("album_name");
        }

        if (ResourceHelper.getOrientationId(getActivity()) == Configuration.ORIENTATION_PORTRAIT) {
            mGridColumns = 3;
        }
        else if (ResourceHelper.getOrientationId(getActivity()) == Configuration.ORIENTATION_LANDSCAPE) {
            mGridColumns = 4;
        }

        // The receiver is registered on the activity here and unregistered in onDestroy, so the
        // two calls stay paired over the fragment's life. From API 33 the not-exported flag stops
        // broadcasts from other apps from reaching it; older APIs take no flag.
        IntentFilter filterRec = new IntentFilter("GALLERY_CLEAR_UI_DATA");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(clearSelectedItems, filterRec, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(clearSelectedItems, filterRec);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_gallery_picker, container, false);
        gallery = (GridView) v.findViewById(R.id.gallery_picker_gridview);
        gallery.setNumColumns(mGridColumns);
        noResults = (TextView) v.findViewById(R.id.gallery_picker_noresults);
        pickerLoader = (ProgressBar) v.findViewById(R.id.gallery_picker_loader);
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, before loadFromLibrary, because getView sizes cells from mPhoneWidth as soon
        // as the adapter is bound.
        mDisplayMetrics = getResources().getDisplayMetrics();
        mPhoneWidth = mDisplayMetrics.widthPixels;

        loadFromLibrary();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Turns a missing interface into a ClassCastException that names the activity, raised at
        // attach time rather than on the first click.
        try {
            mListener = (OnPickerInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPickerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs before onDetach nulls mListener, so the listener is still present here.
        mListener.onDestroy(mAlbumName != null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(clearSelectedItems);
    }

    /**
     * Runs on the AsyncTask worker thread in the library path. Clearing both lists there empties
     * the one shared list, since itemsHolder was just pointed at galleryListItems.
     */
    public void getImagesFromLibrary() {
        GalleryContainer.galleryListItems.clear();
        itemsHolder.clear();
        boolean searchForVideos = false;
        boolean searchForImages = false;

        switch (mSelector) {
            case 1:
                searchForVideos = true;
                break;
            case 2:
                searchForImages = true;
                break;
            case 3:
                searchForVideos = true;
                searchForImages = true;
                break;
            default:
                break;
        }

        if (searchForImages) {
            // set which card items to grab in cursor
            String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DATE_TAKEN};

            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cur = GlobalApplicationContext.getGlobalApplicationContext().getContentResolver().query(images, projection, null, null, null);

            // Walks the cursor by position. Column indexes are looked up again for each row
            // although they are the same every time.
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                int idCol = cur.getColumnIndex(MediaStore.Images.Media._ID);
                int nameCol = cur.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                int dataCol = cur.getColumnIndex(MediaStore.Images.Media.DATA);
                int sizeCol = cur.getColumnIndex(MediaStore.Images.Media.SIZE);
                int dateCol = cur.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                Long filterSize = cur.getLong(sizeCol);
                // Example: with a filter of 5000000, a 6000000-byte image is skipped and a
                // 4000000-byte one is kept; with a filter of 0 both are kept.
                if (mBinarySizeFilter <= 0 || filterSize <= mBinarySizeFilter) {

                    // Images are tagged with type 2. getView and the long-click handler rely on
                    // this value to choose the loader and the MIME type.
                    GalleryItem item = new GalleryItem(cur.getString(idCol), cur.getString(nameCol), 2,
                            cur.getString(dataCol), String.valueOf(filterSize), cur.getString(dateCol));
                    itemsHolder.add(item);
                }
            }
            cur.close();
        }
        if (searchForVideos) {
            // set which video items to grab in cursor
            String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DATE_TAKEN};

            Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            Cursor cur = GlobalApplicationContext.getGlobalApplicationContext().getContentResolver().query(videos, projection, null, null, null);

            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                int idCol = cur.getColumnIndex(MediaStore.Video.Media._ID);
                int nameCol = cur.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
                int dataCol = cur.getColumnIndex(MediaStore.Video.Media.DATA);
                int sizeCol = cur.getColumnIndex(MediaStore.Video.Media.SIZE);
                int dateCol = cur.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);

                Long filterSize = cur.getLong(sizeCol);
                if (mBinarySizeFilter <= 0 || filterSize <= mBinarySizeFilter) {

                    // Videos are tagged with type 1, which makes getView build a video thumbnail
                    // and show the play overlay.
                    GalleryItem item = new GalleryItem(cur.getString(idCol), cur.getString(nameCol), 1,
                            cur.getString(dataCol), String.valueOf(filterSize), cur.getString(dateCol));
                    itemsHolder.add(item);
                }
            }
            cur.close();
        }

        if (itemsHolder != null && itemsHolder.size() > 0) {
            // Sorts newest first. DATE_TAKEN is epoch milliseconds held as a string, so it is
            // compared as a long. An item with no date taken counts as 0 and goes last.
            Collections.sort(itemsHolder, new Comparator<GalleryItem>() {
                @Override
                public int compare(GalleryItem gi1, GalleryItem gi2) {
                    return Long.compare(Long.valueOf(StringUtils.defaultIfEmpty(gi2.dateTaken, "0")),
                            Long.valueOf(StringUtils.defaultIfEmpty(gi1.dateTaken, "0")));
                }
            });
        }
    }

    /**
     * Creates a new adapter each time it runs and wires up the click handlers. Short clicks change
     * the selection and long clicks open the item in another app.
     */
    public void setupGallery () {

        adapter = new ImageAdapter(getActivity());
        gallery.setAdapter(adapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                CheckBox selector = (CheckBox) v.findViewById(R.id.gallery_picker_row_selector);

                // In single mode the selection ends up holding exactly the clicked item, even when
                // it was already selected, so a click never deselects it.
                if (!mMultiSelection) {
                    //Lets clear everything and start fresh
                    GalleryContainer.selectedItems.clear();
                    adapter.clearAllCheckBoxes();
                    GalleryContainer.selectedItems.add(itemsHolder.get(position));
                    selector.setChecked(true);

                }
                else {
                    // contains and remove use GalleryItem's equals, so the toggle depends on how
                    // that class defines equality.
                    if (GalleryContainer.selectedItems.contains(itemsHolder.get(position))) {
                        GalleryContainer.selectedItems.remove(itemsHolder.get(position));
                        selector.setChecked(false);
                    }
                    else {
                        GalleryContainer.selectedItems.add(itemsHolder.get(position));
                        selector.setChecked(true);
                    }
                }

                // Reports the new state after every click, so the host's action bar follows the
                // selection count.
                if (GalleryContainer.selectedItems.size() > 0) {
                    mListener.onActionBarMenu(2);
                }
                else {
                    mListener.onActionBarMenu(1);
                }

            }
        });

        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                String recType;
                if (itemsHolder.get(position).selector == 2) recType = "image/*";
                else recType = "video/*";

                Intent viewIntent = new Intent();
                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                // The item's media store URI, as a file URI may not be handed to another app.
                viewIntent.setDataAndType(Uri.withAppendedPath(itemsHolder.get(position).selector == 2
                        ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        itemsHolder.get(position).id), recType);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // startActivity throws ActivityNotFoundException if no installed app handles the
                // intent, and nothing here catches it.
                startActivity(viewIntent);
                return true;
            }
        });
    }

    public void loadFromLibrary () {

        // Album pickers read from the list a top-level picker has already scanned, so they show
        // results at once without starting a background task.
        if (mAlbumName != null && !mAlbumName.isEmpty()) {
            itemsHolder.clear();
            for (GalleryItem i : GalleryContainer.galleryListItems) {
                // The match ignores case, so an album named "Camera" also matches "camera".
                if (i.album.equalsIgnoreCase(mAlbumName)) {
                    itemsHolder.add(i);
                }
            }
            executeResultFromRequest();
        }
        else {

            // A plain execute runs this scan on AsyncTask's serial executor. onPreExecute shows
            // only the spinner until the scan finishes.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    pickerLoader.setVisibility(View.VISIBLE);
                    noResults.setVisibility(View.GONE);
                    gallery.setVisibility(View.GONE);

                }

                @Override
                protected Void doInBackground(Void... params) {
                    // From here itemsHolder and GalleryContainer.galleryListItems are the same
                    // list, which is how album pickers later see the scanned items.
                    itemsHolder = GalleryContainer.galleryListItems;
                    getImagesFromLibrary();

                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    // A picker detached while it scanned, as on a rotation, has no screen to show the items
                    // on; the picker that replaces it scans again.
                    if (getActivity() != null) executeResultFromRequest();

                }
            }.execute();

        }

    }

    /**
     * Runs on the UI thread, either straight from loadFromLibrary or from onPostExecute, and
     * always hides the spinner first.
     */
    private void executeResultFromRequest() {
        pickerLoader.setVisibility(View.GONE);

        // The action bar state reflects any selection kept from before, such as picks made in
        // another picker, since selectedItems is shared.
        if (itemsHolder != null && itemsHolder.size() > 0){
            gallery.setVisibility(View.VISIBLE);
            setupGallery();
            if (GalleryContainer.selectedItems.size() > 0) {
                mListener.onActionBarMenu(2);
            }
            else {
                mListener.onActionBarMenu(1);
            }
            // Only the top-level picker broadcasts, with true when items were found and false when
            // none were.
            if (mAlbumName == null) GalleryContainer.sendDataBroadcast(getActivity(), "GALLERY_DATA_RECEIVED", true);

        }
        else {
            noResults.setVisibility(View.VISIBLE);
            if (mAlbumName == null) GalleryContainer.sendDataBroadcast(getActivity(), "GALLERY_DATA_RECEIVED", false);
        }
    }

    /**
     * Binds itemsHolder to square grid cells. Images load through ImageLoader and video thumbnails
     * through an AsyncTask, and each cell's checkbox shows its membership in the shared selection.
     */
    public class ImageAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        public ArrayList<CheckBox> checkBoxViews = new ArrayList<CheckBox>();

        public ImageAdapter(Context c) {
            mInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reaches only checkboxes already bound through getView. Cells drawn later get their state
         * from selectedItems once their thumbnail loads.
         */
        public void clearAllCheckBoxes () {
            for (CheckBox box : checkBoxViews) {
                box.setChecked(false);
            }
        }

        @Override
        public int getCount() {
            return itemsHolder.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gallery_picker_row, parent, false);

                // Get children views and store them in the view holder
                holder.container = (RelativeLayout) convertView.findViewById(R.id.gallery_picker_row_container);
                holder.logo = (ImageView) convertView.findViewById(R.id.gallery_picker_row_holder);
                holder.loader = (ProgressBar) convertView.findViewById(R.id.gallery_picker_row_loader);
                holder.selector = (CheckBox) convertView.findViewById(R.id.gallery_picker_row_selector);
                holder.playButton = (ImageView) convertView.findViewById(R.id.gallery_picker_row_play);
                holder.dateSTamp = (TextView) convertView.findViewById(R.id.gallery_picker_date);

                convertView.setTag(holder);
            } else {
                // Get the holder
                holder = (ViewHolder) convertView.getTag();
            }

            // Every bound checkbox is recorded here so clearAllCheckBoxes can uncheck it.
            checkBoxViews.add(holder.selector);
            // Sizes the cell container as a square. With a padding of 0 and a width of 1080 px
            // over 3 columns, each cell is 360 by 360 px.
            reworkGalleryRows(getActivity(), mGridColumns, 0, holder.container);
            holder.loader.setVisibility(View.VISIBLE);
            holder.playButton.setVisibility(View.GONE);
            holder.selector.setVisibility(View.GONE);
            holder.logo.setImageDrawable(null);
            // The tag records which position this recycled cell shows now, so a video task that
            // finishes late can tell whether the cell has moved on.
            holder.logo.setTag(position);

            // dateTaken holds epoch milliseconds and is formatted in the device's default time
            // zone. An empty or missing value leaves the text as it was.
            if (itemsHolder.get(position).dateTaken != null && !itemsHolder.get(position).dateTaken.isEmpty()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(itemsHolder.get(position).dateTaken));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                holder.dateSTamp.setText(format.format(cal.getTime()));
            }
            holder.selector.setVisibility(View.GONE);

            holder.selector.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                } // consume touches so the checkbox is only toggled through item clicks
            });

            // The type set in getImagesFromLibrary picks the loader. The checkbox stays hidden
            // until a thumbnail is shown, so a cell whose load fails or is cancelled never shows
            // one.
            switch(itemsHolder.get(position).selector) {
                case 2:
                    final int currentPos = position;
                    // ImageLoader is given a file URI built from the DATA path column.
                    final String imageURL = "file://" + itemsHolder.get(position).path;
                    final ViewHolder rowHolder = holder;
                    ImageLoader.getInstance().displayImage(imageURL, holder.logo, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // Then make it invisible
                            rowHolder.loader.setVisibility(View.GONE);
                            rowHolder.playButton.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ((ImageView)view).setImageBitmap(loadedImage);
                            rowHolder.loader.setVisibility(View.GONE);
                            rowHolder.playButton.setVisibility(View.GONE);
                            rowHolder.selector.setVisibility(View.VISIBLE);
                            // Sets the checkbox from the shared selection each time, because a
                            // recycled checkbox may still be checked from an earlier item.
                            if (GalleryContainer.selectedItems != null && GalleryContainer.selectedItems.size() > 0 && GalleryContainer.selectedItems.contains(itemsHolder.get(currentPos))) {
                                rowHolder.selector.setChecked(true);
                            }
                            else {
                                rowHolder.selector.setChecked(false);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            rowHolder.loader.setVisibility(View.GONE);
                            rowHolder.playButton.setVisibility(View.GONE);
                        }
                    });

                    break;
                case 1:
                    final int videoPosition = position;
                    final ViewHolder videoRowHolder = holder;
                    // Builds each video thumbnail off the UI thread and caches it by path, so
                    // scrolling back to a video reuses the bitmap.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        Bitmap thumb;
                        @Override
                        protected void onPreExecute() {}

                        @Override
                        protected Void doInBackground(Void... params) {
                            if (itemsHolder != null && itemsHolder.size() > 0) {
                                // A cache hit skips createVideoThumbnail. A null thumbnail is
                                // never cached, so a video that yields none is retried each time
                                // it is bound.
                                thumb = GalleryContainer.videoThumbsCache.get(itemsHolder.get(videoPosition).path);
                                if (thumb == null) {
                                    thumb = ThumbnailUtils.createVideoThumbnail(itemsHolder.get(videoPosition).path, MediaStore.Images.Thumbnails.MINI_KIND);
                                    if (itemsHolder.get(videoPosition).path != null && thumb != null) {
                                        GalleryContainer.videoThumbsCache.put(itemsHolder.get(videoPosition).path, thumb);
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void v) {
                            // Draws only if the cell still shows this position. For example, a
                            // task for position 7 whose cell was recycled for position 19 leaves
                            // the cell alone.
                            if (thumb != null && (Integer) videoRowHolder.logo.getTag() == videoPosition) {
                                videoRowHolder.logo.setImageBitmap(thumb);
                                videoRowHolder.loader.setVisibility(View.GONE);
                                videoRowHolder.playButton.setVisibility(View.VISIBLE);
                                videoRowHolder.selector.setVisibility(View.VISIBLE);
                                if (GalleryContainer.selectedItems != null && GalleryContainer.selectedItems.size() > 0 && itemsHolder != null && itemsHolder.size() > 0 && GalleryContainer.selectedItems.contains(itemsHolder.get(videoPosition))) {
                                    videoRowHolder.selector.setChecked(true);
                                }
                                else {
                                    videoRowHolder.selector.setChecked(false);
                                }
                            }
                        }
                    };

                    // Runs on the thread pool so thumbnails for several cells are made in parallel
                    // instead of queuing behind one another.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;
                default:
                    holder.loader.setVisibility(View.GONE);
                    holder.playButton.setVisibility(View.GONE);
                    break;
            }

            return convertView;
        }


        /**
         * Caches the cell's child views so a recycled row needs no new findViewById calls.
         */
        class ViewHolder {
            RelativeLayout container;
            ImageView logo;
            ImageView playButton;
            ProgressBar loader;
            TextView dateSTamp;
            CheckBox selector;
        }
    }

    /**
     * Cell side is the screen width over the column count, minus the padding taken by the gaps.
     * With 1080 px, 3 columns and 4 dp of padding at density 2, the side is 360 − 16 = 344 px.
     */
    void reworkGalleryRows(Context mContext, double cols, int desiredSplitPadding, View createdView) {
        double rowWidth = (mPhoneWidth/cols) - getPxfromDP(mContext, ((int)cols-1)*desiredSplitPadding);

        ViewGroup.LayoutParams lpContainer;
        if (createdView instanceof RelativeLayout) {
            lpContainer = new RelativeLayout.LayoutParams((int)rowWidth, (int)rowWidth);
        }
        else {
            lpContainer = new LinearLayout.LayoutParams((int)rowWidth, (int)rowWidth);
        }
        createdView.setLayoutParams(lpContainer);
    }

    /**
     * Converts dp to pixels with the display density. At density 2.0, 8 dp gives 16 px, and the
     * result is truncated toward zero.
     */
    int getPxfromDP(Context context, int dps) {
        Resources r = context.getResources();
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());

    }
}
