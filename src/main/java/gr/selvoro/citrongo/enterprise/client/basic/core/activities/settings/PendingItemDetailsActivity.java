/*
 * Shows the details of one queued pending item, which arrives as a ContentValues parcel in the
 * launching intent's extras under the key "pendingItemConentValues". onCreate reads that parcel
 * and URL-decodes its label for the action bar title and the details field. It then fills the
 * creation date, the retry count and, when one is present, the queued reason. Missing extras, a
 * missing parcel or an exception while reading all show the same error toast and close the screen.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings;

import android.app.ActionBar;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PendingItemDetailsActivity extends BaseSherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.native_page_pending_item_info) ;
		
		if (this.getIntent() != null && this.getIntent().getExtras() != null) {
			try {
				// The key spelling must match what the caller put in the extras; any other key
				// yields null and takes the error branch below.
				ContentValues pendingItem = this.getIntent().getExtras().getParcelable("pendingItemConentValues") ;
				if (pendingItem == null) {
					Toast.makeText(PendingItemDetailsActivity.this, R.string.PENDING_ITEMS_DETAILS_ERROR, Toast.LENGTH_LONG).show();
					PendingItemDetailsActivity.this.finish();					
				} else {
					String displayLabelStr ;
					try {
						// The label is stored URL-encoded; if UTF-8 were reported unsupported, the
						// raw stored text is shown instead.
						displayLabelStr = URLDecoder.decode(pendingItem.getAsString("displaylabel"),"UTF-8") ;
					} catch (UnsupportedEncodingException e) {
						displayLabelStr = pendingItem.getAsString("displaylabel") ;
					}
					
					ActionBar ab = getActionBar();
					if (ab!= null) {
						ab.setTitle(displayLabelStr);
						ab.setDisplayHomeAsUpEnabled(true);
					}
					
					TextView dateCreatedValueTextView = (TextView)findViewById(R.id.DateCreatedValueTextView) ;
					TextView retryAttemptsValueTextView = (TextView)findViewById(R.id.RetryAttemptsValueTextView) ;
					TextView detailsValueTextView = (TextView)findViewById(R.id.DetailsValueTextView) ;
					// A missing "dateadded" value unboxes null and throws, which the outer catch
					// turns into the error toast and finish.
					dateCreatedValueTextView.setText(DateTimeFormatter.getInstance().formatDateTime(pendingItem.getAsLong("dateadded").longValue(), 3));
					retryAttemptsValueTextView.setText(String.valueOf(pendingItem.getAsInteger("numofretries"))) ;
					detailsValueTextView.setText(displayLabelStr);
					
					// Only a non-blank reason reveals the server-error title and value; otherwise
					// both keep the visibility the layout gives them.
					if (pendingItem.getAsString("queuedreason") != null && !pendingItem.getAsString("queuedreason").trim().equalsIgnoreCase("")) {
						TextView serverErrorTitleTextView = (TextView)findViewById(R.id.ServerErrorTextView) ;
						TextView serverErrorValueTextView = (TextView)findViewById(R.id.ServerErrorValueTextView) ;
						serverErrorValueTextView.setText(pendingItem.getAsString("queuedreason"));
						serverErrorTitleTextView.setVisibility(View.VISIBLE);
						serverErrorValueTextView.setVisibility(View.VISIBLE);						
					}
				}
			} catch (Exception e) {
				if (CompilationConfiguration.isLoggingEnabled()) {
					e.printStackTrace() ;
				}				
				Toast.makeText(PendingItemDetailsActivity.this, R.string.PENDING_ITEMS_DETAILS_ERROR, Toast.LENGTH_LONG).show();
				PendingItemDetailsActivity.this.finish();
			}
		} else {
			Toast.makeText(PendingItemDetailsActivity.this, R.string.PENDING_ITEMS_DETAILS_ERROR, Toast.LENGTH_LONG).show();
			PendingItemDetailsActivity.this.finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
