/*
 * Shows a modal dialog where the user sets or changes the account password kept in SessionData,
 * confirming the account through AccountConfirmationWorker before saving the new value. onCreate
 * marks the dialog visible and the change incomplete, sets up the fields for the password policy
 * type, registers for sticky EventBus events, and wires OK to check the old password, a matching
 * confirmation and policy compliance. A valid entry starts the worker with the stored credentials
 * and the new password behind a progress dialog. The worker's result arrives in
 * onAccountConfirmationCompleted, which saves the password and finishes with RESULT_OK, or in
 * onConfirmationError, which shows the returned message.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.ApplicationVersionInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.PasswordPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Implements AccountConfirmationEventHandler so the worker created in performAccountConfirmation
 * with this as its handler can report success or error back.
 */
public class ChangePassword extends Activity implements AccountConfirmationEventHandler{

    private ProgressIndicator _progressIndicator;
    /**
     * Compared with BasicBusEvent.tag in onEventMainThread; events carrying other tags are
     * ignored.
     */
    public static final String TAG = "ChangePassword";

    /**
     * Holds the confirmed new password between the OK click and onAccountConfirmationCompleted,
     * which writes it to SessionData and preferences.
     */
    private String _newPassword = "";
    /**
     * Kept as a field, unlike the other inputs, because onConfirmationError sets its error after
     * onCreate returns.
     */
    private EditText changepassword_txt_new_password;
	private boolean _allowCancel;
    /**
     * Refers to the most recently started worker; each valid OK click replaces it.
     */
    private AccountConfirmationWorker _confirmationTask;

	@SuppressLint("InlinedApi")
    @Override
	protected void onCreate(Bundle savedInstanceState) {


		super.onCreate(savedInstanceState);

		GlobalApplicationContext.setChangePasswordDialogIsVisible(true);
		GlobalApplicationContext.setChangePasswordDialogInstance(this);

		GlobalApplicationContext.setChangePasswordIsIncomplete();

		_allowCancel = false;
		if (getIntent() != null){
			_allowCancel  = getIntent().getBooleanExtra("allowcancel", false);
		}

		// Default result is cancelled; success and an allowed back press both replace it with
		// RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		setContentView(R.layout.change_password_dialog);
		
		final EditText old_password = (EditText) findViewById(R.id.changepassword_txt_old_password);

		changepassword_txt_new_password  = (EditText) findViewById(R.id.changepassword_txt_new_password);
        final EditText	changepassword_txt_new_password_confirm  = (EditText) findViewById(R.id.changepassword_txt_new_password_confirm);

		final PasswordPolicy.PasswordType passwordType = SecurityPolicyManager.getInstace().getPasswordPolicy().getPasswordType();
		
		
		// A non-empty stored password means a change, so the old-password field is shown and
		// checked; otherwise the title asks the user to enter a password.
		if (SessionData.getInstance().getPassword().length() != 0){
			old_password.setVisibility(View.VISIBLE);
			setTitle(R.string.CHANGE_PASSWORD_DIALOG_TITLE);	
		}
		else if (SessionData.getInstance().getPassword().length() == 0){
			setTitle(R.string.ENTER_PASSWORD);
		}

		// Simple passwords get a numeric password keyboard on the new fields; Complex and any
		// other type use text password input. Only the fallback branch configures the old field
		// when no password is stored.
		if (passwordType == PasswordPolicy.PasswordType.Simple){
			
			if (SessionData.getInstance().getPassword().length() != 0){
				old_password.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());					
			}
			
			changepassword_txt_new_password.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
            changepassword_txt_new_password_confirm.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
			
			changepassword_txt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());	
			changepassword_txt_new_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else if (passwordType == PasswordPolicy.PasswordType.Complex){
			
			if (SessionData.getInstance().getPassword().length() != 0){
				old_password.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
				old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			
			changepassword_txt_new_password.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassword_txt_new_password_confirm.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			changepassword_txt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            changepassword_txt_new_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		else{
			old_password.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());

			changepassword_txt_new_password.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassword_txt_new_password_confirm.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
			changepassword_txt_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            changepassword_txt_new_password_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		final Button okPasswordButton = (Button) findViewById(R.id.changepassword_ok);
		okPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String oldPassword = old_password.getText().toString();

				String newPassword = changepassword_txt_new_password.getText().toString();
                String confirmPassword = changepassword_txt_new_password_confirm.getText().toString();

				// A wrong old password is reported through wrongPasswordEntered and stops further
				// checks; with no stored password this step is skipped.
				if (SessionData.getInstance().getPassword().length() != 0 && !SessionData.getInstance().getPassword().equals(oldPassword)){
					old_password.setError(getString(R.string.SETTINGS_SECURITY_INCORRECT_OLD_PASSWORD));
					old_password.requestFocus();
					SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod().wrongPasswordEntered();
				}
				else if (newPassword.equals(confirmPassword)){
					if (SecurityPolicyManager.getInstace().getPasswordPolicy().passwordCompliesWithPolicy(confirmPassword)){
                        // Saved before the worker starts so the success callback can persist it;
                        // the worker itself receives the value in additionalData.
                        _newPassword = confirmPassword;

                        try {
                            // Any exception is only logged, leaving the dialog open with no error
                            // shown on the fields.
                            performAccountConfirmation(confirmPassword);
                        } catch (Exception e) {
                            Timber.d("performAccountConfirmation error:"+e.getMessage());

                        }
                    }
					else{
						changepassword_txt_new_password.setError(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().getPasswordPolicyExplanation());
						changepassword_txt_new_password.requestFocus();
					}
				}
				else {
					changepassword_txt_new_password_confirm.setError(ChangePassword.this.getString(R.string.SETTINGS_SECURITY_PASSWORD_RETYPE));
					changepassword_txt_new_password_confirm.requestFocus();
				}
			}
		});

        // Sticky registration also delivers the latest sticky BasicBusEvent posted before this
        // activity existed, so a pending restart request can close it right away.
        EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		
		GlobalApplicationContext.activityResumed();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		GlobalApplicationContext.activityPaused();
	}

    /**
     * Called by EventBus on the main thread; finishes only for events with this TAG whose "action"
     * argument is "restart".
     */
    public void onEventMainThread(BasicBusEvent event){

        if (event != null){
            if (event.tag.equals(TAG)) {
                if (event.args.get("action").equals("restart")) {
                    finish();
                }
            }
        }
    }

    /**
     * Reads the registration server, username and password from the "AppData" preferences, with
     * defaults for missing keys, and copies them and device properties into SessionData.
     * SessionData's password is set to the stored value here and is replaced with the new one only
     * on success.
     */
    private void performAccountConfirmation(String newPassword) {

        try {
            SharedPreferences appPreferences =
                    DataToolProvider.getSharedPreferences(this,
                            "AppData", Context.MODE_PRIVATE);

            String regserver = appPreferences.getString("regserver", "registration.example");
            String username = appPreferences.getString("username", "user");
            String password = appPreferences.getString("password", "pwd");

            if (regserver.length() != 0 && username.length() != 0 && password.length() == 0) {


            }


            SessionData.getInstance().setRegistrationServerName(regserver);
            SessionData.getInstance().setUserName(username);
            SessionData.getInstance().setPassword(password);

            SessionData.getInstance().setDeviceType(DeviceProperties.getDeviceType());
            SessionData.getInstance().setDeviceScreenHeightForServer(String.valueOf(DeviceProperties.getScreenHeightForServer()));
            SessionData.getInstance().setDeviceScreenWidthForServer(String.valueOf(DeviceProperties.getScreenWidthForServer()));


            // Current credentials go in confirmationData and the requested new password in
            // additionalData; the worker receives the two maps in that order.
            HashMap<String, String> confirmationData = new HashMap<>();
            confirmationData.put("username", username);
            confirmationData.put("password", password);

            HashMap<String, String> additionalData = loadAccountConfirmationAdditionalData();

            additionalData.put("newPassword", newPassword);


            // The progress dialog opens before execute so it covers the whole background run; both
            // callbacks dismiss it.
            showPasswordValidationProgressDialog();

            _confirmationTask = new AccountConfirmationWorker(this);
            _confirmationTask.execute(confirmationData, additionalData);
        } catch (Exception e) {
            Timber.d("performAccountConfirmation error:"+e.getMessage());
        }
    }

    /**
     * Builds the extra fields sent with the confirmation: client version, language and partner id.
     * As a side effect it stores the package's versionName and versionCode in "AppData". If
     * getPackageInfo throws NameNotFoundException, the version string is already in the map and
     * only the preference write is skipped.
     */
    private HashMap<String, String> loadAccountConfirmationAdditionalData() {
        HashMap<String, String> additionalData = new HashMap<>();

        try {
            String appVersionString = ApplicationVersionInfo.getVersionString(this);

            additionalData.put("clientversion", appVersionString);

            SessionData.getInstance().setClientVersion(appVersionString);

            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);

            SharedPreferences appPreferences =
                                DataToolProvider.getSharedPreferences(this,
                                "AppData", Context.MODE_PRIVATE);

            SharedPreferences.Editor settingsEditor = appPreferences.edit();
            settingsEditor.putString("clientversion", packageInfo.versionName);
            settingsEditor.putInt("clientversioncode", packageInfo.versionCode);
            // commit writes synchronously on the calling thread, which here is the UI thread of
            // the OK click.
            settingsEditor.commit();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Language code from the current configuration locale, e.g. "en" for an English locale.
        additionalData.put("language", getResources().getConfiguration().locale.getLanguage());
        additionalData.put("partnerid", "YOUR_PARTNER_ID");

        return additionalData;
    }

    @Override
	protected void onDestroy() {

        // Unregisters before dismissing the progress dialog and calling super, so no further bus
        // events reach this destroyed activity.
        EventBus.getDefault().unregister(this);

        // Dismissing here keeps the progress window from outliving the activity.
        dismissProgessDialog();

        super.onDestroy();

		GlobalApplicationContext.setChangePasswordDialogIsVisible(false);
		GlobalApplicationContext.setChangePasswordDialogInstance(null);
	}

    /**
     * The new password is written to SessionData and preferences before HTTP connections are
     * unblocked and the push channel restart is broadcast, so the stored value is already current
     * when those steps run.
     */
    @Override
    public void onAccountConfirmationCompleted(AccountConfirmationStatus confirmationStatus) {

        dismissProgessDialog();

        Toast.makeText(this, getString(R.string.REENTER_PASSWORD_PASSWORD_VALIDATED), Toast.LENGTH_LONG).show();
        SessionData.getInstance().setPassword(_newPassword);

        SharedPreferences appPreferences =
                DataToolProvider.getSharedPreferences(this,
                        "AppData", Context.MODE_PRIVATE);

        SharedPreferences.Editor preferencesEditor = appPreferences.edit();
        preferencesEditor.putString("password", _newPassword);
        preferencesEditor.commit();

        GlobalApplicationContext.unblockHTTPConnections();
        GlobalApplicationContext.setChangePasswordIsComplete();

        // Sent through the application context with the action string named by
        // intent_restart_push_channel.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(this.getString(R.string.intent_restart_push_channel));
        GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);

        setResult(Activity.RESULT_OK);

        Toast.makeText(this, getString(R.string.CHANGED_PASSWORD_PASSWORD_VALIDATED), Toast.LENGTH_LONG).show();

        finish();

    }

    /**
     * Shows the status as "title. body" on the new password field, e.g. title "Error" and body
     * "Denied" give "Error. Denied". The dialog stays open for another try, and the change is
     * marked incomplete again.
     */
    @Override
    public void onConfirmationError(AccountConfirmationStatus confirmationStatus) {

        dismissProgessDialog();

        changepassword_txt_new_password.setError(confirmationStatus.getMessageTitle() + ". " + confirmationStatus.getMessageBody());
        GlobalApplicationContext.setChangePasswordIsIncomplete();
    }

    /**
     * Dismisses any earlier indicator first, so repeated OK clicks do not stack progress dialogs.
     */
    private void showPasswordValidationProgressDialog(){

        dismissProgessDialog();

        _progressIndicator = new ProgressIndicator(this);
        _progressIndicator.showProgressDialog(getResources().getString(R.string.REENTER_PASSWORD_VALIDATING));
    }

    /**
     * Nulls the field after dismissing, so later calls from callbacks or onDestroy do nothing.
     */
    private void dismissProgessDialog(){
        if (_progressIndicator != null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    @Override
	public void onBackPressed(){
		// An allowed cancel runs the same completion steps as success except storing a new
		// password: it unblocks HTTP, marks the change complete, broadcasts the push channel
		// restart and returns RESULT_OK. Without allowcancel the press is ignored.
		if (_allowCancel){
			
	        GlobalApplicationContext.unblockHTTPConnections();
	        GlobalApplicationContext.setChangePasswordIsComplete();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(this.getString(R.string.intent_restart_push_channel));
            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);

            setResult(Activity.RESULT_OK);

			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){

		// Consume touches outside the dialog so it is not dismissed
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE){
			return true;
		}
		
		return false;
	}
}
