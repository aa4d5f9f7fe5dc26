/*
 * Shows the details of a pending action looked up by id in the PendingActionJobQueue singleton. It
 * reuses the plain pending-item layout and adds a waiting-status row and an alert button. onCreate
 * stores the item in a field so the button's click listener can later open a dialog with the
 * item's input data. Label, creation time, retries, error message and status each fill their views
 * only when present. Any exception during setup shows an error toast and finishes the activity.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionJobQueue;

public class PendingItemDetailsForAppZoneActivity extends BaseSherlockActivity 
{
	/**
	 * Set once in onCreate and read later by the alert button's listener; it holds whatever the
	 * queue returned for the id.
	 */
	private PendingActionItem item ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.native_page_pending_item_info) ;
		
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			try {
				String pendingItemId = this.getIntent().getExtras().getString("pendingItemId") ;
				// A null result makes the first use of item below throw, which lands in the catch
				// and closes the screen.
				item = PendingActionJobQueue.getInstance().getPendingActionItem(pendingItemId) ;
				String displayLabelStr ;

				TextView dateCreatedValueTextView = (TextView)findViewById(R.id.DateCreatedValueTextView) ;
				TextView retryAttemptsValueTextView = (TextView)findViewById(R.id.RetryAttemptsValueTextView) ;
				TextView detailsValueTextView = (TextView)findViewById(R.id.DetailsValueTextView) ;
				TextView waitingTextView = (TextView)findViewById(R.id.WaitingTextView) ;
				TextView waitingValue = (TextView)findViewById(R.id.WaitingValueTextView);
				
				Button alertButton = (Button) findViewById(R.id.DataAlert);

				alertButton.setText(R.string.alert_button);
				alertButton.setVisibility(View.VISIBLE);
				
				alertButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						DialogFragment newFragment = AlertDialogFragment.newInstance(item.getInputData());
						newFragment.show(getFragmentManager(), "dialog");						
					}
				});
				
				if(!TextUtils.isEmpty(item.getLabel())){
					displayLabelStr = item.getLabel();
				}
				else{
					displayLabelStr = "";
				}

				ActionBar ab = getActionBar();
				if (ab!= null) {
					ab.setTitle(displayLabelStr);
					ab.setDisplayHomeAsUpEnabled(true);
				}

				// A non-positive creation time leaves the date field with its layout text.
				if (item.getTimeOfCreation() > 0) {
					dateCreatedValueTextView.setText(DateTimeFormatter.getInstance().formatDateTime(item.getTimeOfCreation(), 3));
				}

				// Builds "retries/max" and drops any negative part: retries 2 with max 5 gives
				// "2/5", retries -1 with max 5 gives "/5", and retries 2 with max -1 gives "2".
				final StringBuilder retriesText = new StringBuilder();
				if(item.getRetries() >= 0){
					retriesText.append(item.getRetries());
				}

				if(item.getMaxRetries() >= 0){
					retriesText.append("/");
					retriesText.append(item.getMaxRetries());

					retryAttemptsValueTextView.setText(retriesText.toString());
				}
				else {
					retryAttemptsValueTextView.setText(retriesText.toString());
				}

				detailsValueTextView.setText(displayLabelStr);

				if (!TextUtils.isEmpty(item.getErrorMessage())) {
					TextView serverErrorTitleTextView = (TextView)findViewById(R.id.ServerErrorTextView) ;
					TextView serverErrorValueTextView = (TextView)findViewById(R.id.ServerErrorValueTextView) ;
					serverErrorValueTextView.setText(item.getErrorMessage());
					serverErrorTitleTextView.setVisibility(View.VISIBLE);
					serverErrorValueTextView.setVisibility(View.VISIBLE);						
				}

				// A non-empty status string reveals both waiting views; an empty one keeps them as
				// the layout sets them.
				if(!TextUtils.isEmpty(item.getStatusString())){
					waitingTextView.setVisibility(View.VISIBLE);
					waitingValue.setText(item.getStatusString());
					waitingValue.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				if (CompilationConfiguration.isLoggingEnabled()) {
					e.printStackTrace() ;
				}				
				Toast.makeText(PendingItemDetailsForAppZoneActivity.this, R.string.PENDING_ITEMS_DETAILS_ERROR, Toast.LENGTH_LONG).show();
				PendingItemDetailsForAppZoneActivity.this.finish();
			}
		} else {
			Toast.makeText(PendingItemDetailsForAppZoneActivity.this, R.string.PENDING_ITEMS_DETAILS_ERROR, Toast.LENGTH_LONG).show();
			PendingItemDetailsForAppZoneActivity.this.finish();
		}
	}

	/**
	 * The text travels in the arguments bundle rather than a constructor, so the framework can
	 * rebuild the fragment with the same message after recreation.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public static AlertDialogFragment newInstance(String jsonString) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("jsonString", jsonString);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The message is shown as-is, and the OK button only dismisses the dialog.
			String jsonString = getArguments().getString("jsonString");
			return new AlertDialog.Builder(getActivity())
			.setMessage(jsonString)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dismiss();
				}
			}
					)
					.create();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up closes this screen directly with finish rather than going through back handling.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
