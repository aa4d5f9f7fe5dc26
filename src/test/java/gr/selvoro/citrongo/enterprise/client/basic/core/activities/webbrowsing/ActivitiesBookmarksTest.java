/*
 * Covers the bookmark and history lists of NavigationBrowserActivity. An entry saved with
 * AddBookmark or History.addHistoryLink is listed for the same appid, and clicking its row puts
 * the address in the result intent's "pagename" extra. Before each test, ActivitiesTestSupport
 * starts the desktop with its databases, and navigation builds the browser's intent. Each test
 * saves one entry, opens the navigation screen, idles the main looper so the lists fill, and then
 * reads or clicks row 0.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.History;

/** Bookmarks and history of the secure browser: saved, listed, and opened back in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesBookmarksTest {

    /**
     * Runs before each test with IRIS_WITH_DATABASES, so AddBookmark and History have the
     * desktop's database to write to.
     */
    @Before
    public void desktop() throws Exception {
        // The browser is opened from the desktop, whose VM holds the private database.
        gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.startDesktop(
                gr.selvoro.citrongo.enterprise.client.basic.core.activities.ActivitiesTestSupport.IRIS_WITH_DATABASES);
    }


    /**
     * Server bookmarks are off and the server bookmarks file is empty, so the lists hold only what
     * a test saves. Both tabs and user bookmarks are on, and appid "sb1" selects which browser's
     * entries are shown. A later putExtra with the same name replaces the value, which is how a
     * test switches to another appid.
     */
    private static Intent navigation() {
        return new Intent(RuntimeEnvironment.getApplication(), NavigationBrowserActivity.class)
                .putExtra("serverBookmarksFile", "")
                .putExtra("serverBookmarksAvailable", false)
                .putExtra("historytab", true)
                .putExtra("bookmarksTab", true)
                .putExtra("allowUserBookmarks", true)
                .putExtra("appid", "sb1");
    }

    @Test
    public void aSavedBookmarkIsListedAndOpensItsAddress() {
        // The address to save comes in the intent with the same appid the navigation screen uses;
        // only the name is typed.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddBookmark.class)
                .putExtra("address", "http://intranet.example/home").putExtra("appid", "sb1");
        AddBookmark addBookmark = Robolectric.buildActivity(AddBookmark.class, add).setup().get();
        ((EditText) addBookmark.findViewById(R.id.bookmark_name)).setText("Intranet");
        // Saving sets RESULT_OK on AddBookmark.
        addBookmark.findViewById(R.id.save_bookmark).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(addBookmark).getResultCode());

        NavigationBrowserActivity browser = Robolectric.buildActivity(NavigationBrowserActivity.class, navigation()).setup().get();
        // Lets the screen's list loading finish before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Shows the bookmarks tab before its grid is read.
        browser.findViewById(R.id.my_bookmarks_img).performClick();
        GridView grid = browser.findViewById(R.id.mybookmarks_gridview);
        // Just the bookmark saved above is listed.
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking row 0 finishes the screen and puts the bookmark's address in "pagename".
        grid.performItemClick(null, 0, 0);

        assertTrue(browser.isFinishing());
        assertEquals("http://intranet.example/home", shadowOf(browser).getResultIntent().getStringExtra("pagename"));
    }

    @Test
    public void todaysHistoryIsListedAndOpensItsAddress() {
        // Same appid as navigation, so the link shows in that browser's today list.
        History.addHistoryLink("http://intranet.example/news", "sb1");

        NavigationBrowserActivity browser = Robolectric.buildActivity(NavigationBrowserActivity.class, navigation()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView today = browser.findViewById(R.id.today_listView);
        // The today list is already filled before its tab is chosen; its tab is shown only before
        // the click.
        assertEquals(1, today.getAdapter().getCount());
        browser.findViewById(R.id.today_history_img).performClick();
        today.performItemClick(null, 0, 0);

        // The result intent carries the clicked link's address as "pagename".
        assertEquals("http://intranet.example/news", shadowOf(browser).getResultIntent().getStringExtra("pagename"));
    }

    @Test
    public void aHistoryAddressWithoutSlashesIsListedUnderItsOwnName() {
        // The browser records every finished page, a blank one too; this browser's history holds just that one.
        History.addHistoryLink("about:blank", "sb2");

        // The appid is overridden to sb2, so only the about:blank link is listed.
        NavigationBrowserActivity browser = Robolectric.buildActivity(NavigationBrowserActivity.class,
                navigation().putExtra("appid", "sb2")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        browser.findViewById(R.id.today_history_img).performClick();
        ListView today = browser.findViewById(R.id.today_listView);
        // The row view is built straight from the adapter at position 0, without clicking.
        View row = today.getAdapter().getView(0, null, today);

        // An address with no slashes is shown whole as the page name.
        assertEquals("about:blank", ((TextView) row.findViewById(R.id.page)).getText().toString());
    }
}
