package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import android.os.AsyncTask;

/**
 * AsyncTask that takes the download URL as its parameter and keeps the handler it reports to.
 */
public class ClientDownloadWorker extends AsyncTask<String, Integer, String> {

    private ClientDownloadHandler _handler;

    public ClientDownloadWorker(ClientDownloadHandler clientUpdateHandler) {
        _handler = clientUpdateHandler;
    }

    @Override
    protected String doInBackground(String... strings) {
        return null;
    }
}
