/*
 * Deletes one outgoing-queue record by uuid, or every record when the uuid is "0", and cancels the
 * upload jobs of the deleted records. The script call checks the argument and reads the uuid, then
 * hands the work to a background thread. It returns an empty string at once, without waiting for
 * that thread. After a two-second pause the thread signals a live update for the OutgoingQueue
 * data and posts an update event tagged PendingItemsFragment.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.os.Bundle;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestItemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueueDBInteraction;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

/**
 * Deletes an item (or, with uuid "0", all items) from the pending items flow.
 */
public class RTMGLBDeletePendingItem implements RunTimeMethod {

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // Exactly one argument is allowed. A missing or extra argument is reported as an error in
        // the application page.
        if (params.size() != 1) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:deletePendingItem() expects the uuid of the item");
        }

        // The value is cast to String here, on the calling thread, before any thread is started.
        final String itemUUID = (String) params.get(0).getValue(vm);

        // Threaded work
        Thread asyncDelete = new Thread() {

            @Override
            public void run() {

                // Delete the uuid from the Queue DB
                if (StringUtils.equalsIgnoreCase(itemUUID, "0")) { // Delete all
                    // The records are read before deleteAll, so their uuids are still known
                    // afterwards and their upload jobs can be cancelled.
                    ArrayList<OutgoingRequestItemInfo> itemsToBeDeleted = OutgoingRequestsQueueDBInteraction.retrieveAll();
                    OutgoingRequestsQueueDBInteraction.deleteAll();
                    // Stop all pending transfers of the deleted items
                    if (itemsToBeDeleted == null) {
                        // When no list comes back there is nothing to cancel. This return also
                        // skips the two-second wait and both refresh notifications.
                        return;
                    }
                    for (OutgoingRequestItemInfo item : itemsToBeDeleted) {
                        UploadFileManager.getInstance().removeJobsFromAction(item.getUUID());
                    }
                } else { // single item
                    // In the single-item case, a uuid with no matching record still reaches the
                    // upload cancel and the refresh steps.
                    OutgoingRequestsQueueDBInteraction.deleteItem(itemUUID);
                    // Stop any pending file transfers of this item
                    UploadFileManager.getInstance().removeJobsFromAction(itemUUID);
                }

                // Refresh the outgoing queue views
                try {
                    // An interrupt only shortens the pause. The live update and the event below
                    // are still sent.
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                }
                VirtualMachine.getVMExecutionContext().notifyForLiveUpdate("db:GOCustomDBPrivate/OutgoingQueue", true);

                // Eventbus, to notify fragment
                Bundle curBundle = new Bundle();
                curBundle.putString("event", "update");

                EventBus.getDefault().post(
                        new BasicBusEvent.Builder()
                                .setTag("PendingItemsFragment")
                                .setArgs(curBundle)
                                .build()
                );

            }
        };
        asyncDelete.start();
        // The empty string comes back right away, while the deletion may still be running on the
        // thread.
        return "";
    }

}
