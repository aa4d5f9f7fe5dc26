/*
 * Reports the calling page's width or height in density-independent pixels, depending on whether
 * the action is go.getWidth or go.getHeight. Any other action name gets a generic error.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.util.DisplayMetrics;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.Properties;

import timber.log.Timber;

public class GetDimensionsAction extends Action {

    public GetDimensionsAction(String action) {
        super(action);
    }

    /**
     * Returns the width or height of the caller page in density-independent pixels.
     */
    @Override
    protected Response execute(Properties scope, final String pCallerID, Properties parentScope) throws Exception {

        boolean widthAction = StringUtils.equals("go.getWidth", mAction);
        boolean heightAction = StringUtils.equals("go.getHeight", mAction);

        if (widthAction) {
            return getDimensions(true, pCallerID);
        } else if (heightAction) {
            return getDimensions(false, pCallerID);
        } else {
            return composeResponse(false, composeGenericErrorMessage(mAction));
        }
    }

    /**
     * Finds the page through the caller's scope and fails with "Could not find page" when there is
     * none. The page size is then divided by the display density of the VM context.
     */
    private Response getDimensions(boolean isWidth, String callerID) {

        HTMLHostPage htmlHostPage = ActionManager.getCallerPage(ActionManager.getCallerScope(callerID));
        if (htmlHostPage == null) {
            if (isWidth)
                Timber.d("DimensionManager: go.getWidth Page not found. PageId: " + callerID);
            else
                Timber.d("DimensionManager: go.getHeight Page not found. PageId: " + callerID);
            return composeResponse(false, "Could not find page");
        }

        float lDeviceDimensionDensity;
        float resultDimension;

        Context context = VirtualMachine.getVMExecutionContext().getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();


        // Example: a page 1080 px wide on a display with density 2.625 gives about 411.43; the
        // result stays a float, so fractional values are kept rather than rounded.
        if (isWidth) {
            resultDimension = htmlHostPage.getWidth();
            lDeviceDimensionDensity = resultDimension / dm.density;
            Timber.d("DimensionManager: go.getWidth Width: " + lDeviceDimensionDensity + ". PageId: " + callerID);
        } else {
            resultDimension = htmlHostPage.getHeight();
            lDeviceDimensionDensity = resultDimension / dm.density;
            Timber.d("DimensionManager: go.getHeight Height: " + lDeviceDimensionDensity + ". PageId: " + callerID);
        }

        // The value is returned as the float's decimal text through the data argument, so the
        // script receives a string rather than a number.
        return composeResponse(null, String.valueOf(lDeviceDimensionDensity), true, null);
    }

}
