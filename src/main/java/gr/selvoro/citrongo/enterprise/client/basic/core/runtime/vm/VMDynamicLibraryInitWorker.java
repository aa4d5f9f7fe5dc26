/*
 * Background task whose doInBackground ignores its arguments and returns null at once.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm;

import android.os.AsyncTask;

public class VMDynamicLibraryInitWorker extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... assetManagerContentsList) {
        return null;
    }
}
