/*
 * Installs IRIS configuration updates during launch and reports the outcome to the LaunchEvents
 * handler. start checks connectivity, then either installs updates already staged on disk or asks
 * BackgroundUpdater to fetch them, with onIRISUpdateCompleted continuing into installUpdates.
 * Installing clears the update flags, can prune resources of deleted or modified apps, copies the
 * staged resource folder over the main one, and rebuilds five database tables. It then feeds the
 * staged IRIS text to IrisParseWorker, whose callbacks set the initialized flag. Every error path
 * shows an aborting dialog whose dismissal reports launcherFailed.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.updateinstalls;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.CirculeProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class InstallUpdatesLauncher implements ApplicationLauncher, RuntimeDialogs.OnDismissListener,
		IrisParseEventHandler, BackgroundUpdater.BackgroundUpdaterEventHandler {

	/**
	 * Set in start; every completion or failure path reports through it, so start must run before
	 * any dialog, updater or parser callback arrives.
	 */
	private LaunchEvents mEventHandler;
	
	/**
	 * At most one indicator is created, chosen by mUseCirculeProgressdialog; dismissal nulls both,
	 * so the next show builds a fresh one.
	 */
	private CirculeProgressIndicator mCirculeProgressIndicator;        //circular pr dialog
	private ProgressIndicator mProgressIndicator;                      //normal progress dialog

	private Activity mContext;
	
	/**
	 * Read once per instance: SIMPLE selects mProgressIndicator, DETAIL selects
	 * mCirculeProgressIndicator, and any other value shows no dialog.
	 */
	private ProgressBarView mUseCirculeProgressdialog = CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration();
	
	public InstallUpdatesLauncher(Activity context) {
		mContext = context;
		try {
			// The login layout serves as the backdrop during installation; if it cannot be set,
			// this is only logged and construction continues.
			mContext.setContentView(R.layout.login_screen);
		} catch (Exception e) {
			Timber.d("Failed to load content view for InstallUpdatesLauncher.");
		}
	}
	
	@Override
	public void setData(Bundle data) {
	}
	
	@Override
	public void start(LaunchEvents handler) {
		mEventHandler = handler;
		
		try {
			// Pauses the calling thread for 2.5 seconds before any check; an interrupt only prints
			// the stack trace and the launch goes on.
			Thread.sleep(2500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//Install the downloaded IRIS updates, or retrieve them first.
		if (ConnectivityInfo.hasNetworkConnectivity() == false) {
			dismissProgessDialog();
			// The abort flag is true, so dismissing this dialog leads to launcherFailed(true)
			// through onAlertDialogDismiss.
			showErrorMessage("Connectivity error", mContext.getString(R.string.NO_CONNECTION_AT_ALL),	true );
		}
		else {
			// With background downloads, updates are expected to be staged already in _rsc_temp
			// and _iris_temp, so they install at once. Otherwise they are fetched first, and
			// installUpdates runs from onIRISUpdateCompleted.
			if(CompilationConfiguration.shouldDownloadIRISUpdatesInBackground()){
				showInstallingUpdatesProgressDialog();
				installUpdates();
			}
			else{
				SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
				// If no URL was stored, an empty string goes to the updater.
				String irisUpdateURL = appPreferences.getString("irisupdateurl", "");
				showInstallingUpdatesProgressDialog();
				BackgroundUpdater.getInstance().retrieveIRISUpdates(irisUpdateURL, true, this);
			}
		}
		
	}
	
	private void installUpdates(){
		try{
			SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
			// Both differential lists are read before they are cleared below, so the pruning step
			// still receives them.
			String deletedApps = appPreferences.getString("differentialupdatedellapps", null);
			String modifiedApps = appPreferences.getString("differentialupdatemodapps", null);
			
			SharedPreferences.Editor settingsEditor = appPreferences.edit();
			
			// Committed before any file or database work, so updatesavailable is already false
			// even if a later step throws.
			settingsEditor.putBoolean("updatesavailable", false);
			settingsEditor.putString("differentialupdatemodapps", null);
			settingsEditor.putString("differentialupdatedellapps", null);
			settingsEditor.commit();
			
			// With differential support, files and folders of the listed apps are removed before
			// the staged resources are copied over the main folder.
			if(CompilationConfiguration.isDifferentialConfigurationSupported()) {
				// getBaseName strips the extension, so the folder is named resources, inside the
				// store data directory.
				File mainResourcesFolder = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getBaseName("resources.zip"));
				deleteUnnecessaryResources(mainResourcesFolder, deletedApps, modifiedApps);
			}
			
			File mainResourcesFolder = new File(FileSystemLocations.getStoreDataDirPath(), FilenameUtils.getBaseName("resources.zip"));
			
			File tempResourcesFolder = new File(FileSystemLocations.getStoreDataDirPath(), "_rsc_temp");
			
			// Copies the staged resources into the main folder, then deletes the staging folder.
			FileSystemOperations.copyFolder(tempResourcesFolder, mainResourcesFolder);
			FileSystemOperations.deleteFolderRecursive(tempResourcesFolder);
			
			String tmpIrisContent = readIrisFromTempFile();
			// null means the temp IRIS file was missing or could not be read.
			if (tmpIrisContent != null) {
				DBStorage _dbStorage = DBStorage.getInstance();
				
				// All five configuration tables are dropped and recreated empty, so the parser
				// fills them from scratch.
				_dbStorage.dropTable(_dbStorage.ApplicationPagesTable);
				_dbStorage.dropTable(_dbStorage.IrisDetailsTable);
				_dbStorage.dropTable(_dbStorage.LocalizationTable);
				_dbStorage.dropTable(_dbStorage.PersistentTable);
				_dbStorage.dropTable(_dbStorage.ApplicationDefinitionTable);
				
				_dbStorage.createTable(_dbStorage.ApplicationPagesTable);
				_dbStorage.createTable(_dbStorage.IrisDetailsTable);
				_dbStorage.createTable(_dbStorage.LocalizationTable);
				_dbStorage.createTable(_dbStorage.PersistentTable);
				_dbStorage.createTable(_dbStorage.ApplicationDefinitionTable);

				// Parsing continues in the worker. The progress dialog stays up until
				// onIrisParseCompleted or onIrisParseError dismisses it.
				IrisParseWorker irisUpdateParseWorker = new IrisParseWorker(mContext, this);
				irisUpdateParseWorker.execute(tmpIrisContent);
			} else {
				dismissProgessDialog();
				showErrorMessage("Configuration error", "There was an error. Your profile was not congifured.", true);
			}
		} catch(Exception ex) {
			dismissProgessDialog();
			showErrorMessage("Configuration error", "There was an error. Your profile was not congifured.", true);
		}
	}
	
	/**
	 * Each comma-separated id yields an underscore-wrapped prefix for old-style files and the bare
	 * id for new-style folders. For example, "a1,b2" gives prefixes _a1_ and _b2_ and ids a1 and
	 * b2. Deleted and modified apps are treated alike.
	 */
	public void deleteUnnecessaryResources(File mainResourcesFolder, String deletedApps, String modifiedApps) {
		StringBuilder sb =  new StringBuilder();
		List<String> appPrefixes = new ArrayList<String>();
		List<String> applicationsToDelete = new ArrayList<String>();
		
		if(deletedApps != null){
			String[] deletedAppsPrefixes =  deletedApps.split(",");
			for (int i = 0; i < deletedAppsPrefixes.length; i++) {
				sb.append("_");
				sb.append(deletedAppsPrefixes[i]);
				sb.append("_");
				appPrefixes.add(sb.toString());
				// Resets the builder so each prefix is built alone.
				sb.setLength(0);
				applicationsToDelete.add(deletedAppsPrefixes[i]);
			}
		}
		if(modifiedApps != null){
			String[] modifiedAppsPrefixes =  modifiedApps.split(",");
			for (int i = 0; i < modifiedAppsPrefixes.length; i++) {
				sb.append("_");
				sb.append(modifiedAppsPrefixes[i]);
				sb.append("_");
				appPrefixes.add(sb.toString());
				sb.setLength(0);
				applicationsToDelete.add(modifiedAppsPrefixes[i]);
			}
		}
		// Both lists grow in step, so the pass runs only when at least one id was collected.
		if(!appPrefixes.isEmpty() && !applicationsToDelete.isEmpty()){
			deleteUnnecessaryResources(mainResourcesFolder, appPrefixes, applicationsToDelete);
		}
	}
	
	public void deleteUnnecessaryResources(File mainResourcesFolder, List<String> appPrefixes, List<String> applicationsToDelete) {
		// The file-prefix pass walks the whole tree; the folder pass then checks only the top
		// level.
		deleteUnnecessaryOldStyleResources(mainResourcesFolder, appPrefixes);
		deleteUnnecessaryNewStyleResources(mainResourcesFolder, applicationsToDelete);
	}
	
	/** Delete all old style resources for the apps specified in the list **/
	public void deleteUnnecessaryOldStyleResources(File mainResourcesFolder, List<String> appPrefixes) {
		File f;
		// list() returns null for a missing folder, and the loop then throws; under installUpdates
		// that ends in the error dialog.
		String[] listOfFiles = mainResourcesFolder.list();
		// Recurses into each subdirectory and deletes each file whose name starts with any prefix.
		// continue loop1 moves to the next file after the first match; directories themselves are
		// kept.
		loop1: for (String fileName : listOfFiles) {
			f = new File(mainResourcesFolder, fileName);
			
			if (f.isDirectory()) {
				deleteUnnecessaryOldStyleResources(f, appPrefixes);
			} else if (f.isFile()) {
				for (String appPrefix:appPrefixes) {
					if(f.getName().startsWith(appPrefix))
					{
						Timber.d("deleted..." + f.getName().toString());
						f.delete();
						continue loop1;
					}
				}
			}
		}
	}
	
	/** Delete all new style resources for the apps specified in the list **/
	public void deleteUnnecessaryNewStyleResources(File mainResourcesFolder, List<String> applicationsToDelete) {
		File f;
		// Only direct children are examined: a folder is deleted recursively when its name equals
		// an app id exactly, and plain files are skipped.
		String[] listOfFiles = mainResourcesFolder.list();
		for (String fileName : listOfFiles) {
			f = new File(mainResourcesFolder, fileName);
			
			if (!f.isDirectory()) {
				continue;
			} else {
				if(applicationsToDelete.contains(fileName)){
					Timber.d("deleted folder..." + f.getName().toString());
					FileSystemOperations.deleteFolderRecursive(f);
				}
			}
		}
	}
	
	/**
	 * Returns the staged IRIS text and deletes the staged file; any failure, such as a missing
	 * file, returns null and leaves the file in place.
	 */
	private String readIrisFromTempFile() {
		BufferedReader rd = null;
    	try {
	    	File tmpIRISFile = new File(FileSystemLocations.getStoreDataDirPath(), "_iris_temp");
	    	FileInputStream fis = new FileInputStream(tmpIRISFile);
	    	rd = new BufferedReader( new InputStreamReader(fis));
	
	    	String line;
	    	StringBuilder sb = new StringBuilder();
	    	
	    	while ((line = rd.readLine())!= null) {
	        	// readLine strips line breaks and none are added back, so the text is joined into
	        	// one line.
	        	sb.append(line);
	    	}
	    	
	    	tmpIRISFile.delete();
	    	rd.close();
	    	
	    	return sb.toString();
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		return null;
    	} finally {
    		// Runs on every path; closeQuietly ignores a null reader and one that is already
    		// closed.
    		IOUtils.closeQuietly(rd);
    	}
	}
	
	
	//=============================================================================
	//================
	//Iris update
	private void showInstallingUpdatesProgressDialog()
	{
		// SIMPLE reuses any existing plain indicator. DETAIL first dismisses both indicators, then
		// shows the circular one.
		switch (mUseCirculeProgressdialog) {
			case SIMPLE:
				if(mProgressIndicator==null){
					mProgressIndicator = new ProgressIndicator(mContext);
				}
				mProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.IRIS_DOWNLOAD_IN_PROGRESS));
				break;
			
			case DETAIL:
				dismissProgessDialog();
				if(mCirculeProgressIndicator ==null){
				mCirculeProgressIndicator = new CirculeProgressIndicator(mContext);
				}
				mCirculeProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.IRIS_DOWNLOAD_IN_PROGRESS));
				break;	
			default:
				break;
			}
	}
	
	private void dismissProgessDialog()
	{
		// Dismisses and forgets both indicators; it does nothing when neither exists.
		if(mProgressIndicator!=null){
			mProgressIndicator.dismiss();
			mProgressIndicator = null;
		}
		if(mCirculeProgressIndicator!=null){
			mCirculeProgressIndicator.dismiss();
			mCirculeProgressIndicator =null;
		}
	}

	private void showErrorMessage( String title, String errorMessage, boolean abort ) {
		// Caller id 0 and this launcher as listener route the dismissal back to
		// onAlertDialogDismiss.
		RuntimeDialogs.displayError(mContext, title, errorMessage, abort, 0, this);
	}

	@Override
	public void onAlertDialogDismiss(int callerId, boolean shouldAbortApplication) {
		// Only aborting dialogs report failure; after a non-aborting dismissal this launcher sends
		// no further event.
		if (shouldAbortApplication) {
			mEventHandler.launcherFailed(shouldAbortApplication);
		}
	}

	@Override
	public void onIrisParseCompleted() {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = appPreferences.edit();
		// Marks the app as initialized, then reports completion with terminate false.
		settingsEditor.putBoolean("initialized", true);
		settingsEditor.commit();
		
		dismissProgessDialog();		
		mEventHandler.launcherCompleted(false);
	}

	@Override
	public void onIrisParseError(IrisParseError status) {
		SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEditor = appPreferences.edit();
		// Records initialized as false, then reports failure with terminate true.
		settingsEditor.putBoolean("initialized", false);
		settingsEditor.commit();
		
		dismissProgessDialog();
		mEventHandler.launcherFailed(true);
	}

	/**
	 * The remaining dialog callbacks are not used by this launcher.
	 */
	@Override
	public void onConfirmDialogDismiss(boolean confirmed) {
	}

	@Override
	public void onVersionDialogDismiss(boolean updateVersions) {
	}

	@Override
	public void onDialogCancelled() {
	}

	@Override
	public void onIRISUpdateCompleted(boolean success) {
		// Called by BackgroundUpdater after retrieveIRISUpdates. On success it installs the newly
		// staged files while the progress dialog from start stays up.
		if(success)
			installUpdates();
		else
		{
			dismissProgessDialog();
			showErrorMessage("Configuration error", "There was an error. Your profile was not congifured.", true);
		}
		
	}
}
