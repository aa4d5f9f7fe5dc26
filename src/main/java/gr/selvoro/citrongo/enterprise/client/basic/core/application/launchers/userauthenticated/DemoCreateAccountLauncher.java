/*
 * Creates a demo company account and then signs into it, driving two network steps from one
 * launcher whose state lives entirely in static fields. start() copies the sign-up form from the
 * Bundle given to setData(), records acceptance of the terms in the "AppData" preferences, and
 * picks a starting point from flags that earlier runs left there. A CompanyCreationRequest step
 * sends the form, a CompanyCreationStatusCheck step polls until the server reports completion or
 * failure, and both steps record their outcome as preference flags so an interrupted run can
 * resume. On success loginToDemoAccount() hands the stored server, username and password to a
 * full-config authentication launcher that reports to the same event handler.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CheckCompanyCreationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CompanyCreationEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CompanyCreationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CompanyCreationWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherStep;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;

import java.util.HashMap;

import timber.log.Timber;

/**
 * Only one run is expected at a time: the constructor, the nested steps and the preference helpers
 * all share the static fields below, so a second instance overwrites the first one's context,
 * handler and form data.
 */
public class DemoCreateAccountLauncher implements ApplicationLauncher {

    /**
     * Closing the progress dialog goes through this handler's message queue instead of being done
     * in place; the null check means a second dismissal request finds the field cleared and does
     * nothing.
     */
    static final Handler _progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };
    /**
     * Set by each constructor call; the newest instance wins.
     */
    private static DemoCreateAccountLauncher _instance;
    /**
     * The step currently running, either the creation request or the status check; the request
     * step replaces it with the check step when it hands off.
     */
    private static ApplicationLauncherStep _currentStep;
    /**
     * Receives launcherFailed(true) when an aborting error dialog is dismissed, and is passed on
     * to the login launcher so that launcher reports to the same caller.
     */
    private static ApplicationLauncher.LaunchEvents _eventHandler;
    /**
     * Used to build dialogs, read string resources and create the login launcher.
     */
    private static Activity mContext;
    /**
     * Created by showCreationProgressDialog() and nulled by the dismiss handler;
     * publishCreationProgress() needs it to be non-null.
     */
    private static ProgressDialog mProgressDialog;
    /**
     * The form fields start as empty strings and keep whatever the last start() copied;
     * Bundle.getString returns null for a key that is absent.
     */
    private static String mFirstName = "";
    private static String mLastName = "";
    private static String mPhone = "";
    private static String mEmail = "";
    private static String mCompany = "";
    private static String mDomain = "";
    private static String mUsername = "";
    private static String mPassword = "";
    private static String mServer = "";
    private static String mCountry = "";
    private static String mState = "";
    /**
     * Last result from the creation request, kept so that saveCompanyData() can store the server,
     * username and password it carries.
     */
    private static CompanyCreationStatus _companyCreationStatus;
    /**
     * The form Bundle from setData(); when it is null, start() leaves the static form fields as
     * they were.
     */
    private Bundle _inputFieldsDataStorage;

    /**
     * Stores the activity statically and registers this object as the shared instance.
     */
    public DemoCreateAccountLauncher(Activity context) {
        mContext = context;
        _instance = this;
    }

    /**
     * The four creation flags are written together so that exactly one of them is true; commit()
     * writes them synchronously before the request is sent.
     */
    private static void saveCompanyCreationStatusPending() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanycreationpending", true);
        settingsEditor.putBoolean("cloudcompanycreationcompleted", false);
        settingsEditor.putBoolean("cloudcompanycreationfailed", false);
        settingsEditor.putBoolean("cloudcompanycreationcheckfailed", false);
        settingsEditor.commit();
    }

    private static void saveCompanyCreationStatusCompleted() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanycreationpending", false);
        settingsEditor.putBoolean("cloudcompanycreationcompleted", true);
        settingsEditor.putBoolean("cloudcompanycreationfailed", false);
        settingsEditor.putBoolean("cloudcompanycreationcheckfailed", false);
        settingsEditor.commit();
    }

    /**
     * Unlike the pending and completed writers, this keeps the stored pending flag as it was
     * (false when absent) and only sets the failed flag.
     */
    private static void saveCompanyCreationStatusFailed() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanycreationpending", appPreferences.
                getBoolean("cloudcompanycreationpending", false));
        settingsEditor.putBoolean("cloudcompanycreationcompleted", false);
        settingsEditor.putBoolean("cloudcompanycreationfailed", true);
        settingsEditor.putBoolean("cloudcompanycreationcheckfailed", false);
        settingsEditor.commit();
    }

    /**
     * Records that polling reported a failure, as distinct from the request itself failing;
     * pending again keeps its stored value.
     */
    private static void saveCompanyCreationCheckStatusFailed() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanycreationpending", appPreferences.
                getBoolean("cloudcompanycreationpending", false));
        settingsEditor.putBoolean("cloudcompanycreationcompleted", false);
        settingsEditor.putBoolean("cloudcompanycreationfailed", false);
        settingsEditor.putBoolean("cloudcompanycreationcheckfailed", true);
        settingsEditor.commit();
    }

    /**
     * The keys are removed instead of set to false, so later reads fall back to their defaults.
     */
    private static void clearCompanyCreationStatus() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.remove("cloudcompanycreationpending");
        settingsEditor.remove("cloudcompanycreationcompleted");
        settingsEditor.remove("cloudcompanycreationfailed");
        settingsEditor.remove("cloudcompanycreationcheckfailed");
        settingsEditor.commit();
    }

    /**
     * Read by start(); when true, the next run skips creation and goes straight to login, as the
     * comment there explains.
     */
    private static void setCompanyAutologinStarted() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanyautologininprogress", true);
        settingsEditor.commit();
    }

    /**
     * start() removes this flag after reading it, so it survives only until the next run; both
     * steps set it again once the request has been accepted.
     */
    private static void saveResumeFlag() {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putBoolean("cloudcompanycreationresumefromcheck", true);
        settingsEditor.commit();
    }

    /**
     * Clears the creation flags and marks autologin as started before the login begins, so a run
     * that stops during login retries only the login next time.
     */
    private static void loginToDemoAccount() {
        clearCompanyCreationStatus();
        setCompanyAutologinStarted();
        final ApplicationLauncher launcher = ApplicationLauncherFactory.createLauncher(mContext,
                ApplicationLauncherFactory.ApplicationLauncherType.UserAuthenticateFullConfig);
        Bundle demoAccountLoginData = new Bundle();
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        // These keys are written by saveAccountData() from the server's creation status, not from
        // the form fields.
        demoAccountLoginData.putString("server", appPreferences.getString("regserver", ""));
        demoAccountLoginData.putString("username", appPreferences.getString("username", ""));
        demoAccountLoginData.putString("password", appPreferences.getString("password", ""));
        launcher.setData(demoAccountLoginData);
        // The login launcher receives this launcher's event handler, so the caller gets the final
        // outcome from it.
        launcher.start(_eventHandler);
    }

    @Override
    public void setData(Bundle data) {
        _inputFieldsDataStorage = data;
    }

    @Override
    public void start(ApplicationLauncher.LaunchEvents handler) {
        _eventHandler = handler;
        if (_inputFieldsDataStorage != null) {
            mFirstName = _inputFieldsDataStorage.getString("first_name");
            mLastName = _inputFieldsDataStorage.getString("last_name");
            mPhone = _inputFieldsDataStorage.getString("phone");
            mEmail = _inputFieldsDataStorage.getString("email");
            mCompany = _inputFieldsDataStorage.getString("company");
            mDomain = _inputFieldsDataStorage.getString("server");
            // The account name joins the form username and company name, for example "alice" and
            // "acme" give "alice.acme".
            mUsername = _inputFieldsDataStorage.getString("username") + "." + mCompany;
            mPassword = _inputFieldsDataStorage.getString("password");
            mCountry = _inputFieldsDataStorage.getString("country");
            mState = _inputFieldsDataStorage.getString("state");
        }
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        boolean shouldResumeFromCheckStatus = appPreferences.
                getBoolean("cloudcompanycreationresumefromcheck", false);
        boolean companyAutologinStarted = appPreferences.
                getBoolean("cloudcompanyautologininprogress", false);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        // Removing the resume flag here means a run that stops before either step saves it again
        // starts over with a fresh creation request.
        settingsEditor.putBoolean("termsofuseaccepted", true);
        settingsEditor.remove("cloudcompanycreationresumefromcheck");
        settingsEditor.commit();
        if (companyAutologinStarted) {
            // Company has been created successfully, but autologin process failed to finish
            loginToDemoAccount();
        } else {
            // The dialog must exist before either branch publishes progress, because
            // publishCreationProgress() reads mProgressDialog.
            showCreationProgressDialog();
            if (shouldResumeFromCheckStatus) {
                Timber.d("demo launcher start...go to check");
                publishCreationProgress(mContext.getString(R.string.CREATING_DEMO_ACCOUNT_RESUME));
                // On resume the polled account is the username saved from the earlier creation
                // status, not the one combined from the form.
                mUsername = appPreferences.getString("username", "");
                _currentStep = CompanyCreationStatusCheck.getInstance();
            } else {
                Timber.d("demo launcher start...go to creation");
                _currentStep = CompanyCreationRequest.getInstance();
            }
            // The steps run asynchronously: execute() only starts a worker, and the step's
            // callbacks move the flow on.
            _currentStep.execute();
        }
    }

    private static DemoCreateAccountLauncher getInstance() {
        return _instance;
    }

    private static LaunchEvents getLauncherEventHandler() {
        return _eventHandler;
    }

    /**
     * Stores the server, username and password returned by the server; loginToDemoAccount() and
     * the resume path read these keys back.
     */
    private static void saveAccountData(CompanyCreationStatus creationStatus) {
        SharedPreferences appPreferences = DataToolProvider.
                getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),
                        "AppData",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = appPreferences.edit();
        settingsEditor.putString("regserver", creationStatus.getServer());
        settingsEditor.putString("username", creationStatus.getUsername());
        settingsEditor.putString("password", creationStatus.getPassword());
        settingsEditor.commit();
    }

    private static void saveVariablesToDB() {
        DBStoreDataWorker dbSaveTask = new DBStoreDataWorker();
        dbSaveTask.execute();
    }

    /**
     * Not cancelable, so the user cannot close it while a request or poll is running.
     */
    private static void showCreationProgressDialog() {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private static void publishCreationProgress(String progressMessage) {
        mProgressDialog.setMessage(progressMessage);
    }

    /**
     * An empty message is enough: the handler ignores its contents and only dismisses.
     */
    private static void dismissCreationProgress() {
        _progressDialogHandler.sendEmptyMessage(0);
    }

    /**
     * Only an aborting error reports failure: the listener calls launcherFailed(true) when the
     * dialog is dismissed with abortApplication set, and its other callbacks do nothing.
     */
    private static void showErrorMessage(String title, String errorMessage, boolean abort) {
        Timber.d("demo launcher error:" + errorMessage);
        RuntimeDialogs.displayError(mContext, title, errorMessage, abort, 0,
                new RuntimeDialogs.OnDismissListener() {
                    @Override
                    public void onVersionDialogDismiss(boolean getVersionNow) {
                    }

                    @Override
                    public void onDialogCancelled() {
                    }

                    @Override
                    public void onConfirmDialogDismiss(boolean confirmed) {
                    }

                    @Override
                    public void onAlertDialogDismiss(int callerId, boolean abortApplication) {
                        if (abortApplication) {
                            _eventHandler.launcherFailed(true);
                        }
                    }
                });
    }

    /**
     * Polling step that runs one CheckCompanyCreationWorker after another until the status is no
     * longer processing; it is created lazily, shared through a static, and dropped on error so
     * the next use builds a fresh one.
     */
    private static class CompanyCreationStatusCheck implements ApplicationLauncherStep, CompanyCreationEventHandler {
        private static ApplicationLauncherStep _instance;
        private CheckCompanyCreationWorker _companyCreationCheckTask;

        public static ApplicationLauncherStep getInstance() {
            if (_instance == null) {
                _instance = new CompanyCreationStatusCheck();
            }
            return _instance;
        }

        /**
         * The resume flag is saved again before every poll, so a run stopped mid-poll resumes with
         * polling on the next start().
         */
        private void performCompanyCreationCheck() {
            HashMap<String, String> companyCreationCheckData = new HashMap<>();
            companyCreationCheckData.put("company_username", mUsername);
            saveResumeFlag();
            // Each poll uses a new worker with this step as its callback target.
            _companyCreationCheckTask = new CheckCompanyCreationWorker(this);
            _companyCreationCheckTask.execute(companyCreationCheckData);
        }

        @Override
        public void execute() {
            performCompanyCreationCheck();
        }

        @Override
        public void stepExecuted() {
            dismissCreationProgress();
            loginToDemoAccount();
        }

        @Override
        public void stepError() {
            dismissCreationProgress();
            showErrorMessage("Application error",
                    "There was an error during demo account creation. The application will terminate",
                    true);
            _instance = null;
        }

        @Override
        public void onCompanyCreationPerformed(CompanyCreationStatus checkStatus) {
            Timber.d("Company creation check performed,status=" + checkStatus.getStatus().toString() +
                    ",[progress:" + checkStatus.getProgress() + "]," +
                    "[progressmsg:" + checkStatus.getProgressMessage() + "]");
            if (checkStatus.isProcessing()) {
                // The progress value and message are joined with a space, for example 40 and
                // "Configuring" give "40 Configuring".
                String progressMessage = String.format("%s %s", checkStatus.getProgress(),
                        checkStatus.getProgressMessage());
                publishCreationProgress(progressMessage);
                // The next poll starts right away from the callback; this code adds no delay
                // between polls.
                performCompanyCreationCheck();
            } else if (checkStatus.isCreationCompleted()) {
                saveCompanyCreationStatusCompleted();
                stepExecuted();
            } else if (checkStatus.isCreationFailed()) {
                saveCompanyCreationCheckStatusFailed();
                dismissCreationProgress();
                // The message is chosen by priority: a non-blank progress message from the server
                // wins, then a no-network message when there is no connectivity, then the generic
                // unknown-failure text.
                String errorMessage = mContext.getString(R.string.CREATING_DEMO_ACCOUNT_FAILED_UNKNOWN);
                if (!ConnectivityInfo.hasNetworkConnectivity()) {
                    errorMessage = mContext.getString(R.string.CREATING_DEMO_ACCOUNT_FAILED_NO_NETWORK);
                }
                if ((checkStatus.getProgressMessage() != null) &&
                        (checkStatus.getProgressMessage().trim().length() > 0)) {
                    errorMessage = checkStatus.getProgressMessage();
                }
                showErrorMessage(mContext.getString(R.string.ERROR), errorMessage, true);
            }
        }

        /**
         * This logs the event and ends the step with an error. No further poll is started from here.
         */
        @Override
        public void onCompanyCreationNotPerformed(CompanyCreationStatus checkStatus) {
            Timber.d("Company creation check not performed:" + checkStatus.getMessage());
            stepError();
        }
    }

    /**
     * Sends the sign-up form once through a CompanyCreationWorker and routes the reply: failure
     * ends the run, immediate completion goes to login, and any other result hands off to the
     * polling step.
     */
    private static class CompanyCreationRequest implements ApplicationLauncherStep, CompanyCreationEventHandler {
        private static ApplicationLauncherStep _instance;
        private CompanyCreationWorker _companyCreationTask;

        public static ApplicationLauncherStep getInstance() {
            if (_instance == null) {
                _instance = new CompanyCreationRequest();
            }
            return _instance;
        }

        /**
         * The pending flag is committed before the request leaves, so a stopped run can tell that
         * a creation was started.
         */
        private void performCompanyCreation() {
            saveCompanyCreationStatusPending();
            HashMap<String, String> companyCreationData = new HashMap<String, String>();
            companyCreationData.put("company_firstname", mFirstName);
            companyCreationData.put("company_lastname", mLastName);
            companyCreationData.put("company_mobile_number", mPhone);
            companyCreationData.put("company_email", mEmail);
            companyCreationData.put("company_name", mCompany);
            companyCreationData.put("domain_name", mDomain);
            companyCreationData.put("company_username", mUsername);
            companyCreationData.put("company_password", mPassword);
            companyCreationData.put("company_serverNameValue", mServer);
            // The country arrives as "<code>-<name>"; the server takes the code.
            companyCreationData.put("country_code", StringUtils.substringBefore(mCountry, "-"));
            companyCreationData.put("us_state", mState);
            _companyCreationTask = new CompanyCreationWorker(this);
            _companyCreationTask.execute(companyCreationData);
        }

        @Override
        public void execute() {
            publishCreationProgress(mContext.getResources().
                    getString(R.string.CREATING_DEMO_ACCOUNT));
            performCompanyCreation();
        }

        @Override
        public void stepExecuted() {
            saveCompanyData();
            _currentStep = CompanyCreationStatusCheck.getInstance();
            _currentStep.execute();
        }

        /**
         * Needs _companyCreationStatus to be set first; onCompanyCreationPerformed() assigns it
         * before calling here.
         */
        private void saveCompanyData() {
            saveAccountData(_companyCreationStatus);
            saveVariablesToDB();
        }

        @Override
        public void stepError() {
            dismissCreationProgress();
            _instance = null;
        }

        @Override
        public void onCompanyCreationPerformed(CompanyCreationStatus status) {
            Timber.d("Company creation performed,status=" + status.getStatus().toString());
            _companyCreationStatus = status;
            // A non-aborting error means dismissing the dialog does not call launcherFailed on the
            // event handler.
            if (status.getStatus() == CompanyCreationStatus.CompanyCreationResult.CreationFailed) {
                showErrorMessage(mContext.getString(R.string.CREATING_DEMO_ACCOUNT_ERROR_TITLE),
                        status.getMessage(), false);
                saveCompanyCreationStatusFailed();
                stepError();
            } else if (status.getStatus() == CompanyCreationStatus.CompanyCreationResult.CreationCompleted) {
                saveCompanyCreationStatusCompleted();
                saveCompanyData();
                saveResumeFlag();
                dismissCreationProgress();
                DemoCreateAccountLauncher.loginToDemoAccount();
            } else {
                saveResumeFlag();
                stepExecuted();
            }
        }

        @Override
        public void onCompanyCreationNotPerformed(CompanyCreationStatus status) {
            Timber.d("Company creation not performed:" + status.getMessage());
            showErrorMessage(mContext.getString(R.string.CREATING_DEMO_ACCOUNT_ERROR_TITLE),
                    status.getMessage(), false);
            saveCompanyCreationStatusFailed();
            stepError();
        }
    }

}
