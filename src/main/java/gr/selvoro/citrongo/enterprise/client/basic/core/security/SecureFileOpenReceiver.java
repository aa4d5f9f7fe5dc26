/*
 * Routes file broadcasts. Three open/edit actions become a launch of LocalFileViewActivity, with
 * the data URI and MIME type passed through FileProtector.encryptStringValue. The size-update
 * action records a file's new size in LocalFileIndexer and refreshes the VM page. Other actions
 * are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.encryption.FileProtector;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.fileindexer.LocalFileIndexer;

import timber.log.Timber;

/**
 * <code>SecureFileOpenReceiver</code> is responsible for opening the LocalFileViewActivity
 */
public class SecureFileOpenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        Timber.d("onReceive called");
        // Actions are compared from the resource side, so a null action matches neither branch.
        if (context.getString(R.string.intent_open_private_file_for_view).equals(action) ||
                context.getString(R.string.intent_open_temporary_file_for_view).equals(action) || context.getString(R.string.intent_edit_temporary_file_for_upload).equals(action)) {

            Timber.d("action uri string:" + intent.getDataString());
            Timber.d("action uri :" + intent.getData());
            Timber.d("action type:" + intent.getType());

            Intent openFileViewIntent = new Intent(context, LocalFileViewActivity.class);

            openFileViewIntent.setAction(action);
            // Copies the incoming extras onto the new intent.
            openFileViewIntent.putExtras(intent);
            // The flags are distinct bits, so adding them equals OR-ing them; together they reuse
            // an existing instance on top instead of stacking a new one.
            openFileViewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Both the URI string and the type are encrypted; the activity receives only the
            // encrypted forms.
            openFileViewIntent.setDataAndType(Uri.parse(FileProtector.encryptStringValue(intent.getDataString())), FileProtector.encryptStringValue(intent.getType()));

            // Started through the VM's context, not the receiver's.
            VirtualMachine.getVMExecutionContext().getContext().startActivity(openFileViewIntent);

        } else if (context.getString(R.string.intent_update_file_size_info).equals(action)) {

            // A missing FILE_SIZE extra records a size of 0.
            long newFilesSize = intent.getLongExtra("FILE_SIZE", 0);
            String fileName = intent.getStringExtra("FILE_NAME");
            LocalFileIndexer.getInstance().saveFile(fileName, newFilesSize);
            // Refreshes so the current page shows the updated size.
            VirtualMachine.getVMExecutionContext().refreshPage();

        }
    }
}
