/*
 * Hosts a native page inside its own activity and relays the activity's lifecycle, back key and
 * options menu to the page held in _nativePage. Subclasses must assign _nativePage in onCreate,
 * because onStart, onRestart, onDestroy, onBackPressed and the menu callbacks dereference it
 * directly. Alongside the page calls, it reports pause and resume to GlobalApplicationContext and
 * feeds user interaction to InactivityGuard. It also clears the clipboard through
 * ClipboardSecurity when the activity pauses, stops or is destroyed, and restores it on resume.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.CompiledAction;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.NativeApplicationPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;

public class NativePageWrapperActivity extends BaseSherlockActivity {

    protected NativeApplicationPage _nativePage;

    public void showProgressBar() {
        setProgressBarIndeterminateVisibility(true);
    }

    public void hideProgressBar() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        _nativePage.onLoadFinished();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        _nativePage.onReturnToPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _nativePage.cleanUpIfPossible();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    public void onBackPressed() {
        // The page gets the key first; the activity's default handling runs only when backPressed
        // returns false.
        if (!_nativePage.backPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        InactivityGuard.getInstance().userInteracted();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalApplicationContext.activityPaused();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplicationContext.activityResumed();
        // Counterpart of the clears in onPause and onStop.
        ClipboardSecurity.getInstance().restoreClipBoardText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean bRes = false;

        if (_nativePage.getOptionsMenu() != null) {
            for (OptionsMenuItem menuItem : _nativePage.getOptionsMenu().getMenuItems()) {
                // Each item keeps the page's own id and order, so onOptionsItemSelected can map
                // the selection back through getItemId.
                MenuItem item = menu.add(Menu.NONE, menuItem.getId(), menuItem.getOrder(), menuItem.getTitle());

                // A resource id of 0 means none, so a bundled resource wins over an image file
                // path, and an item with neither gets no icon.
                if (menuItem.getImageResourceId() != 0) {
                    item.setIcon(menuItem.getImageResourceId());
                } else if (menuItem.getImageSource() != null) {
                    item.setIcon(Drawable.createFromPath(menuItem.getImageSource()));
                }

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }

            // Returning true makes the menu show; a page without an options menu returns false and
            // no menu is displayed.
            bRes = true;
        }

        return bRes;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRes = false;
        if (_nativePage.getOptionsMenu() != null) {
            // When the id maps to no action, false is returned so the default handling can take
            // the item.
            String itemAction = _nativePage.getOptionsMenu().getMeuItemAction(item.getItemId());

            if (itemAction != null) {
                CompiledAction resolvedAction = _nativePage.resolveAction(itemAction);
                // The page compiles the action string, and it runs in the shared VM execution
                // context.
                VirtualMachine.getVMExecutionContext().executeAction(resolvedAction);
                bRes = true;
            }
        }
        return bRes;
    }

}
