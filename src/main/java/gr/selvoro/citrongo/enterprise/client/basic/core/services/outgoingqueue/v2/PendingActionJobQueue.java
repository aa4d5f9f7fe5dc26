package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selvoro.jobqueue.FileJobQueue;
import com.selvoro.jobqueue.Job;
import com.selvoro.jobqueue.JobAdapter;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.PendingActionEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.v2.UploadFileManagerV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A single file-backed queue of pending actions. add and both remove methods keep the
 * "pending_items_badge" count in step with the queue.
 */
public class PendingActionJobQueue extends FileJobQueue<PendingActionItem> {

    public static final String TAG = "PendingActionJobQueue";

    private static final String FILENAME = "job_queue";
    private static PendingActionJobQueue _instance;
    private final Context _context;


    private PendingActionJobQueue(Context context, File queueDirectory, JobAdapter<PendingActionItem> adapter) throws IOException {
        super(queueDirectory, adapter);
        _context = context;
    }

    /**
     * Reacts to connectivity changes. It wakes the service, then posts a sticky PendingActionEvent
     * whose status is 1 for available and 0 for none. PendingActionsService.onEventMainThread
     * reads the same codes.
     */
    private BroadcastReceiver _networkStateReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connManager = (ConnectivityManager) VirtualMachine.getVMExecutionContext().getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                // A connection that is still connecting counts as available.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    int networkType;
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        networkType = PendingActionItem.NETWORK_WIFI;
                    } else {
                        // Any non-wifi type, not only mobile, is treated as NETWORK_CELL.
                        networkType = PendingActionItem.NETWORK_CELL;
                    }
                    Timber.d("StandAlone Pending item: Network receiver received status NETWORK AVAILABLE");
                    startService(true, networkType);
                    EventBus.getDefault().postSticky(new PendingActionEvent(1, networkType));
                } else {
                    Timber.d("StandAlone Pending item: Network receiver received status NO NETWORK");
                    // With no network, the event carries network type 0, which is NETWORK_CELL.
                    EventBus.getDefault().postSticky(new PendingActionEvent(0, 0));
                    stopService();
                }
            }
        }
    };

    /**
     * Registers the PendingActionJobQueue for receiving network status updates.
     */
    public synchronized void registerForNetworkUpdates() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            GlobalApplicationContext.getGlobalApplicationContext().registerReceiver(_networkStateReceiver, filter);
        } catch (Exception e) {
            Timber.d(e, "Could not register for network updates");
        }
    }

    /**
     * Unregisters the PendingActionJobQueue from receiving network status updates.
     */
    public synchronized void unregisterForNetworkUpdates() {
        try {
            GlobalApplicationContext.getGlobalApplicationContext().unregisterReceiver(_networkStateReceiver);
        } catch (Exception e) {
            Timber.d(e, "Could not unregister for network updates");
        }
    }

    /**
     * Sends an intent to the pending action's service. The provided intent
     * wakes the service and initiates the running of posted pending actions.
     */
    public synchronized void startService(boolean hasNetwork, int networkType) {
        Intent startPendingActionService = new Intent(_context, PendingActionsService.class);
        // These extra names must match the keys read in PendingActionsService.onStartCommand.
        startPendingActionService.putExtra("hasNetwork", hasNetwork);
        startPendingActionService.putExtra("networkType", networkType);
        _context.startService(startPendingActionService);
    }

    /**
     * Stops the pending action service
     */
    public synchronized void stopService() {
        _context.stopService(new Intent(_context, PendingActionsService.class));
        // The upload manager is shut down here and restarted by the service's onStartCommand.
        UploadFileManagerV2.getInstance().shutdown();
    }

    /**
     * Adds an item in the queue and increases the pending items's badge by one. Also, this method
     * starts the pending action's service or notifies it about the new item.
     */
    @Override
    public void add(PendingActionItem entry) {
        // The item is stored before the service is woken, so the worker thread can find it at the
        // head.
        super.add(entry);
        Timber.d("StandAlone Pending item: Adding pending item with request url: " + entry.getURL());
        // Only the "wifi" connection type counts as wifi. Every other type falls back to
        // NETWORK_CELL.
        int networkType = PendingActionItem.NETWORK_CELL;
        if (ConnectivityInfo.getConnectionType().equals("wifi")) {
            networkType = PendingActionItem.NETWORK_WIFI;
        }
        // The badge rises once per add. It falls once per remove, so every removal must go through
        // these overrides.
        BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).increaseBadge("pending_items_badge");
        startService(ConnectivityInfo.hasNetworkConnectivity(), networkType);
    }

    /**
     * Calls remove on the parent queue and decreases the badge's pending items's count
     */
    @Override
    public void remove() {
        super.remove();
        BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("pending_items_badge");
        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Head pending item of the queue removed.");
    }

    /**
     * Removes a PendingActionItem from the queue and decreases the badge's pending items's count
     *
     * @param item The item to be removed from the queue
     */
    @Override
    public void remove(PendingActionItem item) {
        super.remove(item);
        BadgeManager.get(GlobalApplicationContext.getGlobalApplicationContext()).decreaseBadge("pending_items_badge");
        Timber.d("StandAlone Pending item (" + Thread.currentThread().getId() + "): Removed pending item with request url: " + item.getURL());
    }

    /**
     * Removes the PendingActionItem that matches the provided id, if any
     */
    public synchronized void removeById(String id) {
        // An unknown id does nothing and leaves the badge unchanged.
        PendingActionItem item = getPendingActionItem(id);
        if (item != null) {
            remove(item);
        }
    }

    /**
     * Removes all the elements of the queue
     */
    public synchronized void removeAll() {
        // Removes from the head one item at a time through remove(), so the badge drops once per
        // item.
        while (!list().isEmpty()) {
            remove();
        }
    }

    /**
     * Returns a PendingActionItem that matches the provided id. If no object is found, null is returned.
     */
    public PendingActionItem getPendingActionItem(String id) {
        Job job = getJob(id);
        if (job != null) {
            job = (PendingActionItem) job;
        } else {
            job = null;
        }
        return (PendingActionItem) job;
    }

    /**
     * Returns the only instance of this class
     */
    public static synchronized PendingActionJobQueue getInstance() {
        // The instance is created once, on the first call. An IOException from the constructor
        // becomes a RuntimeException.
        Context context = GlobalApplicationContext.getGlobalApplicationContext();
        File queueFile = new File(FileSystemLocations.getPendingActionFolderPath(), FILENAME);
        if (_instance == null) {
            try {
                _instance = new PendingActionJobQueue(context, queueFile, new PendingItemJobAdapter(new Gson()));
            } catch (IOException e) {
                throw new RuntimeException("Could not create queue.");
            }
        }
        // Runs on every call, not only at creation, so a deleted queue file is recreated. Creation
        // errors are ignored and printed only in debug builds.
        if (!queueFile.exists()) {
            try {
                queueFile.getParentFile().mkdirs();
                queueFile.createNewFile();
            } catch (Exception e) {
                if (CompilationConfiguration.isDebugBuild()) {
                    e.printStackTrace();
                }
            }
        }
        return _instance;
    }

    /**
     * Converts all the items of the pending items queue into a JSON array. The returned
     * value is the JSONArray object
     */
    public synchronized JSONArray toJSONArray() throws Exception {

        // Uses the same keys as PendingActionItem.toJSONObject. Unlike that method, JSON errors
        // propagate to the caller here.
        JSONArray pendingItemsJArray = new JSONArray();
        List<PendingActionItem> QUEUE = list();
        for (PendingActionItem pendingActionItem : QUEUE) {
            JSONObject itemJObject = new JSONObject();
            itemJObject.put("id", pendingActionItem.getId());
            itemJObject.put("status", pendingActionItem.getStatusString());
            itemJObject.put("dateAdded", pendingActionItem.getTimeOfCreation());
            itemJObject.put("dateLastRun", pendingActionItem.getLastRun());
            itemJObject.put("attempts", pendingActionItem.getRetries());
            itemJObject.put("description", pendingActionItem.getLabel());
            pendingItemsJArray.put(itemJObject);
        }
        return pendingItemsJArray;
    }

    /**
     * Returns all the items in the pending item queue
     */
    public synchronized List<PendingActionItem> getPendingItemList() {
        return list();
    }

    /**
     * Returns true if every job of the queue is either stalled or not able to run
     * in the provided network. Otherwise returns false
     */
    public synchronized boolean areAllJobsStalledOrNotInRequiredNetwork(int networkType) {
        // An empty queue returns true. A queue holding only a wifi-only waiting item also returns
        // true for NETWORK_CELL, which makes the service stop.
        List<PendingActionItem> QUEUE = list();
        for (PendingActionItem pendingActionItem : QUEUE) {
            if (pendingActionItem.getStatus() != PendingActionItem.STATUS_STALL &&
                    pendingActionItem.shouldRunOnNetwork(networkType)) {
                return false;
            }
        }
        return true;
    }
}
