/*
 * Marks one outgoing-queue record by uuid, or every record when the uuid is "0", as ReScheduled
 * and hands the records to the queue dispatcher to resend. It acts only when the dispatcher's next
 * automatic run is at least 1200 ms away; otherwise it returns without doing anything. When it
 * acts, it pauses the dispatcher and does the database work on a background thread. That thread
 * refreshes the queue views, and a finally block resumes the dispatcher. The call always returns
 * an empty string without waiting.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.database.DatabaseUtils;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.OutgoingRequestsQueueDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.ArrayList;

/**
 * Retries to send an item (or, with uuid "0", all items) from the pending items flow.
 */
public class RTMGLBSendPendingItem implements RunTimeMethod {

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // The argument count is checked before the dispatcher test, so a wrong count fails even
        // when no resend would happen.
        if (params.size() != 1) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:sendPendingItem() expects the uuid of the item");
        }

        // Only resend when the queue dispatcher is not about to fire on its own
        if (OutgoingRequestsQueueDispatcher.getInstance().getMillisecondsUntilDispatcherFires() >= 1200L) {
            // The dispatcher is paused on the calling thread, before the worker starts. The worker
            // resumes it in its finally block, even if the database work throws.
            OutgoingRequestsQueueDispatcher.getInstance().pause();
            // The argument is evaluated only when the resend goes ahead.
            final String itemUUID = (String) params.get(0).getValue(vm);

            // Threaded work
            Thread asyncDelete = new Thread() {

                @Override
                public void run() {
                    try {

                    // Mark the uuid as needing to be resent
                    if (StringUtils.equalsIgnoreCase(itemUUID, "0")) { // ReSend all
                        // The status is written to the database before the records are read back,
                        // so the items passed to resendItems already carry ReScheduled.
                        OutgoingRequestsQueueDBInteraction.quickChangeStatusAll(OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.ReScheduled));
                        String sqlSelect = "select * from OutgoingQueue";
                        ArrayList<OutgoingRequestItemInfo> pendingItems = OutgoingRequestsQueueDBInteraction.retrieveItems(sqlSelect);
                        OutgoingRequestsQueueDispatcher.getInstance().resendItems(pendingItems);
                    } else { // single item version
                        OutgoingRequestsQueueDBInteraction.quickChangeStatus(itemUUID, OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.ReScheduled));
                        // sqlEscapeString wraps the uuid in single quotes and doubles any embedded
                        // quote, so abc becomes where uuid='abc'.
                        String sqlSelect = String.format("select * from OutgoingQueue  where uuid=%s", DatabaseUtils.sqlEscapeString(itemUUID));
                        ArrayList<OutgoingRequestItemInfo> pendingItems = OutgoingRequestsQueueDBInteraction.retrieveItems(sqlSelect);
                        OutgoingRequestsQueueDispatcher.getInstance().resendItems(pendingItems);
                    }

                    try {
                        // An interrupt only shortens the wait before the views are refreshed.
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                    }

                    // Runs after resendItems has been handed the records, so the refreshed views
                    // show their new status.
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

                    } finally {
                    // Resume the queue dispatcher
                    OutgoingRequestsQueueDispatcher.getInstance().resume();
                    }


                }
            };
            asyncDelete.start();
        }
        return "";
    }

}
