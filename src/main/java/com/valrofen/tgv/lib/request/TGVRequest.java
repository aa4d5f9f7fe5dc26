/*
 * Carries requests raised on the native side to app listeners and carries their answers back. Each
 * package-private fire method wraps an int request handle in a TGVUserRequest and builds a typed
 * event. When at least one listener is registered, it posts one Runnable per listener to a
 * main-thread Handler, which picks the callback from the event's runtime type. A listener's answer
 * goes back through the matching public notify method, which passes the handle, a result code and
 * any string answer to a native call. One instance is kept in a static TGVInstanceManager and
 * handed out by getInstance.
 */
package com.valrofen.tgv.lib.request;

import android.os.Handler;
import android.os.Looper;

import com.valrofen.tgv.lib.TGVInstanceManager;
import com.valrofen.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class TGVRequest {

	/**
	 * Copy-on-write set: each listener is held once, and the loop in notifyRequestEvent walks a
	 * snapshot, so adding or removing listeners from any thread, even in the middle of a
	 * notification, never breaks the iteration.
	 */
	private Set<TGVRequestEventListener> requestEventListeners = null;

	/**
	 * Bound to the main looper, so every listener callback runs later on the main thread and never
	 * inside the fire call that produced the event.
	 */
	private Handler msgQueue;

	/**
	 * Static and shared by all callers; getInstance reads it first and builds a TGVRequest only
	 * when it holds none.
	 */
	private static TGVInstanceManager<TGVRequest> instanceManager = new TGVInstanceManager<TGVRequest>();

	private TGVRequest() {
		// initRequest runs before the handler and the listener set exist, so any fire method
		// reached during it would hit a null listener set.
		initRequest();
		msgQueue = new Handler(Looper.getMainLooper());
		requestEventListeners = new CopyOnWriteArraySet<TGVRequestEventListener>();
	}

	/**
	 * Obtain an instance of TGVRequest. Only one instance of
	 * TGVRequest can exist at a time.
	 *
	 * @return Instance of TGVRequest.
	 *
	 * @throws TGVRuntimeException error encountered while getting instance.
	 */
	public static synchronized TGVRequest getInstance() throws TGVRuntimeException {
		// Synchronized on the class, so two threads calling at once cannot both see null and run
		// the constructor, and with it initRequest, twice.
		TGVRequest instance = instanceManager.getInstance();

		if( instance == null ) {
			instance = new TGVRequest();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	private static synchronized void removeInstance() {
		instanceManager.removeInstance();
	}

	/**
	 * Add request event listener.
	 *
	 * @param l listener to be invoked with request information.
	 *
	 * @return true if added, otherwise false.
	 *
	 * @see TGVRequestEventListener
	 */
	public boolean addRequestEventListener(TGVRequestEventListener l)
	{
		// The set holds each listener once, so adding the same listener twice returns false and it is notified
		// once.
		return requestEventListeners.add( l );
	}

	/**
	 * Remove request event listener.
	 *
	 * @param l listener to remove.
	 *
	 * @return true if removed, otherwise false.
	 *
	 * @see TGVRequestEventListener
	 */
	public boolean removeRequestEventListener(TGVRequestEventListener l) {
		// Runnables already posted for this listener are not withdrawn, so it can still receive
		// events that were fired just before its removal.
		return requestEventListeners.remove(l);
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param searchNextPageEvent callback object.
	 */
	public void notifySearchNextPage(TGVRequestSearchNextPageEvent searchNextPageEvent) {

		// Each notify method sends the handle from the event's TGVUserRequest, so the answer
		// reaches the request that the event was built for.
		nativeNotifySearchNextPage( searchNextPageEvent.getUserRequest().getHandle(), searchNextPageEvent.getResult().toInt() );
	}

	/**
	* Send Notification to asynchronous request.
	*
	* @param documentPasswordEvent callback object.
	*/
	public void notifyDocumentPassword( TGVRequestDocumentPasswordEvent documentPasswordEvent )
	{
		// getPassword still holds defaultPassword unless a listener called setUserPassword, so an
		// untouched event replies with the default password.
		nativeNotifyDocumentPassword( documentPasswordEvent.getUserRequest().getHandle(), documentPasswordEvent.getResult().toInt(),
			  documentPasswordEvent.getPassword() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param transitionEvent callback object.
	 */
	public void notifyTransition( TGVRequestTransitionEvent transitionEvent )
	{
		// Unlike the other notify methods, the code sent here comes from getResponse rather than
		// getResult, and no string travels with it.
		nativeNotifyTransition( transitionEvent.getUserRequest().getHandle(), transitionEvent.getResponse().toInt() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param stringEvent callback object.
	 */
	public void notifyString( TGVRequestString stringEvent )
	{
		// The result code and the answer string are read from the event at the moment this is
		// called, so the event must be fully filled in first.
		nativeNotifyString( stringEvent.getUserRequest().getHandle(), stringEvent.getResult().toInt(),
							stringEvent.getResponse() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	* @param getClipboardEvent callback object.
	*/
	public void notifyGetClipboard( TGVRequestGetClipboard getClipboardEvent )
	{
		nativeNotifyGetClipboard( getClipboardEvent.getUserRequest().getHandle(), getClipboardEvent.getResult().toInt(),
				getClipboardEvent.getResponse() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param getSavePathEvent callback object.
	 */
	public void notifyGetSavePath( TGVRequestGetSavePath getSavePathEvent )
	{
		  nativeNotifyGetSavePath( getSavePathEvent.getUserRequest().getHandle(), getSavePathEvent.getResult().toInt(),
				getSavePathEvent.getResponse() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param getImageEvent callback object.
	 */
	public void notifyGetImage( TGVRequestGetImage getImageEvent )
	{
		nativeNotifyGetImage( getImageEvent.getUserRequest().getHandle(), getImageEvent.getResult().toInt(),
							  getImageEvent.getResponse() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param excelCellEditEvent callback object.
	 */
	public void notifyExcelCellEdit( TGVRequestExcelCellEdit excelCellEditEvent )
	{
		nativeNotifyExcelCellEdit( excelCellEditEvent.getUserRequest().getHandle(), excelCellEditEvent.getResult().toInt(),
				excelCellEditEvent.getResponse() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param messageEditEvent callback object.
	 */
	public void notifyMessageEdit( TGVRequestMessageEdit messageEditEvent )
	{
		// The string answer here comes from getResultMessage rather than from a getResponse value.
		nativeNotifyMessageEdit( messageEditEvent.getUserRequest().getHandle(), messageEditEvent.getResult().toInt(),
							     messageEditEvent.getResultMessage() );
	}

	/**
	 * Send Notification to asynchronous request.
	 *
	 * @param uploadDocumentEvent callback object.
	 */
	public void notifyUploadDocument( TGVRequestUploadDocument uploadDocumentEvent )
	{
		nativeNotifyUploadDocument( uploadDocumentEvent.getUserRequest().getHandle(), uploadDocumentEvent.getResult().toInt(),
				uploadDocumentEvent.getFileNameNew() );
	}

	//
	// notification methods
	//

	void fireRequestSearchNextPageEvent( int requestPtr, int page )
	{
		// With no listener registered, nothing is built or posted and the call returns at once, so
		// the request handle is never wrapped.
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestSearchNextPageEvent searchNextPageEvent =
					new TGVRequestSearchNextPageEvent( this, req, page );

			notifyRequestEvent( searchNextPageEvent );
		}
	}

	void fireRequestDocumentPassword( int requestPtr, String defaultPassword )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestDocumentPasswordEvent documentPasswordEvent =
					new TGVRequestDocumentPasswordEvent( this, req, defaultPassword );

			notifyRequestEvent( documentPasswordEvent );
		}
	}

	void fireRequestTransitionEvent( int requestPtr, String url, String postString, boolean newWindow, int transitionType )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestTransitionType type = TGVRequestTransitionTypeMap.getInstance().get( transitionType );

			// The type code is checked only when listeners exist; an unknown code then throws
			// IllegalArgumentException to the caller before any event is built or posted.
			if( type == null ) {
				throw new IllegalArgumentException( "Unknown TGVRequestTransitionType code: " + transitionType );
			}

			TGVRequestTransitionEvent transitionEvent =
					new TGVRequestTransitionEvent( this, req, url, postString, newWindow, type );

			notifyRequestEvent( transitionEvent );
		}
	}

	void fireRequestString( int requestPtr, String deflt, String prompt, int maxLength, boolean multiLine, boolean isPassword )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestString stringEvent =
					new TGVRequestString( this, req, deflt, prompt, maxLength, multiLine, isPassword );

			notifyRequestEvent( stringEvent );
		}
	}

	/**
	 * The clipboard request carries nothing but the handle.
	 */
	void fireRequestGetClipboard( int requestPtr )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestGetClipboard getClipboardEvent =
					new TGVRequestGetClipboard( this, req );

			notifyRequestEvent( getClipboardEvent );
		}
	}

	void fireRequestGetSavePath( int requestPtr, String fileName )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestGetSavePath getSavePathEvent =
					new TGVRequestGetSavePath( this, req, fileName );

			notifyRequestEvent( getSavePathEvent );
		}
	}

	void fireRequestGetImage( int requestPtr, int imageType )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestImageType type = TGVRequestImageTypeMap.getInstance().get( imageType );

			// Same rule as for transitions: an unknown image type code throws before the event
			// exists, and only when a listener is registered.
			if( type == null ) {
				throw new IllegalArgumentException( "Unknown TGVRequestImageType code: " + imageType );
			}

			TGVRequestGetImage getImageEvent =
					new TGVRequestGetImage( this, req, type );

			notifyRequestEvent( getImageEvent );
		}
	}

	void fireRequestExcelCellEdit( int requestPtr, String deflt, String prompt, int maxLength, boolean multiLine, int type, Object[] excelCategories )
	{
		if( !requestEventListeners.isEmpty() ) {
			// Here the category lookup comes before the handle is wrapped, so an unknown code
			// throws without creating a TGVUserRequest.
			TGVRequestExcelCellCategory excelCellCategory = TGVRequestExcelCellCategoryMap.getInstance().get( type );

			if( excelCellCategory == null ) {
				throw new IllegalArgumentException( "Unknown TGVRequestExcelCellCategory code: " + type );
			}

			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestExcelCellEdit excelCellEditEvent =
					new TGVRequestExcelCellEdit( this, req, deflt, prompt, maxLength, multiLine, excelCategories, excelCellCategory );

			notifyRequestEvent( excelCellEditEvent );
		}
	}

	/** Create an excel formula category object from a title, formulae, and associated descriptions. */
	Object createFormulaCategory(String title, String[] items, String[] descs)
	{
		// The arrays are stored as given, not copied. getFormula and getDescription each return
		// null for an index past their own array, so with 3 items and 2 descs, getDescription(2)
		// gives null while getFormula(2) still returns the third formula. The result is typed
		// Object, matching the Object[] that fireRequestExcelCellEdit takes.
		ExcelFormulaCategory newCat = new ExcelFormulaCategory(title, items, descs);

		return newCat;
	}

	void fireRequestMessageEdit(int requestPtr, int type, String from, String to, String cc, String bcc,
								String subject, String message, Object[] attachments, Object[] mimetypes)
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			// attachments and mimetypes arrive as untyped Object arrays and are passed to the
			// event as they are.
			TGVRequestMessageEdit messageEditEvent =
					new TGVRequestMessageEdit( this, req, type, from, to, cc, bcc, subject, message,
											   attachments, mimetypes );
			notifyRequestEvent( messageEditEvent );
		}
	}

	void fireRequestUploadDocument( int requestPtr, String fileNameOriginal, String fileNameTemp, String mimeType, int type )
	{
		if( !requestEventListeners.isEmpty() ) {
			TGVRequestUploadDocumentType uploadDocumentType = TGVRequestUploadDocumentTypeMap.getInstance().get( type );
			TGVUserRequest req = new TGVUserRequest( requestPtr );
			TGVRequestUploadDocument uploadDocumentEvent =
					new TGVRequestUploadDocument( this, req, fileNameOriginal, fileNameTemp,  mimeType, uploadDocumentType );

			notifyRequestEvent( uploadDocumentEvent );
		}
	}

	private void notifyRequestEvent( final EventObject event ) {
		// Each listener gets its own Runnable. The catch covers only building and posting that
		// Runnable; an exception thrown by a listener callback happens later on the main thread,
		// outside this try, and is not caught here.
		for( final TGVRequestEventListener eventsListener : requestEventListeners ) {
			try {
				notifyRequestEvent( event, eventsListener );
			}
			catch( RuntimeException ignore ) {}
		}
	}

	private void notifyRequestEvent( final EventObject event, final TGVRequestEventListener listener ) {
		// Every listener receives the same event object, so if several listeners change it, for
		// example through setUserPassword, the last change made before a notify call is what gets
		// sent.
		msgQueue.post( new Runnable() {
			@Override
			public void run() {
				// Dispatch goes by runtime class in this fixed order; an event that matches none
				// of the checks is dropped without any callback.
				if( event instanceof TGVRequestSearchNextPageEvent ) {
					listener.onSearchNextPage( ( TGVRequestSearchNextPageEvent )event );
				}
				else if( event instanceof TGVRequestDocumentPasswordEvent ) {
					listener.onDocumentPassword( ( TGVRequestDocumentPasswordEvent )event );
				}
				else if( event instanceof TGVRequestTransitionEvent ) {
					listener.onTransition( ( TGVRequestTransitionEvent )event );
				}
				else if( event instanceof TGVRequestString ) {
					listener.onString( ( TGVRequestString )event );
				}
				else if( event instanceof TGVRequestGetClipboard ) {
					listener.onGetClipboard( ( TGVRequestGetClipboard )event );
				}
				else if( event instanceof TGVRequestGetSavePath ) {
					listener.onGetSavePath( ( TGVRequestGetSavePath )event );
				}
				else if( event instanceof TGVRequestGetImage ) {
					listener.onGetImage( ( TGVRequestGetImage )event );
				}
				else if( event instanceof TGVRequestExcelCellEdit ) {
					listener.onExcelCellEdit( ( TGVRequestExcelCellEdit )event );
				}
				else if( event instanceof TGVRequestMessageEdit ) {
					listener.onMessageEdit( ( TGVRequestMessageEdit )event );
				}
				else if( event instanceof TGVRequestUploadDocument ) {
					listener.onUploadDocument( ( TGVRequestUploadDocument )event );
				}
			}
		});
	}

	//
	// native methods
	//
	private native void initRequest();

	/**
	 * Each native reply takes the request handle first and an int result code second, the same
	 * order that every public notify method uses.
	 */
	private native void nativeNotifyDocumentPassword( int requestPtr, int response, String password );

	private native void nativeNotifySearchNextPage( int requestPtr, int response );

	private native void nativeNotifyTransition( int requestPtr, int result );

	private native void nativeNotifyString( int requestPtr, int result, String resultString );

	private native void nativeNotifyGetClipboard( int requestPtr, int result, String response );

	private native void nativeNotifyGetSavePath( int requestPtr, int result, String fullPath );

	private native void nativeNotifyGetImage( int requestPtr, int result, String fullPath );

	private native void nativeNotifyExcelCellEdit( int requestPtr, int result, String newCellContents );

	private native void nativeNotifyMessageEdit( int requestPtr, int result, String resultMessage );

	private native void nativeNotifyUploadDocument( int requestPtr, int result, String fileNameNew );
}
