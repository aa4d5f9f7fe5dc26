/*
 * Shows the outgoing items queued in a local database table as a list, and lets the user refresh,
 * send or delete them. onCreate gets the VM execution context, builds a data provider for the
 * storage URI with a column mapper, registers this fragment as its consumer and for live refresh,
 * and subscribes to the event bus. refreshPageContent asks the provider for rows, and the rows
 * come back through dataAvailableFromProvider, which refills the pendingItems list that the
 * adapter draws from. Send and delete are run as action statements on the VM, and deletes first go
 * through a confirmation dialog fragment. onDestroy undoes the bus, live refresh and consumer
 * registrations.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.PendingItemDetailsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.consumers.DataConsumer;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapper;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.mappers.DataMapperFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataBunch;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.DataProviderFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.components.LiveRefreshInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PendingItemsFragment extends ListFragment implements DataConsumer {
    public static final String TAG = "PendingItemsFragment";

    /**
     * Stays null when the factory returns no provider for the URI; every method that uses it
     * checks for null, so the list then stays empty.
     */
    private DataProvider dataProvider;

    private String dbStorageUri = "db:GOCustomDBPrivate/OutgoingQueue";
    /**
     * Only rows whose visibleflag is the string 'true' are listed; the statement is resolved
     * through VariableResolver before each fetch.
     */
    private String dbSelect = "SELECT * from ^!^!^TBLNAME^!^!^  where (visibleflag='true')";
    /**
     * Comma-separated pairs joined by colons, with the same name on both sides of each pair; the
     * adapter and menu listeners read uuid, itemstatus, numofretries, displaylabel and dateadded
     * from the resulting rows.
     */
    private String dataMap = "uuid:uuid,targeturl:targeturl,targetdata:targetdata,dateadded:dateadded,displaylabel:displaylabel,itemtype:itemtype,retryflag:retryflag,itemstatus:itemstatus,visibleflag:visibleflag,queuedreason:queuedreason,numofretries:numofretries";

    protected VirtualMachineExecutionContext vm;

    private LiveRefreshInfo refreshInfo;

    /**
     * The same list object is handed to the adapter, so clearing and refilling it changes what the
     * adapter shows; it must not be reassigned after onCreate.
     */
    private List<ContentValues> pendingItems;
    private PendingItemsAdapter pendingItemsAdapter;

    private View.OnCreateContextMenuListener _contextMenuCreateListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int clickedPosition = itemInfo.position;

            // Menu entries are added only when the long-pressed position falls inside the
            // adapter's rows.
            if (clickedPosition >= 0 && clickedPosition < pendingItemsAdapter.getCount()) {
                menu.setHeaderTitle("Select action");
                // Item ids 1 and 2 are matched by the switch in _contextMenuItemClickListener, so
                // changing one here means changing it there too.
                MenuItem sendItem = menu.add(0, 1, 1, "Send");
                sendItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
                MenuItem deleteItem = menu.add(0, 2, 2, "Delete");
                deleteItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
            }
        }
    };

    private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuitem) {
            // The menu info carries the row position of the long-pressed item, which indexes the
            // adapter's current rows.
            AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
            ContentValues selectedItem = pendingItemsAdapter.getItem(itemInfo.position);

            String actionStatement;
            switch (menuitem.getItemId()) {
                case 1: // Send
                    actionStatement = "glb:sendPendingItem(${DATA:uuid})";
                    // For a row whose uuid is abc, the statement becomes glb:sendPendingItem(abc).
                    actionStatement = StringUtils.replace(actionStatement, "${DATA:uuid}", selectedItem.getAsString("uuid"));
                    vm.executeAction("", actionStatement, null);
                    break;

                case 2: // Delete
                    // Deleting asks for confirmation first; the row's uuid becomes the dialog's
                    // itemId argument.
                    showDialog(selectedItem.getAsString("uuid"));
                    break;
            }

            // Returns true for every item id, so the click is treated as handled even for ids not
            // listed.
            return true;
        }
    };

    public static final PendingItemsFragment newInstance() {
        return new PendingItemsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before registerForLiveUpdatesFromPush, which registers on vm.
        vm = VirtualMachine.getVMExecutionContext();

        // The provider must exist before the live refresh registration, which reads its local
        // storage path, and before any refresh.
        initialiseContentProviders();
        registerForLiveUpdatesFromPush();

        pendingItems = new ArrayList<ContentValues>();
        // The adapter is built before the view exists, so data delivered early still lands in a
        // list the view will later show.
        pendingItemsAdapter = new PendingItemsAdapter(getActivity(), R.layout.native_page_pending_items_list_row, pendingItems);

        setHasOptionsMenu(true);

        // A sticky registration delivers the last sticky event of a subscribed type at once, so an
        // update posted before this fragment existed still triggers a refresh.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps bus events from starting a refresh during teardown.
        EventBus.getDefault().unregister(this);
        if (refreshInfo != null) {
            vm.unRegisterLiveRefreshItem(refreshInfo);
        }
        if (dataProvider != null) {
            dataProvider.unRegisterConsumer(this);
        }
        super.onDestroy();
    }

    public void onEventMainThread(BasicBusEvent event) {
        // Refreshes when the event is tagged for this fragment, or when its args carry action
        // "update" whatever the tag, so an update aimed at another tag refreshes this list too.
        if (TextUtils.equals(event.tag, TAG) || (event.args != null && "update".equals(event.args.get("action")))) {
            refreshPageContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This text appears whenever the adapter has no rows, for example when no row has
        // visibleflag 'true'.
        setEmptyText(getString(R.string.list_pending_items_empty));

        setListAdapter(pendingItemsAdapter);
        // A long press on a row opens the menu built by _contextMenuCreateListener.
        getListView().setOnCreateContextMenuListener(_contextMenuCreateListener);

        refreshPageContent();
        // Redraws with whatever rows are already held, since the fetch started above hands back
        // its rows through dataAvailableFromProvider.
        pendingItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // ContentValues is Parcelable, so the whole row goes to the details screen as one extra
        // under the key as spelled.
        ContentValues pendingItem = (ContentValues) getListView().getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), PendingItemDetailsActivity.class);
        intent.putExtra("pendingItemConentValues", pendingItem);

        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pending_items, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for unknown ids lets other handlers receive the menu item.
        boolean written = true;
        if (item.getItemId() == R.id.menu_pending_items_refresh) {
            refreshPageContent();
        } else if (item.getItemId() == R.id.menu_pending_items_send_all) {
            // 0 is passed in place of a uuid for send-all.
            VirtualMachine.getVMExecutionContext().executeAction("", "glb:sendPendingItem(0)", null);
        } else if (item.getItemId() == R.id.menu_pending_items_delete_all) {
            // "all" is the value AlertDialogFragment checks to choose delete-all over a single
            // delete.
            showDialog("all");
        } else {
            written = false;
        }

        return written;
    }

    @Override
    public void dataAvailableFromProvider(DataProvider provider, DataBunch data) {
        // The fragment may already be detached when rows arrive, leaving no activity for the
        // progress indicator.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        // The list is changed directly and then redrawn by one notifyDataSetChanged call, which
        // also turns the adapter's notify-on-change setting back on.
        pendingItemsAdapter.setNotifyOnChange(false);
        pendingItems.clear();
        // Null data, or data with nothing for insertion, leaves the list empty so the empty text
        // shows.
        if (data != null && data.hasDataForInsertion()) {
            for (ContentValues dataItem: data.getDataForInsertion()) {
                pendingItems.add(dataItem);
            }
        }
        pendingItemsAdapter.notifyDataSetChanged();
    }

    private void initialiseContentProviders() {
        dataProvider = DataProviderFactory.createProvider(null, dbStorageUri);
        if (dataProvider != null) {
            // Uses the same name that registerForLiveUpdatesFromPush passes to LiveRefreshInfo.
            dataProvider.setOwner("CGO.PendingActionsFragment");
            dataProvider.registerConsumer(this);

            // The mapper is built for the same storage URI as the provider, using the dataMap
            // pairs.
            DataMapper datamapper = DataMapperFactory.createMapper(dbStorageUri, dataMap);
            dataProvider.registerMapper(datamapper);
        }
    }

    private void refreshPageContent() {
        if (dataProvider != null) {
            // Resolved against the variables pool on each refresh, so values that change between
            // refreshes are picked up.
            String dbSelectQuery = VariableResolver.getInstance().resolveDbQuery(dbSelect, VariablesPool.getInstance());
            String resolvedextraParameters = null;
            // Extra parameters are resolved only when the provider has them; otherwise null is
            // passed to fetchData.
            if (dataProvider.hasExtraParameters()) {
                resolvedextraParameters = VariableResolver.getInstance().resolveVariables(dataProvider.getExtraParameters(), VariablesPool.getInstance());
            }

            if (getActivity() != null) {
                getActivity().setProgressBarIndeterminateVisibility(true);
            }

            dataProvider.fetchData(dbSelectQuery, resolvedextraParameters, false);
        }
    }

    private void registerForLiveUpdatesFromPush() {
        if (dataProvider != null) {
            String localStoragePath = dataProvider.getLocalStoragePath();
            // Without a local storage path no live refresh is registered, refreshInfo stays null,
            // and onDestroy skips unregistering it.
            if (localStoragePath != null) {
                refreshInfo = new LiveRefreshInfo("CGO.PendingActionsFragment", "CGO.PendingActionsFragment", localStoragePath);
                vm.registerLiveRefreshItem(refreshInfo);
            }
        }
    }

    // Inner class - Adapter Class
    private class PendingItemsAdapter extends ArrayAdapter<ContentValues> {
        private Context _context;
        /**
         * Holds the same list as pendingItems, so getCount and getItem always reflect the latest
         * fetch.
         */
        List<ContentValues> _items;

        public PendingItemsAdapter(Context context, int resource, List<ContentValues> items) {
            super(context, resource, items);
            _context = context;
            _items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // A recycled row is reused as is, and only a missing one is inflated, with no parent.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.native_page_pending_items_list_row, null);
            }

            ContentValues pendingItem = _items.get(position);

            // Sets the image and status text
            ImageView statusIndicator = (ImageView) rowView.findViewById(R.id.pendingItemsStatusIndicator);
            TextView lastKnownStatus = (TextView) rowView.findViewById(R.id.pendingItemLastKnownStatus);
            // Each code picks an icon and text, and codes 1 and 2 also show the retry count; for
            // example status 2 with numofretries 3 shows "Send failed (Retried 3 times)", and any
            // unlisted code such as -2 falls to the unknown branch.
            int status = pendingItem.getAsInteger("itemstatus");

            if (status == -3) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_waiting);
                lastKnownStatus.setText("Waiting for uploads to complete.");
            } else if (status == -1) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_pending);
                lastKnownStatus.setText("Queued...");
            } else if (status == 0) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_running);
                lastKnownStatus.setText("Sending...");
            } else if (status == 1) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_unknown);
                lastKnownStatus.setText(String.format("No connection was available (Retried %d times)", pendingItem.getAsInteger("numofretries")));
            } else if (status == 2) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_error);
                lastKnownStatus.setText(String.format("Send failed (Retried %d times)", pendingItem.getAsInteger("numofretries")));
            } else if (status == 3) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_stall);
                lastKnownStatus.setText("Cancelled.");
            } else if (status == 4) {
                statusIndicator.setImageResource(R.drawable.ic_job_status_pending);
                lastKnownStatus.setText("Uploads completed,ready to execute.");
            } else {
                statusIndicator.setImageResource(R.drawable.ic_job_status_unknown);
                lastKnownStatus.setText("Unknown error.");
            }

            // Sets the item row
            // Decodes the URL-encoded label, so that '%20' becomes ' '
            TextView pendingItemLabel = (TextView) rowView.findViewById(R.id.pendingItemLabel);
            try {
                // URLDecoder also turns '+' into a space, and Java always supports UTF-8, so the
                // fallback that shows the raw label does not run in practice.
                pendingItemLabel.setText(URLDecoder.decode(pendingItem.getAsString("displaylabel"), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                pendingItemLabel.setText(pendingItem.getAsString("displaylabel"));
            }

            TextView lastRetryDate = (TextView) rowView.findViewById(R.id.pendingItemLastRetryTimeDate);
            // dateadded is read as a long and formatted with style 3 of DateTimeFormatter.
            lastRetryDate.setText(DateTimeFormatter.getInstance().formatDateTime(pendingItem.getAsLong("dateadded"), 3));

            return rowView;
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public ContentValues getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable across refreshes that reorder or
            // remove rows.
            return position;
        }
    }

    // Asks for confirmation before deleting one or all pending items
    public void showDialog(String itemId){
        // Shown under the tag "dialog" in the hosting fragment manager.
        DialogFragment newFragment = AlertDialogFragment.newInstance(itemId);
        newFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Static with a no-argument constructor and its state in arguments, so the system can recreate
     * it after a configuration change.
     */
    public static class AlertDialogFragment extends DialogFragment {
        public static AlertDialogFragment newInstance(String pendingItemId) {
            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("itemId", pendingItemId);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Read from the arguments rather than a field, so it survives the dialog being
            // recreated.
            final String itemId = getArguments().getString("itemId");

            String message;
            // "all" asks to delete every pending item; any other value is taken as one item's
            // uuid.
            if (itemId.equals("all")) {
                message = getString(R.string.pending_items_delete_all_dialog);
            } else {
                message = getString(R.string.pending_items_delete_item_dialog);
            }

            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_email_mark_importance_high)
                    .setTitle(R.string.PLEASE_CONFIRM)
                    .setMessage(message)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (itemId.equals("all")) {
                                        // 0 stands for every item here, in the same way as
                                        // send-all in onOptionsItemSelected.
                                        VirtualMachine.getVMExecutionContext().executeAction("", "glb:deletePendingItem(0))", null);
                                    } else {
                                        String actionStatement="glb:deletePendingItem(${DATA:uuid}))";
                                        // For an itemId of abc, the uuid placeholder in the
                                        // statement is replaced with abc.
                                        actionStatement=StringUtils.replace(actionStatement,"${DATA:uuid}", itemId);
                                        VirtualMachine.getVMExecutionContext().executeAction("", actionStatement, null);
                                    }
                                }
                            }
                    )
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel only closes the dialog, with no action sent to the
                                    // VM.
                                    dismiss();
                                }
                            }
                    )
                    .create();

        }
    }
}
