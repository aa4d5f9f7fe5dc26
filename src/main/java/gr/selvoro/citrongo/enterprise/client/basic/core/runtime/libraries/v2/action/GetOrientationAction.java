/*
 * Maps the default display's rotation to a named orientation and returns it as JSON such as
 * {"orientationdata":"portraitup"} in a success response.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.Properties;

import org.json.JSONObject;

public class GetOrientationAction extends Action {


    /**
     * These are compared with Display.getRotation, whose values 0 to 3 are Android's
     * Surface.ROTATION_0, 90, 180 and 270. Here rotation 3 is taken as ORIENTATION_90 and 1 as
     * ORIENTATION_270, so a value of 3 reports "landscaperight".
     */
    private static final int
            ORIENTATION_0 = 0,
            ORIENTATION_90 = 3,
            ORIENTATION_180 = 2,
            ORIENTATION_270 = 1;

    private static final String ORIENTATION_DATA = "orientationdata";

    public GetOrientationAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        return getOrientation(input, callerID);
    }

    private Response getOrientation(Properties input, String callerScope) {
        Display display = ((WindowManager)VirtualMachine.getVMExecutionContext().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenOrientation = display.getRotation();
        JSONObject orientJSON = new JSONObject();
        try {
            switch (screenOrientation) {
                case ORIENTATION_90:
                    orientJSON.put(ORIENTATION_DATA, "landscaperight");
                    break;

                case ORIENTATION_270:
                    orientJSON.put(ORIENTATION_DATA, "landscapeleft");
                    break;

                case ORIENTATION_0:
                // default shares the "portraitup" branch with rotation 0; case ORIENTATION_180
                // after it still matches rotation 2, since case order does not affect matching.
                default:
                    orientJSON.put(ORIENTATION_DATA, "portraitup");
                    break;

                case ORIENTATION_180:

                    orientJSON.put(ORIENTATION_DATA, "portraitdown");
                    break;
            }
        } catch (Exception error) {
            // Any exception raised while filling the JSON object becomes a failure response
            // instead of propagating.
            return composeResponse(false, "An error has occurred on Orientation change ");
        }
        return composeResponse(orientJSON.toString(), null,true, null);
    }
}
