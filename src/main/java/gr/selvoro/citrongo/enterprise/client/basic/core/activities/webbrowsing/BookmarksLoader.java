/*
 * Loads both bookmark lists on a background thread through AsyncTaskLoader, reading the app id and
 * server file name from the fragment through its static accessors. The user bookmarks are fetched
 * first, so a failure that happens later can still return them.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.BookmarkItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.Bookmarks;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import timber.log.Timber;

class BookmarksLoader extends AsyncTaskLoader<SparseArrayCompat<List<BookmarkItem>>> {
    final BookmarksFragment fragment;

    BookmarksLoader(BookmarksFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public SparseArrayCompat<List<BookmarkItem>> loadInBackground() {
        // The capacity of 2 fits the two keys used below.
        SparseArrayCompat<List<BookmarkItem>> bookmarks = new SparseArrayCompat<>(2);
        try {
            bookmarks.put(1,
                    Bookmarks.getUserBookmarks(BookmarksFragment.getAppId(fragment)));
            // Key 0: server bookmarks, key 1: user bookmarks
            if (!TextUtils.isEmpty(BookmarksFragment.getServerBookmarksFile(fragment))) {
                // TextUtils.isEmpty treats both null and "" as empty. With no server file, key 0
                // is simply absent from the result. A non-null result therefore does not guarantee
                // that server bookmarks are present.
                bookmarks.put(0,
                        Bookmarks.getServerBookmarks(BookmarksFragment.getServerBookmarksFile(fragment), BookmarksFragment.getAppId(fragment)));
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Timber.d(e, "Could not get Bookmarks.");
            // A failure before the user bookmarks loaded discards the whole result, and callers
            // get null. A failure on the server bookmarks keeps the user bookmarks.
            if (bookmarks.indexOfKey(1) < 0) {
                bookmarks = null;
            }
        }

        return bookmarks;
    }
}
