package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders;

import android.content.DialogInterface;

/**
 * Implementation of {@link DialogInterface.OnClickListener} that acts on the item at the given position
 * of the page, then dismisses the dialog
 * 
 */
class DeleteItemDialogListener implements DialogInterface.OnClickListener
{
	final SharedFoldersContentsPage page;
	final int position;

	DeleteItemDialogListener(final SharedFoldersContentsPage page, int position) 
	{
		this.page = page;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		// The item is deleted before the dialog closes. The position is the one captured when the
		// listener was built.
		page.deleteFile(position);
	
		dialog.dismiss();
	}
}
