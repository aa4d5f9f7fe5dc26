/*
 * Covers two image caches. The first test calls the go.getFile action with cache on and polls
 * until ImageCache holds a disk path for the URL. It checks that the file lies in the disk cache
 * directory and that the server logged one IMAGES request. It then asks again and checks that no
 * second request was made. The second test fills the flexible image view's in-memory ImageCache
 * past the heap limit. It checks that the first image added is gone and the last one is kept.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.Invoker;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.RuntimeVirtualMachineTest;
import standin.server.ServicesModules;
import standin.server.StandInServer;

/** A page's cached image (go.getFile with cache): downloaded once into the disk cache, then served from it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesImageCacheTest {

    /**
     * Null when the test fails before StandInServer.start returns, which tearDown checks.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        RuntimeVirtualMachineTest.finishDesktop();
        if (server != null) server.stop();
    }

    /**
     * Builds the action's input with url, cache set to 1 and callback showLogo, and invokes
     * go.getFile with an empty Properties as the last argument.
     */
    private static void getFile(String url) {
        Properties input = new Properties();
        input.setProperty("url", url);
        input.setProperty("cache", "1");
        input.setProperty("callback", "showLogo");
        Invoker.forAction("go.getFile").invoke(input, "Shop_2_", new Properties());
    }

    @Test
    public void aCachedImageIsDownloadedOnceAndThenServedFromTheDiskCache() throws Exception {
        RuntimeVirtualMachineTest.startDesktop(RuntimeVirtualMachineTest.IRIS);
        server = StandInServer.start();
        ServicesModules.install(server);
        String url = server.baseUrl() + "/images/logo.png";

        getFile(url);
        String cached = null;
        // Polls for up to 60 seconds, running the main looper every 20 ms, until the disk cache
        // has a path for the URL.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && cached == null; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            cached = ImageCache.getInstance().getFilePathFromDiskCache(url);
        }
        assertNotNull(cached);
        File file = new File(cached);
        assertTrue(file.getParentFile().equals(ImageCache.getDiskCacheDir()));
        assertTrue(file.length() > 8);
        // Exactly one IMAGES row shows the download happened once.
        assertEquals(1, server.rows(ServicesModules.IMAGES).size());

        // asked again, the page gets the cached copy; the image host is not asked again
        getFile(url);
        // Waits a fixed three seconds, since no callback is checked. The proof is that the request
        // count stays at one.
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, server.rows(ServicesModules.IMAGES).size());
    }

    @Test
    public void theImagesOfAPageLeaveMemoryOnceTheImagesViewedAfterThemWouldFillIt() {
        gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview.ImageCache cache =
                gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.flexibleimageview.ImageCache.getInstance();
        Bitmap photo = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        String images = FileSystemLocations.getStoreDataDirPath() + "/resources/photos/";
        // count is how many 1000 by 1000 ARGB_8888 bitmaps (4 000 000 bytes each) fit in
        // maxMemory. With a 536 870 912-byte heap that is 134. The loop then adds 135 entries, 0
        // to 134, one more than fits, all pointing at the same bitmap object.
        long count = Runtime.getRuntime().maxMemory() / photo.getByteCount();
        for (long i = 0; i <= count; i++) {
            cache.addImage(images + i + ".png", photo);
        }
        // The first entry added, 0.png, must have been evicted. The last, count.png, must still
        // return the very same bitmap object.
        assertNull(cache.getImage(images + "0.png"));
        assertSame(photo, cache.getImage(images + count + ".png"));
    }
}
