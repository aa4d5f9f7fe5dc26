/*
 * Checks how a file or an address leaves the app when no local mail account is set up. Before each
 * test a desktop is started. installMailApp registers a compose activity that accepts plain-text
 * ACTION_SEND, so a send chooser has a target. The file test stores a document in the app's own
 * format, starts ExternalEmailApplication with its path and name, and checks that the chooser's
 * first initial intent streams a readable plain copy, which is deleted once the chooser returns.
 * The address test goes through EmailApplicationChooser and, with no mail app installed, expects
 * the mail_unavailable toast.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.EmailApplicationChooser;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;

/** Without a local mail account, a file or an address goes to an outside mail app through ExternalEmailApplication. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the files' cipher is the BC one, as on a device
public class ActivitiesExternalEmailTest {

    private Application app;
    private MainDesktop desktop;

    @Before
    public void desktop() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets its own desktop, so the activities started below have a running VM
        // context to start from.
        desktop = ActivitiesTestSupport.startDesktop().get();
    }

    /**
     * Adds the component to the shadow package manager and gives it a filter for ACTION_SEND,
     * category DEFAULT and type text/plain, so a query for sending plain text resolves to it; only
     * the file test calls this.
     */
    private void installMailApp() {
        ComponentName mail = new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception on a malformed MIME type; wrapping it in
            // AssertionError fails the test without a throws clause.
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
    }

    @Test
    public void aFileGoesToTheMailAppAsAPlainCopyThatIsRemovedAfterwards() throws Exception {
        installMailApp();
        File file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Documents), "offer.pdf");
        file.getParentFile().mkdirs();
        // Written through the app's storage stream, so the file on disk is in the app's stored
        // form, not the plain text "offer text".
        try (OutputStream out = FileSystemOperations.getOutputStream(file, 0)) {
            out.write("offer text".getBytes("UTF-8"));
        }
        // What the contact details page starts when there is no local mail.
        Intent send = new Intent(desktop, ExternalEmailApplication.class)
                .putExtra("filepath", file.getAbsolutePath()).putExtra("filename", "offer.pdf");
        ExternalEmailApplication external = Robolectric.buildActivity(ExternalEmailApplication.class, send).setup().get();

        // The activity starts the chooser for a result under REQUEST_CODE_FILE; that code is what
        // routes the later result to the cleanup.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(external).getNextStartedActivityForResult();
        assertNotNull(chooser);
        assertEquals(ExternalEmailApplication.REQUEST_CODE_FILE, chooser.requestCode);
        // The send intent travels as the chooser's first initial intent, and its stream extra
        // points at the copy handed to the mail app.
        Parcelable[] targets = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Uri attached = ((Intent) targets[0]).getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = new File(attached.getPath());
        // The copy holds the plain bytes, which shows it was read back through the app's storage
        // before being handed out.
        assertEquals("offer text", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // Returning RESULT_OK for the chooser makes the activity delete the copy and finish.
        shadowOf(external).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
        assertTrue(external.isFinishing());
    }

    @Test
    public void anAddressWithNoMailAppSaysSo() {
        // No mail app is installed in this test, since installMailApp is not called here.
        EmailApplicationChooser.openComposeEmailPage("ann@example.org", desktop, VirtualMachine.getVMExecutionContext());
        Intent started = shadowOf(desktop).getNextStartedActivity();
        assertEquals(ExternalEmailApplication.class.getName(), started.getComponent().getClassName());
        assertEquals("ann@example.org", started.getStringExtra("to"));

        // setup() runs create, start and resume, where the activity finds no app to send with and
        // shows the toast.
        Robolectric.buildActivity(ExternalEmailApplication.class, started).setup();
        assertEquals(app.getString(R.string.mail_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
