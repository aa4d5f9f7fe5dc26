/*
 * Checks that the native pending-uploads page lists a job held by the upload manager. setUp starts
 * the desktop with an IRIS naming CGO.PendingUploads, and the test writes a small file, queues it,
 * opens the page through the VM and reads the first row of the list's adapter. tearDown empties
 * the upload manager before finishing the desktop, so the next test starts with no queued job.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.uploadview;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pending uploads: the page lists the files the uploader holds. */
@RunWith(RobolectricTestRunner.class)
public class NativeUploadsTest {

    @Before
    public void setUp() throws Exception {
        // CGO.PendingUploads is the one page id passed to the IRIS, and it is the page the test
        // opens later; the second string is passed to NativeTestSupport.iris as it stands.
        NativeTestSupport.startDesktop(NativeTestSupport.iris(new String[] { "CGO.PendingUploads" }, "D0_0_DB0:x"));
    }

    @After
    public void tearDown() {
        UploadFileManager.getInstance().clear();
        NativeTestSupport.finishDesktop();
    }

    @Test
    public void pendingUploadsShowsTheQueuedFile() throws Exception {
        // The file goes under the Documents internal storage path and gets 64 bytes, the same 64
        // that is given to UploadFileJob below.
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), "report.pdf");
        // Without the parent directory, FileOutputStream would throw FileNotFoundException.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        UploadFileManager.getInstance().addJob(new UploadFileJob(file.getAbsolutePath(), 64));

        vm().executeAction("Menu_1_", "cgo:openPage(CGO.PendingUploads)", null);
        // Lets the page opening finish before getCurrentPage is read and cast.
        settle();
        FileUploadProgressPage page = (FileUploadProgressPage) vm().getCurrentPage();
        ListView list = (ListView) page.getView().findViewById(R.id.fileUploadList);
        // Exactly one row is expected, for the one job added above.
        assertEquals(1, list.getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row. The check below only needs the
        // row's name text to contain report.pdf, not to equal it.
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) row.findViewById(R.id.fileNameText)).getText().toString().contains("report.pdf"));
    }
}
