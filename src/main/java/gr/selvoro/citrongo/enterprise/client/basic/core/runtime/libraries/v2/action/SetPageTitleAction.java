/*
 * Sets the current page's title from the 'title' input. The change is posted to the Activity's UI
 * thread and success is returned at once, without waiting for it to be applied. A missing title is
 * passed on as null.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

public class SetPageTitleAction extends Action {
    public SetPageTitleAction(String action){
        super(action);
    }

    @Override
    protected Response execute(Properties input,String callerID, Properties extras) throws Exception{
        final String title=input.getProperty("title");
        Activity act = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        act.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                VirtualMachine.getVMExecutionContext().setTitle(title);
            }
        });

        return composeResponse(true,null);
    }
}
