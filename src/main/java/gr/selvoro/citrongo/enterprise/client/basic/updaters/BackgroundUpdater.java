/*
 * Coordinates background downloads of IRIS content and client packages, as one shared instance
 * created on first use. An IRIS update starts two workers together, one for the IRIS content and
 * one for its resources archive. Each worker reports back through the callbacks here, which set a
 * per-part flag, and the update counts as complete only once both flags are true. Completion or
 * failure goes to an optional BackgroundUpdaterEventHandler; when there is none, completion falls
 * back to UpdateNotifier. Client updates use a separate ClientDownloadWorker with their own
 * in-progress and available flags.
 */
package gr.selvoro.citrongo.enterprise.client.basic.updaters;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisDownloadEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisDownloadWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourceDownloadRequest;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourcesDownloadEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourcesDownloaderWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;

import java.io.File;
import java.io.OutputStream;

public class BackgroundUpdater
        implements IrisDownloadEventHandler, IrisResourcesDownloadEventHandler, ClientDownloadHandler
{
    /**
     * Receives the final result of an IRIS update started with a handler: true once both parts are
     * downloaded, and false as soon as either part fails.
     */
    public interface BackgroundUpdaterEventHandler
    {
        public void onIRISUpdateCompleted(boolean succesful);
    }

    private boolean _shouldSuppressIrisUpdate = false;

    private String _irisUpdateUrl = "";

    public boolean getShouldSupressIrisUpdate()
    {
        // Suppression only applies while the current page is a v2 page.
        return _shouldSuppressIrisUpdate &&
                VirtualMachine.getVMExecutionContext().getCurrentPage().isV2Page();
    }

    public void setShouldSupressIrisUpdatee(boolean value)
    {
        _shouldSuppressIrisUpdate = value;
    }

    private static BackgroundUpdater _instance = null;

    private IrisResourcesDownloaderWorker _irisResourceDownloaderWorker;
    private IrisDownloadWorker _irisDownloaderTask;
    private ClientDownloadWorker _clientDownloadWorker;
    /**
     * Remembered from the last retrieve call and passed to UpdateNotifier when an update without a
     * handler completes.
     */
    private boolean _irisUpdateIsImportant;
    private boolean _clientUpdatesAreAvailable;

    public String getIrisUpdateUrl()
    {
        return _irisUpdateUrl;
    }

    public void setIrisUpdateUrl(String value)
    {
        _irisUpdateUrl = value;
    }

    // IRIS RESOURCES INFO
    private boolean _irisIsOK = false;
    /**
     * _irisIsOK and _resourceAreOK are set by the two workers' callbacks, and both being true
     * means the IRIS update is complete.
     */
    private boolean _resourceAreOK = false;

    /**
     * In-progress and available each block a new IRIS download. In-progress is cleared on full
     * completion or by resetState, and available is cleared only by resetState.
     */
    private boolean _irisUpdateInProgress = false;
    private boolean _clientUpdateInProgress;
    private boolean _irisUpdatesAreAvailable = false;
    /**
     * Makes the prompt-mode retrieveIRISUpdates show its notification once, until resetState or
     * resetIrisUpdateNotificationState clears it.
     */
    private boolean _irisUpdateNotificationdisplayed = false;


    /**
     * Creates the instance on the first call and reuses it afterwards; the private constructor
     * makes this the only way to get one.
     */
    public static BackgroundUpdater getInstance()
    {
        if (_instance == null)
            _instance = new BackgroundUpdater();

        return _instance;
    }

    private BackgroundUpdater()
    {
    }

    /**
     * Clears every IRIS progress flag, the notifier's displayed flags and the handler. The client
     * flags, the importance flag and the suppression flag are left untouched.
     */
    public void resetState()
    {
        _irisIsOK = false;
        _resourceAreOK = false;
        _irisUpdateInProgress = false;
        _irisUpdatesAreAvailable = false;
        _irisUpdateNotificationdisplayed = false;
        UpdateNotifier.resetState();
        _handler = null;
    }

    public void resetIrisUpdateNotificationState()
    {
        _irisUpdateNotificationdisplayed = false;
    }

    /**
     * Chooses between prompting and silent download according to the compile-time setting. Example
     * in prompt mode: the first call sets the displayed flag and asks UpdateNotifier to notify,
     * and every later call fails the outer test and does nothing until the flag is reset. In
     * background mode each call goes to the three-argument overload, whose own flags stop
     * duplicate downloads.
     */
    public synchronized void retrieveIRISUpdates(String url, boolean updateisImportant)
    {
        // Resolve potential variables in the url.
        String urlValue = VariableResolver.getInstance().resolveVariables(url, VariablesPool.getInstance());

        if (CompilationConfiguration.shouldDownloadIRISUpdatesInBackground() || !_irisUpdateNotificationdisplayed)
        {
            // When the user should be prompted for download
            if (!CompilationConfiguration.shouldDownloadIRISUpdatesInBackground())
            {
                if (!_irisUpdateNotificationdisplayed)
                {
                    _irisUpdateNotificationdisplayed = true;
                    UpdateNotifier.notifyForIRISUpdate(urlValue, updateisImportant);
                }
            }
            else
            {
                // The IRIS is updated. The user should never be aware that anything has happened.
                retrieveIRISUpdates(urlValue, updateisImportant, null);
            }
        }
    }

    private BackgroundUpdaterEventHandler _handler = null;

    /**
     * Starts both IRIS workers only when no update is running and none is already downloaded, and
     * stores the handler for the callbacks. The IRIS worker fetches a differential update, while
     * the resources worker downloads the archive at the session's IRIS update URL to _rsc_temp.zip
     * and unzips it. The flags are set before the workers start, so a second call made in the
     * meantime returns at the guard.
     */
    public synchronized void retrieveIRISUpdates(String url, boolean updateisImportant, BackgroundUpdaterEventHandler handler)
    {
        if (!_irisUpdateInProgress && !_irisUpdatesAreAvailable)
        {
            _handler = handler;
            _irisUpdateInProgress = true;
            _irisUpdateIsImportant = updateisImportant;

            try
            {
                _irisDownloaderTask = new IrisDownloadWorker(this, IrisDownloadWorker.UpdateType.Differential);
                _irisDownloaderTask.execute();

                String resourcesUrl = SessionData.getInstance().getIrisUpdateURL();

                IrisResourceDownloadRequest request = new IrisResourceDownloadRequest(resourcesUrl, "_rsc_temp.zip", IrisResourceDownloadRequest.AdditionalOperation.UNZIP);

                _irisResourceDownloaderWorker = new IrisResourcesDownloaderWorker(GlobalApplicationContext.getGlobalApplicationContext(), this, IrisResourcesDownloaderWorker.UpdateType.Differential);
                _irisResourceDownloaderWorker.execute(request);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks the resources part done. The update completes here only if the IRIS part has also
     * finished; otherwise onIrisDownloadCompleted completes it later.
     */
    @Override
    public void onIrisResourcesDownloadCompleted() {
        _irisResourceDownloaderWorker = null;
        _resourceAreOK = true;

        if (bothItemsDownloaded()) {
            _irisUpdatesAreAvailable = true;
            _irisUpdateInProgress = false;
            if (_handler != null)
                _handler.onIRISUpdateCompleted(true);
            else
                UpdateNotifier.notifyForIRISUpdate(null, _irisUpdateIsImportant);
        }
    }

    /**
     * Reports the failure to the handler only; without a handler a failure is silent.
     */
    @Override
    public void onIrisResourceDownloadError(IrisResourcesDownloadEventHandler.IrisResourcesDownloadError error) {
        _resourceAreOK = false;
        if (_handler != null)
            _handler.onIRISUpdateCompleted(false);
    }

    /**
     * Saves the downloaded text as _iris_temp in the store data directory, encoded with the
     * platform default charset. It then marks the IRIS part done and completes the update if the
     * resources are done too. A write failure is printed and leaves the IRIS flag unset.
     */
    @Override
    public void onIrisDownloadCompleted(String resourceContent) {
        try {
            File tempIRISFile = new File(FileSystemLocations.getStoreDataDirPath(), "_iris_temp");
            OutputStream outputStream = FileSystemOperations.getOutputStream(tempIRISFile, FileSystemOperations.MODE_AS_IS);
            try {
                outputStream.write(resourceContent.getBytes());
            } finally {
                outputStream.close();
            }

            _irisIsOK = true;

            if (bothItemsDownloaded()) {
                _irisUpdatesAreAvailable = true;
                _irisUpdateInProgress = false;

                if (_handler != null)
                    _handler.onIRISUpdateCompleted(true);
                else
                    UpdateNotifier.notifyForIRISUpdate(null, _irisUpdateIsImportant);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIrisDownloadError(IrisDownloadEventHandler.IrisDownloadError error) {
        _irisIsOK = false;
        if (_handler != null)
            _handler.onIRISUpdateCompleted(false);
    }

    /**
     * When either flag is still false, this waits 500 ms once and checks again, giving the other
     * callback a chance to finish. Example: resources finish first and IRIS is still downloading
     * after the wait, so this returns false. The later IRIS callback then sees both flags set and
     * completes the update.
     */
    private boolean bothItemsDownloaded() {
        boolean result = true;

        if (!_irisIsOK || !_resourceAreOK) {
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException e) { }

            // Are both available now?
            if (!_irisIsOK || !_resourceAreOK) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Starts the client download unless one is already running or a package has already been
     * fetched.
     */
    public synchronized void retrieveClientUpdates(String url, boolean updateisImportant)
    {
        if (!_clientUpdateInProgress && !_clientUpdatesAreAvailable)
        {
            _clientUpdateInProgress = true;

            try
            {
                _clientDownloadWorker = new ClientDownloadWorker(this);
                _clientDownloadWorker.execute(url);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets available, so later retrieveClientUpdates calls do nothing; nothing in this class
     * clears it.
     */
    @Override
    public void onClientDownloadCompleted() {
        _clientDownloadWorker = null;
        _clientUpdateInProgress = false;
        _clientUpdatesAreAvailable = true;
    }

    /**
     * A failed download can be retried by a later retrieveClientUpdates call.
     */
    @Override
    public void onClientDownloadError(ClientDownloadError error) {
        _clientDownloadWorker = null;
        _clientUpdateInProgress = false;
    }


}
