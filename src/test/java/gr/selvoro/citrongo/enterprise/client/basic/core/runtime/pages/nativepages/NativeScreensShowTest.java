/*
 * Seeds the local server's store with one mail folder, one mail, one contact, one task folder and
 * one task, then logs in once before the test. The test walks the desktop's apps through
 * NativeTestSupport's taps and settles. On each screen it renders a PNG with show() and passes
 * chosen text views to readable(). readable() checks the exact text, a non-zero shown size, and a
 * contrast ratio of at least 2 between the view's blended text or hint colour and the nearest
 * opaque colour behind it. home() returns to the menu grid between apps, discarding any open form.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages;

import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.row;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.settle;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.vm;
import static gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.MenuGridPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.contacts.ContactsMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailFolderListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email.EmailsListPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.vcf.VCFFileService;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.MainDesktop;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartProgram;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.StartScreens;
import standin.server.NativeModules;
import standin.server.StandInServer;
import standin.server.StartHandlers;

/**
 * From the start, the contact card, the new contact form, the files list, a vCard opened from it, a mail, a
 * new mail (its fields' hints, then what the user typed), a task and its edit form show what the code put in them,
 * readably against the page (PNGs in target/shown-screens).
 */
@RunWith(standin.server.StandInTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NativeScreensShowTest {

    private StandInServer server;
    private MainDesktop desktop;
    /**
     * show() hands the desktop to this instance, which writes its screenshots under this folder.
     */
    private final StartScreens screens = new StartScreens(new File("target/shown-screens"), false);

    @Before
    public void logIn() throws Exception {
        server = StartHandlers.startStandIn();
        // Exactly one folder row, so the folder list's count after Reload is expected to be 1.
        server.rows(NativeModules.MAIL_FOLDERS).add(row("FolderID", "INBOX", "ParentFolderID", "-1", "FolderName", "Inbox", "UnreadMessages", "1",
                "FolderType", "1", "isPush", "1", "OrderNo", "1", "isinbox", "1", "CanMoveEmail", "1", "UserEmailAddress", "demo@example.org"));
        // The only inbox row; its _BodyHTML is what the mail's WebView is later expected to have
        // been given, and its Subject and _From are read back on the detail page.
        server.rows(NativeModules.INBOX).add(row("Id", "M1", "FolderId", "INBOX", "Subject", "Budget", "_From", "Anna Berg", "_FromEmail", "anna@example.org",
                "_To", "Me", "_ToEmail", "demo@example.org", "_Body", "Numbers attached", "_BodyText", "Numbers attached",
                "_BodyTextSnippet", "Numbers attached", "_BodyHTML", "<p>Numbers attached</p>", "_Read", "0", "HasAttachment", "0",
                "AttachmentsCount", "0", "isInDrafts", "0", "isInSent", "0", "isReplied", "0", "isForwarded", "0", "isMeetingRequest", "0",
                "Importance", "1", "followUpStatus", "0", "FolderType", "1", "MailType", "1", "DateReceived", "{dt}1767225600000"));
        // DisplayName, JobTitle, CompanyName and MobilePhone are the values the contact card and
        // the call view are later expected to show.
        server.rows(NativeModules.CONTACTS).add(row("Id", "C1", "ListLabel", "Anna Berg", "DisplayName", "Anna", "GivenName", "Berg",
                "JobTitle", "Buyer", "CompanyName", "Acme", "EmailAddress1", "anna@example.org", "MobilePhone", "+301234", "GAL", "0", "isSuggested", "0"));
        server.rows(NativeModules.TASK_FOLDERS).add(row("_taskFolderId", "F1", "_taskParentFolderId", "-1", "_taskFolderName", "Tasks"));
        // The task checks below expect _Status, _Priority and _PercentageComplete to show as In
        // progress, High and 50, and expect the two dates to be formatted from these millisecond
        // values.
        server.rows(NativeModules.TASKS).add(row("_Id", "T1", "_FolderId", "F1", "_Subject", "Write report", "_Priority", "2", "_Status", "1",
                "_PercentageComplete", "2", "_IsComplete", "0", "_IsOverdue", "0", "_IsRecurring", "0", "_HasAttachment", "0", "_Owner", "Anna",
                "_BodyText", "Quarterly numbers", "_BodyHTML", "<p>Quarterly numbers</p>", "hasStartDate", "1", "hasDueDate", "1", "hasDateCompleted", "0",
                "_StartDate", "{dt}1767139200000", "_DueDate", "{dt}1767225600000", "_DateCompleted", "{dt}1767225600000"));
        // The cast fails at once if the login ends on anything other than the main desktop.
        desktop = (MainDesktop) StartProgram.run(screens, server.address(), "demo", "demo123");
        // Registers the desktop so that settle() can finish its page slides and tapMenu() can
        // click its options menu.
        NativeTestSupport.use(desktop);
        // A dialog left open by the login would otherwise take the later dialog lookups and taps.
        if (StartScreens.dialog() != null)
            StartScreens.dialog().dismiss();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void screensShowWhatTheyHold() throws Exception {
        tapCell("Contacts");
        ContactsMainPage contacts = (ContactsMainPage) vm().getCurrentPage();
        // Reload fetches from the server off the main thread, so the row count is polled rather
        // than read once.
        NativeTestSupport.tapMenu("Reload");
        assertTrue(waitFor(() -> contacts.getListView().getAdapter().getCount() == 1));
        // Opens row 0 through the list page's own handler; no row view is needed.
        contacts.onListItemClick(contacts.getListView(), null, 0, 0);
        show();
        readable(R.id.contactDetailsName, "Anna");
        readable(R.id.contactDetailsJobTitle, "Buyer");
        readable(R.id.contactDetailsCompanyName, "Acme");
        vm().backPressed(false);
        settle();
        // Long-press on the first laid-out row; the list dialog it opens offers Call, among other
        // actions.
        desktop.openContextMenu(contacts.getListView().getChildAt(0));
        settle();
        NativeTestSupport.tapDialogItem("Call");
        show();
        readable(R.id.contactDetailsProfileImageLabel, "Profile picture");
        // The label is compared only, not checked for readability.
        assertEquals("Mobile phone", ((TextView) vm().getCurrentPage().getView().findViewById(R.id.contactDetailsMobilePhoneLabel)).getText().toString());
        readable(R.id.contactDetailsMobilePhoneNumber, "+301234");
        // A call shows just the phone row; the first email group must not be on screen.
        assertTrue("no email row on a call", !vm().getCurrentPage().getView().findViewById(R.id.contactDetailsFirstEmailGroup).isShown());
        vm().backPressed(false);
        settle();
        NativeTestSupport.tapMenu("New Contact");
        // type() sets the text directly, without key events.
        type(R.id.contactDetailsName, "Ben");
        type(R.id.contactDetailsSurName, "Cole");
        type(R.id.contactDetailsJobTitle, "Clerk");
        show();
        readable(R.id.contactDetailsName, "Ben");
        readable(R.id.contactDetailsSurName, "Cole");
        readable(R.id.contactDetailsJobTitle, "Clerk");
        // The new contact form is left unsaved; home() declines its prompt.
        home();

        File root = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));
        // A folder and a file, so the file list has one entry of each kind to check.
        new File(root, "Reports").mkdirs();
        File card = new File(root, "ann.vcf");
        try (OutputStream out = FileSystemOperations.getOutputStream(card, 0)) {
            out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Smith\r\nN:Smith;Ann;;;\r\n"
                    + "ADR;TYPE=work:;;1 Main St;Munich;Bavaria;80331;Germany\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        }
        // The file is written behind the app's back, so it is registered with its size for the
        // Files list to show it.
        LocalFileIndexer.getInstance().saveFile(card.getAbsolutePath(), card.length());
        tapCell("Files");
        LocalFoldersContentsPage files = (LocalFoldersContentsPage) vm().getCurrentPage();
        show();
        ListView list = files.getListView();
        int at = -1;
        // Only laid-out children are walked, and child i is paired with adapter item i, so this
        // relies on the list showing its first entries from position 0.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.sharedFolderContentHeaderLine);
            if (name.getText().toString().equals("Reports") || name.getText().toString().equals("ann.vcf"))
                readable(name, name.getText().toString());
            if ("ann.vcf".equals(((ContentValues) list.getAdapter().getItem(i)).getAsString("name")))
                at = i;
        }
        // Tapping the vCard's row opens its action dialog, from which Open is chosen.
        files.onListItemClick(list, list.getChildAt(at), at, at);
        settle();
        NativeTestSupport.tapDialogItem("Open");
        Intent started = null;
        // Robolectric records started services without running them; the last recorded start of
        // VCFFileService is kept.
        for (Intent intent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (VCFFileService.class.getName().equals(intent.getComponent().getClassName()))
                started = intent;
        // Runs the service by hand on that intent, which should open the card's contact page.
        Robolectric.buildIntentService(VCFFileService.class, started).create().handleIntent();
        show();
        // FN gives the name, and the ADR street part is what the business address shows.
        readable(R.id.contactDetailsName, "Ann Smith");
        readable(R.id.contactDetailsBusinessAddress, "1 Main St");
        home();

        tapCell("Email");
        EmailFolderListPage folders = (EmailFolderListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue(waitFor(() -> folders.getListView().getAdapter().getCount() == 1));
        // Opens the Inbox folder; the page that follows is the mail list.
        folders.onListItemClick(folders.getListView(), null, 0, 0);
        settle();
        EmailsListPage inbox = (EmailsListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        assertTrue(waitFor(() -> inbox.getListView().getAdapter().getCount() == 1));
        inbox.onListItemClick(inbox.getListView(), null, 0, 0);
        // The body shows only after loading, so its visibility is awaited before the screenshot.
        WebView body = (WebView) vm().getCurrentPage().getView().findViewById(R.id.emailDetailHTMLBody);
        assertTrue(waitFor(() -> body.getVisibility() == View.VISIBLE));
        show();
        readable(R.id.emailDetailsSubject, "Budget");
        readable(R.id.emailDetailsFromValue, "Anna Berg");
        // The date is checked against its own text, so only its readability is tested, not its
        // format.
        readable(R.id.emailDetailsDate, ((TextView) vm().getCurrentPage().getView().findViewById(R.id.emailDetailsDate)).getText().toString());
        // Robolectric's WebView keeps no frame and draws nothing: its measured size is what layout gave it.
        assertTrue(body.isShown() && body.getMeasuredHeight() > 0);
        // The HTML seeded in _BodyHTML must reach the WebView unchanged.
        assertEquals("<p>Numbers attached</p>", Shadows.shadowOf(body).getLastLoadDataWithBaseURL().data);
        vm().backPressed(false);
        settle();
        NativeTestSupport.tapMenu("New email");
        show();
        int[] fields = { R.id.emailComposeToValue, R.id.emailComposeCCValue, R.id.emailComposeBCCValue, R.id.emailComposeSubjectValue };
        String[] hints = { "To", "Cc", "Bcc", "Subject" };
        for (int i = 0; i < fields.length; i++) {
            // An empty expected text makes readable() judge the hint colour rather than the text
            // colour.
            readable(fields[i], "");
            assertEquals(hints[i], String.valueOf(((TextView) vm().getCurrentPage().getView().findViewById(fields[i])).getHint()));
        }
        // To is left empty, so its hint remains on screen in the second shot.
        type(R.id.emailComposeCCValue, "cc@example.org");
        type(R.id.emailComposeBCCValue, "bcc@example.org");
        type(R.id.emailComposeSubjectValue, "Lunch");
        show();
        readable(R.id.emailComposeCCValue, "cc@example.org");
        readable(R.id.emailComposeBCCValue, "bcc@example.org");
        readable(R.id.emailComposeSubjectValue, "Lunch");
        home();

        tapCell("Tasks");
        // Tasks opens on its folder list; the first call opens folder F1.
        reloadAndOpenTheRow();
        // The second call opens the single task from F1's list.
        reloadAndOpenTheRow();
        show();
        DateTimeFormatter dates = DateTimeFormatter.getInstance();
        readable(R.id.taskDetailsSubject, "Write report");
        // The detail page formats dates from the string value with style 1; the edit form below
        // uses the long value with style 3.
        readable(R.id.taskDetailsStartTimeValue, dates.formatDateTime("1767139200000", 1));
        readable(R.id.taskDetailsDueDateValue, dates.formatDateTime("1767225600000", 1));
        readable(R.id.taskStatusValue, "In progress");
        readable(R.id.taskPriorityValue, "High");
        readable(R.id.taskOwnerValue, "Anna");
        readable(R.id.taskDetailsStartTimeLabel, "Start date");
        readable(R.id.taskOwnerLabel, "Owner");
        NativeTestSupport.tapMenu("Edit");
        show();
        readable(R.id.taskCreateSubjectValue, "Write report");
        readable(R.id.taskCreateStartDateText, dates.formatDateTime(1767139200000L, 3));
        readable(R.id.taskCreateDueDateText, dates.formatDateTime(1767225600000L, 3));
        int[] spinners = { R.id.taskCreateStatusSpinner, R.id.taskCreatePrioritySpinner, R.id.taskCreateCompletePercentageSpinner };
        String[] chosen = { "In progress", "High", "50" };
        // A spinner's selected view is the adapter's row for the chosen item, read here as a text
        // view.
        for (int i = 0; i < spinners.length; i++)
            readable((TextView) ((Spinner) vm().getCurrentPage().getView().findViewById(spinners[i])).getSelectedView(), chosen[i]);
        readable(R.id.taskCreateDescriptionValue, "Quarterly numbers");
        readable(R.id.taskCreateStatusLabel, "Status");
        View picker = vm().getCurrentPage().getView().findViewById(R.id.taskCreateDueDatePickerButton);
        // An image button, so only its size and visibility are checked.
        assertTrue("the due date's picker shown", picker.isShown() && picker.getWidth() > 0 && picker.getHeight() > 0);
        home();

        // The network places, with none fetched yet, say the list is empty.
        tapCell("Subscriptions");
        // Files' home lists rows by type; the shared-folders row leads to the subscriptions page
        // that offers Add.
        NativeTestSupport.tapRowOfType("sharedfolders");
        NativeTestSupport.tapMenu("Add");
        vm().getCurrentPage().getView().findViewById(R.id.shortcutBrowseNetwork).performClick();
        show();
        // No network places have been fetched, so the empty view must be the one on screen.
        readable(R.id.networkEmptyView, "No items found");
    }

    /** Reloads the current list page and opens its one row. */
    private static void reloadAndOpenTheRow() {
        NativeListPage page = (NativeListPage) vm().getCurrentPage();
        NativeTestSupport.tapMenu("Reload");
        // Each list page is seeded with one row, so a count of 1 means the reload has finished.
        assertTrue(waitFor(() -> page.getListView().getAdapter().getCount() == 1));
        page.onListItemClick(page.getListView(), null, 0, 0);
        settle();
    }

    /** Taps the desktop's menu cell with that label. */
    private void tapCell(String label) {
        StartScreens.tap(desktop, label);
        settle();
    }

    /** Back to the desktop's menu, leaving a form without saving it. */
    private static void home() {
        // Several backs may be needed, one page at a time, until the menu grid is current.
        while (!(vm().getCurrentPage() instanceof MenuGridPage)) {
            vm().backPressed(false);
            settle();
            // Leaving an edited form asks for confirmation; the negative button leaves without
            // saving.
            if (StartScreens.dialog() instanceof AlertDialog)
                ((AlertDialog) StartScreens.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
        }
    }

    private static void type(int id, String text) {
        ((TextView) vm().getCurrentPage().getView().findViewById(id)).setText(text);
    }

    /**
     * Settles first so that slides and layout are finished before the screenshot is taken.
     */
    private void show() {
        settle();
        screens.show(desktop);
    }

    /**
     * Looks the id up only in the current VM page's view.
     */
    private static void readable(int id, String text) {
        readable((TextView) vm().getCurrentPage().getView().findViewById(id), text);
    }

    /** Shown, of some size, and its text colour (an empty field's hint colour), over what lies behind it, stands out from the page. */
    public static void readable(TextView view, String text) {
        // The view's resource name labels every failure message from this check.
        String name = view.getResources().getResourceEntryName(view.getId());
        assertEquals(name, text, view.getText().toString());
        // A view can be visible yet laid out at zero size; both width and height must be positive.
        assertTrue(name + " shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        // Used when no ancestor has an opaque colour background, for example when the window's
        // background is not a ColorDrawable.
        int back = Color.BLACK;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // Only fully opaque colour drawables stop the walk up the parents; translucent or
            // non-colour backgrounds are skipped, and the walk ends at the first parent that is
            // not a View.
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255) {
                back = ((ColorDrawable) v.getBackground()).getColor();
                break;
            }
        }
        // An empty field shows its hint, so the hint colour is the one a user sees.
        int fore = text.isEmpty() ? view.getCurrentHintTextColor() : view.getCurrentTextColor();
        float alpha = Color.alpha(fore) / 255f;
        // Blends the text colour over the background by its alpha. For example, white at alpha
        // 0x80 (about 0.502) over black gives about rgb(128,128,128).
        int seen = Color.rgb((int) (Color.red(fore) * alpha + Color.red(back) * (1 - alpha)), (int) (Color.green(fore) * alpha + Color.green(back) * (1 - alpha)),
                (int) (Color.blue(fore) * alpha + Color.blue(back) * (1 - alpha)));
        // Contrast ratio from relative luminances. Black on white gives 1.05/0.05 = 21. The grey
        // above on black has a luminance of about 0.216, giving 0.266/0.05, or about 5.3; both
        // pass the bound of 2.
        double seenLuminance = Color.luminance(seen), backLuminance = Color.luminance(back);
        assertTrue(name + " readable: " + Integer.toHexString(fore) + " on " + Integer.toHexString(back),
                (Math.max(seenLuminance, backLuminance) + 0.05) / (Math.min(seenLuminance, backLuminance) + 0.05) >= 2);
    }
}
