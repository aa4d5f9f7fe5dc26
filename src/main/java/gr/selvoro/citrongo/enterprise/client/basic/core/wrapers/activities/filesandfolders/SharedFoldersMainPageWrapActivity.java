/*
 * Hosts the shared-folders main page in attachment-selection mode inside an activity and relays
 * its result to the caller. onCreate reads whether single selection was requested, builds and
 * links the page, shows its view, and adds the activity to the global stack that onDestroy removes
 * it from. onActivityResult returns a success and its data and finishes. It also finishes on a
 * cancel, unless the child flagged a back press.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import timber.log.Timber;

public class SharedFoldersMainPageWrapActivity extends NativePageWrapperActivity {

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
            // A cancel whose "backpressed" extra is true only means a child page was left, so this
            // activity stays open.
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
        // Without this extra, single selection stays off.
        boolean useSingleSelectionMode=  callerIntent.getBooleanExtra("usesingleselectionmode",false);
        _nativePage = new SharedFoldersMainPage("attachmentselection", SharedFoldersMainPage.SelectionMode.Attach,null);
        _nativePage.setIsUsedInActivityWrapper(true);
        ((SharedFoldersMainPage)_nativePage).enableSingleSelectionMode(useSingleSelectionMode);
        _nativePage.setWrapperActivityInstance(this);
        try
        {
            _nativePage.createView(this,null, VirtualMachine.getVMExecutionContext());
        }
        catch(Exception ex)
        {
            Timber.w("cannot create the view for the activity");
            // On failure the method returns before setContentView and before hiding the progress
            // indicator.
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
