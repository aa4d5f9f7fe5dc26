/*
 * Starts the contact export and shows how it is going. Tapping the button saves the current date
 * and time under "modifiedTime" and starts SyncExportContactsService. StatusUpdateEvents tagged
 * with that service's name update the screen: while the export runs the button is disabled and the
 * progress bar shows progress and a message, and when it stops the screen shows an error or the
 * saved time. The bus registration is sticky, so a screen reopened after an export still shows the
 * latest status.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Activity that exports the device contacts and shows the export progress.
 */
public class SettingsSyncExportContactsActivity extends BaseSherlockFragmentActivity {
    public static final String TAG = "SettingsSyncExportContactsActivity";
    
    public static final String CURRENT_DATE_AND_TIME = "currentDateAndTime";
          
    private ProgressBar mProgressBar;
    private TextView syncText;
    private SharedPreferences prefs;
    private Button syncExportContacts;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.sync_export_device_contacts);
         
        // get the sync text message.
        syncText = (TextView) findViewById(R.id.text_export_contacts_sync);
        
        // A fallback message is used when the layout leaves the text empty.
        if (syncText.getText().toString().length() == 0) {
          syncText.setText(this.getString(R.string.settings_contact_sync_init));
        }
        
        mProgressBar = (ProgressBar) findViewById(R.id.export_progress);
        // The bar starts determinate and hidden; it becomes visible on the first running event.
        mProgressBar.setIndeterminate(false);
        setProgressBarIndeterminateVisibility(false);
        mProgressBar.setVisibility(View.INVISIBLE);
        syncExportContacts = (Button) findViewById(R.id.sync_export_contacts_button);
        // get the previous date and time when the sync happened and display it when the activity is restarted.
        prefs = getSharedPreferences(CURRENT_DATE_AND_TIME, Context.MODE_PRIVATE);
        
        syncExportContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {                           
              // save the present date and time when the button is clicked and stored into the shared preferences. 
              DateFormat sdf = SimpleDateFormat.getDateTimeInstance(
                      SimpleDateFormat.SHORT, SimpleDateFormat.SHORT);
              
              String currentDateandTime = sdf.format(new Date());
              
              // The time is committed synchronously before the service starts, so the finish event
              // can read it.
              prefs.edit().putString("modifiedTime", currentDateandTime).commit();
            	           
              Intent intent = new Intent(SettingsSyncExportContactsActivity.this, SyncExportContactsService.class);
              // The click only starts the service; all further screen changes come from its status
              // events.
              startService(intent); 
            }
          });
        
        // Sticky registration at once delivers the last status posted, so the button and text
        // match an export already running or finished.
        EventBus.getDefault().registerSticky(this);
    }  

    @Override
    protected void onDestroy()
    {
       super.onDestroy();		

       // The bus is unregistered after super.onDestroy; until then events can still arrive.
       EventBus.getDefault().unregister(this);	
    }

    /**
    * Specifies what to do when a status update is received.
    */
    public void onEventMainThread(StatusUpdateEvent eventArgs) 
    {
       // only handle events coming from the export service
       if (TextUtils.equals(eventArgs.tag, "SyncExportContactsService"))
       {
          if (eventArgs.isRunning)
          {
             // The button stays disabled while an export runs and is enabled again only by the
             // finishing event.
             syncExportContacts.setEnabled(false);
             mProgressBar.setIndeterminate(false);
             if (eventArgs.data != null)
             {
                // Missing keys read as 0. For example, progress 40 with max 200 fills the bar to
                // one fifth.
                int progress = eventArgs.data.getInt("extra_progress");
                int max = eventArgs.data.getInt("extra_max");
                mProgressBar.setMax(max);
                mProgressBar.setProgress(progress);
                syncText.setText(eventArgs.data.getString("extra_message"));
             }
             setProgressBarIndeterminateVisibility(false);
             mProgressBar.setVisibility(View.VISIBLE);
          }
          else
          {           
              // A non-null error shows the error message; otherwise the text ends with the saved
              // "modifiedTime" and a full stop.
              if (eventArgs.e != null) {
                syncText.setText(this.getString(R.string.settings_export_contact_sync_error));
              } else if (prefs != null){
                String currentDateandTime = prefs.getString("modifiedTime", null);
                syncText.setText(this.getString(R.string.settings_contact_sync_message) + ' '
                        + currentDateandTime + ".");
              }     
              // The spinner and bar are hidden again and the button is enabled for another export.
              setProgressBarIndeterminateVisibility(false);
              mProgressBar.setVisibility(View.INVISIBLE);
              syncExportContacts.setEnabled(true);
          }
       }
    }  

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
       boolean retValue = false;

       if (item.getItemId() == android.R.id.home)
       {
          onBackPressed();            
          retValue = true;
       }      
       else
          retValue =  super.onOptionsItemSelected(item);

       return retValue;
    }
}
