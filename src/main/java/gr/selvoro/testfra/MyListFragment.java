package gr.selvoro.testfra;

import android.support.v4.app.ListFragment;

/**
 * List fragment whose host is told which item was chosen.
 */
public class MyListFragment extends ListFragment {

    public interface OnItemSelectedListener {
        void onRssItemSelected(String link);
    }
}
