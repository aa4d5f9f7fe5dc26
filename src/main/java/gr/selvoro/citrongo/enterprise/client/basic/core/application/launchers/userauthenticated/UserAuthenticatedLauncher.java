package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryWorker;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCertificates;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.RetrieveGoAppZoneServerURLEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.RetrieveGoAppZoneServerURLStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.RetrieveGoAppZoneServerURLWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.ApplicationVersionInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherStep;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisDownloadEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisDownloadWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisLocalResourcesWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourceDownloadRequest;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourcesDownloadEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisResourcesDownloaderWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.CirculeProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.ProgressIndicator;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Launches the application for an already authenticated user
 */
	public class UserAuthenticatedLauncher implements ApplicationLauncher, RuntimeDialogs.OnDismissListener {
    /** Progress Indicator */
    private static ProgressIndicator mProgressIndicator;
    private static CirculeProgressIndicator mCirculeProgressIndicator;
    private static ProgressBarView mUseCirculeProgressdialog = CompilationConfiguration.getInstance().useCirculoProgressOnconfiguration();
    /** Dialog caller ID's */
    private static final int CALLER_ACC_CONFIRMATION_INFO = 0;
    private static final int CALLER_ACC_CONFIRMATION_ERROR = 1;
    /**
     * Information from AccountConfirm action
     */
    private Bundle _inputFieldsDataStorage;
    /**
     * Application context
     */
    private static Activity mContext;
    /**
     * The single instance of myself
     */
    private static UserAuthenticatedLauncher _instance = null;
    /**
     * Event handler
     */
    private static LaunchEvents _eventHandler;
    /**
     * Current executing step
     */
    private static ApplicationLauncherStep _currentStep;
    /**
     * IRIS download and parse results
     */
    private static boolean _irisIsOK;
    private static boolean _resourceAreOK;
    /**
     * Should we talk to appzone
     */
    private static boolean _useAppZoneRetrieveServerURL = false;
    /**
     * Account confirmation result
     */
    private static AccountConfirmationStatus _accountConfirmation;

    public UserAuthenticatedLauncher(Activity context) {
        mContext = context;
        _instance = this;
        _irisIsOK = false;
        _resourceAreOK = false;
        _useAppZoneRetrieveServerURL = false;
    }

    public UserAuthenticatedLauncher(Activity context, boolean useAppZoneRetrieveServerURL) {
        mContext = context;
        _instance = this;
        _irisIsOK = false;
        _resourceAreOK = false;
        _useAppZoneRetrieveServerURL = useAppZoneRetrieveServerURL;
    }

    /**
     * Sets data for the launcher
     *
     * @param data Any data necessary for the launch process
     */
    public void setData(Bundle data) {
        /** Keep bundle for later reference */
        _inputFieldsDataStorage = data;
    }

    /**
     * Starts the launch process
     *
     * @param handler Handler for communicating with the launcher.
     */
    public void start(LaunchEvents handler) {
        _eventHandler = handler;
        /** Display progress marker(only when necessary) */
        if(!CompilationConfiguration.getInstance().loginStepSpecified() || !CompilationConfiguration.getInstance().isStandalone())
            showAccountConfirmationProgressDialog();
        /** Extract input data */
        String serverNameValue = "";
        String userNameValue = "";
        String passwordValue = "";
        if (_inputFieldsDataStorage != null) {
            serverNameValue = _inputFieldsDataStorage.getString("server");
            userNameValue = _inputFieldsDataStorage.getString("username");
            passwordValue = _inputFieldsDataStorage.getString("password");
        }
        /** Store this info in SharedPreferences */
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
        Editor settingsEditor = appPreferences.edit();
        settingsEditor.putString("regserver", serverNameValue);
        settingsEditor.putString("username", userNameValue);
        settingsEditor.putString("password", passwordValue);
        settingsEditor.putBoolean("termsofuseaccepted", true);
        settingsEditor.commit();
        /** Initialize the rest of the classes variables */
        _irisIsOK = false;
        _resourceAreOK = false;
        /** Start first step based on if we need to talk to appzone */
        if (_useAppZoneRetrieveServerURL) {
            _currentStep = RetrieveGOAppZoneServerURL.getInstance();
    	}
    	else
            if(CompilationConfiguration.getInstance().isStandalone())
                _currentStep = DownloadConfiguration.getInstance();
            else
                _currentStep = DiscoverServerCapabilities.getInstance();

    	/** Go States Go */
        _currentStep.execute();
    }

    private static UserAuthenticatedLauncher getInstance() {
        return _instance;
    }

    private static LaunchEvents getLauncherEventHandler() {
        return _eventHandler;
    }

    private static void saveAccountData(AccountConfirmationStatus accountConfirmation) {
        SessionData.getInstance().setUserNodeServerURL(accountConfirmation.getUserNodeServerURL());
        SessionData.getInstance().setIrisUpdateURL(accountConfirmation.getNewIRISVersionUpdateURL());
    }

    private static void setInitializationState(boolean successful) {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
        Editor settingsEditor = appPreferences.edit();
        /** Initialization state is successful after first succesfull DB initialization */
        settingsEditor.putBoolean("initialized", successful);
        settingsEditor.commit();
    }

    private static void saveVariablesToDB() {
        (new DBStoreDataWorker()).execute();
    }

    /**
     * Show account confirm progress dialog
     */
    @SuppressWarnings("deprecation")
    private void showAccountConfirmationProgressDialog() {
        switch(mUseCirculeProgressdialog){
        case SIMPLE : 
        case DETAIL : 
        	/** First remove previous instances */
        	dismissProgessDialog();
            if(mProgressIndicator == null){     
            	mProgressIndicator = new ProgressIndicator(mContext);
            }
            mProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.LOGIN_IN_PROGRESS));
        	break;
        }
        
    }

    /**
     * Show IRIS downloading and parsing progress dialog
     */
    @SuppressWarnings("deprecation")
    private void showDownloadingResourcesProgressDialog(){
    	switch(mUseCirculeProgressdialog){
    	case SIMPLE :
    		if(mProgressIndicator == null)
    			mProgressIndicator = new ProgressIndicator(mContext);
        	mProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.IRIS_DOWNLOAD_IN_PROGRESS));
        	break;
    	case DETAIL : 
    		/** First remove previous instances */
    		dismissProgessDialog();
    		if(mCirculeProgressIndicator == null)
    			mCirculeProgressIndicator = new CirculeProgressIndicator(mContext);          
        	mCirculeProgressIndicator.showProgressDialog(mContext.getResources().getString(R.string.IRIS_DOWNLOAD_IN_PROGRESS));
    	break;
    	}
    }
   
    /**
     * Dismiss progress dialogs
     */
    private void dismissProgessDialog() {
    		if(mProgressIndicator != null){
    		mProgressIndicator.dismiss();
    		mProgressIndicator = null;
    	}
    		if(mCirculeProgressIndicator != null){
    			mCirculeProgressIndicator.dismiss();
    		mCirculeProgressIndicator = null;
    	}
    }

    private void displayNewClientVersionNotification(AccountConfirmationStatus accountConfirmation) {
        String message = "";

        if (accountConfirmation.isNewClientVerionsUpdateImportant()) {
            message = mContext.getResources().getString(R.string.A_CRITICAL_UPDATED_IS_PRESENT);
        }
        else
            message = mContext.getResources().getString(R.string.A_MINOR_UPDATE_IS_UPDATE);

        dismissProgessDialog();
        RuntimeDialogs.displayNewVersionAvailable(mContext, mContext.getResources().
                                                                     getString(R.string.NEW_CLIENT_VERSION_TITLE),
                                                             message, this);
    }

    private void displayAccountConfirmationInfoMessage(AccountConfirmationStatus accountConfirmation) {
        dismissProgessDialog();
        RuntimeDialogs.displayWarning(mContext, accountConfirmation.getMessageTitle(),
                                                Html.fromHtml(accountConfirmation.getMessageBody() ).toString(),
                                                accountConfirmation.shoudAbortConfirmation(),
                                                CALLER_ACC_CONFIRMATION_INFO, this);
    }

    private void displayAccountConfirmationErrorMessage(String title, String errorMessage, boolean abort) {
        RuntimeDialogs.displayError(mContext, title, errorMessage, abort, CALLER_ACC_CONFIRMATION_ERROR, this);
    }

    private void showErrorMessage(String title, String errorMessage, boolean abort) {
        RuntimeDialogs.displayError(mContext, title, errorMessage, abort, 0, this);
    }

    /**
     * Dialogs OnDismissListener implementation
     */
    @Override
    public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
        if (abortApplication) {
            /** User wants to abort the application, notify handler */
            _eventHandler.launcherFailed(abortApplication);
        }
        else {
            /** If I was in confirming state and confirm is not OK,
             * there is nothing more to do.
             * */
            if (_currentStep instanceof SendConfirmationRequest &&
                    _accountConfirmation.getStatus() != AccountConfirmationStatus.ConfirmationResult.ConfirmationSuccesful) {
                if (_accountConfirmation.getStatus() == AccountConfirmationStatus.ConfirmationResult.WipeDevice) {
                }
                else
                    if (_accountConfirmation.getStatus() == AccountConfirmationStatus.ConfirmationResult.WrongOrExpiredPassword) {
                    }
            }
            else
                /** See if current step is about server capabilities discovery. In this case
                 * we might want to discover the capabilities of a new server
                 */
                if (_currentStep instanceof DiscoverServerCapabilities) {
                    DiscoverServerCapabilities discoverServer = (DiscoverServerCapabilities)_currentStep;
                    /** Check if we have a network error */
                    if ((discoverServer.getDiscoveryResult() != ServerCapabilitiesDiscoveryStatus.DiscoveryResult.NetworkError) &&
                            (discoverServer.getDiscoveryResult() != ServerCapabilitiesDiscoveryStatus.DiscoveryResult.UnknownHostError) &&
                            (discoverServer.getDiscoveryResult() != ServerCapabilitiesDiscoveryStatus.DiscoveryResult.InternalServerError))
                        /** General error occured */
                        _currentStep.stepError();
                }
                else
                    /** Return sucess status */
                    if(_currentStep instanceof RetrieveGOAppZoneServerURL || _currentStep instanceof DownloadConfiguration) ;
                    else
                        _currentStep.stepExecuted();
        }
    }

    @Override
    public void onConfirmDialogDismiss(boolean confirmed) {
    }

    @Override
    public void onVersionDialogDismiss(boolean getVersionNow) {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
        Editor settingsEditor = appPreferences.edit();
        /** If dialog is closed use does not want to update,
        so  we goon with the configuration download step */
        if (getVersionNow) {
            /** Download the new version now from the url */
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(_accountConfirmation.getNewClientVersionUpdateURL()));
                mContext.startActivity(intent);
            }
            catch (ActivityNotFoundException anfe) {
                /** Failed to invoke a webview or some operation that allows us to download new version */
                _eventHandler.launcherFailed(true);
            }
            /** User wants to download new versions so:
             * 1. Reset new client version availability flags
             * 2. Update clientversionbeforeupdate shared preference var to the current client version
             */
            String currentClientVersion = appPreferences.getString("clientversion", "");
            settingsEditor.putString("clientversionbeforeupdate", currentClientVersion);
            settingsEditor.putBoolean("clientupdatepending", false);
            settingsEditor.putBoolean("clientupdatiscritical", false);
            settingsEditor.commit();
            /** Notify the Event handler that we need to terminate */
            _eventHandler.terminate();
        }
        else {
            /** User does not want to download new version now
             * but is obliged to do so in the future
             */
            if ((_accountConfirmation.isNewClientVerionsUpdateImportant())) {
                /** Save the fact that a new version is available in settings */
                settingsEditor.putBoolean("clientupdatepending", true);
                settingsEditor.putBoolean("clientupdatiscritical", true);
                settingsEditor.putString("clientupdaturl", _accountConfirmation.getNewClientVersionUpdateURL());
                settingsEditor.commit();
                /** Notify the Event handler that we need to terminate */
                _eventHandler.terminate();
            }
            else
                /** Update is not important and user does not desire to update it now */
                /** Return success status */
                _currentStep.stepExecuted();
        }
    }

    @Override
    public void onDialogCancelled() {
    }

    /**
     * ApplicationLauncher state objects
     */
    private static class SendConfirmationRequest implements ApplicationLauncherStep, AccountConfirmationEventHandler,
            ServerCertificates.ServerCertificatesEventHandler {
        /** Task that performs confirmation */
        private AccountConfirmationWorker mConfirmationTask;
        /** Retrieve or enter certificate dialog variables */
        private TextView mCertificateDialogPrompt;
        private EditText mCertificateDialogPasswordEntryText;
        /** Track whether we need to display the certificate dialog for the first time or subsequent times */
        private boolean isFirstCertificatePinRequest = true;
        /** Instance of myself */
        private static ApplicationLauncherStep instance;

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (instance == null)
                instance = new SendConfirmationRequest();

            return instance;
        }

        /**
         * Performs account confirmation
         */
        private void performAccountConfirmation() {
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            /** Extract server name,  username and password */
            String regserver = appPreferences.getString("regserver", "regserver.example");
            String username = appPreferences.getString("username", "user");
            String password = appPreferences.getString("password", "pwd");
            /** Read IRIS version from shared preferences (unused) */
            appPreferences.getString("irisversion","");
            /** Obsolete it, might not be used */
            if ((regserver.length() == 0) || ((username.length() != 0) && (password.length() == 0)) );
            /** Set session data */
            SessionData.getInstance().setRegistrationServerName(regserver);
            SessionData.getInstance().setUserName(username);
            SessionData.getInstance().setPassword(password);
            SessionData.getInstance().setDeviceType(DeviceProperties.getDeviceType() );
            SessionData.getInstance().setDeviceScreenHeightForServer(String.valueOf(DeviceProperties.getScreenHeightForServer() ) );
            SessionData.getInstance().setDeviceScreenWidthForServer(String.valueOf(DeviceProperties.getScreenWidthForServer() ) );
            /** See if server is cloud */
            if (StringUtils.endsWithIgnoreCase(regserver,CompilationConfiguration.getCloudServerDomain() ) )
                SessionData.getInstance().setIsOperatingOnCloud(true);
            /** Create confirmation request parameters */
            HashMap<String,String> confirmationData = new HashMap<String, String>();
            confirmationData.put("username", username);
            confirmationData.put("password", password);
            HashMap<String,String> additionalData = loadAccountConfirmationAdditionalData();
            /** Create worker task for confirmation request parameters */
            mConfirmationTask = new AccountConfirmationWorker(this);
            /** Begin worker */
            mConfirmationTask.execute(confirmationData, additionalData);
        }

        private HashMap<String,String> loadAccountConfirmationAdditionalData() {
            HashMap<String,String> additionalData = new HashMap<String, String>();
            /** Get current application version */
            try {
                String appVersionString = ApplicationVersionInfo.getVersionString(mContext) ;

                additionalData.put("clientversion", appVersionString);
                /** Store version info in session data */
                SessionData.getInstance().setClientVersion(appVersionString);
                /** update shared preference */
                PackageInfo packageInfo = mContext.getPackageManager().
                                                    getPackageInfo(mContext.
                                                             getPackageName(), 0);
                SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
                Editor settingsEditor = appPreferences.edit();
                settingsEditor.putString("clientversion", packageInfo.versionName);
                settingsEditor.putInt("clientversioncode", packageInfo.versionCode);
                settingsEditor.commit();
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            additionalData.put("language", mContext.getResources().getConfiguration().locale.getLanguage() );
            additionalData.put("partnerid", "YOUR_PARTNER_ID");

            return additionalData;
        }

        /** Implementation of ApplicationLauncherStep interface */
        @Override
        public void execute() {
            /** Perform account confirmation */
            performAccountConfirmation();
        }

        @Override
        public void stepExecuted() {
            /** Save account data from confirmation */
            UserAuthenticatedLauncher.saveAccountData(_accountConfirmation);
            /** Save variables to DB */
            UserAuthenticatedLauncher.saveVariablesToDB();
            /** Step next step */
            _currentStep = DisplayUserMessage.getInstance();
            _currentStep.execute();
        }

        @Override
        public void stepError() {
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error",
                                                                     "There was an error during application authentication. The application will terminate",
                                                                     true);
            SendConfirmationRequest.instance = null;
        }

        /** Implementation of AccountConfirmationEventHandler */
        @Override
        public void onAccountConfirmationCompleted(AccountConfirmationStatus confirmationStatus) {
            /** Nullify confirmation worker */
            mConfirmationTask = null;
            /** Save account result for future reference */
            _accountConfirmation = confirmationStatus;
            /** Dismiss progress dialog */
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            /** Return execution task, this will classify the whole action as succesful */
            _currentStep.stepExecuted();
        }

        @Override
        public void onConfirmationError(AccountConfirmationStatus confirmationStatus) {
            /** Nullify confirmation worker */
            mConfirmationTask = null;
            /** Remember confirmation status object */
            _accountConfirmation = confirmationStatus;
            /** First dismiss the dialog id it is present */
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            /** Check for certificate announcements */
            if (confirmationStatus.shouldRequestClientCertificates()) {
                /** Ready to display request or re-enter certificate password dialog */
                displayCertificateEntrydialog(isFirstCertificatePinRequest);
                /** Next time will be re-enter dialog */
                isFirstCertificatePinRequest = false;
            }
            else {
                /* Check if we were in the midst of a demo user account creation process, if so abort the session */
                boolean isDemoAccountCreationRunning = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                                                                             "AppData",
                                                                             Context.MODE_PRIVATE).
                                                                     getBoolean("cloudcompanyautologininprogress",
                                                                                false);
                _accountConfirmation.setAbortConfirmation(isDemoAccountCreationRunning);
                /* Generic confirmation error, display message and fail */
                if (_accountConfirmation.isUserMessageAvailable() )
                    UserAuthenticatedLauncher.getInstance().displayAccountConfirmationInfoMessage(_accountConfirmation);
                else {
                    String title = mContext.getResources().getString(R.string.ERROR);
                    String message = mContext.getResources().getString(R.string.UNKNOWN_APPLICATION_ERROR);

                    if (_accountConfirmation.getErrorMessage() != null)
                        message = _accountConfirmation.getErrorMessage();

                    UserAuthenticatedLauncher.getInstance().displayAccountConfirmationErrorMessage(title, message,
                                                                                                   isDemoAccountCreationRunning ? true : false);
                }
            }
        }

        /** Implementation of ServerCertificatesEventHandler */
        @Override
        public void onServerCertificateSuccess() {
            /** New certificates are installed, retry confirmation */
            Timber.d("onServerCertificateSuccess");
            execute();
        }

        @Override
        public void onServerCertificateError() {
            /** Certificates might need to be reentered. Display dialog and retry */
            Timber.d("onServerCertificateError");
            displayCertificateEntrydialog(isFirstCertificatePinRequest);
            isFirstCertificatePinRequest = false;
        }

        /** Internal utility methods */
        private void displayCertificateEntrydialog(boolean isFirstPinRequest) {
            /** Create dialog to retrieve certificate password */
            LayoutInflater inflater = mContext.getLayoutInflater();
            View view = inflater.inflate(R.layout.enter_certificate, null);
            /** Get the password entry control */
            mCertificateDialogPasswordEntryText = (EditText)view.findViewById(R.id.CertificateDialogPasswordEntryText);

            /** Set the secondary prompt that asks user to re-enter password */
            if (!isFirstPinRequest) {
                mCertificateDialogPrompt = (TextView)view.findViewById(R.id.CertificateDialogPrompt);
                mCertificateDialogPrompt.setText(mContext.getString(R.string.REENTER_CERTIFICATE_PASSWORD_DIALOG_PROMPT) );
            }
            AlertDialog.Builder openCertificatesDialog = new AlertDialog.Builder(mContext);
            openCertificatesDialog.setTitle(mContext.getString(R.string.CERTIFICATE_PASSWORD_DIALOG_TITLE) );
            openCertificatesDialog.setCancelable(false);
            openCertificatesDialog.setPositiveButton(mContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                /** Display progress dialog while processing certificates */
                                UserAuthenticatedLauncher.getInstance().showAccountConfirmationProgressDialog();
                                /** Obtain server certificates */
                                String password = mCertificateDialogPasswordEntryText.getText().toString();
                                (new ServerCertificates(SendConfirmationRequest.this) ).execute(password);
                                Timber.d("Done with server certificates");
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mCertificateDialogPasswordEntryText.getWindowToken(), 0);
                            }
                        });
            openCertificatesDialog.setNegativeButton(mContext.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int btn) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mCertificateDialogPasswordEntryText.getWindowToken(), 0);
                                /**
                                 * User have selected to stop the confirm procedure
                                 */
                                dialog.dismiss();
                                /**
                                 * This will stop the application
                                 */
                                _currentStep.stepError();
                            }
                        });
            openCertificatesDialog.setView(view);
            openCertificatesDialog.show();
        }
    }
    
    private static class DiscoverServerCapabilities implements ApplicationLauncherStep, ServerCapabilitiesDiscoveryEventHandler {
        /** Singletone instance */
        private static ApplicationLauncherStep _instance;
        /** Task that performs discovery */
        private ServerCapabilitiesDiscoveryWorker _discoveryTask;
        /** Discovery result */
        private ServerCapabilitiesDiscoveryStatus.DiscoveryResult _discoveryResult;

        public DiscoverServerCapabilities() {
            _discoveryResult = ServerCapabilitiesDiscoveryStatus.DiscoveryResult.DiscoveryNotPerformed;
        }

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (_instance == null)
                _instance = new DiscoverServerCapabilities();

            return _instance;
        }

        /**
         * Performs server capabilities discovery
         */
        private void performServerCapabilitiesDiscovery() {
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            /** Extract server name */
            String regserver = appPreferences.getString("regserver", "regserver.example");
            /** Obsolete it, might not be used */
            if ((regserver.length() == 0) );
            /** Set session data */
            SessionData.getInstance().setRegistrationServerName(regserver);
            /** Set device unique identifier */
            SessionData.getInstance().setDeviceUniqueIdentifier(String.format("%s%s", mContext.getResources().
                                                                                               getString(R.string.app_version_id),
                                                                                     DeviceProperties.getDeviceIMEI() ) );
            /** Create worker task for server capabilities discovery */
            _discoveryTask = new ServerCapabilitiesDiscoveryWorker(this);
            /** Begin worker */
            _discoveryTask.execute();
        }

        /** Implementation of ApplicationLauncherStep interface */
        @Override
        public void execute() {
            /** Perform server capabilities discovery */
            performServerCapabilitiesDiscovery();
        }

        @Override
        public void stepExecuted() {
            /** Step next step */
            _currentStep = SendConfirmationRequest.getInstance();
            _currentStep.execute();
        }

        @Override
        public void stepError() {
            /** Server errors have already been reported to the user, all other errors terminate */
            if (_discoveryResult != ServerCapabilitiesDiscoveryStatus.DiscoveryResult.ServerError) {
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error",
                                                                         "There was an error during application authentication. The application will terminate", true);
            }

        } 

        /** Implementation of ServerCapabilitiesDiscoveryEventHandler */
        @Override
        public void onServerCapabilitiesDiscoveryCompleted(String token) {
            /** Nullify discovery task */
            _discoveryTask = null;
            /** Token too small we received wrong response */
            if (token != null && StringUtils.removeEnd(token,"\n").length() >= 1) {
                /** Get encrypt indicator from token */
                token = StringUtils.removeEnd(token,"\n");
            	
                char encryption = token.charAt(token.length() - 1);

                String serverToken = StringUtils.substring(token,0,token.length() - 1);

                /** Without encrypted local storage only HTTPS is used */
                if(!CompilationConfiguration.useEncryptedLocalStorage())
                    encryption = '0';

                /** Check what to do */
                boolean forceHTTP;
                boolean forceOTA = true;

                if (encryption == '0') {
                    /** Use HTTPS without OTA encryption */
                    forceHTTP = true;
                    forceOTA = false;
                }
                else
                    if (encryption == '1')
                        /** Use OTA encryption over plain HTTP */
                        forceHTTP = false;
                    else
                        /** Use HTTPS together with OTA encryption */
                        forceHTTP = true;
                        
                SessionData.getInstance().setUseHTTPSEncryption(forceHTTP);
                SessionData.getInstance().setUseOTAEncryption(forceOTA);
                SessionData.getInstance().setServerToken(serverToken);

                /** Determine secure or not */
                if (forceHTTP)
                    SessionData.getInstance().setURLScheme("https");
                else
                    SessionData.getInstance().setURLScheme("http");

                /** Move to next step */
                _currentStep.stepExecuted();
            }
            else {
                /** Return error because wrong token was retrieved */
                _currentStep.stepError();
            }
        }

        @Override
        public void onServerCapabilitiesDiscoveryError(ServerCapabilitiesDiscoveryStatus discoveryStatus) {
            /** Nullify discovery worker */
            _discoveryTask = null;
            /** First dismiss the dialog id it is present */
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            String title = mContext.getResources().getString(R.string.ERROR);
            String message = mContext.getResources().getString(R.string.UNKNOWN_APPLICATION_ERROR);

            if (discoveryStatus.getErrorMessage() != null)
                message = discoveryStatus.getErrorMessage();

            /** Check for networking errors */
            switch(discoveryStatus.getStatus()){
                case NetworkError:
                    if (ConnectivityInfo.isAirplaneModeOn())
                        message = mContext.getResources().getString(R.string.NO_CONNECTION_DUE_TO_AIRPLANE_MODE);
                    else
                        message = mContext.getResources().getString(R.string.NO_CONNECTION_AT_ALL);
                    break;
                case UnknownHostError:
                    message = mContext.getResources().getString(R.string.UNKNOWN_HOST_SERVER);
                    break;
                case ServerError:
                    message = mContext.getResources().getString(R.string.unencrypted_client_not_supported);
                    break;
                case InternalServerError:
                    message = mContext.getResources().getString(R.string.unexpected_server_response);
                    break;
            }
            /** Store status result, checked when the error dialog is dismissed */
            _discoveryResult = discoveryStatus.getStatus();

            /* Check if we were in the midst of a demo user account creation process, if so abort the session */
            boolean isDemoAccountCreationRunning = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                                                                                         "AppData", Context.MODE_PRIVATE).getBoolean("cloudcompanyautologininprogress", false);
            UserAuthenticatedLauncher.getInstance().displayAccountConfirmationErrorMessage(title, message,
                                                                                              isDemoAccountCreationRunning ? true : false);
        }

        /** Get discoveryResult */
        public ServerCapabilitiesDiscoveryStatus.DiscoveryResult getDiscoveryResult() {
            return _discoveryResult;
        }
    }

    private static class RetrieveGOAppZoneServerURL implements ApplicationLauncherStep, RetrieveGoAppZoneServerURLEventHandler {
        /** Singletone instance */
        private static ApplicationLauncherStep _instance;
        /** Task that retrieves the server url */
        private RetrieveGoAppZoneServerURLWorker _retrieveURLTask;

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (_instance == null)
                _instance = new RetrieveGOAppZoneServerURL();

            return _instance;
        }

        /** Implementation of ApplicationLauncherStep interface */
        @Override
        public void execute() {
            /** Extract username and password */
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(mContext, "AppData", Context.MODE_PRIVATE);
            String username = appPreferences.getString("username", "user");
            String password = appPreferences.getString("password", "pwd");
            /** Create worker task for server url retrieval */
            _retrieveURLTask = new RetrieveGoAppZoneServerURLWorker(this);
            /** Begin worker */
            _retrieveURLTask.execute(username, password);
        }

        @Override
        public void stepExecuted() {
            /** Step next step */
            _currentStep = DiscoverServerCapabilities.getInstance();
            _currentStep.execute();
        }

        @Override
        public void stepError() {
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error", "There was an error during application authentication.", false);
        } 

        /** Implementation of RetrieveGoAppZoneServerURLEventHandler */
        @Override
        public void onRetrieveGoAppZoneServerURLCompleted(RetrieveGoAppZoneServerURLStatus retrieveResult) {
            if (retrieveResult.getStatus() != RetrieveGoAppZoneServerURLStatus.RetrieveResult.RetrieveSuccesfull) {
                /** Error occured, dismiss progress dialog and display error message */
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error", retrieveResult.getErrorMessage(), false);
            }
            else {
                /** Save received server url */
                SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(mContext, "AppData", Context.MODE_PRIVATE);
                Editor preferencesEditor = appPreferences.edit();
                preferencesEditor.putString("regserver", retrieveResult.getServerURL() );
                preferencesEditor.commit();
                /** Move to next step, server url retrieved */
                _currentStep.stepExecuted();
            }
        }

        @Override
        public void onRetrieveGoAppZoneServerURLError(RetrieveGoAppZoneServerURLStatus retrieveResult) {
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            /** Authentication Error is special, all other errors are the same */
            if (retrieveResult.getStatus() == RetrieveGoAppZoneServerURLStatus.RetrieveResult.AuthenticationError) 
                UserAuthenticatedLauncher.getInstance().showErrorMessage("Authentication error", retrieveResult.getErrorMessage(), false);
            else
                UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error", retrieveResult.getErrorMessage(), false);
        }
    }

    private static class DisplayUserMessage implements ApplicationLauncherStep {
        /** Singletone instance */
        private static ApplicationLauncherStep _instance;

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (_instance == null)
                _instance = new DisplayUserMessage();

            return _instance;
        }

        /** Implementation of ApplicationLauncherStep interface */
        @Override
        public void execute() {
            if (_accountConfirmation.isUserMessageAvailable() )
                UserAuthenticatedLauncher.getInstance().displayAccountConfirmationInfoMessage(_accountConfirmation);
            else {
                /** User message might not be there so Just move to next step */
                stepExecuted();
            }
        }

        @Override
        public void stepExecuted() {
            /** Step next step */
            _currentStep = DisplayNewVersionAvailableMessage.getInstance();
            _currentStep.execute();
        }

        @Override
        public void stepError() {
            UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error",
                                                                     "Sorry for the inconvenience! There was an unexpected error! The application will terminate",
                                                                     true);
        }
    }

    private static class DisplayNewVersionAvailableMessage implements ApplicationLauncherStep {
        /** Singletone instance */
        private static ApplicationLauncherStep _instance;

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (_instance == null)
                _instance = new DisplayNewVersionAvailableMessage();

            return _instance;
        }

        /** Implementation of ApplicationLauncherStep interface */
        @Override
        public void execute() {
            /** Check whether a new client version is available */
            boolean updatesAvailable = _accountConfirmation.isNewClientVerionsAvailable();

            if (updatesAvailable)
                UserAuthenticatedLauncher.getInstance().displayNewClientVersionNotification(_accountConfirmation);
            else
                /** Move to next step */
                stepExecuted();
        }

        @Override
        public void stepExecuted() {
            /** Step next step */
            _currentStep = DownloadConfiguration.getInstance();
            _currentStep.execute();
        }

        @Override
        public void stepError() {
            UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error", "Sorry for the inconvenience! There was an unexpected error! The application will terminate", true);
        }
    }

    private static class DownloadConfiguration implements ApplicationLauncherStep, IrisDownloadEventHandler,
            IrisParseEventHandler, IrisResourcesDownloadEventHandler {
        /** Singletone instance */
        private static ApplicationLauncherStep _instance;
        /** IRIS downloader task and parser task*/
        private static IrisDownloadWorker _irisDownloaderTask;
        private static IrisParseWorker _irisParseWorker;
        private int configurationId;
        private int resourcesId;

        /** IRIS resources download task */
        private static AsyncTask<?, ?, ?> _irisResourceDownloaderWorker;

        /**
         * Gets _static_ the singleton object of this class
         *
         * @return ApplicationLauncherStep The singleton object instance for the class
         */
        public static ApplicationLauncherStep getInstance() {
            if (_instance == null)
                _instance = new DownloadConfiguration();

            return _instance;
        }

        /** Implementation of ApplicationLauncherStep interface */
        /**
         * Loads the IRIS configuration and its resources, either from local raw resources
         * or by downloading them, in parallel tasks.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void execute() {
            /** Save account data, or assume a successful confirmation in standalone mode */
            if(!CompilationConfiguration.getInstance().isStandalone())
                saveAccountData(_accountConfirmation);
            else{
                _accountConfirmation = new AccountConfirmationStatus();
                _accountConfirmation.setStatus(AccountConfirmationStatus.ConfirmationResult.ConfirmationSuccesful);
            }
            /** If a local IRIS is provided, parse it and its resources from the raw resources */
            if(irisIsAvailable()){
            	_irisResourceDownloaderWorker = new IrisLocalResourcesWorker(mContext, this);
                Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Timber.d("--local IRIS provided");
                        /** Display progress marker(only when necessary) */
                        if(!CompilationConfiguration.getInstance().isStandalone())
                            UserAuthenticatedLauncher.getInstance().showDownloadingResourcesProgressDialog();

                        Timber.d("--reading local IRIS");
                        /** Read local configuration */
                        String irisResponse = RawResourcesReader.readAsString(GlobalApplicationContext.getGlobalApplicationContext(), configurationId);
                        /** Fire local configuration parsing */
                        onIrisDownloadCompleted(irisResponse);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                            ((IrisLocalResourcesWorker)_irisResourceDownloaderWorker).executeOnExecutor(IrisResourcesDownloaderWorker.THREAD_POOL_EXECUTOR, resourcesId);
                        else
                            ((IrisLocalResourcesWorker)_irisResourceDownloaderWorker).execute(resourcesId);
                    }
                }, 500);
            }
            else{
                String irisurl = null;
                /** Save in preferences the fact that download started. Once download completes this is reset */
                saveAccountConfigurationDownloadStarted();
                /** Start downloading IRIS now */
                UserAuthenticatedLauncher.getInstance().showDownloadingResourcesProgressDialog();
                /** Start iris downloader */
                _irisDownloaderTask = new IrisDownloadWorker(this, IrisDownloadWorker.UpdateType.Full);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    _irisDownloaderTask.executeOnExecutor(IrisDownloadWorker.THREAD_POOL_EXECUTOR);
                else
                    _irisDownloaderTask.execute();
                /** Start downloading resources from the IRIS update url */
                irisurl = SessionData.getInstance().getIrisUpdateURL();
                IrisResourceDownloadRequest request = new IrisResourceDownloadRequest(irisurl,
                                                                                          "resources.zip",
                                                                                          IrisResourceDownloadRequest.
                                                                                                  AdditionalOperation.
                                                                                                  UNZIP);
                _irisResourceDownloaderWorker = new IrisResourcesDownloaderWorker(mContext, this,
                                                                                           IrisResourcesDownloaderWorker.
                                                                                                   UpdateType.Full);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    ((IrisResourcesDownloaderWorker)_irisResourceDownloaderWorker).executeOnExecutor(IrisResourcesDownloaderWorker.
                                                                                                             THREAD_POOL_EXECUTOR, request);
                else
                    ((IrisResourcesDownloaderWorker)_irisResourceDownloaderWorker).execute(request);
            }
        }

        /** Save in preferences the fact that download started */
        private void saveAccountConfigurationDownloadStarted() {
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            Editor settingsEditor = appPreferences.edit();
            settingsEditor.putBoolean("configurationdownloadinprogress", true);
            settingsEditor.commit();
        }

        /** Once download completes this is reset */
        private void saveAccountConfigurationDownloadCompleted() {
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            Editor settingsEditor = appPreferences.edit();
            settingsEditor.remove("configurationdownloadinprogress");
            settingsEditor.commit();
        }

        @Override
        public void stepExecuted() {
            /** Save variables to DB */
            saveVariablesToDB();
            /** Now set initialization state */
            setInitializationState(_accountConfirmation.isSuccessful() );
            /** Save config download completed */
            saveAccountConfigurationDownloadCompleted();

            if (_accountConfirmation.isSuccessful() )
                /* Notify the handler that launching completed */
                getLauncherEventHandler().launcherCompleted(true);
            else
                UserAuthenticatedLauncher.getInstance().showErrorMessage("Authentication error",
                                                                         "Only authenticated users can download the application configuration.",
                                                                         true);
        }

        @Override
        public void stepError() {
            UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
            UserAuthenticatedLauncher.getInstance().showErrorMessage("Application error",
                                                                     "There was an error retrieving application configuration.",
                                                                     true);
        }

        /** Checks if a local IRIS is provided */
        private boolean irisIsAvailable(){
        	boolean irisReady = false;
        	String hasLocalIris = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_USE_LOCAL_IRIS);
        	if( hasLocalIris != null && hasLocalIris.equalsIgnoreCase("1") ){
        		configurationId = GlobalApplicationContext.getGlobalApplicationContext().
        				getResources().getIdentifier("configuration", "raw",
        						GlobalApplicationContext.getGlobalApplicationContext().getPackageName());
                resourcesId = GlobalApplicationContext.getGlobalApplicationContext().
                		getResources().getIdentifier("resources", "raw",
                				GlobalApplicationContext.getGlobalApplicationContext().getPackageName());

        		irisReady = configurationId != 0 && resourcesId != 0;
        	}
        	return irisReady;
        }

        /** Implementation of IRISDownloadEventHandler */
        @Override
        public void onIrisDownloadCompleted(String irisResponse) {
            /** Nullify download worker */
            _irisDownloaderTask = null;
            /** execute IRIS parser task */
            _irisParseWorker = new IrisParseWorker(mContext, this);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                _irisParseWorker.executeOnExecutor(IrisParseWorker.THREAD_POOL_EXECUTOR, irisResponse);
            else
                _irisParseWorker.execute(irisResponse);
        }

        @Override
        public void onIrisDownloadError(IrisDownloadError error) {
            /** On any download error in configuration download terminate application */
            try {
                /** Nullify download worker */
                _irisDownloaderTask = null;
                /** Terminate resource download */
                if (_irisResourceDownloaderWorker != null) {
                    _irisResourceDownloaderWorker.cancel(true);
                    _irisResourceDownloaderWorker = null;
                }

                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();

                /** Check for different error possibilities of download error */
                if (error == IrisDownloadError.ApplicationError) {
                }
                else
                    if (error == IrisDownloadError.CommunicationError) {
                    }

                /** Move to next state available */
                _currentStep.stepError();
            }
            catch (Exception e) {
                e.printStackTrace();
                /** Move to next state available */
                _currentStep.stepError();
            }
        }

        /** Implementation of IRISResourcesDownloaderEventHandler */
        @Override
        public void onIrisResourcesDownloadCompleted() {
            /** Nullify download worker */
            _irisResourceDownloaderWorker = null;
            /** Resource are OK */
            _resourceAreOK = true;

            if (_irisIsOK && _resourceAreOK) {
                /** First dismiss the dialog */
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                /** Move to next execution step */
                _currentStep.stepExecuted();
            }
            else {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    /** do nothing */
                }
                /** Both the IRIS parse and the resources download must complete
                 * before we can move to the next step
                 */
                if (_irisIsOK && _resourceAreOK) {
                    /** If after a little while both event fire, do now goto next state */
                    /** First dismiss the dialog */
                    UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                    /** Move to next execution step */
                    _currentStep.stepExecuted();
                }
            }
        }

        @Override
        public void onIrisResourceDownloadError(IrisResourcesDownloadError error) {
            try {
                /** Nullify download worker */
                _irisResourceDownloaderWorker = null;
                /** Terminate IRIS download and parse, resources are down, do not get frozen on progress */
                if (_irisDownloaderTask != null) {
                    _irisDownloaderTask.cancel(true);
                    _irisDownloaderTask = null;
                }
                if (_irisParseWorker != null) {
                    _irisParseWorker.cancel(true);
                    _irisParseWorker = null;
                }
                /** Dismiss progress dialog */
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                /** Display error message and return step error */
                if (error == IrisResourcesDownloadError.ApplicationError) {
                    RuntimeDialogs.displayWarning(mContext, "Error",
                                                  "resource download application error",
                                                  false, 15, UserAuthenticatedLauncher.getInstance() );
                }
                else
                    if (error == IrisResourcesDownloadError.CommunicationError) {
                        RuntimeDialogs.displayWarning(mContext, "Error",
                                                      "resource download communication error",
                                                      false, 15, UserAuthenticatedLauncher.getInstance() );
                    }

                /** Move to next state available */
                _currentStep.stepError();
            }
            catch (Exception e) {
                e.printStackTrace();
                /** Move to next state available */
                _currentStep.stepError();
            }
        }

        /** Implementation of IRISParseEventHandler */
        @Override
        public void onIrisParseCompleted() {
            /** Nullify parse worker */
            _irisParseWorker = null;
            /** IRIS parsed successfully */
            _irisIsOK = true;

            /** If both event fire, do now goto next state */
            if (_irisIsOK && _resourceAreOK) {
                /** First dismiss the dialog */
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                /** Move to next execution step */
                _currentStep.stepExecuted();
            }
            else {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    /** do nothing */
                }
                /** Both the IRIS parse and the resources download must complete
                 * before we can move to the next step
                 */
                if (_irisIsOK && _resourceAreOK) {
                    /** If after a little while both event fire, do now goto next state */
                    /** First dismiss the dialog */
                    UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                    /** Move to next execution step */
                    _currentStep.stepExecuted();
                }
            }
        }

        @Override
        public void onIrisParseError(IrisParseError error) {
            try {
                /** Nullify parse worker */
                _irisParseWorker = null;
                /** Terminate IRIS resource download, IRIS parse failed, do not get frozen on progress */
                if (_irisResourceDownloaderWorker != null) {
                    _irisResourceDownloaderWorker.cancel(true);
                    _irisResourceDownloaderWorker = null;
                }
                /** Dismiss progress dialog */
                UserAuthenticatedLauncher.getInstance().dismissProgessDialog();
                /** Check for different error possibilities of parse error */
                if (error == IrisParseError.ContentError) {
                }
                else
                    if (error == IrisParseError.ParseError) {
                    }

                /** Move to next state available */
                _currentStep.stepError();
            }
            catch (Exception e) {
                /** Move to next state available */
                _currentStep.stepError();
            }
        }
    }
}
