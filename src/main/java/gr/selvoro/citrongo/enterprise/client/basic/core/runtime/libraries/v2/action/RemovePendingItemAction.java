/*
 * Deletes one item from the pending action job queue by its id. A missing id parameter fails at
 * once; otherwise the queue's list is scanned for an item whose id equals the given one.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;

import java.util.Properties;

public class RemovePendingItemAction extends Action {

	public RemovePendingItemAction(String actionName) {
		super(actionName);
	}

	@Override
	protected Response execute(Properties parameters, String callerScope, Properties out) throws Exception {
		final String id = parameters.getProperty("id");
		if (id == null) {
			return composeResponse(false, "Item does not exist in the list.");
		} else {
			return removePendingItem(id);
		}
	}

	// ------------ helper

	private Response removePendingItem(String id) {
		Response response;
		// The method returns right after the first match, so only one item with that id is
		// removed. An id not found in the list gives a failed response.
		for (PendingActionItem item : PendingActionJobQueue.getInstance().list()) {
			if (id.equals(item.getId())) {
				PendingActionJobQueue.getInstance().remove(item);
				response = composeResponse(true, null);
				return response;
			}
		}
		response = composeResponse(false, "No pending item with the specified id found to remove");
		return response;

	}

}
