/*
 * Unpacks IRIS resources that are bundled in the app, instead of downloading them, on a background
 * thread and reports the result to an IrisResourcesDownloadEventHandler. The raw resource id
 * passed to execute is streamed through a ZipInputStream into a "resources" folder under the store
 * data directory. When V2 features are enabled, the bundled HTML pages are also extracted into
 * that same folder. onPostExecute calls the completion callback when unzipping succeeded, and
 * otherwise calls the error callback with ApplicationError.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.content.Context;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.Unzipper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class IrisLocalResourcesWorker extends AsyncTask<Integer, Integer, Boolean> {

	private IrisResourcesDownloadEventHandler _handler;
	private Context _context;

	/**
	 * Stays false unless unzipping finishes; doInBackground returns this value.
	 */
	private boolean result = false;

	// constructor
	public IrisLocalResourcesWorker(Context context, IrisResourcesDownloadEventHandler handler) {
		super();

		_context = context;
		_handler = handler;
	}

	@Override
	protected Boolean doInBackground(Integer... params) {

            Timber.d("--unzipping local resources");
            ZipInputStream zis = null;
            
            try {

                zis = new ZipInputStream(GlobalApplicationContext.getGlobalApplicationContext().getResources().openRawResource(params[0]));

                // getBaseName strips the extension, so the output folder is named "resources".
                File outputFolder = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getBaseName("resources.zip"));

                Unzipper.unzipFile(zis, outputFolder, true);

                Timber.d("--finished unzipping local resources");

                // This is set before the HTML extraction, which swallows its own errors, so the
                // reported outcome depends only on the resources archive.
                result = true;

                if (CompilationConfiguration.isV2FeaturesSupported()) {
                    IrisHTMLResources.extractRawHtmlResourcesToInternalStorage(_context, outputFolder);
                }

            } catch (IOException ex) {
                Timber.d("--local IRIS resources extraction failed " + ex.getMessage());
            }

            return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			_handler.onIrisResourcesDownloadCompleted();
		} else {
			_handler.onIrisResourceDownloadError(IrisResourcesDownloadEventHandler.IrisResourcesDownloadError.ApplicationError);
		}
	}
}
