/*
 * Clicking flips the user-bookmarks checkbox and sets the server checkbox to the opposite state,
 * so only one section is selected at a time. The user container is shown only when its box is
 * checked and user bookmarks are allowed. For example, with user bookmarks not allowed, a click
 * leaves the user container hidden even when its box becomes checked.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.view.View;

class MyBookmarksToggleListener implements View.OnClickListener {
    final BookmarksFragment fragment;

    MyBookmarksToggleListener(BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        BookmarksFragment.getMyCheckBox(fragment).toggle();
        BookmarksFragment.getMyContainer(fragment).setVisibility((!BookmarksFragment.isAllowUserBookmarks(fragment) || !BookmarksFragment.getMyCheckBox(fragment).isChecked()) ? View.GONE : View.VISIBLE);
        BookmarksFragment.getServerCheckBox(fragment).setChecked(!BookmarksFragment.getMyCheckBox(fragment).isChecked());
        BookmarksFragment.getServerContainer(fragment).setVisibility(BookmarksFragment.getServerCheckBox(fragment).isChecked() ? View.VISIBLE : View.GONE);
    }
}
