/*
 * Shows one screen chosen by the "mode" string extra: pending items, pending uploads or about,
 * each added as a fragment into a frame built in code. The fragment is added only on a first
 * start, because on recreation the fragment manager restores it into the same frame id. While
 * alive, the activity listens on the default EventBus, including sticky events. It closes itself
 * on a matching finish event or on the action bar's Up button.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.activities;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingItemsForAppZone;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.PendingUploadsForAppZone;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.appzone.AppZoneAboutFragment;

import timber.log.Timber;

public class AppZoneFragmentActivity extends BaseSherlockFragmentActivity {
    /**
     * Id of the code-built frame. It must stay the same between instances so that restored
     * fragments find their container again.
     */
    private static final int CONTENT_VIEW_ID = 10101010;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if (savedInstanceState == null) {
            PendingItemsForAppZone newFragment;

            // Any mode other than the three listed adds nothing, leaving an empty frame.
            if (getIntent().getExtras().getString("mode").equals("items")) {
                newFragment = PendingItemsForAppZone.newInstance();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(CONTENT_VIEW_ID, newFragment).commit();
            } else if (getIntent().getExtras().getString("mode").equals("uploads")) {
                PendingUploadsForAppZone pendingUploadsFragment = PendingUploadsForAppZone.newInstance();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(CONTENT_VIEW_ID, pendingUploadsFragment).commit();
            } else if (getIntent().getExtras().getString("mode").equals("about")) {
                AppZoneAboutFragment aboutFragment = new AppZoneAboutFragment();

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(CONTENT_VIEW_ID, aboutFragment).commit();
            }


        }
        // registerSticky immediately delivers the latest sticky BasicBusEvent, so a finish event
        // posted sticky before this screen opened can close it straight away.
        EventBus.getDefault().registerSticky(this);
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void onEventMainThread(BasicBusEvent event) {
        // Only events tagged "any" whose "action" argument is "finish" close the screen; other
        // BasicBusEvents are ignored.
        if (TextUtils.equals("any", event.tag) && event.args.get("action").equals("finish")) {
            Timber.d("Got finish bus event...");
            finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts as a plain finish, returning to whatever is beneath on the back stack.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

}
