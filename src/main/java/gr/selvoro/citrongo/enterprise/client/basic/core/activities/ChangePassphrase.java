/*
 * Shows a modal dialog where the user sets or changes the lock PIN (passphrase) kept in
 * SessionData. onCreate marks the dialog visible and the change incomplete in
 * GlobalApplicationContext, sets up the input fields for the policy's passphrase type, and wires
 * the OK button. The OK button checks the old value, a matching confirmation, emptiness and policy
 * compliance, then asks PassphrasePolicy to store the new value. Only a Successful result calls
 * passphraseChangeCompleted, sets RESULT_OK and finishes; any other result keeps the dialog open
 * with an error on the new field.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicy.PassphraseChangeResult;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class ChangePassphrase extends Activity {

    /**
     * Read once from the "allowcancel" intent extra; when false, back presses are ignored, so the
     * user cannot leave without a successful change.
     */
    private boolean _allowCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Publishes the visible flag and this instance to GlobalApplicationContext first;
        // onDestroy resets both values.
        GlobalApplicationContext.setChangePassphraseDialogIsVisible(true);
        GlobalApplicationContext.setChangePassphraseDialogInstance(this);

        // The change counts as incomplete from the moment the dialog opens; only
        // passphraseChangeCompleted marks it complete.
        GlobalApplicationContext.setChangePassphraseIsIncomplete();

        _allowCancel = false;
        if (getIntent() != null) {
            _allowCancel  = getIntent().getBooleanExtra("allowcancel", false);
        }

        // Default result is cancelled, so an allowed back press or a system finish reports
        // RESULT_CANCELED unless the Successful branch replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.change_passphrase_dialog);

        final EditText old_passphrase = (EditText) findViewById(R.id.changepassphrase_txt_old_passphrase);

        final EditText	changepassphrase_txt_new_passphrase  = (EditText) findViewById(R.id.changepassphrase_txt_new_passphrase);
        final EditText	changepassphrase_txt_new_passphrase_confirm  = (EditText) findViewById(R.id.changepassphrase_txt_new_passphrase_confirm);

        final PassphrasePolicy.PassphraseType passphraseType = SecurityPolicyManager.getInstace().getPassphrasePolicy().getPassphraseType();


        // A non-empty lock PIN means this is a change, so the old-value field is shown and must
        // match. An empty one means a first-time set, where the old field keeps its layout
        // visibility and the title asks to enter a passphrase.
        if (SessionData.getInstance().getLockPIN().length() != 0){
            old_passphrase.setVisibility(View.VISIBLE);
            setTitle(R.string.CHANGE_PASSPHRASE_DIALOG_TITLE);
        }
        else if (SessionData.getInstance().getLockPIN().length() == 0){
            setTitle(R.string.ENTER_PASSPHRASE);
        }



        // Simple passphrases get a numeric password keyboard on the new fields while the old field
        // stays a text password; Complex and any other type use text password input throughout.
        // The transformation method masks typed characters in every branch.
        if (passphraseType == PassphrasePolicy.PassphraseType.Simple){

            if (SessionData.getInstance().getLockPIN().length() != 0){
                old_passphrase.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                old_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            changepassphrase_txt_new_passphrase.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
            changepassphrase_txt_new_passphrase_confirm.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);

            changepassphrase_txt_new_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            changepassphrase_txt_new_passphrase_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else if (passphraseType == PassphrasePolicy.PassphraseType.Complex){

            if (SessionData.getInstance().getLockPIN().length() != 0){
                old_passphrase.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                old_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }

            changepassphrase_txt_new_passphrase.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassphrase_txt_new_passphrase_confirm.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassphrase_txt_new_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            changepassphrase_txt_new_passphrase_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else{
            // For a type that is neither Simple nor Complex, the old field is configured even when
            // no lock PIN is set.
            old_passphrase.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            old_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());

            changepassphrase_txt_new_passphrase.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassphrase_txt_new_passphrase_confirm.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
            changepassphrase_txt_new_passphrase.setTransformationMethod(PasswordTransformationMethod.getInstance());
            changepassphrase_txt_new_passphrase_confirm.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        final Button okPassphraseButton = (Button) findViewById(R.id.changepassphrase_ok);
        okPassphraseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String oldPassphrase = old_passphrase.getText().toString();

                String newPassphrase = changepassphrase_txt_new_passphrase.getText().toString();
                String confirmPassphrase = changepassphrase_txt_new_passphrase_confirm.getText().toString();

                // The old value is checked only when a lock PIN exists; a mismatch is reported
                // through wrongPassphraseEntered and the remaining checks are skipped.
                if (SessionData.getInstance().getLockPIN().length() != 0 && !SessionData.getInstance().getLockPIN().equals(oldPassphrase)){
                    old_passphrase.setError(getString(R.string.WRONG_PASSPHRASE_ENTERED));
                    old_passphrase.requestFocus();
                    SecurityPolicyManager.getInstace().getSecurityRelatedEventsInputMethod().wrongPassphraseEntered();
                }
                else if (newPassphrase.equals(confirmPassphrase) && !confirmPassphrase.equals(oldPassphrase)){
                    // Rejected as empty when StringUtils.trim leaves nothing, before the policy is
                    // consulted.
                    if (StringUtils.trim(confirmPassphrase).length() == 0){
                        changepassphrase_txt_new_passphrase.setError(getString(R.string.EMTPY_PASSPHRASE_ENTERED));
                        changepassphrase_txt_new_passphrase.requestFocus();
                    }
                    else if (SecurityPolicyManager.getInstace().getPassphrasePolicy().passphraseCompliesWithPolicy(confirmPassphrase)){
                        PassphraseChangeResult passphraseResult = SecurityPolicyManager.getInstace().getPassphrasePolicy().setPassphrase(confirmPassphrase);
                        if (passphraseResult == PassphraseChangeResult.Failed){
                            changepassphrase_txt_new_passphrase.setError(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().gePassphrasePolicyExplanation());
                            changepassphrase_txt_new_passphrase.requestFocus();

                            GlobalApplicationContext.setChangePassphraseIsIncomplete();
                        }
                        else if (passphraseResult == PassphraseChangeResult.NotStrongEnough){
                            changepassphrase_txt_new_passphrase.setError(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().gePassphrasePolicyExplanation());
                            changepassphrase_txt_new_passphrase.requestFocus();

                            GlobalApplicationContext.setChangePassphraseIsIncomplete();
                        }
                        else if (passphraseResult == PassphraseChangeResult.ChangedTooEarly){
                            changepassphrase_txt_new_passphrase.setError(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().gePassphrasePolicyExplanation());
                            changepassphrase_txt_new_passphrase.requestFocus();

                            GlobalApplicationContext.setChangePassphraseIsIncomplete();
                        }
                        else if (passphraseResult == PassphraseChangeResult.Successful){
                            // Marks the change complete and restarts the inactivity guard before
                            // the result is set and the activity finishes.
                            passphraseChangeCompleted();

                            setResult(Activity.RESULT_OK);

                            Toast.makeText(getApplicationContext(), R.string.REENTER_PASSCODE_PASSCODE_VALIDATED, Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }
                    else{
                        // A non-compliant value shows the same explanation but leaves the
                        // completion flag alone; it is still incomplete from onCreate.
                        changepassphrase_txt_new_passphrase.setError(SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().gePassphrasePolicyExplanation());
                        changepassphrase_txt_new_passphrase.requestFocus();
                    }
                }
                else {
                    changepassphrase_txt_new_passphrase_confirm.setError(getString(R.string.PASSPRHASE_TYPE_AGAIN));
                    changepassphrase_txt_new_passphrase_confirm.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Reports foreground state to GlobalApplicationContext; paired with activityPaused in
        // onPause.
        GlobalApplicationContext.activityResumed();
    }

    @Override
    protected void onPause(){
        super.onPause();

        GlobalApplicationContext.activityPaused();
    }

    /**
     * Used by both the Successful branch and an allowed back press, so cancelling also marks the
     * change complete and restarts the inactivity timer.
     */
    private void passphraseChangeCompleted(){

        InactivityGuard.getInstance().restart();

        GlobalApplicationContext.setChangePassphraseDialogIsVisible(false);
        GlobalApplicationContext.setChangePassphraseIsComplete();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the global instance reference so none is kept after destruction; the visible flag
        // is reset again for paths where passphraseChangeCompleted never ran.
        GlobalApplicationContext.setChangePassphraseDialogIsVisible(false);
        GlobalApplicationContext.setChangePassphraseDialogInstance(null);
    }


    @Override
    public void onBackPressed(){
        // Without allowcancel the press is swallowed, keeping the user in the dialog until a
        // successful change.
        if (_allowCancel){
            passphraseChangeCompleted();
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
