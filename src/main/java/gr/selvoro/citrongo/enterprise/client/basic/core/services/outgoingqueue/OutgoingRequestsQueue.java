/*
 * Singleton that records outgoing-request changes (add, update, remove) and writes them to the
 * database off the caller's thread. Public methods append a storage token to _storingQueue and
 * send an empty message to a HandlerThread. Each message adds one signal to a second queue, and a
 * low-priority polling thread takes one signal and one token per pass. After each write it fires a
 * live-update notice and an EventBus event. getItem checks tokens not yet written before it reads
 * the database.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class OutgoingRequestsQueue {

	private static OutgoingRequestsQueue _instance;

	/**
	 * Action codes carried by each storage token; updateItemInDatabse dispatches on them.
	 */
	private final int ADD_TO_DB = 1;
	private final int UPDATE_IN_DB = 2;
	private final int REMOVE_FROM_DB = 3;

	/**
	 * Shared by caller threads and the polling thread; every access locks on the queue object
	 * itself.
	 */
	private Queue<OutgoingRequestItemInfoStorageToken> _storingQueue;
	private QueueStorageThread _storingThread;

	private OutgoingRequestsQueue() {
		_storingQueue = new LinkedList<OutgoingRequestsQueue.OutgoingRequestItemInfoStorageToken>();
		_storingThread = new QueueStorageThread();
		_storingThread.setPriority(Thread.MIN_PRIORITY);
		// The polling thread starts here, so a worker is already running before the first item is
		// queued.
		_storingThread.start();
	}

	public synchronized static OutgoingRequestsQueue getInstance() {
		if (_instance == null)
			_instance = new OutgoingRequestsQueue();

		return _instance;
	}

	public synchronized static boolean hasInstance() {
		return (_instance != null);
	}

	public synchronized void add(OutgoingRequestItemInfo requestItem) {
		synchronized (_storingQueue) {
			_storingQueue.add(new OutgoingRequestItemInfoStorageToken(ADD_TO_DB, requestItem));
		}
		// The token is queued before the signal is sent, so a signal never arrives ahead of its
		// token.
		_storingThread.getHandler().sendEmptyMessage(0);
	}

	public synchronized void markSuccessful(OutgoingRequestItemInfo requestItem) {
		synchronized (_storingQueue) {
			_storingQueue.add(new OutgoingRequestItemInfoStorageToken(REMOVE_FROM_DB, requestItem));
		}
		_storingThread.getHandler().sendEmptyMessage(0);
	}

	public synchronized void markFailed(OutgoingRequestItemInfo requestItem, String errorMessage) {
		// The status goes through setStatus, so without recorded connectivity the item is stored
		// as FailedDueToNoConnectivity.
		requestItem.setStatus(OutgoingRequestItemInfo.Status.FailedOnServer);
		if (errorMessage != null) {
			requestItem.setErrorMessage(errorMessage);
		}
		synchronized (_storingQueue) {
			_storingQueue.add(new OutgoingRequestItemInfoStorageToken(UPDATE_IN_DB, requestItem));
		}
		_storingThread.getHandler().sendEmptyMessage(0);
	}

	/**
	 * Reads the database on the caller's thread; an item whose write is still queued is taken
	 * from the queue. Returns null when no row matches.
	 */
	public synchronized OutgoingRequestItemInfo getItem(String uuid) {
		synchronized (_storingQueue) {
			// The scan returns the first queued token with this uuid, which may be an older
			// pending write than one queued after it.
			for (OutgoingRequestItemInfoStorageToken queued : _storingQueue)
				if (queued.getItem() != null && uuid.equals(queued.getItem().getUUID()))
					return queued.getItem();
		}
		String getQueueElementByUUIDQuery = "select * from OutgoingQueue where uuid=%s";

		// sqlEscapeString quotes the uuid, so the %s needs no quotes of its own.
		String executableQuery = String.format(getQueueElementByUUIDQuery, DatabaseUtils.sqlEscapeString(uuid));
		ArrayList<OutgoingRequestItemInfo> pendingItems = OutgoingRequestsQueueDBInteraction.retrieveItems(executableQuery);
		if (pendingItems != null && pendingItems.size() > 0)
			return pendingItems.get(0);
		else
			return null;
	}

	public synchronized void updateItem(OutgoingRequestItemInfo requestItem) {
		synchronized (_storingQueue) {
			_storingQueue.add(new OutgoingRequestItemInfoStorageToken(UPDATE_IN_DB, requestItem));
		}
		_storingThread.getHandler().sendEmptyMessage(0);
	}

	public synchronized void stop() {
		// terminate sets the stop flag and quits the handler looper; the polling loop exits on its
		// next check, after its current sleep.
		_storingThread.terminate();
		_storingQueue.clear();
		_storingQueue = null;
		_instance = null;
	}

	/**
	 * Two threads work together: the HandlerThread's looper runs handleMessage, and this Thread's
	 * run loop performs the database writes.
	 */
	private class QueueStorageThread extends Thread implements Handler.Callback {
		private volatile boolean _shouldTerminate = false;
		private HandlerThread _queueStorageHandlerThread;
		private Handler _queueStorageHandler;
		private Queue<Boolean> _notificationQueue;

		public QueueStorageThread() {
			_queueStorageHandlerThread = new HandlerThread("OutgoingRequestStorageThread");
			_queueStorageHandlerThread.start();
			// getLooper blocks until the HandlerThread has prepared its looper, so the Handler is
			// valid as soon as the constructor returns.
			this._queueStorageHandler = new Handler(_queueStorageHandlerThread.getLooper(), this);
			this._notificationQueue = new LinkedList<Boolean>();
		}

		public Handler getHandler() {
			return _queueStorageHandler;
		}

		public void terminate() {
			_shouldTerminate = true;
			_queueStorageHandlerThread.quit();
		}

		private boolean shouldTerminate() {
			return _shouldTerminate;
		}

		@Override
		public boolean handleMessage(Message msg) {
			// One signal is recorded per message, and run consumes one signal per pass, which
			// keeps signals and tokens one to one.
			synchronized (_notificationQueue) {
				_notificationQueue.add(true);
			}
			return true;
		}

		public void run() {
			// Each pass writes at most one token and then waits about 1.5 s in total (1 s in
			// updateItemInDatabse plus 500 ms here). For example, three queued writes take roughly
			// 4.5 s to drain.
			while (!shouldTerminate()) {
				try {
					boolean itemsFound = false;
					OutgoingRequestItemInfoStorageToken queuedItem = null;
					synchronized (_notificationQueue) {
						if (_notificationQueue.poll() != null)
							itemsFound = true;
					}
					if (itemsFound) {
						synchronized (_storingQueue) {
							if (_storingQueue.size() > 0) {
								queuedItem = _storingQueue.poll();
							}
						}
					}
					if (queuedItem != null) {
						updateItemInDatabse(queuedItem);
						// Dropping the item reference lets the request object be freed even if the
						// token is still referenced somewhere.
						queuedItem.clear();
					}
					sleep(500);
				} catch (Exception ex) {
					// stifle errors...
				}
			}
		}

		private void updateItemInDatabse(OutgoingRequestItemInfoStorageToken queuedItemToken) {
			int action = queuedItemToken.getAction();
			OutgoingRequestItemInfo itemInfo = queuedItemToken.getItem();

			if (action == ADD_TO_DB) {
				OutgoingRequestsQueueDBInteraction.addItem(itemInfo);
			} else {
				if (action == UPDATE_IN_DB) {
					OutgoingRequestsQueueDBInteraction.updateItem(itemInfo);
				} else {
					if (action == REMOVE_FROM_DB) {
						OutgoingRequestsQueueDBInteraction.deleteItem(itemInfo);
					}
				}
			}
			try {
				// This pause runs before listeners are told of the change, and an interrupt only
				// cuts it short.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			// Notifies the VM's live-update listeners for the OutgoingQueue table, then posts an
			// "update" event tagged for PendingItemsFragment.
			VirtualMachine.getVMExecutionContext().notifyForLiveUpdate("db:GOCustomDBPrivate/OutgoingQueue", true);

			Bundle curBundle = new Bundle();
			curBundle.putString("action", "update");
			EventBus bus = EventBus.getDefault();
			bus.post(new BasicBusEvent.Builder().setTag("PendingItemsFragment").setArgs(curBundle).build());

		}
	}

	private class OutgoingRequestItemInfoStorageToken {
		private int _action;
		private OutgoingRequestItemInfo _item;

		public OutgoingRequestItemInfoStorageToken(int action, OutgoingRequestItemInfo item) {
			_action = action;
			_item = item;
		}

		public int getAction() {
			return _action;
		}

		public OutgoingRequestItemInfo getItem() {
			return _item;
		}

		public void clear() {
			_item = null;
		}
	}
}
