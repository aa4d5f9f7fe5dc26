/*
 * Mirror of the user toggle. A click flips the server checkbox, shows or hides the server
 * container to match, and sets the user checkbox to the opposite state. For example, if server was
 * checked, one click hides the server container and checks the user box. The user container is
 * then visible only if user bookmarks are allowed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.webbrowsing;

import android.view.View;

class ServerBookmarksToggleListener implements View.OnClickListener {
    final BookmarksFragment fragment;

    ServerBookmarksToggleListener(BookmarksFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        BookmarksFragment.getServerCheckBox(fragment).toggle();
        BookmarksFragment.getServerContainer(fragment).setVisibility(BookmarksFragment.getServerCheckBox(fragment).isChecked() ? View.VISIBLE : View.GONE);
        BookmarksFragment.getMyCheckBox(fragment).setChecked(!BookmarksFragment.getServerCheckBox(fragment).isChecked());
        BookmarksFragment.getMyContainer(fragment).setVisibility((!BookmarksFragment.isAllowUserBookmarks(fragment) || !BookmarksFragment.getMyCheckBox(fragment).isChecked()) ? View.GONE : View.VISIBLE);
    }
}
