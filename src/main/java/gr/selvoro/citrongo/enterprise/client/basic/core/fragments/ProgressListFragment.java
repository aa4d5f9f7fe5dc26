package gr.selvoro.citrongo.enterprise.client.basic.core.fragments;

import android.app.ListFragment;
import android.view.View;
import android.widget.TextView;

/**
 * ListFragment for a custom content view that holds the list (android.R.id.list), an empty text
 * (android.R.id.empty) and a progress view (android.R.id.progress): the list shows its empty text
 * when it has no rows, and setListShown switches between the progress view and the list.
 */
public class ProgressListFragment extends ListFragment {

    public void setEmptyText(int resId) {
        TextView empty = (TextView) getView().findViewById(android.R.id.empty);
        empty.setText(resId);
        getListView().setEmptyView(empty);
    }

    @Override
    public void setListShown(boolean shown) {
        View progress = getView().findViewById(android.R.id.progress);
        if (progress != null) {
            progress.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
        getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
    }
}
