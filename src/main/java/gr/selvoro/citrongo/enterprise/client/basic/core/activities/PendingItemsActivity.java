/*
 * Hosts PendingItemsFragment inside a frame built in code, with up navigation enabled. The
 * activity closes on the home button or on a "finish" event from the shared EventBus.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingItemsFragment;

import timber.log.Timber;

public class PendingItemsActivity extends BaseSherlockFragmentActivity {
  /**
   * Fixed id given to the frame created in code, so the fragment transaction can find its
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

    // The fragment is added only on first creation; after recreation the fragment manager restores
    // it, which avoids a second copy.
    if (savedInstanceState == null) {
      PendingItemsFragment newFragment = PendingItemsFragment.newInstance();
      FragmentTransaction ft = getFragmentManager().beginTransaction();
      ft.add(CONTENT_VIEW_ID, newFragment).commit();
    }

    // registerSticky at once delivers the last sticky BasicBusEvent, so a finish event posted
    // before this activity existed still closes it. It is unregistered in onDestroy.
    EventBus.getDefault().registerSticky(this);
  }

  @Override
  protected void onDestroy() {
    EventBus.getDefault().unregister(this);

    super.onDestroy();
  }

  public void onEventMainThread(BasicBusEvent event) {
    // Only events with tag "any" and an "action" argument equal to "finish" close the activity;
    // others are ignored.
    if (TextUtils.equals(event.tag, "any") && event.args.get("action").equals("finish")) {
      Timber.d("Got finish bus event...");
      finish();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    // The action bar's up arrow simply finishes this activity.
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
