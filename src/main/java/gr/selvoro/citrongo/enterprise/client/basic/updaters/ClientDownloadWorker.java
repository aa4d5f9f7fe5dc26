/*
 * Downloads the client package over HTTP on a background thread and streams it into a file, then
 * reports the outcome on the main thread through ClientDownloadHandler. doInBackground records the
 * failure kind in _error, and onPostExecute reads it when the result is null. AsyncTask runs
 * onPostExecute only after doInBackground returns, so the field is always set before it is read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask that takes the download URL as its parameter and keeps the handler it reports to.
 * The client package is saved as _client_temp.apk in the store data directory; the result is
 * the saved file's path, or null when the download failed.
 */
public class ClientDownloadWorker extends AsyncTask<String, Integer, String> {

    static final String CLIENT_TEMP_FILE = "_client_temp.apk";

    private ClientDownloadHandler _handler;
    private ClientDownloadHandler.ClientDownloadError _error;

    public ClientDownloadWorker(ClientDownloadHandler clientUpdateHandler) {
        _handler = clientUpdateHandler;
    }

    @Override
    protected String doInBackground(String... strings) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strings[0]).openConnection();
            // Any status other than 200, such as 404 or 500, counts as ApplicationError, and no
            // file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                _error = ClientDownloadHandler.ClientDownloadError.ApplicationError;
                return null;
            }
            File clientFile = new File(FileSystemLocations.getStoreDataDirPath(), CLIENT_TEMP_FILE);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(clientFile);
            try {
                // Copies in 8192-byte chunks and writes only the count actually read. For example,
                // a 20000-byte body is written as 8192, 8192 and 3616 bytes, and read returns -1
                // at the end.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return clientFile.getAbsolutePath();
        } catch (IOException e) {
            _error = ClientDownloadHandler.ClientDownloadError.CommunicationError;
            return null;
        } catch (Exception e) {
            _error = ClientDownloadHandler.ClientDownloadError.ApplicationError;
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String clientFilePath) {
        // Only success or failure reaches the handler; the saved file's path is not passed on.
        if (clientFilePath != null) {
            _handler.onClientDownloadCompleted();
        } else {
            _handler.onClientDownloadError(_error);
        }
    }
}
