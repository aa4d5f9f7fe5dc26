/*
 * Opens screens of the external activesync package and hands it file attachments as content URIs,
 * or asks the user to install that package when it is absent. The compose calls turn file paths
 * into an extras bundle through getAttachmentData and pass it to the private
 * openActiveSyncActivity. That method checks installation through the ActiveSyncInstaller
 * singleton. If the package is present, it starts an explicit component for a result and registers
 * a processor that flags the return; otherwise it shows ActiveSyncPromptDialogFragment, whose
 * positive answer clears two badges and opens the beta install page.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.selvoro.contracts.MimeType;
import com.selvoro.plugin.library.model.ActivityResultProcessor;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.badges.BadgeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ActiveSyncActivityHelper {

    /**
     * Created lazily by getInstance; the helper keeps no other state, so one instance serves every
     * caller.
     */
    private static ActiveSyncActivityHelper mInstance;

    // ActiveSync activity names
    private static final String ACTIVESYNC_EMAIL_ACTIVITY = "com.selvoro.activesync.ui.email.EmailEditActivity";

    // Intent keys
    private static final String KEY_FILE_ATTACHMENT = "action_attachment";
    /**
     * Extra key for the target activity; it is set only when openTasks is true.
     */
    private static final String KEY_FOLDER_TYPE = "folder_type";

    // Request Codes
    private static final int REQUEST_CODE_COMPOSE_EMAIL = 65032;
    /**
     * Value sent under KEY_FOLDER_TYPE when tasks are requested.
     */
    private static final int FOLDER_TYPE_TASKS = 3;

    public static ActiveSyncActivityHelper getInstance() {
        if (mInstance == null) {
            mInstance = new ActiveSyncActivityHelper();
        }
        return mInstance;
    }

    /**
     * Wraps the one path in a list so the single-file and multi-file overloads share the same
     * attachment path. Only the extras of the intent from getAttachmentData are used.
     */
    public void openComposeEmail(final Activity activity, String fileId) {
        List<String> fileIds = new ArrayList<>();
        fileIds.add(fileId);

        openActiveSyncActivity(activity, ACTIVESYNC_EMAIL_ACTIVITY, false,
                getAttachmentData(activity, fileIds).getExtras());
    }

    public void openComposeEmail(final Activity activity, List<String> fileIds) {
        openActiveSyncActivity(activity, ACTIVESYNC_EMAIL_ACTIVITY, false,
                getAttachmentData(activity, fileIds).getExtras());
    }

    /**
     * Public entry without attachments; it passes null extras, so only the component and the
     * optional folder type reach the target.
     */
    public void openActiveSyncActivity(final Activity activity, String activityName, boolean openTasks) {
        openActiveSyncActivity(activity, activityName, openTasks, null);
    }

    /**
     * The path is exposed through this app's FileProvider authority, which is the package name
     * plus ".fileprovider". The activesync package gets read and write access to that URI before
     * the VIEW intent starts. The intent carries no FLAG_ACTIVITY_NEW_TASK.
     */
    public void openVcf(final Context context, String localFileUri) {
        Timber.d("Open VCF file");
        String fileAuthority = context.getPackageName() + ".fileprovider";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String sendMimeType = MimeType.getEncryptedMimeType("text/x-vcard");
        File attachment = new File(localFileUri);
        Uri uri = FileProvider.getUriForFile(context, fileAuthority, attachment);
        context.grantUriPermission("com.selvoro.activesync", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, sendMimeType);
        context.startActivity(intent);
    }

    private void openActiveSyncActivity(final Activity activity, String activityName, boolean openTasks, Bundle extras) {
        // Only this installation check uses the activity argument; the launch below goes through
        // the VM execution context instead.
        if (ActiveSyncInstaller.getInstance(activity).isActiveSyncInstalled()) {
            Intent intent = new Intent();
            // An explicit component in the activesync package, so no intent resolution takes
            // place; activityName must name an activity that this package exports.
            intent.setComponent(new ComponentName("com.selvoro.activesync", activityName));


            if (openTasks) {
                intent.putExtra(KEY_FOLDER_TYPE, FOLDER_TYPE_TASKS);
            }

            if (extras != null) {
                // Merged after the folder type, so a key of the same name in extras would replace
                // it.
                intent.putExtras(extras);
            }

            // Flag the return from ActiveSync once its activity delivers a result
            VirtualMachine.getVMExecutionContext().registerActivityResultProcessor(REQUEST_CODE_COMPOSE_EMAIL,
                    (requestCode, resultCode, data) -> GlobalApplicationContext.setComingBackFromActiveSync(true));

            ((Activity) VirtualMachine.getVMExecutionContext().getContext())
                    .startActivityForResult(intent, REQUEST_CODE_COMPOSE_EMAIL);
        } else {
            // Fallback when the package is missing: a yes/no prompt whose positive answer clears
            // two badges and opens the beta install page.
            ActiveSyncPromptDialogFragment fragment = new ActiveSyncPromptDialogFragment();
            fragment.setOnClickListener(
                    (dialog, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The concatenation yields the key "MenuItem1_11499_"; the next call
                            // builds "MenuItem4_11499_" the same way.
                            BadgeManager.get(activity).forceResetBadge(""
                                    + "MenuItem"
                                    + 1
                                    + "_"
                                    + 11499
                                    + "_");
                            BadgeManager.get(activity).forceResetBadge(""
                                    + "MenuItem"
                                    + 4
                                    + "_"
                                    + 11499
                                    + "_");
                            ActiveSyncInstaller.getInstance(activity).installBeta();
                        }
                    });
            // Shown with the platform fragment manager under the tag "prompt".
            fragment.show(activity.getFragmentManager(), "prompt");
        }
    }


    /**
     * Builds one content URI per path, in list order, through the FileProvider authority. It
     * grants the activesync package read and write access to each URI and stores them all as a
     * parcelable list extra under KEY_FILE_ATTACHMENT, so two paths give two URIs and an empty
     * list gives an empty extra. getUriForFile throws for a path outside the provider's configured
     * roots.
     */
    public static Intent getAttachmentData(final Context context, List<String> fileIdList) {
        String fileAuthority = context.getPackageName() + ".fileprovider";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        int size = fileIdList.size();
        ArrayList<Uri> uriAttachments = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            File attachment = new File(fileIdList.get(i));
            Uri uri = FileProvider.getUriForFile(context, fileAuthority, attachment);
            context.grantUriPermission("com.selvoro.activesync", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            uriAttachments.add(uri);
            Timber.d("Sending [%s][%s][%s]", intent.getAction(), intent.getData(), intent.getType());
        }
        intent.putParcelableArrayListExtra(KEY_FILE_ATTACHMENT, uriAttachments);
        return intent;
    }

    /**
     * Returns the versionName of the installed activesync package, or null when that package is
     * not installed.
     */
    public static String getVersion(@NonNull final Activity activity) {
        String version = null;
        try {
            version = activity.getPackageManager().getPackageInfo("com.selvoro.activesync", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.d("Activesync not found");
        }
        return version;
    }

    /**
     * Yes/no installation prompt; both buttons route to onClick, which forwards to the listener
     * the caller set. Cancelling dismisses the dialog without calling that listener.
     */
    public static class ActiveSyncPromptDialogFragment extends DialogFragment
            implements DialogInterface.OnClickListener {

        /**
         * Held only in memory, so a fragment re-created by the system has none, and the null check
         * in onClick then drops the clicks.
         */
        private DialogInterface.OnClickListener mOnClickListener;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.activesync_installation_prompt_title)
                    .setMessage(R.string.activesync_installation_prompt_message)
                    .setPositiveButton(R.string.YES, this)
                    .setNegativeButton(R.string.NO, this)
                    .setCancelable(true)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(dialog, which);
            }
        }

        public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
        }
    }
}
