/*
 * Gives plugins the page's Activity, sends callback results to a web page by its id through
 * HttpServer, and starts activities whose results are sent to a registered processor.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.plugins.utils;

import android.app.Activity;
import android.content.Intent;

import com.selvoro.plugin.library.model.ActivityResultProcessor;
import com.selvoro.plugin.library.model.IAccessor;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

public class Accessor implements IAccessor {

    private Activity mActivity;
    private String mPageId;

    /**
     * Static, so every Accessor draws from one counter and request codes differ across instances
     * and threads.
     */
    private static final AtomicInteger sRequestCounter = new AtomicInteger();

    public Accessor(Activity activity, String requestId) {
        super();
        mActivity = activity;
        mPageId = requestId;
    }

    @Override
    final public void executeCallback(String data, String jsCallback) {
        try {
            String response = HttpServer.createCallback(jsCallback, data);
            // Posts the built callback to the page without waiting; any exception is printed and
            // not passed back.
            HttpServer.executePostActionCallBackFunctionOnWebViewNoWait(mPageId, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void startActivityForResult(Intent intent, ActivityResultProcessor activityResultProcessor) {
        // The first call gives 101, the next 102, and so on.
        int requestCode = 100 + sRequestCounter.incrementAndGet();
        // The processor is registered before the launch, so the result can be routed to it when it
        // arrives.
        VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(requestCode, activityResultProcessor);
        // Launches from the VM context's Activity, not from mActivity, so the result reaches the
        // host that holds the registration.
        Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
        hostActivity.startActivityForResult(intent, requestCode);
    }
}
