package com.valrofen.tgv.lib.flow;

import android.os.Handler;
import android.os.Looper;

import com.valrofen.tgv.lib.TGVCommandResult;
import com.valrofen.tgv.lib.TGVInstanceManager;
import com.valrofen.tgv.lib.TGVRuntimeException;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * This class provides access to the native TGV flowing document mode.
 */
public final class TGVFlow {

	private Set<TGVFlowModeInfoListener> flowModeInfoListeners = null;

	private Handler msgQueue;

	private static TGVInstanceManager<TGVFlow> instanceManager = new TGVInstanceManager<TGVFlow>();

	/**
	 * The handler is bound to the main looper, so listener callbacks always run on the main
	 * thread, whatever thread fires the event.
	 */
	private TGVFlow() {
		initFlow();
		msgQueue = new Handler(Looper.getMainLooper());
		flowModeInfoListeners = new CopyOnWriteArraySet<TGVFlowModeInfoListener>();
	}

	/**
	 * Obtain an instance of TGVFlow. Only one instance of
	 * TGVFlow can exist at a time.
	 *
	 * @return Instance of TGVFlow.
	 *
	 * @throws TGVRuntimeException error encountered while getting instance.
	 */
	public static synchronized TGVFlow getInstance() throws TGVRuntimeException {
		// The instance held by the instance manager is reused; a new one is built and registered
		// only when none is held.
		TGVFlow instance = instanceManager.getInstance();

		if( instance == null ) {
			instance = new TGVFlow();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	private static synchronized void removeInstance() {
		instanceManager.removeInstance();
	}

	/**
	 * Add FlowModeInfoListener to receive feedback
	 * about flowing document mode.
	 *
	 * @param l listener to be invoked with flow mode information.
	 *
	 * @return true if added, otherwise false.
	 *
	 * @see TGVFlowModeInfoListener
	 */
	public boolean addFlowModeInfoListener(TGVFlowModeInfoListener l) {
		// The set holds each listener once, so adding a listener twice returns false and that listener is
		// still notified only once.
		return flowModeInfoListeners.add(l);
	}

	/**
	 * Remove registered FlowModeInfoListener.
	 *
	 * @param l listener to remove.
	 *
	 * @return true if removed, otherwise false.
	 *
	 * @see TGVFlowModeInfoListener
	 */
	public boolean removeFlowModeInfoListener(TGVFlowModeInfoListener l) {
		// Returns false when the listener was never registered.
		return flowModeInfoListeners.remove(l);
	}

	/**
	 * Request flow mode change announcement in FlowModeInfoListener.
	 *
	 * @see TGVFlowModeInfoListener
	 *
	 * @return either:
	 *
	 * <ul>
	 *   <li>TGVCommandResult.COMMAND_QUEUED if considered for execution, or</li>
	 *   <li>TGVCommandResult.COMMAND_FAILED if not queued.</li>
	 * </ul>
	 */
	public TGVCommandResult getFlowMode() {
		// This only queues the request; the mode itself arrives later through
		// fireFlowModeInfoEvent to the registered listeners.
		int result = nativeGetFlowMode();

		return ( result == 1 )
				? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Change flowing document mode. Depending on the flowing document code,  this command may or may not have any effect.
	 * Result announced in FlowModeInfoListener.
	 *
	 * @param flowModeCode desired flow mode code.
	 *
	 * @see TGVFlowModeInfoListener
	 *
	 * @return either:
	 *
	 * <ul>
	 *   <li>TGVCommandResult.COMMAND_QUEUED if considered for execution, or</li>
	 *   <li>TGVCommandResult.COMMAND_FAILED if not queued.</li>
	 * </ul>
	 */
	public TGVCommandResult setFlowMode(TGVFlowMode flowModeCode) {
		int result = nativeSetFlowMode(flowModeCode.toInt());

		return ( result == 1 )
				? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Change text size of flowing document. Applies to flowing document mode only. This command
	 * may or may not have any effect, depending on the flowing document. Result is announced in FlowModeInfoListener.
	 *
	 * @param textSizeCode desired text size.
	 *
	 * @see TGVFlowModeInfoListener
	 *
	 * @return either:
	 *
	 * <ul>
	 *   <li>TGVCommandResult.COMMAND_QUEUED if considered for execution, or</li>
	 *   <li>TGVCommandResult.COMMAND_FAILED if not queued.</li>
	 * </ul>
	 */
	public TGVCommandResult setTextSize(TGVFlowModeTextSize textSizeCode) {
		int result = nativeSetTextSize(textSizeCode.toInt());

		return ( result == 1 )
				? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Change text size of flowing document. Applies to flowing document mode only. This command
	 * may or may not have any effect, depending on the flowing document. Result is announced in FlowModeInfoListener.
	 *
	 * @param size text size.
	 *
	 * @see TGVFlowModeInfoListener
	 *
	 * @return either:
	 *
	 * <ul>
	 *   <li>TGVCommandResult.COMMAND_QUEUED if considered for execution, or</li>
	 *   <li>TGVCommandResult.COMMAND_FAILED if not queued.</li>
	 * </ul>
	 */
	public TGVCommandResult setTextSize(int size) {
		// The raw size bypasses TGVFlowModeTextSize and reaches the native call unchecked.
		int result = nativeSetTextSize(size);

		return ( result == 1 )
				? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}


	//
	// Notifications
	//

	/**
	 * Fire flow mode info event.
	 *
	 * @param resultCode result code.
	 * @param flowModeCode flow mode code.
	 */
	void fireFlowModeInfoEvent( int resultCode, int flowModeCode )
	{
		// With no listeners the codes are never looked up, so an unknown code throws only while
		// someone is listening.
		if( !flowModeInfoListeners.isEmpty() ) {
			TGVFlowMode flowMode = TGVFlowModeMap.getInstance().get(flowModeCode);
			TGVFlowResult flowResult = TGVFlowResultMap.getInstance().get(resultCode);

			// Unknown codes throw before anything is posted, so listeners never receive a null
			// mode or result.
			if( flowMode == null ) {
				throw new IllegalArgumentException( "Unknown TGVFlowMode code: " + flowModeCode );
			}
			if( flowResult == null ) {
				throw new IllegalArgumentException( "Unknown TGVFlowResult code: " + resultCode );
			}

			TGVFlowModeInfoEvent flowModeInfoEvent = new TGVFlowModeInfoEvent ( this, flowResult, flowMode );
			notifyFlowModeInfoEvent( flowModeInfoEvent );
		}
	}

	//
	//  notification methods
	//

	private void notifyFlowModeInfoEvent(final TGVFlowModeInfoEvent event) {
		// Each listener gets its own posted runnable; a RuntimeException while posting for one
		// listener does not stop the others.
		for (final TGVFlowModeInfoListener eventsListener : flowModeInfoListeners) {
			try {
				notifyFlowModeInfoEvent(event, eventsListener);
			} catch (RuntimeException ignore) { }
		}
	}

	private void notifyFlowModeInfoEvent(final TGVFlowModeInfoEvent event, final TGVFlowModeInfoListener listener) {
		// The callback runs later on the main looper, so an exception thrown by a listener is not
		// caught by the loop above.
		msgQueue.post(new Runnable() {
			@Override
			public void run() {
				// A result other than these three posts a runnable that calls nothing.
				switch (event.getResult()) {
					case SUCCESS: {
						listener.onSuccess(event);
						break;
					}
					case FAILURE: {
						listener.onFailure(event);
						break;
					}
					case UNSUPPORTED_FILE_TYPE: {
						listener.onUnsupportedFileType(event);
						break;
					}
				}
			}
		});
	}


	//
	// native and private methods
	//
	private native void initFlow();

	private native int nativeGetFlowMode();

	private native int nativeSetFlowMode( int flowModeCode );

	private native int nativeSetTextSize( int textSizeIntCode );


}
