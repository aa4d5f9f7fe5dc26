/*
 * Hosts a folder-contents native page in attachment-selection mode, set up from the launching
 * intent's extras, and relays its result back. onCreate reads the extras and picks the local or
 * shared page depending on whether this instance is the local subclass. It then links the page to
 * this activity, shows its view, and adds the activity to the global stack that onDestroy clears.
 * onActivityResult passes a success and its data through and finishes. It also finishes on a
 * cancel, unless the child flagged a back press.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import timber.log.Timber;

public class SharedFoldersContentsPageWrapActivity extends NativePageWrapperActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(resultCode== Activity.RESULT_OK)
        {
            setResult(Activity.RESULT_OK,data);
            finish();
        }
        else if(resultCode ==Activity.RESULT_CANCELED)
        {
            // A cancel whose "backpressed" extra is true keeps this activity open. A null intent
            // or a missing extra finishes with a cancel.
            boolean backPressed = false;
            if(data!=null)
            {
                if(data.hasExtra("backpressed"))
                    backPressed = data.getBooleanExtra("backpressed",false);
            }
            if(!backPressed)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        GlobalApplicationContext.addCurrentActivityToStack(this);
        Intent callerIntent = getIntent();
        // When an extra is absent, top level defaults to true, local-only to false and single
        // selection to false. The shortcut details may be null.
        boolean isTopLevelFolder = callerIntent.getBooleanExtra("istoplevel",true);
        boolean accessOnlyLocalFolders = callerIntent.getBooleanExtra("accessonlylocal",false);
        boolean useSingleSelectionMode=  callerIntent.getBooleanExtra("usesingleselectionmode",false);
        ContentValues shortcutdetails = (ContentValues)  callerIntent.getParcelableExtra("shortcutdetails");
        // The runtime type decides the page class, which lets LocalFoldersContentsPageWrapActivity
        // reuse this onCreate unchanged.
        if(this instanceof LocalFoldersContentsPageWrapActivity)
        {
            this._nativePage = new LocalFoldersContentsPage("attachmentselection",isTopLevelFolder,accessOnlyLocalFolders, SharedFoldersMainPage.SelectionMode.Attach,null);
            this._nativePage.setIsUsedInActivityWrapper(true);
            this._nativePage.setWrapperActivityInstance(this);
            // The local page receives shortcut details only when they are present, while the
            // shared branch below passes them even when null.
            if(shortcutdetails!=null)
                 ((LocalFoldersContentsPage)_nativePage).setShortcutDetails(shortcutdetails);
            ((SharedFoldersContentsPage)_nativePage).setSingleSelectionMode(useSingleSelectionMode);
        }
        else
        {
            this._nativePage = new SharedFoldersContentsPage("attachmentselection",isTopLevelFolder,accessOnlyLocalFolders, SharedFoldersMainPage.SelectionMode.Attach,null);
            this._nativePage.setIsUsedInActivityWrapper(true);
            this._nativePage.setWrapperActivityInstance(this);
            ((SharedFoldersContentsPage)_nativePage).setShortcutDetails(shortcutdetails);
            ((SharedFoldersContentsPage)_nativePage).setSingleSelectionMode(useSingleSelectionMode);
        }

        try
        {
            _nativePage.createView(this,null, VirtualMachine.getVMExecutionContext());
        }
        catch(Exception ex)
        {
            Timber.w("cannot create the view for the activity");
            // Returning here skips setContentView and the progress-indicator call, leaving the
            // activity open without the page's view.
            return;
        }

        setContentView(_nativePage.getView());
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        GlobalApplicationContext.removeCurrentActivityFromStack(this);
    }
}
