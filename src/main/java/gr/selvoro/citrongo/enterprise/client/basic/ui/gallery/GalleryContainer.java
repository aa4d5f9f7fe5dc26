/*
 * Runs the media gallery picker screen: a two-tab pager (all items, albums) plus an overlay frame
 * that shows one album's picker, and it hands the chosen items back to the calling activity.
 * Fragments report through the listener callbacks. onActionBarMenu and setMenuState drive
 * mStateMenu, which controls whether the finish menu item shows. onSelection opens the overlay;
 * onDestroy(true), the home button or a tab change closes it. Three static collections
 * (galleryListItems, videoThumbsCache, selectedItems) are shared across instances and emptied in
 * the lifecycle onDestroy. Clear-selection broadcasts tell listening fragments to reset their
 * selection UI.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.gallery;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.helper.GalleryHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ResourceHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.views.PagerSlidingTabStrip;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryContainer extends BaseSherlockFragmentActivity implements
        GalleryPickerFragment.OnPickerInteractionListener,
        GalleryAlbumFragment.OnAlbumSelectListener,
        ViewPager.OnPageChangeListener {


    public static final int RESULT_CODE = 1000;
    public static final String DATA_RECEIVER_NAME = "GALLERY_DATA_RECEIVED";
    public static final String CLEAR_SELECTED_RECEIVER_NAME = "GALLERY_CLEAR_UI_DATA";
    public static final String EXTRA_SELECTOR = "picker_selector";
    public static final String EXTRA_BINARY_SIZE = "picker_size_filter";
    public static final String EXTRA_LIST_CONTENT = "extra_list_res";
    public static final String EXTRA_ALLOW_MULTIPLE_SELECTION = "picker_multi_selection";
    public static final String EXTRA_ACTION_ON_SELECT = "picker_action_on_select";
    public static final String EXTRA_PAGE_TITLE = "picker_page_title";
    public static final String EXTRA_DATA_HAVE_BEEN_RETRIEVED = "has_data_from_storage";
    public static final String EXTRA_ALBUM_NAME = "album_name";
    public static final String EXTRA_ALBUM_PICKER_STATUS = "album_picker_status";
    /**
     * Static, so it outlives any single activity instance; this class itself only clears it, in
     * onDestroy.
     */
    public static final ArrayList<GalleryItem> galleryListItems = new ArrayList<>();
    private static final String EXTRA_SELECTED_LIST = "picker_selected_list";
    // tabs
    private static final int TAB_ALL = 0;
    private static final int TAB_ALBUMS = 1;
    /**
     * The capacity 10 * 1024 is measured in sizeOf units, which are kilobytes, so the cache holds
     * about 10 MB of thumbnails.
     */
    public static LruCache<String, Bitmap> videoThumbsCache = new LruCache<String, Bitmap>(10 * 1024) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // The cache size will be measured in kilobytes rather than number of items.
            int bitmapSize = value.getByteCount() / 1024;
            // A bitmap under 1024 bytes would count as 0 KB, so it is charged 1 to keep every
            // entry counted against the budget. For example, a 200x200 ARGB_8888 bitmap is 160000
            // bytes, which counts as 156.
            return bitmapSize != 0 ? bitmapSize : 1;
        }
    };
    public static final String ALBUM_PICKER_TAG = "PICKER_FRAG";
    /**
     * Static, so a list left from an earlier instance is kept, and onCreate only replaces it from
     * saved state when it is null or empty.
     */
    public static ArrayList<GalleryItem> selectedItems;
    private boolean isAlbumPickerOpen = false;
    /**
     * getInt returns 0 for a missing key, so this defaults to Action.NO_ACTION. It also stays 0
     * when the intent has no extras at all.
     */
    private int mActionOnSelect;
    /**
     * Restored to the action bar when the album overlay closes. It stays null if the activity was
     * started without extras.
     */
    private String mTitle;
    /*
    * main view of gallery
    * */
    ViewPager mPager;
    PagerSlidingTabStrip mStrip;
    FrameLayout mContainer;
    /**
     * The launch extras, passed to both tab fragments and merged into each album picker's
     * arguments.
     */
    private Bundle mBundle;

    @Override
    public void onActionBarMenu(int valueSelected) {
        setMenuState(valueSelected);
    }

    @Override
    public void onDestroy(boolean removeFragment) {
        // A listener callback, not the lifecycle method. Only when removeFragment is true does it
        // undo what onSelection set up: it hides the menu, turns off the up button, hides the
        // frame and restores the page title.
        if (removeFragment) {
            setMenuState(1);
            manageHomeBack(false);
            mContainer.setVisibility(View.GONE);
            isAlbumPickerOpen = false;
            if (getActionBar() != null) {
                getActionBar().setTitle(mTitle);
            }
        }
    }

    @Override
    public void onSelection(String albumPath) {

        // The Intent only serves to merge the launch extras with the album name into one Bundle.
        // The album key is written after the extras, so it overrides any album name already in
        // them.
        Intent i = new Intent();
        if (mBundle != null) {
            i.putExtras(mBundle);
        }
        i.putExtra(EXTRA_ALBUM_NAME, albumPath);

        GalleryPickerFragment frag = GalleryPickerFragment.newInstance(i.getExtras());
        // The tag lets invalidateFragmentStack and onCreate find this fragment later. The
        // back-stack entry lets the system back button pop the overlay.
        getFragmentManager().beginTransaction().replace(mContainer.getId(), frag, ALBUM_PICKER_TAG).addToBackStack(null).commit();

        manageHomeBack(true);
        mContainer.setVisibility(View.VISIBLE);
        mContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in));
        isAlbumPickerOpen = true;

        if (getActionBar() != null) {
            getActionBar().setTitle(albumPath);
        }
    }

    private void manageHomeBack(boolean val) {
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(val);
            getActionBar().setDisplayHomeAsUpEnabled(val);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Any tab change closes an open album picker and clears the selection, so items picked on
        // one tab don't carry over to the other.
        invalidateFragmentStack(ALBUM_PICKER_TAG);
        invalidateSelectedItems();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public interface Selector {
        int Videos = 1;
        int Images = 2;
        int Any = 3;
    }

    public interface Action {
        int NO_ACTION = 0;
        int ADD_TO_LOCAL_FILES = 1;
    }

    /**
     * Activity Stuff
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.gallery_picker, menu);
        // State 1 hides every inflated item, and the field starts at 1. The finish action
        // therefore stays hidden until a fragment reports a different value through
        // onActionBarMenu.
        if (mStateMenu == 1) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        return true;
    }

    /*
    * This method sets value for invalidate
    * @param value new value to get
    * */
    int mStateMenu = 1;

    private void setMenuState(int value) {
        mStateMenu = value;
        // Makes the framework call onCreateOptionsMenu again so the new state takes effect.
        invalidateOptionsMenu();
    }

    /**
     * The maximum is the number of items to process, and the dialog can't be cancelled. It is
     * shown at once and handed to GalleryHelper.getFilesFromGallery.
     */
    private ProgressDialog initProcessingDialog(int Size) {
        ProgressDialog mDialog;
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getString(R.string.gallery_picker_transfering_loading));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(Size);
        mDialog.setCancelable(false);
        mDialog.show();
        return mDialog;
    }

    /*
    * This action prevents of orientation change to be changed and destory dialog.
    * */
    private void lockOrientation() {
        // Pins the current orientation so that a rotation during the copy does not recreate the
        // activity and drop the progress dialog. Any other orientation value leaves the request
        // unchanged.
        if (ResourceHelper.getOrientationId(this) == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (ResourceHelper.getOrientationId(this) == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_picker_finished) {
            // NO_ACTION returns the current selection as is. ADD_TO_LOCAL_FILES returns the list
            // GalleryHelper produces. On error it finishes without setResult, so the caller gets
            // the activity's default RESULT_CANCELED. Any other value does nothing.
            switch (mActionOnSelect) {
                case Action.NO_ACTION:
                    Intent i = new Intent();
                    i.putExtra(EXTRA_LIST_CONTENT, selectedItems);
                    setResult(RESULT_OK, i);
                    finish();
                    break;
                case Action.ADD_TO_LOCAL_FILES:
                    lockOrientation();
                    GalleryHelper.getFilesFromGallery(new GalleryHelper.onGalleryMoveFiles() {
                        @Override
                        public void onResult(ArrayList<GalleryItem> result) {
                            Intent i = new Intent();
                            i.putExtra(EXTRA_LIST_CONTENT, result);
                            setResult(RESULT_OK, i);
                            finish();
                        }

                        @Override
                        public void onError(String error) {
                            finish();
                        }
                    }, selectedItems, initProcessingDialog(selectedItems.size()));
                    break;
                default:

                    break;
            }

        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation is enabled only while the album overlay is open, so home here closes
            // it and resets the selection.
            invalidateFragmentStack(ALBUM_PICKER_TAG);
            invalidateSelectedItems();
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList requires GalleryItem to be Parcelable. The flag lets onCreate
        // rebuild the overlay's chrome after recreation.
        outState.putParcelableArrayList(EXTRA_SELECTED_LIST, selectedItems);
        outState.putBoolean(EXTRA_ALBUM_PICKER_STATUS, isAlbumPickerOpen);
    }

    /**
     * Class stuff
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_container);
        /*
        * here we put attributes in case there is a title or an action...
        * */
        if(getIntent().getExtras()!=null)
        {
            // The title branch also ends in the else when the action bar is null. In that case
            // mTitle becomes the default string but nothing is shown.
            mActionOnSelect = getIntent().getExtras().getInt(EXTRA_ACTION_ON_SELECT);
            mTitle = getIntent().getExtras().getString(EXTRA_PAGE_TITLE);
            if (getActionBar() != null && mTitle != null && !mTitle.isEmpty()) {
                getActionBar().setTitle(mTitle);
            } else {
                mTitle = getString(R.string.GALLERY_PICKER_PAGE_TITLE);
            }
        }
        // setup view pager stuff
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new GalleryOptionsAdapter(getFragmentManager()));
        mStrip = (PagerSlidingTabStrip) findViewById(R.id.strip);
        mStrip.setViewPager(mPager);
        mStrip.setOnPageChangeListener(this);
        mContainer = (FrameLayout) findViewById(R.id.gallery_container_frame);

        mBundle = getIntent().getExtras();
        if (savedInstanceState != null) {
            // restore whether the album picker was open
            isAlbumPickerOpen = savedInstanceState.getBoolean(EXTRA_ALBUM_PICKER_STATUS);
            // The FragmentManager restores the picker fragment itself. Only the frame visibility,
            // up button and title are rebuilt here, with the title read back from that fragment's
            // EXTRA_ALBUM_NAME argument.
            if (isAlbumPickerOpen) {
                manageHomeBack(true);
                mContainer.setVisibility(View.VISIBLE);
                Fragment picker = getFragmentManager().findFragmentByTag(ALBUM_PICKER_TAG);
                if (getActionBar() != null && picker != null && picker.getArguments() != null) {
                    String albumName = picker.getArguments().getString(EXTRA_ALBUM_NAME);
                    if (albumName != null) {
                        getActionBar().setTitle(albumName);
                    }
                }
            }
            // get data only if there is nothing to show
            if (selectedItems == null || selectedItems.isEmpty()) {
                selectedItems = savedInstanceState.getParcelableArrayList(EXTRA_SELECTED_LIST);
            }
        }
        // Guarantees a non-null list, because later code calls size() and clear() on it without
        // checks.
        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties all three shared static collections so the next launch starts with no cached
        // thumbnails, listed items or selection.
        galleryListItems.clear();
        videoThumbsCache.evictAll();
        selectedItems.clear();
    }

    /**
     * Service stuff
     */

    public static JSONObject buildGalleryJSONResponse(GalleryItem content) {
        JSONObject mainObject = new JSONObject();
        try {
            // Selector.Any or an unknown selector adds no "type" key. If a put fails, the
            // exception is printed and the partly filled object is still returned.
            switch (content.selector) {
                case Selector.Videos:
                    mainObject.put("type", "video");
                    break;
                case Selector.Images:
                    mainObject.put("type", "image");
                    break;
            }
            mainObject.put("name", content.name);
            mainObject.put("path", content.path);
            mainObject.put("binarySize", content.size);
            // The album is wrapped as a one-element array.
            mainObject.put("inAlbums", new JSONArray().put(content.album));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainObject;
    }

    /**
     * Receivers read EXTRA_DATA_HAVE_BEEN_RETRIEVED. invalidateSelectedItems sends it as false on
     * CLEAR_SELECTED_RECEIVER_NAME.
     */
    public static void sendDataBroadcast(Context context, String broadcastName, boolean hasData) {
        Intent i = new Intent();
        i.setAction(broadcastName);
        i.putExtra(EXTRA_DATA_HAVE_BEEN_RETRIEVED, hasData);
        context.sendBroadcast(i);
    }

    /**
     * Invalidations
     */
    private void invalidateFragmentStack(String tagName) {
        FragmentManager manager = getFragmentManager();
        // Does nothing when no overlay is open. Otherwise it removes the fragment and also pops
        // the back-stack entry that onSelection's transaction added.
        GalleryPickerFragment oldFragment = (GalleryPickerFragment) manager.findFragmentByTag(tagName);
        if (oldFragment != null) {
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(manager.findFragmentByTag(tagName));
            trans.commit();
            manager.popBackStack();
        }
    }

    private void invalidateSelectedItems() {
        // Hides the finish item and tells listening fragments to clear their selection UI.
        setMenuState(1);
        sendDataBroadcast(this, CLEAR_SELECTED_RECEIVER_NAME, false);
    }

    class GalleryOptionsAdapter extends FragmentPagerAdapter {
        public GalleryOptionsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Exactly two pages, matching TAB_ALL and TAB_ALBUMS. Any other position yields a null
            // title or fragment.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case TAB_ALL:
                    title = GalleryContainer.this.getString(R.string.gallery_picker_tab_all);
                    break;
                case TAB_ALBUMS:
                    title = GalleryContainer.this.getString(R.string.gallery_picker_tab_album);
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case TAB_ALL:
                    // FragmentPagerAdapter calls getItem only when the manager holds no fragment
                    // for that position, so each tab is built once from the launch extras.
                    fragment = GalleryPickerFragment.newInstance(mBundle);
                    break;
                case TAB_ALBUMS:
                    fragment = GalleryAlbumFragment.newInstance(mBundle);
                    break;
            }
            return fragment;
        }
    }


}
