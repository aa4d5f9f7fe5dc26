/*
 * Shows the security settings screen, which is read from the settings_security layout and stored
 * in the "AppData" preferences. Tapping a row starts the password wizard, the passphrase wizard or
 * the erase-data warning. Toggling the passcode checkbox either starts passphrase setup, whose
 * result comes back through onActivityResult, or opens a confirmation dialog. The checkbox field
 * is static, so the nested PromptPassphraseDialogFragment can change it, and finish() returns its
 * state to the caller. Sticky EventBus events tagged "ChangePassword" with action "restart" show a
 * blocking progress dialog and wipe the data.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AlertDialogActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockPreferenceActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import timber.log.Timber;

public class SettingsSecurityActivity extends BaseSherlockPreferenceActivity implements Preference.OnPreferenceChangeListener {
   public static final String TAG = "SettingsSecurityActivity";

   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      getActionBar().setDisplayHomeAsUpEnabled(true);

      // The preferences file name must be set before addPreferencesFromResource, so the rows read
      // and write "AppData" rather than the default preferences file.
      getPreferenceManager().setSharedPreferencesName("AppData");
      addPreferencesFromResource(R.xml.settings_security);

      changePassword = findPreference("settings_pref_security_password_text");
      // When the password policy forbids changes the row is disabled, so it cannot be tapped and
      // the changePassword branch of onPreferenceTreeClick is not reached.
      changePassword.setEnabled(SecurityPolicyManager.getInstace().getPasswordPolicy().isPasswordChangeAllowed());

      changePasscode = findPreference("settings_pref_security_passcode_text");
      securityPasscodeCheckBox = (CheckBoxPreference) findPreference("settings_pref_security_passcode_checkbox");
      reset = findPreference("settings_pref_security_erase_data");

      // If white label than hide wipe data option
      if (CompilationConfiguration.isSomeWhiteLabelApplication())
      {
         PreferenceGroup group = (PreferenceGroup) this.findPreference("settings_pref_security");
         // The row is removed from its group, but the reset field still refers to it, so the reset
         // branch in onPreferenceTreeClick simply never matches.
         group.removePreference(reset);

         StyleManager.updateActionBarColors(this.getActionBar(), this.getTitle().toString());
      }

      // setChecked does not call the change listener, so forcing the box on below does not start
      // the passphrase wizard; only user taps reach onPreferenceChange.
      securityPasscodeCheckBox.setOnPreferenceChangeListener(this); 
      if (SecurityPolicyManager.getInstace().getPassphrasePolicy().isPassphraseRequired() == true)
      {
         // A required passphrase locks the box on and disables it, so the user can never reach the
         // disable path.
         securityPasscodeCheckBox.setChecked(true);
         securityPasscodeCheckBox.setEnabled(false);
      }

      // Sticky registration at once delivers the latest BasicBusEvent already posted, so a restart
      // request posted before this screen opened is still handled.
      EventBus.getDefault().registerSticky(this);
   }

   /**
    * Static so the static nested dialog fragment can reach it; it points to the checkbox of the
    * most recently created instance of this screen.
    */
   private static CheckBoxPreference securityPasscodeCheckBox;

   @Override
   public void finish()
   {
      // The result is always RESULT_OK; the caller reads the current checkbox state from the
      // "passcodeEnabled" extra.
      Intent data = new Intent().putExtra("passcodeEnabled", securityPasscodeCheckBox.isChecked());
      setResult(RESULT_OK, data);      
      super.finish();
   }

   @Override
   public void onDestroy() {
      // Unregistering stops event delivery to a destroyed activity, which would otherwise stay
      // referenced by the bus.
      EventBus.getDefault().unregister(this);	

      super.onDestroy();		
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean retValue = false;

      if (item.getItemId() == android.R.id.home)
      {
         // Up acts like Back, which calls finish(), so the passcode result is also set on this
         // path.
         onBackPressed();            
         retValue = true;
      }      
      else
         retValue =  super.onOptionsItemSelected(item);

      return retValue;
   }


   @SuppressLint("NewApi")
   public void onEventMainThread(BasicBusEvent eventArgs) {

      // Only events tagged "ChangePassword" whose "action" argument equals "restart" are acted on;
      // all others are ignored.
      if ((eventArgs != null) && (eventArgs.tag.equals("ChangePassword")))
      {
         if (eventArgs.args.get("action").equals("restart"))
         {
            // The dialog cannot be cancelled and is not dismissed here, so it stays up while the
            // wipe runs; its title and body come from the event arguments.
            final ProgressDialog pd = new ProgressDialog(this);
            pd.setCancelable(false);
            pd.setTitle(eventArgs.args.getString("msgtitle"));
            pd.setMessage(eventArgs.args.getString("msgbody"));
            pd.show();

            WipeDataHelper.wipeData();
         }
      }
   }

   private Preference changePassword;
   private Preference changePasscode;
   private Preference reset;

   @Override
   public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
   {
      // Rows are matched by identity against the Preference objects captured in onCreate.
      if (preference == changePassword)
      {
         // If there wizard is running then dont start it again
         if (!GlobalApplicationContext.isChangePasswordDialogVisible())
         {
            // The global flag is set before the wizard starts, so a second tap while it is visible
            // does nothing.
            GlobalApplicationContext.setChangePasswordDialogIsVisible(true);

            // ask the push channel to shut down
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(this.getString(R.string.intent_shutdown_push_channel));
            // The shutdown request is broadcast through the application context, using the action
            // string from resources, before the wizard opens.
            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);

            Intent intent = new Intent(this, ChangePassword.class);
            intent.putExtra("allowcancel", true);
            startActivity(intent);
         }
      }
      else if (preference == changePasscode)
      {
         // true selects REQUEST_CHANGE_PASSPHRASE, whose result is only logged.
         displayPassphrasePrompt(true);
      }
      else if (preference == reset)
      {
         // Erasing is handed to AlertDialogActivity as a warning dialog; nothing is wiped from
         // this screen directly.
         Intent intent = new Intent(this, AlertDialogActivity.class);
         intent.putExtra("dialog_type", AlertDialogActivity.DIALOG_ERASE_DATA_WARNING);
         startActivity(intent);
      }

      // Returning false leaves the click to the default handling as well.
      return false;
   }

   @Override
   public boolean onPreferenceChange(Preference preference, Object newValue)
   {
      // If the passphrase is enabled then prompt the user for the passphrase
      if (((Boolean) newValue).booleanValue())
      {
         // Returning true below lets the box show as checked at once; if the wizard ends without
         // RESULT_OK, onActivityResult unchecks it again.
         displayPassphrasePrompt(false);
      }
      else
      {
         // display confirmation dialog to disable passphrase
         Intent intent = new Intent(this, AlertDialogActivity.class);
         intent.putExtra("dialog_type", AlertDialogActivity.DIALOG_CONFIRM_PASSPHRASE);
         startActivity(intent);         
      }

      return true;
   }

   private void displayPassphrasePrompt(boolean displayforChange)
   {
      // If there wizard is running then dont start it again
      if (!GlobalApplicationContext.isChangePassphraseDialogVisible())
      {
         // For example, displayforChange false gives 53, and a non-OK result then unchecks the
         // box; true gives 54, which only logs.
         int requestCode = displayforChange ? REQUEST_CHANGE_PASSPHRASE : REQUEST_ENABLE_PASSPHRASE;

         GlobalApplicationContext.setChangePassphraseDialogIsVisible(true);
         Intent intent = new Intent(GlobalApplicationContext.getGlobalApplicationContext(), ChangePassphrase.class);
         intent.putExtra("allowcancel", true);
         // startActivityForResult is called on this activity, so the result returns here even
         // though the intent was built with the application context.
         startActivityForResult(intent, requestCode);
      }
   }

   /**
    * The two codes only need to differ; they tell onActivityResult which flow finished.
    */
   private static final int REQUEST_ENABLE_PASSPHRASE = 53;
   private static final int REQUEST_CHANGE_PASSPHRASE = 54;

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode == REQUEST_ENABLE_PASSPHRASE)
      {
         Timber.d("processActivityResult (REQUEST_ENABLE_PASSPHRASE)");
         if (resultCode == android.app.Activity.RESULT_OK)
         {
            Timber.d("onActivityResult - user entered a passphrase");
         }
         else
         {
            // Any result other than RESULT_OK, such as the user backing out, undoes the checked
            // state that onPreferenceChange already allowed.
            securityPasscodeCheckBox.setChecked(false);
         }
      }
      else if (requestCode == REQUEST_CHANGE_PASSPHRASE)
      {
         Timber.d("processActivityResult (REQUEST_ENABLE_PASSPHRASE)");         
      }
   }

   /**
    * Asks the user for the current passphrase and disables it when it matches.
    */
   public static class PromptPassphraseDialogFragment extends DialogFragment 
   {
      /**
       * The positive button listener is replaced after super.onStart() has shown the dialog,
       * because buttons exist only once it is shown. The default listener dismisses on every
       * click, so replacing it keeps the dialog open after a wrong entry.
       */
      @Override
      public void onStart()
      {
         super.onStart();

         final AlertDialog dialog = (AlertDialog)getDialog();

         dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
         {
            @Override
            public void onClick(View v) 
            {
               EditText userEntry = (EditText)PromptPassphraseDialogFragment.this.getDialog().findViewById(R.id.check_passphrase);
               // The entry must exactly match the session's lock PIN, including case.
               if (SessionData.getInstance().getLockPIN().equals(userEntry.getText().toString()))
               {
                  // clear the stored PIN settings
                  SharedPreferences prefs = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
                  SharedPreferences.Editor editor = prefs.edit();
                  editor.putBoolean("security.pinonstart", false);
                  editor.putString("security.newpin", "");
                  editor.commit();

                  securityPasscodeCheckBox.setChecked(false);

                  // The session is reset to no PIN, no startup PIN and no inactivity lock with a
                  // zero timeout, and the policy manager is told a correct passphrase was entered.
                  SessionData.getInstance().setLockPIN("");
                  SessionData.getInstance().setPinRequiredForStartup(false);
                  SessionData.getInstance().setShouldAutoLockOnInactivity(false);
                  SessionData.getInstance().setInactivityLockTimeout(0);
                  SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod().correctPassphraseEntered();

                  Toast.makeText(PromptPassphraseDialogFragment.this.getActivity(), PromptPassphraseDialogFragment.this.getActivity().getString(R.string.YOUR_PASSPHRASE_WAS_DISABLED), Toast.LENGTH_SHORT).show();

                  // The dialog is dismissed first, then the host activity is finished.
                  PromptPassphraseDialogFragment.this.dismiss();
                  // finish parent
                  PromptPassphraseDialogFragment.this.getActivity().finish();
               }
               else
               {
                  // A wrong entry is reported to the policy manager, and the dialog stays open
                  // showing an error on the field.
                  SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod().wrongPassphraseEntered();
                  userEntry.setError(PromptPassphraseDialogFragment.this.getActivity().getString(R.string.YOUR_PASSPHRASE_IS_NOT_CORRECT));
                  userEntry.requestFocus();
               }
            }
         });    
      }

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         LayoutInflater factory = LayoutInflater.from(getActivity());
         final View textEntryView = factory.inflate(R.layout.check_passphrase, null);
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(getString(R.string.PLEASE_CONFIRM_YOUR_PASSPHRASE));
         builder.setView(textEntryView);
         builder.setPositiveButton(getString(R.string.CONFIRM_PASSPHRASE_BUTTON_TEXT), new DialogInterface.OnClickListener() 
         {
            // The empty handler only makes the builder create the positive button; the real
            // handler is attached in onStart.
            public void onClick(DialogInterface dialog, int whichButton) 
            {
               // See method #onStart
            }
         });

         AlertDialog dialog = builder.create();
         // Touching outside does nothing, but Back still cancels and reaches onCancel.
         dialog.setCanceledOnTouchOutside(false);
         return dialog;
      }

      @Override
      public void onCancel(DialogInterface dialog)
      {
         // Cancelling abandons the disable request, so the checkbox goes back to checked before
         // the host activity is finished.
         securityPasscodeCheckBox.setChecked(true);
         dialog.dismiss();
         this.getActivity().finish();
      }	
   }


   /**
    * A non-cancelable progress dialog with the restarting title and message, shown by
    * AlertDialogFragment while data is wiped.
    */
   public static class ProgressBarDialogFragment extends DialogFragment 
   {
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState)
      {
         final ProgressDialog dialog = new ProgressDialog(getActivity());
         dialog.setCancelable(false);
         dialog.setTitle(getString(R.string.appzone_dialog_restarting_title));
         dialog.setMessage(getString(R.string.appzone_dialog_restarting_message));
         return dialog;
      }
   }

   /**
    * Holds the progress fragment shown by AlertDialogFragment's Ok button.
    */
   ProgressBarDialogFragment mUpdateDialog;

   /**
    * An inner, non-static class so it can set mUpdateDialog on the enclosing activity; the lint
    * warning about fragments that cannot be re-created is suppressed.
    */
   @SuppressLint("ValidFragment")
   public class AlertDialogFragment extends DialogFragment 
   {
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) 
      {
         return new AlertDialog.Builder(getActivity())
         .setIcon(R.drawable.ic_email_mark_importance_high)
         .setTitle(R.string.PLEASE_CONFIRM)
         .setMessage(R.string.SETTINGS_ERASE_ALL_DATA_CONFIRMATION_TEST)
         .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
         {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int whichButton)
            {
               // show the progress dialog while the data is being wiped
               mUpdateDialog = new ProgressBarDialogFragment();                         
               // The progress fragment is shown before wipeData is called, so it is visible while
               // the wipe runs.
               mUpdateDialog.show(AlertDialogFragment.this.getFragmentManager(), "update_dialog");
               WipeDataHelper.wipeData();

               dismiss();
            }
         })
         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
         {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
               // Cancel closes the dialog and also finishes the host activity.
               dismiss();
               getActivity().finish();
            }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() 
         {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
               AlertDialogFragment.this.getActivity().finish();
            }
         })   
         .create();		
      }
   }
}
