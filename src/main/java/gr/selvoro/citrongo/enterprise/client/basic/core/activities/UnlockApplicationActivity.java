/*
 * Lock screen that compares an entered PIN with the lock PIN held in SessionData. A correct PIN
 * restarts InactivityGuard, clears the global locked flag, reports success to the security policy
 * and closes the screen. A wrong PIN is reported to the policy: if the policy answers that data
 * will be wiped, the screen closes; otherwise the entry is cleared, an error shows how many
 * retries remain, and input may be disabled for a policy delay driven by DelayBeforeRetryCounter.
 * When no passphrase is required, an extra button opens security settings, and a returned
 * passcodeEnabled of false closes the screen. Back is ignored, and the clipboard is cleared on
 * pause, stop and destroy.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityRelatedInputEvents;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

/**
 * A simple dialog that requires the user to enter an unlock code.
 */
public class UnlockApplicationActivity extends BaseSherlockFragmentActivity
{

    /**
     * Text View that displays the dialog prompt
     */
    private TextView _dialogPrompt;

    /**
     * Text view for PIN entry
     */
    private EditText _pinEntry;

    /**
     * Unlock button
     */
    private Button _unlockButton;

    /**
     * Registers this instance as the visible unlock dialog, then wires the settings button, the
     * keyboard Done action and the Unlock button.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActionBar().setTitle(R.string.app_name);

        GlobalApplicationContext.setUnlockApplicationDialogIsVisible(true);
        GlobalApplicationContext.setUnlockApplicationDialogInstance(this);
        setContentView(R.layout.application_unloock_dialog);

        // The divider and the security-settings button are shown only when the passphrase policy
        // reports that no passphrase is required.
        if (!SecurityPolicyManager.getInstace().getPassphrasePolicy().isPassphraseRequired())
        {
            findViewById(R.id.divider_line).setVisibility(View.VISIBLE);
            Button btn = (Button)findViewById(R.id.server_allowance_btn);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            // Request code 0 must match the check in onActivityResult.
                            startActivityForResult(new Intent("gr.selvoro.action.open_security_settings"),0);

                        }
                    });
        }

        _dialogPrompt = (TextView)findViewById(R.id.SimpleUnlockApplicationDialogPrompt);

        _pinEntry = (EditText)findViewById(
                R.id.SimpleUnlockApplicationDialogPinEntryText);

        _unlockButton = (Button)findViewById(
                R.id.SimpleUnlockApplicationDialogButtonUnlock);

        _pinEntry.setText("");

        // The keyboard's Done action hides the soft keyboard and runs the same path as tapping
        // Unlock. Returning true consumes every editor action, including actions other than Done.
        _pinEntry.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(_unlockButton.getWindowToken(), 0);
                            _unlockButton.performClick();
                        }
                        return true;
                    }
                });

        _unlockButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                String pinEntered =
                        _pinEntry.getText().toString();
                String userPin =
                       SessionData.getInstance().getLockPIN();
                // The entry is compared with the stored lock PIN through StringUtils.equals, with
                // no trimming.
                if (StringUtils.equals(pinEntered, userPin))
                {
                    //User pin entered correctly
                    InactivityGuard.getInstance().restart();
                    // The lock flag and the unlock-just-closed notice are updated before the
                    // policy is told the passphrase was correct and the screen finishes.
                    GlobalApplicationContext.setScreenIsLocked(false);
                    GlobalApplicationContext.unlockScreenJustClosed();
                    SecurityPolicyManager.getInstace().
                    getSecurityRelatedEventsInputMethod().
                    correctPassphraseEntered();
                    finish();
                }
                else
                {
                    // The policy is notified once per wrong attempt, and its answer decides
                    // whether the wipe path is taken.
                    SecurityRelatedInputEvents.WrongPassphaseAction action =
                            SecurityPolicyManager.getInstace().
                            getSecurityRelatedEventsInputMethod().wrongPassphraseEntered();
                    if (action == SecurityRelatedInputEvents.WrongPassphaseAction.WillWipeData)
                    {
                        //The application data is being wiped
                        finish();
                    }
                    else
                    {
                        //User did not enter the correct PIN code
                        _pinEntry.setText("");
                        //Retrieve the number of tries left
                        int retriesRemaining = SecurityPolicyManager.getInstace().
                                getSecurityRelatedResponsesMethod().
                                getNumberOfPassphraseRetriesRemainingBeforeDataWipe();
                        // Remaining retries of 1 to 3 get specific messages; 0 or less, or 4 and
                        // more, get the generic one. For example, 3 gives the formatted "retries
                        // left" text with 3, 1 gives the one-retry text, and 5 gives the generic
                        // text.
                        if (retriesRemaining <= 0 || retriesRemaining >= 4)
                        {
                            _pinEntry.setError(getResources().getString(R.string.UNLOCK_WRONG_PASSCODE));
                        }
                        else
                        {
                            if (retriesRemaining == 1)
                            {
                                _pinEntry.setError(getResources().
                                        getString(R.string.UNLOCK_WRONG_PASSCODE_ONLY_ONE_RETRY_LEFT));
                            }
                            else
                            {
                                _pinEntry.setError(String.format(getResources().getString(R.string.UNLOCK_WRONG_PASSCODE_RETRIES_LEFT),
                                        retriesRemaining));
                            }
                        }
                        _pinEntry.requestFocus();
                        if (SecurityPolicyManager.getInstace().getSecurityRelatedResponsesMethod().shouldApplyDelayBeforeNextPassphraseEntry())
                        {
                            //User must wait before entering the number again
                            int secondsForDelay = SecurityPolicyManager.getInstace().
                                    getSecurityRelatedResponsesMethod().
                                    delayInSecondsBeforePassphraseReEntry();
                            // Both the button and the entry are disabled until the counter's
                            // onFinish enables them again.
                            _unlockButton.setClickable(false);
                            _pinEntry.setEnabled(false);
                            // Seconds are converted to milliseconds, with one tick per second. For
                            // example, a 30-second delay gives 30000 ms and about 30 ticks.
                            DelayBeforeRetryCounter delayCounter = new DelayBeforeRetryCounter(secondsForDelay * 1000, 1000);
                            delayCounter.start();
                        }

                    }

                }

            }
        });
    }

    /**
     * Only results for request 0 that carry a "passcodeEnabled" extra are handled, and the screen
     * finishes when that extra is false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 0 && data != null && data.hasExtra("passcodeEnabled"))
        {
            if(!data.getBooleanExtra("passcodeEnabled", true))
            {
                finish();
            }
        }
    }

    /**
     * Clears the clipboard and removes this instance from the global unlock-dialog registration.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ClipboardSecurity.getInstance().clearClipBoard();
        GlobalApplicationContext.setUnlockApplicationDialogIsVisible(false);
        GlobalApplicationContext.setUnlockApplicationDialogInstance(null);
    }

    /**
     * The back key does nothing, so it cannot dismiss the lock screen.
     */
    @Override
    public void onBackPressed()
    {
        //Disable back button
    }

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
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    /**
     * Returns true only for touches outside the window, consuming them. Every other touch event
     * returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return event.getAction() == MotionEvent.ACTION_OUTSIDE;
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

    /**
     * Counter that keeps passcode re-entry disabled until the delay has passed
     */
    public class DelayBeforeRetryCounter extends CountDownTimer
    {

        /**
         * Constructor
         * @param millisInFuture total delay in milliseconds
         * @param countDownInterval interval in milliseconds between tick events
         */
        public DelayBeforeRetryCounter(long millisInFuture,
                                       long countDownInterval)
        {
            // Both values are passed straight to CountDownTimer, which calls onTick on each
            // interval and onFinish once the total has elapsed.
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {
            // Restores the normal prompt and re-enables the button and entry disabled when the
            // delay started.
            _dialogPrompt.setText(getResources().
                    getString(R.string.UNLOCK_DIALOG_PROMPT));
            _unlockButton.setClickable(true);
            _pinEntry.setEnabled(true);
            _pinEntry.requestFocus();
            _pinEntry.requestFocus();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division shows whole seconds left, so 29500 ms remaining displays as 29.
            _dialogPrompt.setText(String.format(getResources().getString(R.string.WAIT_BEFORE_RENTER_PASSPHRASE_TEXT),
                    millisUntilFinished / 1000));

        }
    }

}
