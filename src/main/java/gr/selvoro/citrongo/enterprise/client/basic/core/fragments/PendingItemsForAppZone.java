/*
 * Lists the items of PendingActionJobQueue's pending list. The user can open an item's details, or
 * delete one item or all of them after a confirmation dialog. The adapter lives in a static field
 * so the nested static AlertDialogFragment can refresh it after removing entries from the queue.
 * Refreshes are also triggered by sticky BasicBusEvent posts on EventBus. Every
 * notifyDataSetChanged rereads the queue's list before redrawing, so the display follows the queue
 * and not a copy. onCreate must build the adapter before onViewCreated attaches it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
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
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.PendingItemDetailsForAppZoneActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * A list of the pending action items in the outgoing queue, with options
 * to delete a single item or all of them.
 */
public class PendingItemsForAppZone extends ListFragment {

    /**
     * Also used as an event tag: a BasicBusEvent carrying this tag makes the list refresh.
     */
    public static final String	TAG	= "PendingItemsFragment";

    /**
     * Static so the nested dialog class can reach it; onCreate replaces it and onDestroy clears it
     * only when it belongs to this fragment's activity.
     */
    private static PendingItemsAdapter	pendingItemsAdapter;


    public static final PendingItemsForAppZone newInstance() {
        return new PendingItemsForAppZone();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pendingItemsAdapter = new PendingItemsAdapter(getActivity(), R.layout.native_page_pending_items_list_row, PendingActionJobQueue.getInstance().getPendingItemList());
        setHasOptionsMenu(true);
        // registerSticky delivers the most recently posted sticky event at once, so a refresh can
        // occur right during onCreate.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Clears the adapter only if it was built for this activity, so an adapter that a newer
        // instance created is kept.
        if (pendingItemsAdapter != null && pendingItemsAdapter.getContext() == getActivity()) {
            pendingItemsAdapter = null;
        }
        super.onDestroy();
    }

    public void onEventMainThread(BasicBusEvent event) {
        // Refreshes when the tag matches TAG or the args hold action "update"; for example, tag
        // "Other" with args {action: "update"} still refreshes.
        if (TextUtils.equals(event.tag, TAG)  || (event.args != null && "update".equals(event.args.get("action")))) {
            // onEventMainThread is already delivered on the main thread, and runOnUiThread runs
            // the Runnable at once when called from that thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pendingItemsAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.list_pending_items_empty));
        setListAdapter(pendingItemsAdapter);
        getListView().setOnCreateContextMenuListener(_contextMenuCreateListener);

        // The queue may have changed since onCreate, and this call rereads its list.
        pendingItemsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Intent pendingItemDetailIntent = new Intent(getActivity(), PendingItemDetailsForAppZoneActivity.class);
        // Reads the queue's list again at the clicked position and passes that item's id as the
        // "pendingItemId" extra.
        pendingItemDetailIntent.putExtra("pendingItemId", PendingActionJobQueue.getInstance().getPendingItemList().get(position).getId());
        startActivity(pendingItemDetailIntent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pending_items_for_app_zone, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delete-all is handled; for other items false is returned so other handlers can
        // process them.
        boolean consumed = false;
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_pending_items_for_app_zone_delete_all) {
            // "all" is the marker that AlertDialogFragment takes to mean every item rather than
            // one id.
            showDialog("all");
            consumed = true;
        }
        return consumed;
    }
    private View.OnCreateContextMenuListener _contextMenuCreateListener		=	new View.OnCreateContextMenuListener()
    {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            AdapterView.AdapterContextMenuInfo	info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int clickedPosition = info.position;
            // A negative position or one at or past the adapter count produces no menu at all.
            if ((clickedPosition < 0) || (clickedPosition >= pendingItemsAdapter.getCount())) return;
            menu.setHeaderTitle("Select action");
            // Group 0, item id 2 and order 2; the click is handled by the item's own listener, not
            // by onContextItemSelected.
            MenuItem deleteItem = menu.add(0, 2, 2, "Delete");
            deleteItem.setOnMenuItemClickListener(_contextMenuItemClickListener);
        }
    };


    private MenuItem.OnMenuItemClickListener _contextMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuitem) {
            // The menu info carries the row position recorded when the context menu was built.
            AdapterView.AdapterContextMenuInfo	info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
            PendingActionItem selectedItem = pendingItemsAdapter.getItem(info.position);
            showDialog(selectedItem.getId());
            return true;
        }
    };

    /**
     * Attaches the confirmation dialog to the child fragment manager under the tag "dialog".
     */
    public void showDialog(String itemId) {
        DialogFragment newFragment = AlertDialogFragment.newInstance(itemId);
        newFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Static nested class; it reaches the list only through the static pendingItemsAdapter field.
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
            // The id arrives through arguments, so it is still available when the dialog is
            // rebuilt from them.
            final String itemId = getArguments().getString("itemId");
            String message;
            if(itemId.equals("all")){
                message = getString(R.string.pending_items_delete_all_dialog);
            } else {
                message = getString(R.string.pending_items_delete_item_dialog);
            }
            return new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_email_mark_importance_high)
                    .setTitle(R.string.PLEASE_CONFIRM)
                    .setMessage(message)
                    .setPositiveButton(R.string.OK,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // After removal from the queue, notifyDataSetChanged reloads
                                    // the queue's list so the deleted rows vanish.
                                    if(itemId.equals("all")){
                                        PendingActionJobQueue.getInstance().removeAll();
                                        pendingItemsAdapter.notifyDataSetChanged();
                                    } else {
                                        PendingActionJobQueue.getInstance().removeById(itemId);
                                        pendingItemsAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                    )
                    .setNegativeButton(R.string.CANCEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dismiss();
                                }
                            }
                    )
                    .create();
        }
    }


    /**
     * Caches a row's child views in the row's tag, so recycled rows skip repeated findViewById
     * lookups.
     */
    static class ViewHolder
    {
        public	ImageView		statusIndicator;
        public	TextView		pendingItemLabel;
        public	TextView		lastRetryDate;
        public	TextView		pendingItemLastKnownStatus;
    }


    /**
     * An inner class, not static, so getView can call the fragment's getString.
     */
    private class PendingItemsAdapter extends ArrayAdapter<PendingActionItem>
    {
        /**
         * Replaced on each notifyDataSetChanged, while ArrayAdapter's own list stays the one given
         * to the constructor; getCount, getItem and getView all read _data for that reason.
         */
        private List<PendingActionItem>		_data;
        private Context										_context;


        public PendingItemsAdapter(Context context, int resource, List<PendingActionItem> data)
        {
            super(context, resource, data);
            _data = data;
            _context = context;
        }

        // get the view for the pending items in the list
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;

            // Inflates and sets up a ViewHolder only when there is no recycled row; a recycled row
            // already carries its holder in the tag.
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                rowView = inflater.inflate(R.layout.native_page_pending_items_list_row, null);

                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.statusIndicator			=	(ImageView)	rowView.findViewById(R.id.pendingItemsStatusIndicator);
                viewHolder.pendingItemLabel  		=	(TextView)	rowView.findViewById(R.id.pendingItemLabel);
                viewHolder.lastRetryDate                =	(TextView)	rowView.findViewById(R.id.pendingItemLastRetryTimeDate);
                viewHolder.pendingItemLastKnownStatus    =   (TextView)  rowView.findViewById(R.id.pendingItemLastKnownStatus);

                // The last-known-status view is always hidden.
                viewHolder.pendingItemLastKnownStatus.setVisibility(View.GONE);
                rowView.setTag(viewHolder);
            }

            // fill data
            PendingActionItem	item		=	_data.get(position);

            ViewHolder	holder	=	(ViewHolder)rowView.getTag();
            // update status image
            switch (item.getStatus())
            {
                case	PendingActionItem.STATUS_WAITING :
                    holder.statusIndicator.setImageResource(R.drawable.ic_job_status_waiting);
                    break;
                case	PendingActionItem.STATUS_RUNNING :
                    holder.statusIndicator.setImageResource(R.drawable.ic_job_status_running);
                    break;
                case	PendingActionItem.STATUS_STALL :
                    holder.statusIndicator.setImageResource(R.drawable.ic_job_status_stall);
                    break;
                case    PendingActionItem.STATUS_WAITING_FOR_DEPENDENCIES :
                    holder.statusIndicator.setImageResource(R.drawable.ic_job_status_waiting);
                    break;
                default:
                    holder.statusIndicator.setImageResource(R.drawable.ic_job_status_error);
                    break;
            }

            // update label
            try {
                // Labels are stored URL-encoded; for example "a%20b+c" is shown as "a b c". If
                // decoding throws, a recycled row keeps the label it showed before.
                holder.pendingItemLabel.setText(URLDecoder.decode(item.getLabel(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // update creation time and retry count
            holder.lastRetryDate.setText(DateTimeFormatter.getInstance().formatDateTime(item.getTimeOfCreation(), 14) + " " + getString(R.string.retry_label) + item.getRetries());

            return rowView;
        }


        @Override
        public int getCount()
        {
            return _data.size();
        }

        @Override
        public PendingActionItem getItem(int position)
        {
            return	_data.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is just the position, so it changes when items ahead of it are removed.
            return position;
        }


        // reload the backing list from the queue before refreshing the ListView
        @Override
        public void notifyDataSetChanged(){
            // _data is reassigned before the super call, so the redraw that follows reads the
            // queue's current list.
            _data = PendingActionJobQueue.getInstance().getPendingItemList();
            super.notifyDataSetChanged();
        }
    }

}
