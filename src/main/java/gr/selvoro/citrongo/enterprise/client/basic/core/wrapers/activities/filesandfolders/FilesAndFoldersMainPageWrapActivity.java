/*
 * Hosts a files-and-folders native page in attachment-selection mode inside an activity and relays
 * its outcome to the caller. onCreate builds the page, links it to this activity, shows its view,
 * and adds the activity to the global activity stack, which onDestroy undoes. onActivityResult
 * passes a success and its data back and finishes. It also finishes on a cancel, unless the child
 * only went back.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.filesandfolders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.FilesAndFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.SharedFoldersMainPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.wrapers.activities.NativePageWrapperActivity;

import timber.log.Timber;

public class FilesAndFoldersMainPageWrapActivity extends NativePageWrapperActivity {

    public static final int SELECT_ATTACHMENT = 1024;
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
            // A cancel whose "backpressed" extra is true means the user only stepped back from a
            // child page, so this activity stays open. A null intent or a missing extra counts as
            // a real cancel.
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
        // This is requested after super.onCreate but before setContentView, because window
        // features must be set before content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        GlobalApplicationContext.addCurrentActivityToStack(this);
        _nativePage = new FilesAndFoldersMainPage("attachmentselection", SharedFoldersMainPage.SelectionMode.Attach,null);
        _nativePage.setIsUsedInActivityWrapper(true);
        _nativePage.setWrapperActivityInstance(this);
        try
        {
            _nativePage.createView(this,null, VirtualMachine.getVMExecutionContext());
        }
        catch(Exception ex)
        {
            // The method returns before setContentView, so the activity stays open with no page
            // content.
            Timber.w("cannot create the view for the activity");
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
