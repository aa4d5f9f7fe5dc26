/*
 * Serializes the current contents of the PendingActionJobQueue singleton into a JSON array string
 * and returns it as a success through composeDataResponse; none of the inputs are read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;

import java.util.Properties;

import org.json.JSONArray;

public class GetPendingItemsAction extends Action {

    public GetPendingItemsAction(String action) {
        super(action);
    }

    @Override
    protected Response execute(Properties input, String callerID, Properties extras) throws Exception {
        JSONArray data = PendingActionJobQueue.getInstance().toJSONArray();
        return composeDataResponse(data.toString(), null, true, null);
    }

}
