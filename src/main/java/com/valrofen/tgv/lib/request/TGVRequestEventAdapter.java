package com.valrofen.tgv.lib.request;

/**
 * The default implementation of {@code
 * TGVRequestEventListener}. This class exists as convenience for creating
 * listener objects.
 *
 * @see TGVRequestEventListener
 */
public class TGVRequestEventAdapter implements TGVRequestEventListener
{
	/** Invoked when search for the next page is requested. */
	public void onSearchNextPage( TGVRequestSearchNextPageEvent event ) {}

	/** Invoked when document password is requested. */
	public void onDocumentPassword( TGVRequestDocumentPasswordEvent event ) {}

	/** Invoked when a transition is requested. */
	public void onTransition( TGVRequestTransitionEvent event) {}

	/** Invoked when a string is requested. */
	public void onString( TGVRequestString event ) {}

	/** Invoked when clipboard contents are requested. */
	public void onGetClipboard( TGVRequestGetClipboard event ) {}

	/** Invoked when a save path is requested. */
	public void onGetSavePath( TGVRequestGetSavePath event ) {}

	/** Invoked when an image is requested. */
	public void onGetImage( TGVRequestGetImage event ) {}

	/** Invoked when a request to edit an excel cell occurs. */
	public void onExcelCellEdit( TGVRequestExcelCellEdit event ) {}

	/** Invoked when a request to edit a message occurs. */
	public void onMessageEdit( TGVRequestMessageEdit event ) {}

	/** Invoked when a request to upload a document occurs. */
	public void onUploadDocument( TGVRequestUploadDocument event ) {}
}
