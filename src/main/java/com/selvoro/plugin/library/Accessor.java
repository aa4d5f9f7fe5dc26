package com.selvoro.plugin.library;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.selvoro.plugin.library.model.ActivityResultProcessor;
import com.selvoro.plugin.library.model.IAccessor;
import com.selvoro.plugin.library.util.GoPluginLinker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Generic Accessor class.
 */
public class Accessor implements IAccessor {

    // Shared counter so that pending requests get distinct request codes
    private static final AtomicInteger REQUEST_CODE_COUNTER = new AtomicInteger();

    // The activity instance that will execute javascript callbacks
    private Activity mActivity;

    // Id of the web page from where the call is initiated, used to match a page in application with the web engine
    protected String mPageId;

    public Accessor(Activity activity, String pageId) {
        this.mActivity = activity;
        this.mPageId = pageId;
    }

    @Override
    public void startActivityForResult(Intent intent, ActivityResultProcessor processor) {
        GoPluginRuntime activity = (GoPluginRuntime) GoPluginLinker.getInstance().getActivity();
        int requestCode = REQUEST_CODE_COUNTER.incrementAndGet();
        activity.registerActivityResultProcessor(requestCode, processor);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Executes the javascript code to send data to callback function that will handle call result.
     * <p/>
     * If the callback is defined with place holder #result#, that is replaced with the data parameter
     * and the result is send back to javascript component.
     *
     * @param data     the data result to be send back to javascript component
     *                 send as the only argument of the callback function. Elements like " ' inside
     *                 it has to be properly escaped
     * @param callback the js callback that will be executed for parsing the result
     */
    @Override
    public void executeCallback(String data, String callback) {
        GoPluginRuntime goPluginRuntime = (GoPluginRuntime) mActivity;
        try {
            if (callback.contains("#result#")) {
                String callBackwithData = callback.replace("#result#", data);
                goPluginRuntime.executePostActionCallBack(mPageId, callBackwithData);
            } else {
                StringBuilder callBackWithDataBuilder = new StringBuilder("(");
                callBackWithDataBuilder.append(callback);
                callBackWithDataBuilder.append(")");
                callBackWithDataBuilder.append("('");
                if (data != null) {
                    callBackWithDataBuilder.append(data.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
                }
                callBackWithDataBuilder.append("');");
                goPluginRuntime.executePostActionCallBack(mPageId, callBackWithDataBuilder.toString());
            }
        } catch (Exception e) {
            Log.e("Accessor", "Execute Callback failed");
        }
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }
}
