package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.DialogInterface;

/**
 * Implementation of {@link DialogInterface.OnClickListener} to dismiss a dialog
 * 
 */
class DismissDialogListener implements DialogInterface.OnClickListener
{
	/**
	 * The page is kept, but onClick uses only the dialog.
	 */
	final SharedFoldersContentsPage page;

	DismissDialogListener(final SharedFoldersContentsPage page)
	{
		this.page = page;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		dialog.dismiss();
	}
}
