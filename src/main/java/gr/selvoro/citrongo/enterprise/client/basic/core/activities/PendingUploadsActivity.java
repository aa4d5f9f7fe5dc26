/*
 * Hosts PendingUploadsFragment inside a frame built in code, with up navigation enabled. It closes
 * on the home button or on a "finish" event from the shared EventBus.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingUploadsFragment;

import timber.log.Timber;

/**
 * Shows the list of items that are pending upload.
 */
public class PendingUploadsActivity extends BaseSherlockFragmentActivity {
  /**
   * Fixed id given to the frame created in code; the fragment transaction uses it as the
   * container.
   */
  private static final int CONTENT_VIEW_ID = 10101010;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    FrameLayout frame = new FrameLayout(this);
    frame.setId(CONTENT_VIEW_ID);
    setContentView(frame, new FrameLayout.LayoutParams(
    		FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    // Added only on first creation; after recreation the fragment manager restores the fragment,
    // so no duplicate is added.
    if (savedInstanceState == null) {
      PendingUploadsFragment newFragment = PendingUploadsFragment.newInstance();
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(CONTENT_VIEW_ID, newFragment).commit();      
    }

    // As a sticky subscriber it receives the last sticky BasicBusEvent right away, so an earlier
    // finish event also closes it. It is unregistered in onDestroy.
    EventBus.getDefault().registerSticky(this);
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);

    super.onDestroy();
  }

  public void onEventMainThread(BasicBusEvent event) {
    // Requires tag "any" and an "action" argument equal to "finish"; any other event is ignored.
    if (TextUtils.equals(event.tag, "any") && event.args.get("action").equals("finish")) {
      Timber.d("Got finish bus event...");
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    // The up arrow finishes the activity and reports the item as handled.
    if (item.getItemId() == android.R.id.home) {
      finish();
      result = true;
    }
    else {
      result = super.onOptionsItemSelected(item);
    }

    return result;
  }
}
