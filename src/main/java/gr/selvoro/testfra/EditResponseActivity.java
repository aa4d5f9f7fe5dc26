/*
 * A form for answering a meeting invitation with an edited message. It loads the event whose id
 * arrives in the "idOfEv" extra from the DBCgo database, then shows the organizer, location, start
 * and end time, subject and an all-day marker. It reloads the event whenever a push broadcast
 * names this activity's storage path. The send button picks the responder class that matches the
 * "responseType" extra, posts the typed text with the matching response type and closes the
 * screen, while cancel simply closes it. Activity-stack registration, clipboard clearing and
 * restoring, and inactivity reporting follow the lifecycle as in DisplayConflicts.
 */
package gr.selvoro.testfra;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.calendar.utilities.EventDataConverter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import timber.log.Timber;

public class EditResponseActivity extends BaseFragmentActivity {

	/**
	 * Bound by InitializeViews; they must be set before loadEventFromDb or any click handler uses
	 * them.
	 */
	TextView toSend,locat,st,et,subj;
	EditText response;
	Button cancel,send;
	LinearLayout allday;
	private Context context = this;
	/**
	 * Id of the event being answered, taken from the intent; it is used for the database lookup
	 * and passed to every responder.
	 */
	String respondedEventId="";
	/**
	 * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
	 */
	BroadcastReceiver receiver;
	/**
	 * The last event loaded, or an empty EventData when the lookup found no row.
	 */
	private EventData _eventData;
	  /**
	   * Compared with the broadcast's storage path extra so that only pushes for this path trigger
	   * a reload.
	   */
	  String _calendarEventsDbStorageUri = "db:DBCgo/D0_11499_DB85";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);
		GlobalApplicationContext.addCurrentActivityToStack(this);
		setContentView(R.layout.edit_response_form);


		//Get the Stored Event
		final Intent in = getIntent();
		respondedEventId = in.getStringExtra("idOfEv");
		
		
		@SuppressLint("SimpleDateFormat")
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		// Must run before loadEventFromDb and the listener setup, both of which use these fields.
		InitializeViews(); //Instantiation of the form fields

		IntentFilter filter = new IntentFilter();
	    filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
	    receiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	        if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {
	          // Pushes for other storage paths are ignored; a match re-queries the same id so the
	          // form shows the pushed data.
	          if (_calendarEventsDbStorageUri.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
	            Timber.d("received broadcast push intent, refreshing");
	            loadEventFromDb(respondedEventId);
 
	          }
	        }
	      }
	    };
	    registerReceiver(receiver, filter);
	    // Initial load; if no row matches, a dialog appears whose OK button finishes the activity.
	    loadEventFromDb(respondedEventId);
		
		//Handle the cancel button
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		//Handle the send button
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The extra holds a Class object, and equals compares it with each responder class
				// in turn. If none matches, nothing is posted but the activity still finishes.
				if(in.getSerializableExtra("responseType").equals(SendDeclineResponse.class)){
					//Instantiate the responder object for Decline response
					SendDeclineResponse sdr = new SendDeclineResponse(respondedEventId,response.getText().toString(),context);
					//Send response
					sdr.postEditedResponse(InvitationResponder.ResponseType.Decline);
					Timber.d("ID: "+respondedEventId+" Text: "+response.getText().toString()+" ResponseType: Decline");
				}else if(in.getSerializableExtra("responseType").equals(SendTentativeAcceptResponse.class)){
					//Instantiate the responder object for Tentative Accept response
					SendTentativeAcceptResponse sdr = new SendTentativeAcceptResponse(respondedEventId,response.getText().toString(),context);
					//Send response
					sdr.postEditedResponse(InvitationResponder.ResponseType.TentativeAccept);
					Timber.d("ID: "+respondedEventId+" Text: "+response.getText().toString()+" ResponseType: TentativeAccept");
				}else if(in.getSerializableExtra("responseType").equals(SendAcceptResponse.class)){
					//Instantiate the responder object for Accept response
					SendAcceptResponse sdr = new SendAcceptResponse(respondedEventId,response.getText().toString(),context);
					//Send response
					sdr.postEditedResponse(InvitationResponder.ResponseType.Accept);
					Timber.d("ID: "+respondedEventId+" Text: "+response.getText().toString()+" ResponseType: Accept");
				}
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
	  super.onDestroy();
	  ClipboardSecurity.getInstance().clearClipBoard();
	  GlobalApplicationContext.removeCurrentActivityFromStack(this);
	  this.unregisterReceiver(receiver);
	}

	//Overriding the onPause,onStop, onResume
	@Override
	protected void onPause() {
		super.onPause();
		ClipboardSecurity.getInstance().clearClipBoard();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		ClipboardSecurity.getInstance().clearClipBoard();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ClipboardSecurity.getInstance().restoreClipBoardText();
	}
	
	@Override
	public void onUserInteraction() {
	  Timber.d("onUserInteraction()");
	  super.onUserInteraction();
	  InactivityGuard.getInstance().userInteracted();
	}

	
	//Method to display the data of the stored event 
	private void setValuesForDisplay(String to,String loc,String timestart,String timeend,String subject,boolean isAllDay,String body){
		toSend.setText(to.toString());
		locat.setText(loc.toString());
		st.setText(timestart);
		et.setText(timeend);
		subj.setText(subject);
		if(isAllDay){
			allday.setVisibility(View.VISIBLE);
		}else{
			allday.setVisibility(View.GONE);
		}
	}
	
	  private void loadEventFromDb(String eventId) {
	    // Escape quotes so the id cannot break out of the SQL literal
	    String safeId = eventId == null ? null : eventId.replace("'", "''");
	    // The id is placed inside a single-quoted literal after its quotes are doubled, so "a'b"
	    // becomes "a''b". A null id is formatted by String.format as the text null. Only the first
	    // returned row is used.
	    ArrayList<ContentValues> dbRecords = VirtualMachine.getVMExecutionContext().databaseExecuteQuery("DBCgo", String.format("select * from D0_11499_DB85 where Id='%s'", safeId));
	    if (dbRecords.size() > 0) {
	      _eventData = EventDataConverter.fromContentValuesToEventData(dbRecords.get(0));
	      
	      // Times are shown as 24-hour "HH:mm" in the device's default time zone, so 0
	      // milliseconds renders as "00:00" when that zone is UTC.
	      final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	      
	      Date timeBeg = new Date(_eventData.getStartTime());
	      String timestart = timeFormat.format(timeBeg);
	      
	      Date timeEndHere = new Date(_eventData.getEndTime());
	      String timeend = timeFormat.format(timeEndHere);
	    	  
	      setValuesForDisplay(_eventData.getOrganizerName(),
	    			_eventData.getLocation(),
	    			timestart,
	    			timeend,
	    			_eventData.getTitle(),
	    			_eventData.isAllDayEvent(),
	    			_eventData.getBody());
	    } else {
	      // Replaces any previously loaded event so that stale data is not kept when the row
	      // disappears.
	      _eventData = new EventData();
	      showNotFoundEvent();
	      
	    }
	  }
	
    private void showNotFoundEvent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
        builder.setMessage("Sorry the event not found!")
               .setCancelable(false)
               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   finish();
                   }
               });
        AlertDialog alert = builder.create();

        alert.show();
      }

	//Instantiation of the form fields
	private void InitializeViews(){
		toSend   = (TextView) findViewById(R.id.to);
		locat    = (TextView) findViewById(R.id.loacation);
		st       = (TextView) findViewById(R.id.startsat);
		et       = (TextView) findViewById(R.id.endsat);
		allday   = (LinearLayout) findViewById(R.id.layotutoshowallday);
		subj     = (TextView) findViewById(R.id.setSubject); 
		response = (EditText) findViewById(R.id.edit_the_response);
		cancel   = (Button) findViewById(R.id.cancelresponse);
		send     = (Button)findViewById(R.id.sendresponse);
	}

}
