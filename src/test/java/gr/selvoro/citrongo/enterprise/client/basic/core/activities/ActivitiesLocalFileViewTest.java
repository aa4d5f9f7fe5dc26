/*
 * Follows a private download from its notification tap into LocalFileViewActivity. download()
 * stores a file in the Downloads folder in the app's own format; open() broadcasts the
 * notification's action to SecureFileOpenReceiver, runs the main looper so the receiver acts, and
 * takes the activity it started, checking that its data no longer shows the file name. A plain
 * file is then handed on as ACTION_VIEW with exactly one plain copy outside Downloads. A zip
 * instead opens the local folders page on the desktop and queues UnzipService, which the test runs
 * itself to check the entry lands in a folder beside the archive.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.SecureFileOpenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.zipService.UnzipService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

/** A downloaded private file opened from its notification: the secure receiver hands it, encrypted, to LocalFileViewActivity. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.ConscryptMode(org.robolectric.annotation.ConscryptMode.Mode.OFF) // the files' cipher is the BC one, as on a device
public class ActivitiesLocalFileViewTest {

    private Application app;
    private gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop desktop;

    @Before
    public void desktop() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A running desktop is needed because the zip case shows its page in the desktop's
        // VMScreen.
        desktop = ActivitiesTestSupport.startDesktop().get();
    }

    /** A file in Downloads, stored as the application stores its files. */
    private static File download(String name, byte[] content) throws Exception {
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads), name);
        // Creates the Downloads folder first, since the storage stream writes into it.
        file.getParentFile().mkdirs();
        try (OutputStream out = FileSystemOperations.getOutputStream(file, 0)) {
            out.write(content);
        }
        return file;
    }

    /** What the download notification sends, through the secure receiver, to the activity it starts. */
    private LocalFileViewActivity open(File file, String type) {
        // The action comes from the app's string resource, so it matches whatever action the
        // receiver is declared for.
        Intent tap = new Intent(app, SecureFileOpenReceiver.class).setAction(app.getString(R.string.intent_open_private_file_for_view))
                .setDataAndType(Uri.fromFile(file), type);
        app.sendBroadcast(tap);
        // The broadcast is delivered on the main looper; idling it runs the receiver so the
        // started activity can be read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalFileViewActivity.class.getName(), started.getComponent().getClassName());
        // The path and type travel encrypted.
        assertTrue(!started.getDataString().contains(file.getName()));
        // Only create() is run; the work it posts runs when each test idles the looper.
        return Robolectric.buildActivity(LocalFileViewActivity.class, started).create().get();
    }

    @Test
    public void aPrivateFileIsHandedToAViewerAsAPlainCopy() throws Exception {
        download("agenda.json", "first item".getBytes("UTF-8"));
        LocalFileViewActivity view = open(new File(FileSystemLocations.getInternalStoragePath(
                FileSystemLocations.InternalStoragePath.Downloads), "agenda.json"), "application/json");
        // Runs what onCreate posted, which starts the viewer.
        shadowOf(Looper.getMainLooper()).idle();

        Intent viewer = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertTrue(viewer.getData().toString().endsWith("/agenda.json"));
        // The viewer is given a plain copy of the encrypted file.
        java.util.List<File> copies = new java.util.ArrayList<>();
        // Walks the whole app data folder, the files folder's parent, for files named agenda.json
        // outside a folder ending in Downloads; exactly one match means a single copy was made,
        // and it must hold the plain text.
        java.nio.file.Files.walk(app.getFilesDir().getParentFile().toPath()).forEach(p -> {
            if (p.getFileName().toString().equals("agenda.json") && !p.getParent().toString().endsWith("Downloads")) copies.add(p.toFile());
        });
        assertEquals(1, copies.size());
        assertEquals("first item", new String(java.nio.file.Files.readAllBytes(copies.get(0).toPath()), "UTF-8"));
        // After handing the file on, the activity closes itself.
        assertTrue(view.isFinishing());
    }

    @Test
    public void aZipIsUnzippedAndItsFolderShown() throws Exception {
        // Builds the archive in memory with one entry, plan.txt holding "the plan", then stores it
        // as a download.
        java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("plan.txt"));
            zip.write("the plan".getBytes("UTF-8"));
            zip.closeEntry();
        }
        File archive = download("project.zip", zipped.toByteArray());
        LocalFileViewActivity view = open(archive, "application/zip");
        // The page slides in (nothing draws here, so the slide is run to its end); it unzips once it is in.
        android.view.animation.Animation slide = ((android.widget.ViewFlipper) desktop.findViewById(R.id.VMScreen)).getInAnimation();
        android.view.animation.Transformation transformation = new android.view.animation.Transformation();
        // The first call starts the animation at the current time; the second lands 1000 ms past
        // its duration, so the animation ends and its end callback can run.
        slide.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis(), transformation);
        slide.getTransformation(android.view.animation.AnimationUtils.currentAnimationTimeMillis() + slide.getDuration() + 1000, transformation);
        // Runs what the animation's end posted, which opens the folder page and starts the unzip.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.isFinishing());
        assertTrue(VirtualMachine.getVMExecutionContext().getCurrentPage() instanceof LocalFoldersContentsPage);
        Intent unzip;
        // Other services may be queued before it, so this pops started services until UnzipService
        // comes up; the non-null check fails the test instead of looping forever when it never
        // does.
        do {
            unzip = shadowOf(app).getNextStartedService();
            assertNotNull(unzip);
        } while (!UnzipService.class.getName().equals(unzip.getComponent().getClassName()));
        // handleIntent runs the service's work on the test thread, so the extracted file exists
        // when the next line checks.
        Robolectric.buildIntentService(UnzipService.class, unzip).create().handleIntent();
        // The entry is extracted into a folder named after the archive without ".zip", beside the
        // archive.
        assertTrue(new File(archive.getParentFile(), "project/plan.txt").isFile());
    }
}
