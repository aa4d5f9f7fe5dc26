/*
 * On a long press, asks the user to confirm and then deletes the pressed bookmark and refreshes
 * the fragment's user list. The item is read from the grid's adapter at press time and captured as
 * a final local. The OK handler therefore deletes that exact object even if positions change
 * before the user confirms. Any exception from the refresh is logged and swallowed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.BookmarkItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.webdata.Bookmarks;

import timber.log.Timber;

class DeleteBookmarkListener implements AdapterView.OnItemLongClickListener {
    final BookmarksFragment fragment;

    DeleteBookmarkListener(BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final BookmarkItem item = (BookmarkItem) parent.getItemAtPosition(position);
        AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity(), R.style.Theme_Go_Dialog).create();

        alertDialog.setTitle("Delete bookmark");
        alertDialog.setMessage("Are you sure?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bookmarks.deleteBookmark(item, BookmarksFragment.getAppId(fragment));
                        try {
                            fragment.refreshBookmark();
                        } catch (Exception e) {
                            Timber.d(e, "Error refreshing bookmarks.");
                        }
                    }
                });
        alertDialog.setIcon(R.drawable.ic_action_delete);
        alertDialog.show();

        return false;
    }
}
