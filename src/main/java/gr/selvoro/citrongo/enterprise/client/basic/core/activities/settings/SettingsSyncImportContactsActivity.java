/*
 * Lets the user start a contact import and shows its progress and outcome. A button click stores
 * the current short date-time string under "modifiedTime" in the "currentDateAndTime" preferences,
 * then starts SyncImportContactsService. The activity listens on the default EventBus for
 * StatusUpdateEvents tagged "SyncImportContactsService". While the sync runs it disables the
 * button and shows a determinate progress bar; when it ends it re-enables the button and shows
 * either an error or the stored time. Registration is sticky, so reopening the screen at once
 * reflects the last status posted.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An activity for manually importing contacts from Citron Enterprise into device native contacts.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsSyncImportContactsActivity extends BaseSherlockFragmentActivity {
    public static final String TAG = "SettingsSyncContactsActivity";

    /**
     * The name of the SharedPreferences holding the sync timestamp
     */
    public static final String CURRENT_DATE_AND_TIME = "currentDateAndTime";

    /**
     * Mode private or multiprocess as per android version
     */
    private int mode = Context.MODE_PRIVATE;

    /**
     * Shows the initial prompt, the per-contact progress text, or the final success or error
     * message.
     */
    private TextView syncText;
    /**
     * Opened in onCreate; the click listener writes the sync time into it and the event handler
     * reads it back.
     */
    private SharedPreferences prefs;
    private ProgressBar mProgressBar;
    private Button syncImportContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.sync_import_device_contacts);

        syncText = (TextView) findViewById(R.id.text_import_contacts_sync);
        // Fills in the initial prompt only when the layout leaves the status text empty.
        if (syncText.getText().toString().length() == 0) {
            syncText.setText(getString(R.string.settings_contact_sync_init));
        }

        mProgressBar = (ProgressBar) findViewById(R.id.import_progress);
        // The bar starts hidden; only a running event makes it visible.
        mProgressBar.setIndeterminate(false);
        setProgressBarIndeterminateVisibility(false);
        mProgressBar.setVisibility(View.INVISIBLE);

        syncImportContacts = (Button) findViewById(R.id.sync_import_contacts_button);

        // On Honeycomb and later, MODE_MULTI_PROCESS makes getSharedPreferences reload the file
        // when another process has changed it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mode = Context.MODE_MULTI_PROCESS;
        }
        prefs = getSharedPreferences(CURRENT_DATE_AND_TIME, mode);

        syncImportContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Save date and time to preferences.
                DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                        SimpleDateFormat.SHORT);
                String currentDateandTime = sdf.format(new Date());
                // The time is taken when the sync is started, so the finish message reports the
                // start time; commit() writes it synchronously before the service launches.
                prefs.edit().putString("modifiedTime", currentDateandTime).commit();

                // Start sync.
                Intent syncIntent = new Intent(SettingsSyncImportContactsActivity.this, SyncImportContactsService.class);
                startService(syncIntent);
            }
        });

        // Registered last, after every view is bound, because a sticky event is delivered during
        // registration and the handler uses the views.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the bus drop its reference to this activity, so events stop reaching destroyed
        // views.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread for each StatusUpdateEvent and ignores other tags. Example: a
     * running event with current_progress 3 and max_number_of_contacts 10 sets the bar to 3 of 10
     * and shows "Completed 3 from 10 contacts."
     */
    public void onEventMainThread(StatusUpdateEvent event) {
        if (TextUtils.equals(event.tag, "SyncImportContactsService")) {
            if (event.isRunning) {
                syncImportContacts.setEnabled(false);
                mProgressBar.setIndeterminate(false);

                if (event.data != null) {
                    Bundle progressData = event.data;
                    int progress = progressData.getInt("current_progress");
                    int max = progressData.getInt("max_number_of_contacts");

                    mProgressBar.setMax(max);
                    mProgressBar.setProgress(progress);
                    syncText.setText("Completed " + progress + " from " + max + " contacts.");
                }
                setProgressBarIndeterminateVisibility(false);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                // A finished event with an exception shows the error string; otherwise the success
                // message ends with the saved time.
                if (event.e != null) {
                    syncText.setText(getString(R.string.settings_import_contact_sync_error));
                } else if (prefs != null) {
                    String currentDateandTime = prefs.getString("modifiedTime", null);
                    syncText.setText(getString(R.string.settings_contact_sync_message) + " "
                            + currentDateandTime + ".");
                }

                setProgressBarIndeterminateVisibility(false);
                mProgressBar.setVisibility(View.INVISIBLE);
                syncImportContacts.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

}
