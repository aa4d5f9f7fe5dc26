package com.valrofen.tgv.lib.fileviewer;

import com.valrofen.tgv.lib.TGVCommandResult;

/**
 * The Fileviewer class is used to control page navigation in fileviewer.
 */
public final class TGVFileviewer {

	private static TGVFileviewer instance = null;

	/**
	 * Created on first call; synchronized so two threads calling at once cannot each create an
	 * instance.
	 */
	public static synchronized TGVFileviewer getInstance()
	{
		if( instance == null )
		{
			instance = new TGVFileviewer();
		}

		return instance;
	}

	private TGVFileviewer()
	{}

	/**
	 * Turn to the next or previous page in Fileviewer.
	 *
	 * @param pageTurn direction in which to move.
	 *
	 * @return The results of issuing the command: either COMMAND_QUEUED if successful, or COMMAND_FAILED if not.
	 */
	public TGVCommandResult turnPage( TGVFileviewerPageTurn pageTurn )
	{
		// pageTurn must not be null, since toInt() is called on it before the native call.
		int res = nativeTurnPage( pageTurn.toInt() );

		// Only a native return of exactly 1 counts as queued; 0, negative or any other value
		// reports failure.
		return ( res == 1 ) ? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Jump to the specified page in Fileviewer.
	 *
	 * @param pageNumber page number
	 *
	 * @return The results of issuing the command: either COMMAND_QUEUED if successful, or COMMAND_FAILED if not.
	 */
	public TGVCommandResult gotoPage( int pageNumber )
	{
		// The page number is passed as given, with no range check here.
		int res = nativeGotoPage( pageNumber );

		return ( res == 1 ) ? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED;
	}

	//
	// native methods
	//

	/** Native method; jump to a page in fileviewer mode. */
	protected final native int nativeGotoPage( int pageNumber );

	/** Native method; turn pages in fileviewer mode. */
	protected final native int nativeTurnPage( int pageTurn );
}
