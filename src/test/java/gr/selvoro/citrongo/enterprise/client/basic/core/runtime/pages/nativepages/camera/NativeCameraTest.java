/*
 * Opens the camera page from a generated one-page menu and triggers photo and video capture. Each
 * test checks the capture intent sent to the camera app and its content URI, then writes the file
 * the camera would write and delivers the result. It then waits for the app to keep the file in
 * its photos or videos folder with the indexed size. The video test also taps the preview and
 * checks that the app's own player receives the kept file's path.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.camera;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/** Camera: the capture goes to the camera app through a content URI, and the taken photo is kept in "My Files". */
@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest {

    @Before
    public void setUp() throws Exception {
        // A device with its shared storage mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // ... and free space on its data partition (4 KB blocks).
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
        // The menu opens only the camera page; the database has one table with one text column,
        // since iris() needs at least one table.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "CameraNativeApplication_Fb89" }, "D0_0_DB0:x"));
        // The file provider keeps its roots in a static cache; each test has folders of its own.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        // The cache is read as a static field through reflection; clearing it makes the provider
        // rebuild its roots from this test's folders.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Closes the desktop and drops the support's reference to it, so later settles do not
        // touch it.
        NativeTestSupport.finishDesktop();
    }

    @Test
    public void photoIsTakenThroughAContentUriAndKeptInPhotos() throws Exception {
        // Runs the menu item's action as if from the menu page, in place of tapping its cell.
        vm().executeAction("Menu_1_", "cgo:openPage(CameraNativeApplication_Fb89)", null);
        settle();
        CameraPage camera = (CameraPage) vm().getCurrentPage();
        camera.getView().findViewById(R.id.imagecapture).performClick();

        ShadowActivity desktop = Shadows.shadowOf(NativeTestSupport.desktop());
        // Returns null when no activity was started for a result, which the assertion below
        // rejects.
        ShadowActivity.IntentForResult request = desktop.getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The result is matched back by this request code; the photo capture uses 52, the video
        // capture 51.
        assertEquals(52, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("gr.selvoro.citrongo.enterprise.client.fileprovider", output.getAuthority());
        // Without the write grant, the camera app could not write through the content URI.
        assertTrue((request.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // The camera app writes the photo where the URI points (the provider's "capture" root is the
        // app's external files folder), then returns.
        assertEquals("capture", output.getPathSegments().get(0));
        // Resolves the URI's last segment under the app's external files folder, the file the
        // capture should land in.
        File target = new File(NativeTestSupport.desktop().getExternalFilesDir(null), output.getLastPathSegment());
        FileOutputStream out = new FileOutputStream(target);
        // A real 4x4 PNG, so that the file holds valid image bytes.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Kept to compare with the size the indexer records for the copy it keeps.
        final long taken = target.length();
        // Returns RESULT_OK for the request, which is what makes the page move the capture into
        // Photos.
        desktop.receiveResult(request.intent, Activity.RESULT_OK, null);

        final File photos = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Photos));
        // list() is null while the folder does not exist; exactly one file is expected.
        assertTrue("the photo is kept", waitFor(() -> photos.list() != null && photos.list().length == 1));
        File photo = photos.listFiles()[0];
        assertEquals(taken, LocalFileIndexer.getInstance().getFileSize(photo.getAbsolutePath()));
    }

    @Test
    public void videoIsTakenKeptInVideosAndPlayedFromThePreview() throws Exception {
        vm().executeAction("Menu_1_", "cgo:openPage(CameraNativeApplication_Fb89)", null);
        settle();
        CameraPage camera = (CameraPage) vm().getCurrentPage();
        // Free space on the shared storage, which video capture asks 25 MB of.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        camera.getView().findViewById(R.id.videocapture).performClick();

        ShadowActivity desktop = Shadows.shadowOf(NativeTestSupport.desktop());
        ShadowActivity.IntentForResult request = desktop.getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.intent.getAction());
        assertEquals(51, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("gr.selvoro.citrongo.enterprise.client.fileprovider", output.getAuthority());

        // The camera app records into the URI's file, then returns.
        File target = new File(NativeTestSupport.desktop().getExternalFilesDir(null), output.getLastPathSegment());
        // The bytes can be anything; only their count, 3000, is checked later.
        byte[] clip = new byte[3000];
        java.util.Arrays.fill(clip, (byte) 7);
        java.nio.file.Files.write(target.toPath(), clip);
        desktop.receiveResult(request.intent, Activity.RESULT_OK, null);

        final File videos = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Videos));
        final android.view.View overlay = camera.getView().findViewById(R.id.overlayImage);
        // The preview overlay appears once the video is kept, so the folder is read only after
        // that.
        assertTrue("the video is kept", waitFor(() -> overlay.getVisibility() == android.view.View.VISIBLE));
        assertEquals(1, videos.list().length);
        File video = videos.listFiles()[0];
        assertEquals(3000, LocalFileIndexer.getInstance().getFileSize(video.getAbsolutePath()));

        // A tap on the preview plays it in the app's own player.
        camera.getView().findViewById(R.id.imagepreviewbox).performClick();
        final org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        // The lambda can only assign into an array slot, which carries the started intent out of
        // the wait.
        final Intent[] played = new Intent[1];
        assertTrue("the player starts", waitFor(() -> (played[0] = app.getNextStartedActivity()) != null));
        assertEquals(gr.selvoro.citrongo.enterprise.client.basic.core.media.VideoPlayer.class.getName(), played[0].getComponent().getClassName());
        File shown = new File(played[0].getStringExtra("path"));
        // The player's path extra must name the kept 3000-byte file.
        assertEquals(3000, shown.length());
    }
}
