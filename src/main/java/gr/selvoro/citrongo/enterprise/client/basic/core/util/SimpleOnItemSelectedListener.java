package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.view.View;
import android.widget.AdapterView;

/**
 * OnItemSelectedListener with empty callbacks, so a listener overrides only the ones it needs.
 */
public class SimpleOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
