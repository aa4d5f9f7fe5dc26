/*
 * Downloads a single IRIS resource described by an IrisResourceDownloadRequest, optionally unzips
 * it, and reports the outcome to an IrisResourcesDownloadEventHandler. doInBackground checks
 * connectivity, asks CitronGoServicesProvider to save the URI into the store data directory as a
 * full or differential download, and records the download flag on the request. Every path,
 * including no network and exceptions, then runs onPostDownloadProcessing, which sets the
 * post-operation flag. onPostExecute reports success only when both flags are true; every failure
 * is reported as ApplicationError.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.iris;

import android.content.Context;
import android.os.AsyncTask;

import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.Unzipper;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

public class IrisResourcesDownloaderWorker extends AsyncTask<IrisResourceDownloadRequest, Integer, IrisResourceDownloadRequest> {

	private IrisResourcesDownloadEventHandler _handler;
	private Context _context;
    private UpdateType _updateType;

    // constructor
	public IrisResourcesDownloaderWorker(Context context, IrisResourcesDownloadEventHandler handler, UpdateType updateType) {
		super();

        _updateType = updateType;
		_context = context;
		_handler = handler;
	}

	@Override
	protected IrisResourceDownloadRequest doInBackground(IrisResourceDownloadRequest... params) {
		// Only the first request is handled; any further arguments passed to execute are ignored.
		IrisResourceDownloadRequest request = params[0];

        try {

            if (ConnectivityInfo.hasNetworkConnectivity()) {
                File destinationFile = new File(FileSystemLocations.getStoreDataDirPath(), request.getDestinationFile());

                boolean isDifferentialUpdate = _updateType == UpdateType.Differential;

                boolean fileDownloaded = CitronGoServicesProvider.getInstance().retrieveIRISResourceFile(request.getUri(), destinationFile, isDifferentialUpdate);

                // File.length returns 0 for a missing file, so the log shows a size of 0 when
                // nothing was saved.
                Timber.d("--download IRIS resources downloaded ok?" + String.valueOf(fileDownloaded) + " (resources file size:" + String.valueOf(destinationFile.length() + ")"));

                request.setFileDownloadedSuccesfully(fileDownloaded);

                onPostDownloadProcessing(request);
            } else {
                Timber.d("--Cannot download IRIS resources, no network connectivity");
                // Having no network is treated as a failed download, so the handler receives
                // ApplicationError rather than CommunicationError.
                request.setFileDownloadedSuccesfully(false);
                onPostDownloadProcessing(request);
            }
        } catch (Exception ex){
            ex.printStackTrace();

            request.setFileDownloadedSuccesfully(false);
            onPostDownloadProcessing(request);
        }

        return request;
	}

    /**
     * Sets the post-operation flag to false after a failed download, to true for NONE, and for
     * UNZIP to true only when extraction succeeds. For example, a destination of "pack.zip" with
     * UNZIP extracts the archive into a "pack" folder beside it in the store data directory, then
     * deletes pack.zip.
     */
    private void onPostDownloadProcessing(IrisResourceDownloadRequest result) {
        if (!result.getFileDownloadedSuccesfully()) {
            // download died for whatever reason
            result.setPostOperationCompletedSuccesfully(false);
        } else if (result.getFileDownloadedSuccesfully()){
            if (result.getPostOperation() == IrisResourceDownloadRequest.AdditionalOperation.NONE) {
                // no additional operation defined for the file
                result.setPostOperationCompletedSuccesfully(true);
            } else if (result.getPostOperation() == IrisResourceDownloadRequest.AdditionalOperation.UNZIP) {
                File temporarySourceFile;

                try {
                    temporarySourceFile = new File(FileSystemLocations.getStoreDataDirPath(), result.getDestinationFile());
                    File outputFolder = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getBaseName(result.getDestinationFile()));
                    Unzipper.extractArchive(temporarySourceFile, outputFolder, true);

                    result.setPostOperationCompletedSuccesfully(true);

                    // The archive is deleted only after a successful extraction; on an IOException
                    // it stays in place.
                    temporarySourceFile.delete();
                } catch (IOException e) {
                    Timber.d("--download IRIS resources extraction failed " + e.getMessage());
                    result.setPostOperationCompletedSuccesfully(false);
                }
            }
        }
    }

	@Override
	protected void onPostExecute(IrisResourceDownloadRequest result) {
		// result is the same request object that doInBackground updated, so both flags reflect the
		// download and the post-operation step.
		if (result.getFileDownloadedSuccesfully() && result.getPostOperationCompletedSuccesfully()) {
			_handler.onIrisResourcesDownloadCompleted();
		} else {
			_handler.onIrisResourceDownloadError(IrisResourcesDownloadEventHandler.IrisResourcesDownloadError.ApplicationError);
		}
	}

    /**
     * Update type enumeration.
     */
    public enum  UpdateType
    {
        Full,
        Differential
    }
}
