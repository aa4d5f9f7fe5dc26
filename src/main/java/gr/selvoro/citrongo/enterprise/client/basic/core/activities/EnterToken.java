/*
 * Collects a token password in a dialog-style activity and checks it through an account
 * confirmation. onCreate registers the activity in GlobalApplicationContext, marks the token
 * incomplete and presets a cancelled result. The OK button passes the typed text to
 * performAccountConfirmation, which stores it in SessionData, builds two string maps, shows a
 * progress indicator and starts an AccountConfirmationWorker. The worker reports back through
 * onAccountConfirmationCompleted or onConfirmationError. A rejection clears the field so the user
 * can retry; a success unblocks HTTP, marks the token complete, broadcasts a push channel restart
 * and finishes with RESULT_OK.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.ApplicationVersionInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;

import java.util.HashMap;

import timber.log.Timber;

public class EnterToken extends Activity implements AccountConfirmationEventHandler {

    private AccountConfirmationWorker _confirmationTask;
    private EditText _tokenEntryTextView;
    private ProgressIndicator _progressIndicator;

    /**
     * Holds the text from the most recent OK press and is overwritten on every press.
     */
    String tokenPassword = "";

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set the Token dialog status to visible
        GlobalApplicationContext.setTokenDialogVisible(true);
        // keep a pointer to the singleton instance
        GlobalApplicationContext.setTokenDialogInstance(this);
        GlobalApplicationContext.setTokenIsIncomplete();

        // Any exit that does not pass through a successful confirmation leaves the caller with
        // RESULT_CANCELED; only the success branch replaces it with RESULT_OK.
        this.setResult(RESULT_CANCELED);

        // load the UI
        setContentView(R.layout.token_password);
        LinearLayout tokenDialogButtonGroup = (LinearLayout) this.findViewById(R.id.TokenDialogButtonGroup);
        tokenDialogButtonGroup.setVisibility(View.VISIBLE);
        // load the pointer to the UI labels
        _tokenEntryTextView = (EditText) this.findViewById(R.id.TokenDialogPasswordEntryText);
        // set input type
        _tokenEntryTextView.setInputType(16);
        // Masks the typed characters on screen.
        _tokenEntryTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());

        Button okTokenButton = (Button) this.findViewById(R.id.TokenDialogButtonOk);
        okTokenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tokenPassword = _tokenEntryTextView.getText().toString();
                // An exception is only logged and the dialog stays open, so the user can press OK
                // again.
                try {
                    // Launch the Authentication Phase
                    performAccountConfirmation(tokenPassword);
                } catch (Exception e) {
                    Timber.d(e, "performAccountConfirmation error");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        GlobalApplicationContext.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        GlobalApplicationContext.activityPaused();
    }

    /**
     * Performs account confirmation
     */
    private void performAccountConfirmation(String tokenPassword) {
        try {
            // The token is stored before the worker runs. Neither failure handler removes it from
            // SessionData, so it stays there after a rejection.
            SessionData.getInstance().setTokenPassword(tokenPassword);

            HashMap<String, String> confirmationData = new HashMap<String, String>();

            // Username and password are read from SessionData, so they must already be stored
            // there before this dialog submits.
            confirmationData.put("username", SessionData.getInstance().getUserName());
            confirmationData.put("password", SessionData.getInstance().getPassword());
            confirmationData.put("token", tokenPassword);

            // Carries client version, language and partner id alongside the credentials.
            HashMap<String, String> additionalData = loadAccountConfirmationAdditionalData();
            // Display the progress bar over the activity
            showTokenValidationProgressDialog();
            // Run the async task
            _confirmationTask = new AccountConfirmationWorker(this);
            // Credentials go first and additional data second. The worker reports back to this
            // activity through its AccountConfirmationEventHandler methods.
            _confirmationTask.execute(confirmationData, additionalData);

        } catch (Exception e) {
            // Only the exception message is logged here; the activity stays open.
            Timber.d("performAccountConfirmation error :" + e.getMessage());
        }
    }

    /**
     * Method to load the clientversion, language and partner id.
     */
    private HashMap<String, String> loadAccountConfirmationAdditionalData() {
        HashMap<String, String> additionalData = new HashMap<String, String>();

        // get the client version
        String appVersionString = ApplicationVersionInfo.getVersionString(getApplicationContext());
        // put it
        additionalData.put("clientversion", appVersionString);

        // get the language
        Configuration config = getResources().getConfiguration();
        // Takes the language code of the current locale, for example "en" for an English locale.
        String language = config.locale.getLanguage();
        // put it
        additionalData.put("language", language);

        // hard code the partner id
        additionalData.put("partnerid", "YOUR_PARTNER_ID");

        return additionalData;
    }

    /**
     * Consume touches outside the dialog
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the window are reported as handled. Every other event returns false and
        // stays unhandled here.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Token dialogue has been closed - clear sensitive data
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the keyboard and clears the clipboard, so a copied token does not remain after the
        // dialog closes.
        hideKeyboard();
        ClipboardSecurity.getInstance().clearClipBoard();

        // Set the Token dialog status to not visible
        GlobalApplicationContext.setTokenDialogVisible(false);
        // remove the pointer to the singleton instance
        GlobalApplicationContext.setTokenDialogInstance(null);
    }

    /**
     * hide soft keyboard
     */
    private void hideKeyboard() {
        // Looks the field up again by id instead of using _tokenEntryTextView.
        EditText tokenEntryText = (EditText) this.findViewById(R.id.TokenDialogPasswordEntryText);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tokenEntryText.getWindowToken(), 0);
    }

    /**
     * Show indicator that token validation is in progress
     */
    private void showTokenValidationProgressDialog() {
        // Any earlier indicator is dismissed first, so a second OK press does not leave an
        // indicator on screen with no reference to it.
        dismissProgessDialog();
        _progressIndicator = new ProgressIndicator(this);
        _progressIndicator.showProgressDialog(getResources().getString(R.string.VALIDATING_TOKEN_IN_PROGRESS));
    }

    /**
     * Dismiss the progress dialog
     */
    private void dismissProgessDialog() {
        // Once the field is null, further calls do nothing.
        if (_progressIndicator != null) {
            _progressIndicator.dismiss();
            _progressIndicator = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAccountConfirmationCompleted(AccountConfirmationStatus confirmationStatus) {
        dismissProgessDialog();
        // If the server still asks for a token, the entry counts as rejected: the field is cleared
        // and the activity stays open for another try.
        if (confirmationStatus.isTokenRequired()) {
        	GlobalApplicationContext.setTokenIsIncomplete();
            _tokenEntryTextView.setText("");
            Toast.makeText(this, getString(R.string.TOKEN_NOT_VALIDATED), Toast.LENGTH_LONG).show();
        } else {
            // unblock http connections if there were any blocked from before
            GlobalApplicationContext.unblockHTTPConnections();
            // On success HTTP is unblocked first, then the token is marked complete, and only then
            // is the push restart broadcast sent.
            GlobalApplicationContext.setTokenIsComplete();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(this.getString(R.string.intent_restart_push_channel));
            GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);
            // The result is set before finish so that the caller receives RESULT_OK.
            this.setResult(RESULT_OK);
            Toast.makeText(this, getString(R.string.TOKEN_VALIDATED), Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onConfirmationError(AccountConfirmationStatus confirmationStatus) {
        // Handles an error the same way as a rejected token, so the user can enter it again.
        dismissProgessDialog();
        GlobalApplicationContext.setTokenIsIncomplete();
        _tokenEntryTextView.setText("");
        Toast.makeText(this, getString(R.string.TOKEN_NOT_VALIDATED), Toast.LENGTH_LONG).show();
    }
}
