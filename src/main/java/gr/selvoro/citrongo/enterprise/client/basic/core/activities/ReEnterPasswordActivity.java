/*
 * Asks again for the account password and checks it through an asynchronous
 * AccountConfirmationWorker, using the server name and user name stored in the "AppData"
 * preferences. Typing enables OK only when the trimmed text is non-empty. Pressing OK fills the
 * shared SessionData singleton, swaps the entry layout for a progress indicator and starts the
 * worker, which calls back either onAccountConfirmationCompleted or onConfirmationError. On
 * success the password is saved, HTTP connections are unblocked, the global password-ok flag is
 * set and the result becomes RESULT_OK. While alive, the activity registers itself in
 * GlobalApplicationContext and clears the clipboard whenever it pauses, stops or is destroyed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.ApplicationVersionInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.util.HashMap;

import timber.log.Timber;

/**
 *         Activity for password re-entry, when the session has timed out
 */
public class ReEnterPasswordActivity extends Activity implements AccountConfirmationEventHandler
{

    /**
     * Text view for password entry
     */
    private EditText _passwordEntryTextView;

    /**
     * Layout that holds all of the views in the dialog except for dialog prompt
     */
    private RelativeLayout _passwordEntryView;

    /**
     * Activity's OK button
     */
    private Button _okButton;

    /**
     * Async worker that will perform password confirmation
     */
    private AccountConfirmationWorker _confirmationTask;

    /**
     * Progress indicator for password confirmation status
     */
    private ProgressIndicator _progressIndicator;

    /**
     * Text watcher to validate inputs
     */
    private TextWatcher passwordTextWatcher = new TextWatcher()
    {

        //CHECKSTYLE:OFF

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }

        //CHECKSTYLE:ON

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count)
        {

            // The text is trimmed before its length is checked, so whitespace alone keeps OK
            // disabled: "  " trims to length 0 and disables the button, while " a" enables it.
            if (_passwordEntryTextView != null && StringUtils.trim(_passwordEntryTextView.
                    getText().toString()).length() > 0)
            {
                _okButton.setEnabled(true);
            }
            else
            {
                _okButton.setEnabled(false);
            }
        }

    };

    /**
     * Registers this instance as the visible re-enter dialog before inflating the layout, then
     * wires the watcher and the OK button to the views looked up here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GlobalApplicationContext.setReEnterPasswordDialogIsVisible(true);
        GlobalApplicationContext.setReEnterPasswordDialogInstance(this);
        setContentView(R.layout.reenter_password_activity);
        _passwordEntryView = (RelativeLayout)findViewById(R.id.ReenterPasswordDialogFrame);
        _passwordEntryTextView = (EditText)findViewById(
                R.id.ReenterPasswordDialogPasswordEntryText);
        _passwordEntryTextView.addTextChangedListener(passwordTextWatcher);
        _okButton = (Button)findViewById(R.id.ReenterPasswordDialogButtonOk);
        _okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                performAccountConfirmation();
            }
        });
        // Cancelled is the default result, so any exit other than successful confirmation reports
        // RESULT_CANCELED. Only onAccountConfirmationCompleted replaces it.
        setResult(RESULT_CANCELED);
    }

    /**
     * Cleanup runs in this order: hide the progress indicator, cancel any pending worker,
     * broadcast a push restart if the password was confirmed, clear the clipboard, and finally
     * drop the global registration.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissProgessDialog();
        if (_confirmationTask != null)
        {
            _confirmationTask.cancel(true);
            // Nulling the field means a second teardown path does not cancel the worker again.
            _confirmationTask = null;
        }
        // onAccountConfirmationCompleted sets this flag before calling finish. A successful
        // confirmation therefore produces the push-channel restart broadcast here, when the
        // activity is destroyed.
        if (GlobalApplicationContext.isPasswordOk())
        {
            Intent intent = new Intent();
            intent.setAction(getString(R.string.intent_restart_push_channel));
            // The broadcast is sent through the application-wide context rather than this
            // activity, which is being destroyed.
            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(intent);
            Timber.d("Broadcasting push restart intent...");
        }
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.setReEnterPasswordDialogIsVisible(false);
        // Cleared last, so the global references no longer point at this activity once it is gone.
        GlobalApplicationContext.setReEnterPasswordDialogInstance(null);

    }

    /**
     * Initiate account confirmation
     */
    private void performAccountConfirmation()
    {
        // Server and user name come from the "AppData" preferences, and the second argument of
        // each getString is used when a key is absent.
        SharedPreferences preferences = DataToolProvider.getSharedPreferences(this,
                "AppData",
                Context.MODE_PRIVATE);
        String regServer = preferences.getString("regserver",
                "e.server.example");
        String userName = preferences.getString("username",
                "user");

        // The password is taken untrimmed, so leading or trailing spaces are sent exactly as
        // typed, even though the watcher trims when deciding whether OK is enabled.
        String password = _passwordEntryTextView.getText().toString();
        if (regServer.length() != 0 && userName.length() != 0 && password.length() == 0)
        {
        }
        // The shared SessionData singleton receives server, user, password and device details
        // before the worker is created.
        SessionData.getInstance().setRegistrationServerName(regServer);
        SessionData.getInstance().setUserName(userName);
        SessionData.getInstance().setPassword(password);
        SessionData.getInstance().setDeviceType(DeviceProperties.getDeviceType());
        SessionData.getInstance().setDeviceScreenHeightForServer(
                String.valueOf(DeviceProperties.getScreenHeightForServer()));
        SessionData.getInstance().setDeviceScreenWidthForServer(
                String.valueOf(DeviceProperties.getScreenWidthForServer()));
        // The credentials map and the additional-data map are passed to execute as two separate
        // arguments, in that order.
        HashMap<String, String> credentialsData = new HashMap<String, String>();
        credentialsData.put("username", userName);
        credentialsData.put("password", password);
        HashMap<String, String> additionalData = loadAccountConfirmationAdditionalData();
        // Showing progress first hides the entry layout, so OK cannot be pressed again while the
        // worker is running.
        showPasswordValidationProgressDialog();
        // This activity is handed over as the event handler, so the worker's outcome arrives
        // through onAccountConfirmationCompleted or onConfirmationError.
        _confirmationTask = new AccountConfirmationWorker(ReEnterPasswordActivity.this);
        _confirmationTask.execute(credentialsData, additionalData);
    }

    /**
     * Load additional parameters for the server
     *
     * @return the hash map of additional parameters
     */
    private HashMap<String, String> loadAccountConfirmationAdditionalData()
    {
        // Builds the map sent with the credentials, holding the keys "clientversion", "language"
        // and "partnerid". The client version is also copied into SessionData, and the package
        // version details into preferences.
        HashMap<String, String> data = new HashMap<String, String>();

        try
        {
            String clientVersion = ApplicationVersionInfo.getVersionString(this);
            data.put("clientversion", clientVersion);
            SessionData.getInstance().setClientVersion(clientVersion);
            // If this lookup throws, "clientversion" is already in the map and in SessionData, but
            // the preferences keep their old version values. The exception is only printed, and
            // the language and partner id are still added.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

            SharedPreferences preferences = DataToolProvider.getSharedPreferences(this,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("clientversion", pi.versionName);
            editor.putInt("clientversioncode", pi.versionCode);
            // commit writes synchronously and returns only once the values are stored.
            editor.commit();

        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // getLanguage gives the locale's language code, for example "en" for an English locale.
        String language = getResources().getConfiguration().locale.getLanguage();
        data.put("language", language);

        String partnerId = "YOUR_PARTNER_ID";
        data.put("partnerid", partnerId);
        return data;
    }

    /**
     * Success path: hide progress, show a toast, store the password in both SessionData and
     * preferences, unblock HTTP, set the global flag, set the result and finish.
     */
    @Override
    public void onAccountConfirmationCompleted(
            AccountConfirmationStatus confirmationStatus)
    {
        dismissProgessDialog();
        Toast.makeText(
                this,
                getString(R.string.REENTER_PASSWORD_PASSWORD_VALIDATED),
                Toast.LENGTH_LONG).show();
        // The password is re-read from the field, which still holds the submitted text because the
        // entry layout has been hidden since submission.
        String password = _passwordEntryTextView.getText().toString();
        SessionData.getInstance().setPassword(password);

        SharedPreferences preferences = DataToolProvider.getSharedPreferences(this,
                "AppData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("password", password);
        editor.commit();

        GlobalApplicationContext.unblockHTTPConnections();
        GlobalApplicationContext.setPasswordIsOk();
        // The result must be set before finish so that the caller receives RESULT_OK.
        setResult(RESULT_OK);

        finish();
    }

    /**
     * Clearing the text fires the watcher, which disables OK because the trimmed length is 0. The
     * entry layout is shown again, and the result stays RESULT_CANCELED.
     */
    @Override
    public void onConfirmationError(
            AccountConfirmationStatus confirmationStatus)
    {
        dismissProgessDialog();
        _passwordEntryTextView.setText("");
        _passwordEntryView.setVisibility(View.VISIBLE);
    }

    /**
     * Show progress indicator
     */
    private void showPasswordValidationProgressDialog()
    {
        // Any previous indicator is dismissed first, so the field never holds more than one.
        dismissProgessDialog();
        _passwordEntryView.setVisibility(View.GONE);
        _progressIndicator = new ProgressIndicator(this);
        _progressIndicator.showProgressDialog(getResources().
                getString(R.string.REENTER_PASSWORD_VALIDATING));

    }

    /**
     * Dismiss any dialog that is currently visible
     */
    private void dismissProgessDialog()
    {
        // Nulling after dismiss makes repeated calls harmless, for example onDestroy running after
        // a callback has already dismissed the indicator.
        if (_progressIndicator != null)
        {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    /**
     * Each touch or key interaction is reported to InactivityGuard.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        InactivityGuard.getInstance().userInteracted();
    }

    /**
     * The clipboard is cleared when the activity leaves the foreground, and onResume restores its
     * text.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        GlobalApplicationContext.activityPaused();
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cleared again on stop, matching onPause.
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    @Override
    protected void onResume()
    {
        // Pairs with onPause: it notifies the global context that the activity is active and
        // restores the clipboard text.
        super.onResume();
        GlobalApplicationContext.activityResumed();
        ClipboardSecurity.getInstance().restoreClipBoardText();

    }

}
