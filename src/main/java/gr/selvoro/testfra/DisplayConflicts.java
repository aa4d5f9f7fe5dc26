/*
 * Lists event conflicts by reading an ArrayList of ConflictsObject from the "conflictsObject"
 * intent extra and showing it through ConflictsListAdapter. The activity adds itself to the
 * GlobalApplicationContext activity stack on create and removes itself on destroy. It clears the
 * clipboard through ClipboardSecurity on pause, stop and destroy, and restores it on resume. Each
 * user interaction is reported to InactivityGuard.
 */
package gr.selvoro.testfra;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;

import java.util.ArrayList;

public class DisplayConflicts extends BaseFragmentActivity{

	Context myContext = this;
	ConflictsListAdapter conflictsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayShowHomeEnabled(false);
		GlobalApplicationContext.addCurrentActivityToStack(this);
		setContentView(R.layout.activity_display_conflicts);
		// The unchecked cast assumes the sender stored an ArrayList of ConflictsObject under this
		// key, as ConflictsObject is Serializable for this purpose.
		ArrayList<ConflictsObject> conf=(ArrayList<ConflictsObject>) getIntent().getSerializableExtra("conflictsObject");
		ListView list = (ListView)findViewById(R.id.listViewConfliscts);
		// The layout id given here only seeds ArrayAdapter; ConflictsListAdapter inflates
		// conflicts_details itself.
		conflictsAdapter = new ConflictsListAdapter(myContext,R.layout.conflicts_details,conf);
		list.setAdapter(conflictsAdapter);
	}
	
	@Override
	protected void onDestroy() {
	     super.onDestroy();
	     ClipboardSecurity.getInstance().clearClipBoard();
	     GlobalApplicationContext.removeCurrentActivityFromStack(this);
	     
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		InactivityGuard.getInstance().userInteracted();
	}
	
//	Overriding the onPause,onStop, onResume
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
}
