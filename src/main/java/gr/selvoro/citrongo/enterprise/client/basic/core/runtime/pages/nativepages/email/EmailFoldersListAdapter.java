// Mail folder tree adapter: the tree adapter of tasks.TaskFoldersListAdapter over the mail folder fields (FolderName, UnreadMessages) and the mail folder row.
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.email;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.tasks.TaskFoldersListAdapter;

import java.util.List;

@SuppressLint("ViewConstructor")
public class EmailFoldersListAdapter extends TaskFoldersListAdapter {

    public EmailFoldersListAdapter(Context context, int resource, List<ContentValues> objects, boolean usedForFolderSelection) {
        super(context, resource, objects, usedForFolderSelection);
    }

    @Override
    protected int rowLayout() {
        return R.layout.native_page_emailfolders_list_row;
    }

    @Override
    protected int rowIconId() {
        return R.id.emailFolderIcon;
    }

    @Override
    protected int rowNameId() {
        return R.id.emailFolderNameLine;
    }

    @Override
    protected String folderName(ContentValues folder) {
        return folder.getAsString("FolderName");
    }

    /** The name with the unread count, in bold while there are unread messages. */
    @Override
    protected void bindFolderName(TextView nameLine, ContentValues folder) {
        Integer unreadMessages = folder.getAsInteger("UnreadMessages");
        boolean hasUnread = unreadMessages != null && unreadMessages > 0;
        nameLine.setText(folderName(folder) + (hasUnread ? " (" + unreadMessages + ")" : ""));
        nameLine.setTypeface(hasUnread ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }
}
