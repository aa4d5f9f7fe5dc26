package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCertificates;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;

import timber.log.Timber;

/**
 * Android DialogActivity.
 * called in order to display a Dialogue asking for Certificate password
 */
public class EnterCertificatePassword extends Activity {

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The visible flag and instance pointer set here are reset in onDestroy, so every route
        // that closes the dialog ends in the same cleared state.
        super.onCreate(savedInstanceState);
        // Set the Certificate dialog status to visible
        GlobalApplicationContext.setDisplayCertificateDialogIsVisible(true);
        // keep a pointer to the singleton instance
        GlobalApplicationContext.setCertificateDialogInstance(this);
        // load the UI
        setContentView(R.layout.enter_certificate);
        LinearLayout certificateDialogButtonGroup = (LinearLayout) this.findViewById(R.id.CertificateDialogButtonGroup);
        certificateDialogButtonGroup.setVisibility(View.VISIBLE);
        // load the pointer to the UI labels
        final EditText certificateDialogPasswordEntryText = (EditText) this.findViewById(R.id.CertificateDialogPasswordEntryText);
        final Button okCertificateButton = (Button) this.findViewById(R.id.CertificateDialogButtonOk);
        // HTTP is unblocked before the download starts so the certificate request can go out. The
        // error callback blocks it again.
        okCertificateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String password = certificateDialogPasswordEntryText.getText().toString();
                // unblock http connections if there were any blocked from before
                GlobalApplicationContext.unblockHTTPConnections();
                // try to download the client certificates using this password
                // get the client certificate
                ServerCertificates serverCertificates = new ServerCertificates(new ServerCertificates.ServerCertificatesEventHandler() {

                    @Override
                    public void onServerCertificateSuccess() {
                        Timber.d("Client Certificate received successfully");

                        // restart the push notifications
                        Intent broadcastIntent = new Intent();
                        // On success the push channel is restarted through a broadcast on the
                        // application context, so it runs without this dialog's UI.
                        broadcastIntent.setAction(EnterCertificatePassword.this.getString(R.string.intent_restart_push_channel));
                        GlobalApplicationContext.getGlobalApplicationContext().sendBroadcast(broadcastIntent);
                    }

                    @Override
                    public void onServerCertificateError() {
                        Timber.d("Client Certificate not received");
                        // notify the UI thread
                        Handler uiHandler = VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents();
                        // block all http communications
                        GlobalApplicationContext.blockHTTPConnections();
                        // HTTP is blocked before the message is posted, so whatever handles the
                        // message already finds connections blocked.
                        uiHandler.sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.DisplayCertificateDialog);
                    }
                });
                // The download runs asynchronously and the dialog finishes right away without
                // waiting. The callbacks report through the application context and the UI-thread
                // handler, not through this dialog.
                serverCertificates.execute(new String[] {password});

                // The flag is cleared as soon as the user submits, rather than only when onDestroy
                // runs later.
                GlobalApplicationContext.setDisplayCertificateDialogIsVisible(false);
                // close this
                EnterCertificatePassword.this.finish();
            }
        });

        Button cancelCertificateButton = (Button) this.findViewById(R.id.CertificateDialogButtonCancel);
        cancelCertificateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // unblock http connections if there were any blocked from before
                GlobalApplicationContext.unblockHTTPConnections();
                GlobalApplicationContext.setDisplayCertificateDialogIsVisible(false);
                // close this
                EnterCertificatePassword.this.finish();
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
     * Consume touches outside the dialog
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_OUTSIDE is consumed. Every other event returns false and is left unhandled.
        if(event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * User action clear all the sensitive data
     */
    @Override
    protected void onDestroy() {
        // Both OK and Cancel call finish(), so this cleanup runs either way. The clipboard is
        // cleared so a copied password does not remain there.
        super.onDestroy();
        hideKeyboard();
        ClipboardSecurity.getInstance().clearClipBoard();
        // Set the Certificate dialog status to not visible
        GlobalApplicationContext.setDisplayCertificateDialogIsVisible(false);
        // remove the pointer to the singleton instance
        GlobalApplicationContext.setCertificateDialogInstance(null);
    }

    /**
     * hide soft keyboard
     */
    private void hideKeyboard() {
        EditText passwordEntryText = (EditText) this.findViewById(R.id.CertificateDialogPasswordEntryText);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the entry field's window token, so the field must still be found in the layout at
        // this point.
        imm.hideSoftInputFromWindow(passwordEntryText.getWindowToken(), 0);
    }
}
