/*
 * Robolectric tests of the GalleryContainer media picker over a content provider that answers
 * MediaStore queries with fixed rows. The picker scans the store off the main thread into the
 * static galleryListItems, fills the "All" grid, groups items by folder for the "Albums" tab, and
 * keeps taps in the static selectedItems. Finishing returns the selection as parcelable
 * GalleryItems under EXTRA_LIST_CONTENT. Because those lists are static, the @Before step empties
 * them and resets the provider's switches. The tests then poll until the background scan has
 * delivered before touching the views. Further tests cover cursor closing, rotation during a scan,
 * album back-stack reuse, long-press viewing and copying into Photos.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.media.entities.GalleryItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** The gallery picker as GalleryAction starts it: the "All" tab, multi-select, the "Albums" tab and returning the selection. */
@RunWith(RobolectricTestRunner.class)
public class ShellGalleryPickerTest {

    /** Test double of the device's media store: two images in two folders and one video. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Every cursor returned, in query order, so a test can count the queries and check that
         * each cursor was closed.
         */
        static final ArrayList<Cursor> handedOut = new ArrayList<Cursor>();
        /**
         * When true, the image query also returns a fourth row whose date-taken value is null.
         */
        static boolean undatedImage;
        /** While set, a query waits for it: the library scan is still running. */
        static CountDownLatch scanHeld;

        /**
         * Returning true tells the framework the provider started.
         */
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Blocks the scan thread, not the test thread, until the test counts the latch down.
            if (scanHeld != null) {
                try {
                    scanHeld.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the query goes on to return its rows.
                    Thread.currentThread().interrupt();
                }
            }
            // Rows are positional: each value fills the projection column at the same index. The
            // picker's query must therefore ask for exactly five columns in the order these rows
            // use.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                // With a 5000000 size limit only beach.jpg (2000) and dog.jpg (3000) pass; cat.jpg
                // (9000000) is left out.
                cursor.addRow(new Object[]{"1", "beach.jpg", "/sdcard/DCIM/Trips/beach.jpg", 2000L, "1700000000000"});
                cursor.addRow(new Object[]{"2", "cat.jpg", "/sdcard/DCIM/Camera/cat.jpg", 9000000L, "1700000500000"});
                cursor.addRow(new Object[]{"3", "dog.jpg", "/sdcard/DCIM/Camera/dog.jpg", 3000L, "1700001000000"});
                // an image the media store has no date taken for
                if (undatedImage) cursor.addRow(new Object[]{"5", "scan.png", "/sdcard/Download/scan.png", 1000L, null});
            } else if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                // The only video, in the same Camera folder as cat.jpg and dog.jpg, so the Camera
                // album holds three items when all media are asked for.
                cursor.addRow(new Object[]{"4", "clip.mp4", "/sdcard/DCIM/Camera/clip.mp4", 4000L, "1700002000000"});
            }
            // Recorded before it is handed out, so a query whose cursor is never closed still
            // shows up.
            handedOut.add(cursor);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void registerMediaStore() {
        // Registers the provider under the MediaStore authority, so the picker's content-resolver
        // queries on the media URIs reach it.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // the picker's lists are static: start as a fresh process would
        GalleryContainer.galleryListItems.clear();
        GalleryContainer.selectedItems = null;
        FakeMediaProvider.handedOut.clear();
        FakeMediaProvider.undatedImage = false;
        // No latch means queries answer at once; only the rotation test holds the scan.
        FakeMediaProvider.scanHeld = null;
    }

    /**
     * Polls the condition up to 1000 rounds, idling the main looper and sleeping 20 ms each round,
     * about 20 seconds. It then asserts it, so a scan that never delivers fails here.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The gallery's intent, asking for the given kind of media. */
    private static Intent galleryIntent(int selector) {
        return new Intent(RuntimeEnvironment.getApplication(), GalleryContainer.class)
                .putExtra(GalleryContainer.EXTRA_SELECTOR, selector);
    }

    @Test
    public void picksImagesUnderTheSizeLimitAndReturnsTheSelection() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Images)
                .putExtra(GalleryContainer.EXTRA_BINARY_SIZE, 5000000)
                .putExtra(GalleryContainer.EXTRA_ALLOW_MULTIPLE_SELECTION, true)
                .putExtra(GalleryContainer.EXTRA_ACTION_ON_SELECT, GalleryContainer.Action.NO_ACTION);
        ActivityController<GalleryContainer> controller = Robolectric.buildActivity(GalleryContainer.class, intent).setup();
        final GalleryContainer gallery = controller.get();

        // the "All" tab lists the images within the size limit, newest first; the video is not asked for
        waitFor(() -> GalleryContainer.galleryListItems.size() == 2);
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_picker_gridview);
        assertNotNull(grid);
        waitFor(() -> grid.getAdapter() != null && grid.getVisibility() == View.VISIBLE);
        assertEquals(2, grid.getAdapter().getCount());
        // The date-taken values order the items: dog.jpg has the largest, beach.jpg the smallest,
        // so dog.jpg comes first.
        assertEquals("dog.jpg", GalleryContainer.galleryListItems.get(0).name);

        // multi-select: both taps add up
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        // With multiple selection allowed, each tap on a new item adds it: positions 0 and 1 give
        // two.
        assertEquals(2, GalleryContainer.selectedItems.size());
        // a second tap removes
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        assertEquals(1, GalleryContainer.selectedItems.size());

        // the "Albums" tab groups the loaded items by folder
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) gallery.findViewById(R.id.pager);
        // Page 1 of the pager is the "Albums" tab.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The tag FragmentPagerAdapter gives the fragment of a page: the pager's view id and the
        // page index.
        Fragment albums = gallery.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        assertTrue(albums instanceof GalleryAlbumFragment);
        ListView albumList = (ListView) albums.getView().findViewById(R.id.gallery_album_list);
        // Two albums: dog.jpg lies in Camera and beach.jpg in Trips.
        assertEquals(2, albumList.getAdapter().getCount());

        // switching tabs cleared the selection; pick again and finish
        GalleryContainer.selectedItems.add(GalleryContainer.galleryListItems.get(0));
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_picker_finished));
        ShadowActivity shadow = shadowOf(gallery);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<GalleryItem> result = shadow.getResultIntent().getParcelableArrayListExtra(GalleryContainer.EXTRA_LIST_CONTENT);
        assertEquals(1, result.size());
        // The returned item keeps the media store path of dog.jpg.
        assertEquals("/sdcard/DCIM/Camera/dog.jpg", result.get(0).path);
    }

    @Test
    public void theVideosModeListsAndReturnsTheVideosOnly() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Videos);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        // The Videos selector queries only the video URI, so the single clip is the whole list.
        waitFor(() -> GalleryContainer.galleryListItems.size() == 1);
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_picker_gridview);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_picker_finished));
        ArrayList<GalleryItem> result = shadowOf(gallery).getResultIntent().getParcelableArrayListExtra(GalleryContainer.EXTRA_LIST_CONTENT);
        assertEquals(1, result.size());
        // what GalleryAction hands the page for it
        org.json.JSONObject picked = GalleryContainer.buildGalleryJSONResponse(result.get(0));
        assertEquals("video", picked.getString("type"));
        assertEquals("/sdcard/DCIM/Camera/clip.mp4", picked.getString("path"));
    }

    @Test
    public void theLibraryScanClosesItsCursors() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Any);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_picker_gridview);
        // the grid is filled once the scan has ended
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        // Two queries, one per media URI, and each cursor must be closed once the grid is filled.
        assertEquals(2, FakeMediaProvider.handedOut.size());
        for (Cursor cursor : FakeMediaProvider.handedOut) assertTrue(cursor.isClosed());
    }

    @Test
    public void anImageWithoutADateTakenIsListedLast() throws Exception {
        FakeMediaProvider.undatedImage = true;
        Intent intent = galleryIntent(GalleryContainer.Selector.Images);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_picker_gridview);
        // Three dated images plus the undated scan.png give four.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
        assertEquals("dog.jpg", GalleryContainer.galleryListItems.get(0).name);
        // The item without a date sorts after all dated ones, at the last index, 3.
        assertEquals("scan.png", GalleryContainer.galleryListItems.get(3).name);
    }

    @Test
    public void tappingAnAlbumOpensThePickerFilteredToIt() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Any)
                .putExtra(GalleryContainer.EXTRA_ALLOW_MULTIPLE_SELECTION, false);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        waitFor(() -> GalleryContainer.galleryListItems.size() == 4);

        // Opens the "Camera" album as a fragment under ALBUM_PICKER_TAG.
        gallery.onSelection("Camera");
        ShadowLooper.idleMainLooper();
        GalleryPickerFragment albumPicker = (GalleryPickerFragment) gallery.getFragmentManager()
                .findFragmentByTag(GalleryContainer.ALBUM_PICKER_TAG);
        assertNotNull(albumPicker);
        GridView grid = (GridView) albumPicker.getView().findViewById(R.id.gallery_picker_gridview);
        // Camera holds cat.jpg, dog.jpg and clip.mp4.
        assertEquals(3, grid.getAdapter().getCount());

        // single selection keeps only the last tap
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        // With multiple selection off, the second tap replaces the first instead of adding to it.
        assertEquals(1, GalleryContainer.selectedItems.size());
    }

    @Test
    public void anOpenAlbumIsStillShownAfterARotation() throws Exception {
        // a fresh process: the screen receiver that the rotation unregisters is registered by this start
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods._screenReceiver = null;
        Intent intent = galleryIntent(GalleryContainer.Selector.Any);
        ActivityController<GalleryContainer> controller = Robolectric.buildActivity(GalleryContainer.class, intent).setup();
        waitFor(() -> GalleryContainer.galleryListItems.size() == 4);
        controller.get().onSelection("Camera");
        ShadowLooper.idleMainLooper();

        // Destroys and rebuilds the activity as a rotation does; the album fragment and the title
        // must come back on the new instance.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        GalleryContainer rotated = controller.get();
        assertNotNull(rotated.getFragmentManager().findFragmentByTag(GalleryContainer.ALBUM_PICKER_TAG));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.gallery_container_frame).getVisibility());
        assertEquals("Camera", rotated.getActionBar().getTitle().toString());
    }

    @Test
    public void aRotationWhileTheLibraryIsScannedShowsTheItemsOnTheRotatedScreen() throws Exception {
        // a fresh process: the screen receiver that the rotation unregisters is registered by this start
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.GlobalApplicationMethods._screenReceiver = null;
        // Every query now blocks until countDown, so the scan is still running when the rotation
        // happens.
        FakeMediaProvider.scanHeld = new CountDownLatch(1);
        Intent intent = galleryIntent(GalleryContainer.Selector.Any);
        ActivityController<GalleryContainer> controller = Robolectric.buildActivity(GalleryContainer.class, intent).setup();
        // an exception on the scan's thread ends the app on a device
        final java.util.List<Throwable> crashes = java.util.Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any uncaught exception from other threads, so a crash on the scan thread fails
        // the test instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // the device rotates before the scan has ended
            controller.recreate();
            // Released only after the rotation, so the first screen's scan finishes against an
            // activity that is already destroyed.
            FakeMediaProvider.scanHeld.countDown();
            // the first screen's scan ends too, having asked for the images and the videos
            waitFor(() -> FakeMediaProvider.handedOut.size() == 4 || !crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertTrue(crashes.isEmpty());
        final GridView grid = (GridView) controller.get().findViewById(R.id.gallery_picker_gridview);
        // The rotated screen's grid must still be filled with all four items.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 4);
    }

    @Test
    public void anAlbumReopenedFromTheBackStackListsItsItemsOnceAndCloses() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Any);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        waitFor(() -> GalleryContainer.galleryListItems.size() == 4);
        gallery.onSelection("Camera");
        ShadowLooper.idleMainLooper();
        GalleryPickerFragment camera = (GalleryPickerFragment) gallery.getFragmentManager()
                .findFragmentByTag(GalleryContainer.ALBUM_PICKER_TAG);

        // a second album over the first, then back to the first (the back key pops the fragment
        // back stack, which Robolectric's onBackPressed does not)
        gallery.onSelection("Trips");
        ShadowLooper.idleMainLooper();
        // The pop brings back the Camera fragment.
        assertTrue(gallery.getFragmentManager().popBackStackImmediate());
        GridView grid = (GridView) camera.getView().findViewById(R.id.gallery_picker_gridview);
        // Camera still lists three items, not six, after its view was rebuilt.
        assertEquals(3, grid.getAdapter().getCount());

        assertTrue(gallery.getFragmentManager().popBackStackImmediate());
        // The second pop leaves no album fragment on the stack.
        assertNull(gallery.getFragmentManager().findFragmentByTag(GalleryContainer.ALBUM_PICKER_TAG));
    }

    @Test
    public void longPressingAnItemOpensItInAViewerWithoutSelectingIt() throws Exception {
        Intent intent = galleryIntent(GalleryContainer.Selector.Images)
                .putExtra(GalleryContainer.EXTRA_ALLOW_MULTIPLE_SELECTION, true);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.gallery_picker_gridview);
        // Three child views: the three images, with no size limit and no videos.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 3);

        // the finger rests on the first item, dog.jpg, past the long-press time, then lifts
        View first = grid.getChildAt(0);
        float x = first.getLeft() + first.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper past the tap timeout plus the long-press timeout, with 100 ms
        // to spare, so the long press fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();

        Intent viewer = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // a content URI that the viewer may read: on a device a file URI leaving the app throws at
        // the manifest's target SDK
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), viewer.getData());
        assertEquals("image/*", viewer.getType());
        // The read grant lets the viewer app open the content URI.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The long press only opened the viewer, so nothing was selected.
        assertTrue(GalleryContainer.selectedItems.isEmpty());
    }

    @Test
    public void addToLocalFilesCopiesTheSelectionIntoPhotos() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // the picked image is a real file on the device
        java.io.File dcim = new java.io.File(c.getCacheDir(), "DCIM/Camera");
        dcim.mkdirs();
        java.io.File picture = new java.io.File(dcim, "dog.jpg");
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        out.write(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        out.close();
        // the desktop has created the internal Photos folder before the gallery is opened
        java.io.File photos = new java.io.File(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations
                .getInternalStoragePath(gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations.InternalStoragePath.Photos));
        // The copy goes into this folder, which must already exist.
        photos.mkdirs();

        Intent intent = new Intent(c, GalleryContainer.class)
                .putExtra(GalleryContainer.EXTRA_SELECTOR, GalleryContainer.Selector.Images)
                .putExtra(GalleryContainer.EXTRA_ACTION_ON_SELECT, GalleryContainer.Action.ADD_TO_LOCAL_FILES);
        final GalleryContainer gallery = Robolectric.buildActivity(GalleryContainer.class, intent).setup().get();
        waitFor(() -> GalleryContainer.galleryListItems.size() == 3);
        // The selected item points at the real file written above, so the copy has bytes to read.
        GalleryContainer.selectedItems.add(new GalleryItem("9", "dog.jpg", 2, picture.getAbsolutePath(), "8", "1700001000000"));

        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.action_picker_finished));
        // The copy finishes off the main thread, so the wait is for the activity to finish.
        waitFor(() -> gallery.isFinishing());
        ShadowActivity shadow = shadowOf(gallery);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ArrayList<GalleryItem> result = shadow.getResultIntent().getParcelableArrayListExtra(GalleryContainer.EXTRA_LIST_CONTENT);
        assertEquals(1, result.size());
        org.json.JSONObject copied = new org.json.JSONObject(result.get(0).metaData);
        assertEquals("image", copied.getString("type"));
        // Metadata gives the copy's path under the Photos folder, and the file must exist there.
        assertEquals("/Photos/dog.jpg", copied.getString("path"));
        assertTrue(new java.io.File(photos, "dog.jpg").exists());
    }
}
