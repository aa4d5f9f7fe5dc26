/*
 * Hosts one of several confirmation dialogs, chosen by an integer extra in the launching intent;
 * the activity itself is only a backdrop that finishes once the dialog is resolved. onCreate reads
 * the type and shows the matching DialogFragment only on a fresh start. The nested fragments and
 * the task then drive the follow-up: wiping data behind a progress dialog, asking a service to
 * switch application, or deleting contacts in the background. A running ContactsDeleteTask is
 * handed across configuration changes through onRetainNonConfigurationInstance, and onCreate
 * points it at the new activity so its callbacks touch a live instance.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsSecurityActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.AccountHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.AlertDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.ProgressDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.appzone.AppChangeRequestService;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;

public class AlertDialogActivity extends Activity {
    /**
     * Intent extra keys: DIALOG_TYPE holds one of the DIALOG_* codes below, and DIALOG_APPID
     * carries the version id that the switch dialog forwards to AppChangeRequestService.
     */
    public static final String DIALOG_TYPE = "dialog_type";
    public static final String DIALOG_APPID = "dialog_appid";

    /**
     * Values for DIALOG_TYPE; any other value, including -1 when the extra is absent, shows no
     * dialog and leaves the empty activity open.
     */
    public static final int DIALOG_ERASE_DATA_WARNING = 1;
    public static final int DIALOG_CONFIRM_PASSPHRASE = 2;
    public static final int DIALOG_ERASE_CONTACTS_WARNING = 3;
    public static final int DIALOG_SWITCH_APPLICATION = 4;

    /**
     * Set only when the user confirms contact deletion, and kept across recreation through the
     * retained non-configuration instance.
     */
    private ContactsDeleteTask contactsDeleteTask;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Returns the running task, or null if none was started, so that the next instance can
        // adopt it after a configuration change.
        return contactsDeleteTask;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dialog);

        Object retained = getLastNonConfigurationInstance();
        // instanceof is false for null, so on a fresh start the field stays unset. Otherwise the
        // task's activity reference is replaced, because onPostExecute uses it to find the
        // progress fragment, show toasts and finish.
        if (retained instanceof ContactsDeleteTask) {
            contactsDeleteTask = (ContactsDeleteTask) retained;
            contactsDeleteTask.activity = this;
        }

        // Falls back to -1 when the extra is missing, which reaches the default branch.
        int dialogType = getIntent().getIntExtra(DIALOG_TYPE, -1);

        // On recreation the fragment manager restores the dialog fragment that was showing, so
        // creating it again here would stack a second copy under the same tag.
        if (savedInstanceState == null) {
            switch (dialogType) {
                case DIALOG_ERASE_DATA_WARNING:
                    WipeAlertDialogFragment newFragment = new WipeAlertDialogFragment();
                    // Not cancelable: back presses and outside touches cannot dismiss it, so the
                    // activity ends only through one of its buttons.
                    newFragment.setCancelable(false);
                    newFragment.show(getFragmentManager(), "dialog");
                break;
                case DIALOG_SWITCH_APPLICATION:
                    SwitchApplicationAlertDialogFragment switchApplicationAlertDialogFragment = new SwitchApplicationAlertDialogFragment();
                    switchApplicationAlertDialogFragment.setCancelable(false);
                    switchApplicationAlertDialogFragment.show(getFragmentManager(), "dialog");
                break;
                case DIALOG_CONFIRM_PASSPHRASE:
                    SettingsSecurityActivity.PromptPassphraseDialogFragment frag =
                            new SettingsSecurityActivity.PromptPassphraseDialogFragment();
                    frag.show(getFragmentManager(), "dialog");
                break;
                case DIALOG_ERASE_CONTACTS_WARNING:
                    String message = getString(R.string.settings_delete_contacts_warning_message,
                                                getString(R.string.app_name));

                    // YES starts ContactsDeleteTask and stores it in the field so it can be
                    // retained; NO just closes the activity.
                    AlertDialogFragment dialog = new AlertDialogFragment.Builder(AlertDialogActivity.this)
                            .setTitle(R.string.PLEASE_CONFIRM)
                            .setMessage(message)
                            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The activity stays open while the task runs; the task itself
                                    // finishes it in onPostExecute.
                                    contactsDeleteTask = new ContactsDeleteTask(AlertDialogActivity.this);
                                    contactsDeleteTask.execute();
                                }
                            })
                            .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    AlertDialogActivity.this.finish();
                                }
                            })
                            .build();
                    dialog.show(getFragmentManager(), "dialog");
                default:
                break;
            }
        }
    }

    /**
     * Non-cancelable progress dialog shown while data is wiped. Whenever it is dismissed it
     * finishes its hosting activity, so the wipe path needs no separate finish call.
     */
    public static class ProgressBarDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setTitle(getString(R.string.appzone_dialog_restarting_title));
            dialog.setMessage(getString(R.string.appzone_dialog_restarting_message));
            return dialog;

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // getActivity() is null once the fragment is detached, and this check avoids calling
            // finish on a missing activity.
            super.onDismiss(dialog);
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }


    /**
     * Asks before switching application. YES reads DIALOG_APPID from the hosting activity's intent
     * and starts AppChangeRequestService with it under AppZoneMainActivity.EXTRA_APP_VERSION_ID;
     * NO only closes the activity.
     */
    public static class SwitchApplicationAlertDialogFragment extends DialogFragment {


        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_switch_application_warning_title)
                                                         .setMessage(R.string.dialog_switch_application_warning_message)
                                                         .setPositiveButton(R.string.YES,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog,
                                                                                                    int which) {
                                                                                    dialog.dismiss();
                                                                                    // finish() only schedules the activity's end, so
                                                                                    // getActivity() on the next line still returns it,
                                                                                    // and its intent and startService remain usable.
                                                                                    getActivity().finish();
                                                                                    switchTestApp(getActivity().getIntent()
                                                                                                               .getStringExtra(AlertDialogActivity.DIALOG_APPID));
                                                                                }
                                                                            })
                                                         .setNegativeButton(R.string.NO,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog,
                                                                                                    int which) {
                                                                                    dialog.dismiss();
                                                                                    getActivity().finish();
                                                                                }
                                                                            })
                                                         .setCancelable(false)
                                                         .create();
        }

        /**
         * The id is forwarded unchanged and is null if the launcher omitted DIALOG_APPID.
         */
        private void switchTestApp(String appId) {
            getActivity().startService(new Intent(getActivity(), AppChangeRequestService.class).putExtra(
                    AppZoneMainActivity.EXTRA_APP_VERSION_ID, appId));
        }
    }

    /**
     * Confirms erasing all data. OK shows ProgressBarDialogFragment and then calls
     * WipeDataHelper.wipeData() on the main thread before dismissing; CANCEL finishes the
     * activity.
     */
    public static class WipeAlertDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_email_mark_importance_high)
                                                         .setTitle(R.string.PLEASE_CONFIRM)
                                                         .setMessage(R.string.SETTINGS_ERASE_ALL_DATA_CONFIRMATION_TEST)
                                                         .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                             @Override
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 Activity activity = getActivity();
                                                                 if (activity != null) {
                                                                     // When this progress fragment is later dismissed, it
                                                                     // finishes the activity.
                                                                     ProgressBarDialogFragment progress = new ProgressBarDialogFragment();
                                                                     progress.show(getActivity().getFragmentManager(),
                                                                                   "progress_update_dialog");

                                                                 }
                                                                 // Runs on the main thread whether or not the
                                                                 // progress dialog could be shown.
                                                                 WipeDataHelper.wipeData();
                                                                 dialog.dismiss();
                                                             }
                                                         })
                                                         .setNegativeButton(R.string.CANCEL,
                                                                            new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog,
                                                                                                    int which) {
                                                                                    dialog.dismiss();
                                                                                    Activity activity = getActivity();
                                                                                    if (activity != null) {
                                                                                        activity.finish();
                                                                                    }
                                                                                }
                                                                            })

                                                         .setCancelable(false)
                                                         .create();
        }
    }


    /**
     * Shows a progress dialog, clears the current account off the main thread, reports the result
     * in a toast and finishes the given activity. It keeps a direct reference to the activity, which
     * AlertDialogActivity points at its new instance after recreation.
     */
    public static class ContactsDeleteTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Not final: AlertDialogActivity.onCreate replaces it with the recreated instance after a
         * configuration change.
         */
        private Activity activity;
        /**
         * Created in the constructor, so it exists before execute() triggers onPreExecute.
         */
        private ProgressDialogFragment dialog;


        public ContactsDeleteTask(Activity activity) {
            this.activity = activity;
            dialog = ProgressDialogFragment.newInstance(activity.getString(R.string.settings_deleting_contacts_progress));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown under the tag "progress_dialog", which onPostExecute uses to find it again.
            dialog.show(activity.getFragmentManager(), "progress_dialog");

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread, and its Boolean result is handed to onPostExecute on the
            // main thread.
            return AccountHelper.getInstance(activity).clearCurrentAccount();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is looked up by tag rather than through the field because after
            // recreation the showing instance is the one the fragment manager restored.
            // dismissAllowingStateLoss still works if the activity has already saved its state.
            Fragment progress = activity.getFragmentManager().findFragmentByTag("progress_dialog");
            if (progress instanceof DialogFragment) {
                ((DialogFragment) progress).dismissAllowingStateLoss();
            }
            // A null result is treated as failure, the same as false.
            if (success != null && success) {
                Toast.makeText(activity, R.string.settings_remove_contacts_confirm, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.settings_remove_contacts_error, Toast.LENGTH_LONG).show();
            }
            activity.finish();
        }
    }



}
