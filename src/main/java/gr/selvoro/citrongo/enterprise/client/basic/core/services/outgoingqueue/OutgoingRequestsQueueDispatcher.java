/*
 * Drives periodic resending of queued outgoing requests. A singleton owns a CountDownTimer that
 * counts 180000 ms in 1000 ms ticks and, when it finishes, posts an empty message to a
 * HandlerThread. On that thread, handleMessage cancels the timer, loads eligible rows, resends
 * them one by one and restarts the timer. resendItems writes each row's status and retry count
 * before posting, then deletes or updates the row based on the response, runs the item's
 * post-action script, refreshes the pending-items UI and clears related upload jobs.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.HttpServer;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.UploadFileManager;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpConnector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingRequestsQueueDispatcher
{	
	/**
	 * 60 * 3 * 1000 = 180000 ms, the wait between the end of one dispatch pass and the start of
	 * the next.
	 */
	private static final int DISPATCHER_RETRY_INTERVAL = 60 * 3 * 1000;
	
	private static OutgoingRequestsQueueDispatcher _instance;
	private DispatcherThread _dispatcherThread;
	/**
	 * volatile because stop clears it on the caller's thread while handleMessage reads it on the
	 * HandlerThread to decide whether to restart the timer.
	 */
	private volatile DispatchCounter _dispatchCounter;
	/**
	 * Holds the last millisUntilFinished from onTick. It keeps that value while the timer is
	 * cancelled and is 0 before the first tick.
	 */
	private long _timeUntilDispatcherFires;
	/**
	 * Reset to false before each post. It becomes true whenever the row is removed, including
	 * after a failure with retries disabled, and that triggers upload job cleanup.
	 */
	static boolean pendingItemWasSentOK;
	
	/**
	 * Resets ReScheduled rows before the timer starts. CountDownTimer delivers its callbacks
	 * through a Handler on the constructing thread's Looper, so the first getInstance call must
	 * come from a Looper thread such as the main thread. If setup throws, fields may stay null,
	 * which is why pause, resume and stop null-check them.
	 */
	private OutgoingRequestsQueueDispatcher()
	{
		try
		{
			OutgoingRequestsQueueDBInteraction.resetQueuedItems();
			_dispatchCounter = new DispatchCounter(DISPATCHER_RETRY_INTERVAL, 1000);
			_dispatchCounter.start();
			
			_dispatcherThread = new DispatcherThread();
			_dispatcherThread.start();
		} 
		catch (Exception e) {}
	}
	
	@SuppressLint("DefaultLocale")
	private ArrayList<OutgoingRequestItemInfo> loadPendingItems()
	{
		// Rows newer than the longer HTTP timeout plus 2000 ms are excluded. For example, if the
		// longer timeout were 30000 ms, anything added in the last 32000 ms waits for a later
		// pass.
		int minimumItemAge = Math.max(HttpConnector.CONNECTION_TIMEOUT, HttpConnector.WAIT_RESPONSE_TIMEOUT) + 2000;
		long maximumTimeStamp;
		
		Calendar timeStamper = GregorianCalendar.getInstance();
		maximumTimeStamp = timeStamper.getTimeInMillis() - minimumItemAge;
		
		// Relies on the numeric order of status codes. Rows at or below OnWire's value are never
		// resent, and neither are rows the user cancelled.
		String sqlSelect = String.format(Locale.ROOT, "select * from OutgoingQueue where (dateadded<%d and itemstatus>%d and itemstatus<>%d)", 
				maximumTimeStamp, 
				OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.OnWire),
				OutgoingRequestItemInfo.translateStatusValue(OutgoingRequestItemInfo.Status.UserCancelled));
		
		ArrayList<OutgoingRequestItemInfo> pendingItems = OutgoingRequestsQueueDBInteraction.retrieveItems(sqlSelect);
		
		return pendingItems;
	}
	
	/**
	 * Requires a length above 1, so the empty string stored for items without a script is skipped
	 * even though it passes the callers' null checks.
	 */
	private void executePostActionJSRunnable(String postActionJSRunnable, String result, boolean success, String errorMsg, int rowsAdded, int rowsDeleted, int rowsChanged)
	{
		if ((postActionJSRunnable != null) && (postActionJSRunnable.length() > 1))
		{
			HttpServer.executePostActionJSRunnable(postActionJSRunnable, result, success, errorMsg, rowsAdded, rowsDeleted, rowsChanged);
		}
	}
	
	/**
	 * Processes items in order on the calling thread. It waits 2000 ms before each item and 1500
	 * ms after each status write, so each item takes at least 3.5 s, or 5 s when a send is
	 * attempted. It returns early once the VM reports shutdown.
	 */
	public void resendItems(ArrayList<OutgoingRequestItemInfo> pendingItems)
	{
		if ((pendingItems == null) || (pendingItems.size() == 0))
			return;
		
		if (VirtualMachine.getVMExecutionContext().isShutingDown())
			return;
		
		for (OutgoingRequestItemInfo item : pendingItems)
		{
			if (VirtualMachine.getVMExecutionContext().isShutingDown())
				return;
			
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e) {}
		
			boolean willTryToSend = true;
			
			// Both branches increment the retry count, so an attempt without connectivity also
			// counts as a retry.
			item.setConnectivity(ConnectivityInfo.hasNetworkConnectivity());
			if (!ConnectivityInfo.hasNetworkConnectivity())
			{
				willTryToSend = false;
				
				item.setStatus(OutgoingRequestItemInfo.Status.FailedDueToNoConnectivity);
				item.incrementNumberOfRetries();
				
				OutgoingRequestsQueueDBInteraction.updateItem(item);
				
				try
				{
					Thread.sleep(1500);
				}
				catch (InterruptedException e) {}
				
				//also send UI refresh broadcast
				VirtualMachine.getVMExecutionContext().notifyForLiveUpdate("db:GOCustomDBPrivate/OutgoingQueue", true);
				Bundle curBundle = new Bundle();
				curBundle.putString("action", "update");
				EventBus.getDefault().post(new BasicBusEvent.Builder().setTag("PendingItemsFragment").setArgs(curBundle).build());
			}
			else
			{			
				// Writing OnWire before the post keeps the row out of loadPendingItems' selection
				// while the request is in flight.
				item.setStatus(OutgoingRequestItemInfo.Status.OnWire);
				//increment number of retries
				item.incrementNumberOfRetries();
				
				OutgoingRequestsQueueDBInteraction.updateItem(item);
				try
				{
					Thread.sleep(1500);
				}
				catch (InterruptedException e) {}
				
				//also send UI refresh broadcast
				VirtualMachine.getVMExecutionContext().notifyForLiveUpdate("db:GOCustomDBPrivate/OutgoingQueue", true);
				Bundle curBundle = new Bundle();
				curBundle.putString("action", "update");
				EventBus.getDefault().post(new BasicBusEvent.Builder().setTag("PendingItemsFragment").setArgs(curBundle).build());
			}
			
		
			if (willTryToSend)
			{
				// Blocking call whose result decides what happens to the row; a null or empty
				// result takes the no-response branch further down.
				String postResult = CitronGoServicesProvider.getInstance().postDataToService(item.getTargetURL(), item.getData());
			
				pendingItemWasSentOK = false;

				if ((postResult != null) && (postResult.length() > 0))
				{
					try
					{
						//only an explicit error response counts as a failure
						JSONObject response = new JSONObject(postResult);
						
						// dmsg is checked first, so a body that has both dmsg and error counts as
						// success.
						if (response.has("dmsg"))
						{
							OutgoingRequestsQueueDBInteraction.deleteItem(item);
							pendingItemWasSentOK = true;
							if (item.getPostActionJSRunnable() != null)
							{
								executePostActionJSRunnable(item.getPostActionJSRunnable(), postResult, true, "", 0, 0, 0);
							}
						}
						else	if (response.has("error"))
						{
							item.setStatus(OutgoingRequestItemInfo.Status.FailedOnServer);
							item.setErrorMessage(response.getString("error"));
							
							// With retries disabled, a server error still removes the row and
							// counts as sent for upload cleanup, but the script is told
							// success=false. Example: {"error":"x"} with retry on gives status
							// FailedOnServer, message x, an updated row, and a script call with
							// success=false and errorMsg x.
							if (!item.shouldRetry()) 
							{
								OutgoingRequestsQueueDBInteraction.deleteItem(item);
								pendingItemWasSentOK = true;
							}
							else
							{
								OutgoingRequestsQueueDBInteraction.updateItem(item);	
							}
														
							if (item.getPostActionJSRunnable() != null)
							{
								executePostActionJSRunnable(item.getPostActionJSRunnable(), postResult, false, response.optString("error", ""), 0, 0, 0);
							}
						}
						else if (response.has("ERROR"))
						{
							// Upper-case ERROR is handled the same way as lower-case error.
							item.setStatus(OutgoingRequestItemInfo.Status.FailedOnServer);
							item.setErrorMessage(response.getString("ERROR"));
				
							if (!item.shouldRetry())
							{
								OutgoingRequestsQueueDBInteraction.deleteItem(item);
								pendingItemWasSentOK = true;
							}
							else
							{
								OutgoingRequestsQueueDBInteraction.updateItem(item);		
							}
							
							if (item.getPostActionJSRunnable() != null)
							{
								executePostActionJSRunnable(item.getPostActionJSRunnable(), postResult, false, response.optString("ERROR", ""), 0, 0, 0);
							}
						}
						else
						{
							// Objects with neither dmsg nor an error key end up here and are
							// handled exactly like dmsg.
							OutgoingRequestsQueueDBInteraction.deleteItem(item);
							pendingItemWasSentOK = true;
											
							if (item.getPostActionJSRunnable() != null)
							{
								executePostActionJSRunnable(item.getPostActionJSRunnable(), postResult, true, "", 0, 0, 0);
							}
						}
					} 
					catch (JSONException e)
					{
						// A body that does not parse as a JSON object is treated as success: the
						// row is deleted and the script runs with success=true.
						OutgoingRequestsQueueDBInteraction.deleteItem(item);
						pendingItemWasSentOK = true;
										
						if (item.getPostActionJSRunnable() != null)
						{
							executePostActionJSRunnable(item.getPostActionJSRunnable(), postResult, true, "", 0, 0, 0);
						}
					}
				}
				else
				{
					// With no response, the row is dropped if retries are off; otherwise it is
					// marked FailedOnServer for a later pass. No post-action script runs on this
					// path.
					if (!item.shouldRetry())
					{
						OutgoingRequestsQueueDBInteraction.deleteItem(item);
						pendingItemWasSentOK = true;
					}
					else
					{
						item.setStatus(OutgoingRequestItemInfo.Status.FailedOnServer);
						OutgoingRequestsQueueDBInteraction.updateItem(item);	
					}
				}
				
				try
				{
					Thread.sleep(1500);
				}
				catch (InterruptedException e) {}
				
				//also send UI refresh broadcast
				VirtualMachine.getVMExecutionContext().notifyForLiveUpdate("db:GOCustomDBPrivate/OutgoingQueue", true);
				Bundle curBundle = new Bundle();
				curBundle.putString("action", "update");
				EventBus.getDefault().post(new BasicBusEvent.Builder().setTag("PendingItemsFragment").setArgs(curBundle).build());
				
				//remove all upload jobs related to the original item
				if (pendingItemWasSentOK)
					UploadFileManager.getInstance().removeJobsFromAction(item.getUUID());
			}
		}
	}
	
	/**
	 * Lazily creates the singleton. The call that creates it also starts the timer and threads, so
	 * that call carries the constructor's Looper requirement.
	 */
	public static OutgoingRequestsQueueDispatcher getInstance()
	{
		if (_instance == null)
			_instance = new OutgoingRequestsQueueDispatcher();
		
		return _instance;
	}
	
	public static boolean hasInstance()
	{
		return (_instance != null);
	}
	
	public long getMillisecondsUntilDispatcherFires()
	{
		return _timeUntilDispatcherFires;
	}

	public void pause()
	{
		if (_dispatchCounter != null)
			_dispatchCounter.cancel();
	}
	
	/**
	 * CountDownTimer.start begins a fresh 180000 ms countdown, so resume does not continue from
	 * where pause left off.
	 */
	public void resume()
	{
		if (_dispatchCounter != null)
			_dispatchCounter.start();
	}
	
	/**
	 * A pass already running in handleMessage sees both the nulled counter and the terminate flag,
	 * so it will not restart the cancelled timer. Clearing _instance lets a later getInstance
	 * build a new dispatcher, and resetQueuedItems runs again on the way out.
	 */
	public void stop()
	{
		if (_dispatchCounter != null)
		{
			_dispatchCounter.cancel();
			_dispatchCounter = null;
		}
		
		if (_dispatcherThread != null)
		{
			_dispatcherThread.terminate();
		}
		
		_instance = null;
		
		OutgoingRequestsQueueDBInteraction.resetQueuedItems();
		
		if (OutgoingRequestsQueue.hasInstance())
			OutgoingRequestsQueue.getInstance().stop();
	}
	
	/**
	 * Owns the HandlerThread whose looper runs handleMessage; the Thread itself only sleeps in
	 * 2000 ms steps until terminate is called.
	 */
	private class DispatcherThread extends Thread implements Handler.Callback
	{
		private Handler _dispatcherHandler;
		private HandlerThread _dispatcherHandlerThread;
		private volatile boolean _shouldTerminate = false;
		
		public DispatcherThread()
		{
			_dispatcherHandlerThread = new HandlerThread("pendingItemsDispatcherThread");
			_dispatcherHandlerThread.start();
			_dispatcherHandler = new Handler(_dispatcherHandlerThread.getLooper(), this);
		}
		
		public Handler getDispatcherHandler()
		{
			return _dispatcherHandler;
		}
		
		/**
		 * Quitting the looper drops dispatch messages not yet handled, while a handleMessage
		 * already running finishes its pass.
		 */
		public void terminate()
		{
			_shouldTerminate = true;
			_dispatcherHandlerThread.quit();
		}
		
		public boolean shouldTerminate()
		{
			return _shouldTerminate;
		}
		
		@Override
        public void run()
		{
			try
			{
				while (!shouldTerminate())
		            sleep(2000);
			}
			catch (Exception e) {}
        }

		/**
		 * Runs on the HandlerThread, so only one pass runs at a time. The timer is cancelled for
		 * the duration and restarted only if it is still the current counter and no termination
		 * was requested.
		 */
		@Override
		public boolean handleMessage(Message message)
		{
			//pause background timer if it is running
			DispatchCounter counter = _dispatchCounter;
			if (counter != null) counter.cancel();
			
			ArrayList<OutgoingRequestItemInfo> pendingItems = loadPendingItems();
			resendItems(pendingItems);
			
			//resume background timer if it was stopped
			if ((counter != null) && (counter == _dispatchCounter) && !shouldTerminate()) counter.start();
			
			return true;
		}
		
	}
	
	/**
	 * onTick and onFinish run on the thread that created the timer; onFinish only hands off to the
	 * HandlerThread, so no network work runs on that thread.
	 */
	private class DispatchCounter extends CountDownTimer
	{

		public DispatchCounter(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long l)
		{
			_timeUntilDispatcherFires = l;//update bookkeeping
		}

		@Override
		public void onFinish()
		{
			//transfer to processing 'thread' (from the UI thread),
			//because this is a long-running job and it does not need to be executed by the main thread
			_dispatcherThread.getDispatcherHandler().sendEmptyMessage(0);
		}
		
	}
}
