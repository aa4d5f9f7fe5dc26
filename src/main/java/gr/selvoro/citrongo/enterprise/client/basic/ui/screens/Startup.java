/*
 * Decides at launch whether to open MainDesktop directly, offer a newer client, resume demo
 * account creation, run an updates or auto-login launcher, or start SetupWizard for a result.
 * onCreate resets network and storage state, checks for a version upgrade, loads stored variables,
 * then branches on the "initialized" flag in the "AppData" preferences. Those preferences are the
 * state shared by every method here, and startup settings are copied into the SessionData
 * singleton. Launcher callbacks, the wizard result and dialog dismissals all come back to this
 * activity. They end in launchApplication, which hands over to MainDesktop and finishes, or in
 * quitApplication.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.ApplicationVersionInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.ApplicationLauncherFactory;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.updateinstalls.InstallUpdatesLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.launchers.userauthenticated.UserAuthenticatedLauncher;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisHTMLResources;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParser;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBReadDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpDataChannel;
import gr.selvoro.citrongo.enterprise.client.basic.ui.dialogs.RuntimeDialogs;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardRunner;
import gr.selvoro.citrongo.enterprise.client.basic.ui.screens.wizards.ScreenWizardSelector;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import timber.log.Timber;

/**
 * Startup class. This activity acts like a normal splash screen when an existing user
 * opens the application and the set up wizard when a new user opens the application for the first time.
 * <p>
 * Decides which action to take (show setup wizard or just launch the application).
 */
public class Startup extends Activity implements RuntimeDialogs.OnDismissListener, ScreenWizardRunner.WizardRunnerEvents {
    SharedPreferences mPrefs;
    /**
     * When true, launchSetupWizard takes the updates path and sends "needAssetUpdate" to the
     * updates launcher.
     */
    private boolean assetUpdate;
    /**
     * Loaded from preferences only on the initialized path, and then cleared if an update has
     * since been installed.
     */
    private boolean _clientUpdateIsPending;
    private boolean _clientUpdateisCritical;
    private String _clientUpdateURL;
    /**
     * Caller ids checked in onAlertDialogDismiss; both ids lead to upgradeToSecureVersion.
     */
    private final static int UPGRADE_TO_SECURE_VERSION = 100;
    private final static int UPGRADE_TO_HARDCODED_CLIENTS_VERSION = 101;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.welcome_screen);

        // Must be set before any helper below runs, since each of them reads or writes mPrefs.
        mPrefs = DataToolProvider.getSharedPreferences(this, "AppData",
                Context.MODE_PRIVATE);

        HttpDataChannel.setStatus(-1);
        // Called before any of the DBStorage and DB worker calls that follow in this method.
        DBStorage.unblockAccess();

        // The check is short-circuited, so the resource folder is looked at only when the stored
        // version code is not below the installed one. It runs before setClientVersion overwrites
        // the stored code, so it compares against the previous install.
        boolean versionUpgraded = versionWasUpgraded()
                || applicationDataWasCleared();
        if (versionUpgraded && CompilationConfiguration.isV2FeaturesSupported()) {
            copyHTMLTemplatesToResourceFolder();
        }

        // Uses the version name still stored from the previous run, since setClientVersion has not
        // run yet.
        if (justUpgradedToAnACLClient()) {
            DBStorage.getInstance().emergencyDbPatch();
        }

        // Blocks until the read worker finishes, so the loaded variables are in place before any
        // branch below.
        loadVariablesFromDB();

        /* Get the current application state */
        boolean isAppInitialized = mPrefs.getBoolean("initialized", false);

        boolean areTermsOfUseAccepted = mPrefs.getBoolean("termsofuseaccepted", false);
        String enteredPass = mPrefs.getString("password", null);
        String enteredUserName = mPrefs.getString("username", null);
        String enteredServerURL = mPrefs.getString("regserver", null);
        String irisversion = mPrefs.getString("irisversion", null);

        loadPreferences();

        if (CompilationConfiguration.shouldUseFakeClientVersion()) {
            if (CompilationConfiguration.isDebuggable(GlobalApplicationContext.getGlobalApplicationContext())) {
                // Only in debuggable builds configured for it: ticks every 20 s for 120 s, logging
                // the countdown, then writes the fake version to both preferences and SessionData.
                CountDownTimer changeVersionCounter = new CountDownTimer(120000,
                        TimeUnit.SECONDS.toMillis(20)) {

                    public void onTick(long millisUntilFinished) {
                        Timber.d("In " + (millisUntilFinished / 1000)
                                + " sec the client version will be set to "
                                + CompilationConfiguration.getFakeClientVersion());
                    }

                    public void onFinish() {
                        Timber.d("The client version is now set to "
                                + CompilationConfiguration.getFakeClientVersion());

                        mPrefs.edit().putString("clientversion", CompilationConfiguration.getFakeClientVersion())
                                .commit();
                        SessionData.getInstance().setClientVersion(CompilationConfiguration.getFakeClientVersion());
                    }
                };

                changeVersionCounter.start();
            }
        }

        // setClientVersion must run before "clientversion" is read below, so the comparison uses
        // the installed version name.
        if (isAppInitialized) {
            setClientVersion();
            customDbMaintenance();

            String currentClientVersion = mPrefs.getString("clientversion", "now");
            String clientVersionBeforeUpdate = mPrefs.getString("clientversionbeforeupdate", "before");
            // The two defaults differ, so a missing before-update value counts as a finished
            // update. For example, stored "" or no value against current "2.1.0" clears the flags.
            // The pending flags survive only when the stored before-update version equals the
            // current one.
            boolean succesfullUpdateWasPerformed = !StringUtils.equalsIgnoreCase(currentClientVersion, clientVersionBeforeUpdate);

            Timber.d(String.format("old version:%s - new version:%s", clientVersionBeforeUpdate, currentClientVersion));

            _clientUpdateIsPending = mPrefs.getBoolean("clientupdatepending", false);
            _clientUpdateisCritical = mPrefs.getBoolean("clientupdatiscritical", false);
            _clientUpdateURL = mPrefs.getString("clientupdaturl", "");

            if (succesfullUpdateWasPerformed) {
                _clientUpdateIsPending = false;
                _clientUpdateisCritical = false;
                // Storing "" keeps the flags cleared on later starts, since "" never equals a real
                // version name.
                mPrefs.edit().putString("clientversionbeforeupdate", "")
                        .putBoolean("clientupdatepending", false)
                        .putBoolean("clientupdatiscritical", false)
                        .putString("clientupdaturl", "").commit();
                Timber.d("succesfull update was performed old version:%s - new version:%s", clientVersionBeforeUpdate, currentClientVersion);
            }

            // The dialog's outcome is handled in onVersionDialogDismiss. Otherwise the variables
            // are stored before MainDesktop is started.
            if (_clientUpdateIsPending) {
                displayNewClientVersionNotification();
            } else {
                saveVariablesToDB();
                launchApplication(false);
            }
        } else {
            // Uninitialized path. An interrupted demo account creation is resumed only where the
            // build supports demo accounts.
            if (CompilationConfiguration.supportsCreateDemoAccount()) {
                if (shouldResumeDemoAccountCreation()) {
                    resumeDemoAccountCreation();
                } else {
                    launchSetupWizard();
                }
            } else {
                launchSetupWizard();
            }
        }
    }

	/**
	 * Reports a cleared install when the resources directory no longer exists. onCreate treats
	 * this the same as a version upgrade.
	 */
	private boolean applicationDataWasCleared() {
		File resourceFolder = new File(
				FileSystemLocations.getApplicationResourcesDirAbsolutePath());
		return !resourceFolder.exists();
	}
	

	/**
	 * A recorded failure always wins and gives false. When creation is pending but not completed,
	 * it gives true. When pending and completed, it resumes only if the completion check failed.
	 * With nothing pending, it gives false. For example, pending=true, completed=true,
	 * checkfailed=false gives false.
	 */
	private boolean shouldResumeDemoAccountCreation() {
        boolean shouldResumeWizard = false;
		boolean cloudcompanycreationpending = mPrefs.getBoolean("cloudcompanycreationpending", false);
		boolean cloudcompanycreationcompleted = mPrefs.getBoolean("cloudcompanycreationcompleted", false);
		boolean cloudcompanycreationfailed = mPrefs.getBoolean("cloudcompanycreationfailed", false);
		boolean cloudcompanycreationcheckfailed = mPrefs.getBoolean("cloudcompanycreationcheckfailed", false);
		
		if (cloudcompanycreationfailed) {
			shouldResumeWizard = false;
		} else if (cloudcompanycreationpending) {
			if (cloudcompanycreationcompleted) {
				shouldResumeWizard = cloudcompanycreationcheckfailed;
			} else {
				shouldResumeWizard = true;
			}
		}
		return shouldResumeWizard;
	}

	private void resumeDemoAccountCreation() {
		Timber.d("resume Demo Account Creation");
		// The flag is committed before the launcher starts so the launcher can find it.
		mPrefs.edit().putBoolean("cloudcompanycreationresumefromcheck", true).commit();
		setContentView(R.layout.login_screen);
		ApplicationLauncher demoLauncher = ApplicationLauncherFactory.createLauncher(this, ApplicationLauncherFactory.ApplicationLauncherType.CreateDemoAccountLauncher);
		// terminate and failure both end in quitApplication through wizardRunnerFailed. Completion
		// goes to launchApplication through wizardRunnerCompleted.
		demoLauncher.start(new ApplicationLauncher.LaunchEvents() {

			@Override
			public void terminate() {
				Timber.d("resume Demo Account Creation:event terminate");
				wizardRunnerFailed(true);
			}

			@Override
			public void launcherFailed(boolean abort) {
				Timber.d("resume Demo Account Creation:event launcherFailed(" + abort + ")");
				wizardRunnerFailed(abort);
			}

			@Override
			public void launcherCompleted(boolean isFirstTimeRun) {
				Timber.d("resume Demo Account Creation:event launcherCompleted(" + isFirstTimeRun + ")");
				wizardRunnerCompleted(isFirstTimeRun);
			}
			
		});
	}

	@SuppressWarnings("deprecation")
	private boolean justUpgradedToAnACLClient() {
		boolean justUpdatedWithNewFeatures = false;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String currentClientVersion = mPrefs.getString("clientversion",
					"now");
			int currentClientVersionCode = mPrefs.getInt("clientversioncode",
					1);

			Timber.d(
					"justUpgradedToAnACLClient() - checking if required db patch ...clientversion:%s,currentClientVersionCode:%s, new version code:%s",
					currentClientVersion, String
							.valueOf(currentClientVersionCode), String
							.valueOf(packageInfo.versionCode));

            try {
                String strippedVersionNumber = StringUtils.remove(currentClientVersion, '.');
                Timber.d("justUpgradedToAnACLClient() - stripped clientversion:%s", strippedVersionNumber);
                justUpdatedWithNewFeatures = Integer.parseInt(strippedVersionNumber) <= 190;
            }
            catch (Exception e) {
                // do nothing
            }
		} catch (NameNotFoundException e) {
			justUpdatedWithNewFeatures = true;
		}
		return justUpdatedWithNewFeatures;
	}

	@SuppressWarnings("deprecation")
	private boolean versionWasUpgraded() {
		boolean justUpdatedWithNewFeatures = false;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			int currentClientVersionCode = mPrefs.getInt(
					"clientversioncode", 1);

			Timber.d(
					"versionWasUpgraded() - checking if version was upgraded clientversioncode:%s,package version code:%s",
					String
							.valueOf(currentClientVersionCode), String
							.valueOf(packageInfo.versionCode));
			if (packageInfo.versionCode > currentClientVersionCode) {
				justUpdatedWithNewFeatures = true;
			}
		} catch (NameNotFoundException e) {
			justUpdatedWithNewFeatures = false;
		}

		return justUpdatedWithNewFeatures;

	}
	
	/**
	 * The V2 check is repeated here, so the method is a no-op in builds without V2 features
	 * whoever calls it.
	 */
	private void copyHTMLTemplatesToResourceFolder() {
        if (CompilationConfiguration.isV2FeaturesSupported()) {
            // Extraction runs on its own thread; onCreate and any launch that follows do not wait
            // for it.
            new Thread() {
                public void run() {
                    File outputFolder = new File(FileSystemLocations.getStoreDataDirPath(),
                            "resources");
                    Timber.d("copying new htmls to resources :" + outputFolder.getAbsolutePath());
                    IrisHTMLResources.extractRawHtmlResourcesToInternalStorage(Startup.this, outputFolder);
                }
            }.start();
        }
	}

	@Override
	protected void onDestroy() {
		Timber.d("Destroying Startup");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// GlobalApplicationContext is told about pause and resume so it can track whether an
		// activity is in the foreground.
		GlobalApplicationContext.activityPaused();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * needsReset starts true, but every path through the try sets it. It ends true only when the
	 * stored version is one of the seven listed names and the installed versionCode is 12 or 13,
	 * or when the package lookup fails. For example, "1.3.0" with code 13 gives true, and with
	 * code 14 gives false.
	 */
	private boolean justUpgradedToHardCodedClient() {
		boolean needsReset = true;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String currentClientVersion = mPrefs.getString("clientversion", "now");

			Timber.d("justUpgradedToHardCodedClient() - checking if required reset...clientversion:%s,version code:%s", currentClientVersion,
					String.valueOf(packageInfo.versionCode));

			boolean allowReset = StringUtils.equalsIgnoreCase(currentClientVersion, "1.0.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.1.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.5")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.6") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.3.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.4.0");

			if (allowReset) {
				if (packageInfo.versionCode == 12) {
					needsReset = true;
				} else if (packageInfo.versionCode == 13) {
					needsReset = true;
				} else {
					needsReset = false;
				}
			} else {
				needsReset = false;
			}

		} catch (NameNotFoundException e) {
			needsReset = true;
		}

		return needsReset;
	}

	/**
	 * True in two cases. In the first, the stored name is one of the listed 1.x versions up to
	 * "1.6.0" and the installed versionCode is at least 14. In the second, the stored state is
	 * exactly "1.7.0" with code 15 and the installed code is 16. For example, "1.7.0"/15 to 17
	 * gives false. A failed package lookup gives true.
	 */
	private boolean justUpgradedToEncryptedStorageClient() {
		boolean needsReset = false;

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			String currentClientVersion = mPrefs.getString("clientversion", "now");

			int currentClientVersionCode = mPrefs.getInt("clientversioncode", 1);

			Timber.d(
					"justUpgradedToEncryptedStorageClient() - checking if required reset...clientversion:%s,currentClientVersionCode:%s, new version code:%s",
					currentClientVersion, String.valueOf(currentClientVersionCode), String.valueOf(packageInfo.versionCode));

			boolean allowReset = StringUtils.equalsIgnoreCase(currentClientVersion, "1.0.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.1.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.5")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.6") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.3.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.4.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.5.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.6.0");

			boolean shouldResetDataDueToOldVersion = false;

			if (allowReset) {
				if (packageInfo.versionCode >= 14) {
					shouldResetDataDueToOldVersion = true;
				}
			}

			boolean isUpgradeFromVersion15 = StringUtils.equalsIgnoreCase(currentClientVersion, "1.7.0") && currentClientVersionCode == 15
					&& packageInfo.versionCode == 16;

			needsReset = shouldResetDataDueToOldVersion || isUpgradeFromVersion15;

		} catch (NameNotFoundException e) {
			needsReset = true;
		}

		return needsReset;
	}

	/**
	 * Matching is case-insensitive against the five oldest listed names; any exception also yields
	 * true.
	 */
	private boolean versionMustBeUpgradedToSecure() {
		boolean needsReset = false;
		try {
			String currentClientVersion = mPrefs.getString("clientversion", "now");
			Timber.d("versionMustBeUpgradedToSecure - checking if required reset...clientversion:%s", currentClientVersion);

			boolean allowReset = StringUtils.equalsIgnoreCase(currentClientVersion, "1.0.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.1.0")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.0") || StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.5")
					|| StringUtils.equalsIgnoreCase(currentClientVersion, "1.2.6");

			if (allowReset) {
				needsReset = true;
			}
		} catch (Exception e) {
			needsReset = true;
		}
		return needsReset;
	}

	private void upgradeToSecureVersion() {
        Timber.d("upgradeToSecureVersion() - restarting for upgrade");
        // Wipes the store data folder, the databases and every preference. With "initialized"
        // gone, the relaunch takes the setup path.
        FileSystemOperations.deleteFolderRecursive(FileSystemLocations.getStoreDataDirPath());
        FileSystemOperations.deleteApplicationDataBases(false);
        mPrefs.edit().clear().commit();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm must be scheduled before killProcess, since nothing after that line runs. Once
        // the process dies, the launch intent fires about 1000 ms later.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

	/**
	 * Decides from the startup extras and the stored state whether to run the updates launcher,
	 * log in automatically or start the setup wizard.
	 */
	private void launchSetupWizard() {

        boolean isRelogin = false;
        boolean isAutoLogin;
        boolean isDemoCreator = false;
        boolean isDemoAccountLoginCreator = false;
        boolean isUpdater = false;

        Intent startupIntent = getIntent();

        Timber.d("Startup launchSetupWizard - updateparams : updatesavailable: " + mPrefs.getBoolean("updatesavailable", false));
        Timber.d("Startup launchSetupWizard - updateparams : startwithupdates: " + mPrefs.getBoolean("startwithupdates", false));
        Timber.d("Startup launchSetupWizard - updateparams : initialized: " + mPrefs.getBoolean("initialized", false));


        // Without extras, none of these preference checks run and only the auto-login flag below
        // is set.
        if (startupIntent.getExtras() != null) {

            if (mPrefs.getBoolean("cloudcompanyautologininprogress", false)) {
                isRelogin = true;
                // An interrupted cloud auto-login becomes a relogin. The in-progress flag is
                // swapped for "cloudcompanycontinueautologin" in a single commit.
                mPrefs.edit().remove("cloudcompanyautologininprogress").
                        putBoolean("cloudcompanycontinueautologin", true).
                        commit();
            }
            if (mPrefs.getBoolean("configurationdownloadinprogress", false)) {
                isRelogin = true;
            }
            if (startupIntent.getExtras().containsKey("relogin") && startupIntent.getExtras().getBoolean("relogin")) {
                isRelogin = true;
            }
            if (startupIntent.getExtras().containsKey("startwithupdates")) {
                // This can set isUpdater to false, but the preference and assetUpdate checks that
                // follow can still turn it back to true.
                isUpdater = startupIntent.getExtras().getBoolean("startwithupdates");
            }
            if (mPrefs.getBoolean("updatesavailable", false)) {
                isUpdater = true;
            }
            if (assetUpdate) {
                isUpdater = true;
            }
            if (startupIntent.getExtras().containsKey("loginasdemo")) {
                isDemoCreator = startupIntent.getExtras().getBoolean("loginasdemo");
            }
            if (startupIntent.getExtras().containsKey("loginasdemowithgesdemo")) {
                isDemoAccountLoginCreator = startupIntent.getExtras().getBoolean("loginasdemowithgesdemo");
            }

            // The extras consumed here are removed from the activity's intent, while "targetpage"
            // is kept for forwarding to MainDesktop.
            startupIntent.removeExtra("relogin");
            startupIntent.removeExtra("startwithupdates");
            startupIntent.removeExtra("loginasdemo");
            startupIntent.removeExtra("loginasdemowithgesdemo");
        }

        // Fixed by the build configuration: builds that need no user login always auto-login
        // unless an update takes priority.
        isAutoLogin = !CompilationConfiguration.getInstance().applicationRequiresUserLogin();

        /* Determine the type of action wizard will take. -----------------------START */
        ScreenWizardSelector wizardselector = new ScreenWizardSelector();
        wizardselector.setIsAutologin(isAutoLogin);
        wizardselector.setIsRelogin(isRelogin);
        wizardselector.setIsUpdate(isUpdater);
        wizardselector.setIsDemoEnabledApplication(isDemoCreator);
        /* Determine the type of action wizard will take. -----------------------END   */

        if (isUpdater) {
            Timber.d("[WIZARD] Skipping wizard to perform updates.");

            ApplicationLauncher updatesLauncher = new InstallUpdatesLauncher(this);
            if (assetUpdate) {
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("needAssetUpdate", true);
                updatesLauncher.setData(mBundle);
            }

            updatesLauncher.start(new ApplicationLauncher.LaunchEvents() {

                @Override
                public void terminate() {
                    Timber.d("Update Launcher: terminated");
                    wizardRunnerFailed(true);
                }

                @Override
                public void launcherFailed(boolean unrecoverable) {
                    Timber.d("Update Launcher: failed");
                    wizardRunnerFailed(unrecoverable);
                }

                @Override
                public void launcherCompleted(boolean isFirstTimeRun) {
                    Timber.d("Update Launcher: completed");
                    wizardRunnerCompleted(isFirstTimeRun);
                }

            });

        } else if (isAutoLogin) {
            Timber.d("[WIZARD] Skipping wizard to login automatically.");

            ApplicationLauncher userAuthenticatedLauncher = new UserAuthenticatedLauncher(this);
            Bundle params = new Bundle();
            // Auto-login sends the configured login server with an empty username and password.
            params.putString("server", CompilationConfiguration.getInstance().getLoginServerURL());
            params.putString("username", "");
            params.putString("password", "");
            userAuthenticatedLauncher.setData(params);

            userAuthenticatedLauncher.start(new ApplicationLauncher.LaunchEvents() {

                @Override
                public void terminate() {
                    Timber.d("AutoLogin Launcher: terminated");
                    wizardRunnerFailed(true);
                }

                @Override
                public void launcherFailed(boolean unrecoverable) {
                    Timber.d("AutoLogin Launcher: failed");
                    wizardRunnerFailed(unrecoverable);
                }

                @Override
                public void launcherCompleted(boolean isFirstTimeRun) {
                    Timber.d("AutoLogin Launcher: completed");
                    wizardRunnerCompleted(isFirstTimeRun);
                }

            });
        } else {
            int mWizardType;
            Bundle extras = new Bundle();

            // Relogin takes precedence over demo creation; with neither set, wizard type 1 is
            // used.
            if (isRelogin) {
                mWizardType = 4;
            } else if (isDemoCreator) {
				mWizardType = 1;
			} else if (isUpdater) {
                mWizardType = 2;
            } else if (isAutoLogin) {
                mWizardType = 3;
            } else {
                mWizardType = 1;
            }

            extras.putInt("wizard_type", mWizardType);
            // request code of the setup wizard
            startActivityForResult(new Intent(this, SetupWizard.class).putExtras(extras),
                    SetupWizard.REQUEST_CODE);
        }
    }

    // Method override to respond to finishing of wizard
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the setup wizard's request code is handled, the same code passed to
        // startActivityForResult. Any result code other than CANCELED or OK leaves Startup open
        // without acting.
        super.onActivityResult(requestCode, resultCode, data); // let fragments receive event

        // what intent just finished?
        if (requestCode == SetupWizard.REQUEST_CODE) {
            // what was the result code?
            if (resultCode == RESULT_CANCELED) {
                // A cancelled wizard ends the startup through quitApplication.
                Timber.d("[WIZARD] Wizard closed with result CANCEL.");
                quitApplication();
            } else if (resultCode == RESULT_OK) {
                Timber.d("[WIZARD] Wizard closed with result OK.");

                // Clears the auto-login marker so the next start does not treat this run as an
                // interrupted auto-login.
                mPrefs.edit().remove("cloudcompanyautologininprogress").commit();

                boolean isFirstTimeRun = data.getBooleanExtra("thisisthefirstrunafterinit", false);

                Intent mIntent = new Intent(this, MainDesktop.class);
                mIntent.putExtra("thisisthefirstrunafterinit", isFirstTimeRun);

                Intent startupIntent = getIntent();

                if (startupIntent.getExtras() != null) {
                    // Forwards "targetpage" to MainDesktop, passing null when the extra is absent.
                    mIntent.putExtra("targetpage", getIntent().getExtras().getString("targetpage"));
                    startupIntent.getExtras().clear();

                }

                startActivity(mIntent);
                finish();
            }
        }
    }

    @Override
    public void wizardRunnerCompleted(boolean isFirstTimeRun) {
        mPrefs.edit().remove("cloudcompanyautologininprogress").commit();
        launchApplication(isFirstTimeRun);
    }

    @Override
    public void wizardRunnerCancelled(boolean aborted) {
        quitApplication();
    }

    @Override
    public void wizardRunnerFailed(boolean shouldAbort) {
        quitApplication();
    }

    /**
     * Any failure is only logged, so startup continues without the custom databases.
     */
    private void customDbMaintenance() {
        /* Creates the custom databases if they are missing. */

        try {
            IrisParser irisParser = new IrisParser(getApplicationContext());
            irisParser.createCustomDataBases();
        } catch (Exception e) {
            Timber.d(e, "oops! could not perform custom db maintenance.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplicationContext.activityResumed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The badge sound setting comes from the separate settings preferences, while the security
     * values come from mPrefs. Defaults when nothing is stored: no sound, no PIN, no auto-lock,
     * timeout 10 and an empty PIN.
     */
    private void loadPreferences() {
        SharedPreferences settingsPrefs = DataToolProvider.getSettingsPreferences(this, "AppData",
                Context.MODE_PRIVATE);
        Boolean badgeSoundsEnabled = settingsPrefs
                .getBoolean("settings_pref_general_notification_sound", false);
        SessionData.getInstance().setBadgeSoundsEnabled(badgeSoundsEnabled);

        SessionData.getInstance().setPinRequiredForStartup(mPrefs.getBoolean("security.pinonstart", false));
        SessionData.getInstance().setShouldAutoLockOnInactivity(mPrefs.getBoolean("security.autolock", false));
        SessionData.getInstance().setInactivityLockTimeout(mPrefs.getInt("security.autolock.inactivitytimeout", 10));
        SessionData.getInstance().setLockPIN(mPrefs.getString("security.newpin", ""));
    }

    /**
     * SessionData gets the string from ApplicationVersionInfo, while preferences get the package
     * versionName and versionCode. If the package lookup fails, SessionData is already set but the
     * preferences are left unchanged.
     */
    private void setClientVersion() {
        String clientVersionNumber = "";

        try {
            clientVersionNumber = ApplicationVersionInfo.getVersionString(this);
            SessionData.getInstance().setClientVersion(clientVersionNumber);

            /* Persist the value to the preferences */
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            String buildDate = "not availabe";
            try {
                // The build date is taken from the timestamp of the classes.dex entry in the
                // installed archive. On any failure the placeholder text is stored instead.
                ZipFile zf = new ZipFile(pi.applicationInfo.sourceDir);
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                zf.close();
                buildDate = DateTimeFormatter.getInstance().formatDateTime(time, 4);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor prefsEditor = mPrefs.edit();
            prefsEditor.putString("clientversion", pi.versionName);
            prefsEditor.putInt("clientversioncode", pi.versionCode);
            prefsEditor.putString("clientversionbuilddate", buildDate);
            prefsEditor.commit();

        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes this activity as the listener, so the user's choice arrives in
     * onVersionDialogDismiss.
     */
    private void displayNewClientVersionNotification() {

        String message = "";

        if (_clientUpdateisCritical) {
            message = getResources().getString(R.string.A_CRITICAL_UPDATED_IS_PRESENT);
        } else {
            message = getResources().getString(R.string.A_MINOR_UPDATE_IS_UPDATE);
        }

        RuntimeDialogs.displayNewVersionAvailable(this, getResources().getString(R.string.NEW_CLIENT_VERSION_TITLE), message, this);
    }

    @Override
    public void onVersionDialogDismiss(boolean getVersionNow) {
        if (getVersionNow) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(_clientUpdateURL));
                startActivity(intent);

            } catch (ActivityNotFoundException _anf) {
                quitApplication();
            }

            // Runs even after quitApplication has been called, so the pending flags are always
            // cleared once the user accepts.
            String currentClientVersion = mPrefs.getString("clientversion", "");

            /* Remember the version the update started from and clear the pending update flags */
			mPrefs.edit().putString("clientversionbeforeupdate", currentClientVersion)
					.putBoolean("clientupdatepending", false).putBoolean("clientupdatiscritical", false)
					.commit();
        } else {
            if (_clientUpdateisCritical) {
                quitApplication();
            } else {
                launchApplication(false);
            }
        }
    }

    @Override
    public void onAlertDialogDismiss(int callerId, boolean isFatal) {
        // Any other caller id quits only when the dialog reports a fatal error; non-fatal
        // dismissals leave Startup as it is.
        if (callerId == Startup.UPGRADE_TO_SECURE_VERSION) {
            upgradeToSecureVersion();
        } else if (callerId == Startup.UPGRADE_TO_HARDCODED_CLIENTS_VERSION) {
            upgradeToSecureVersion();
        } else if (isFatal) {
            quitApplication();
        }
    }

    @Override
    public void onConfirmDialogDismiss(boolean confirmed) {
    }

    @Override
    public void onDialogCancelled() {
    }

    /**
     * Releases the DB storage instance and resets the background updater before finishing, so a
     * later start begins from a fresh state.
     */
    private void quitApplication() {

        DBStorage.cleanupDBStorageInstance();

        BackgroundUpdater.getInstance().resetState();

        this.finish();
    }

    /**
     * Finishes Startup after starting MainDesktop. The first-run flag and any "targetpage" extra
     * go with it, and the extras are then cleared.
     */
    private void launchApplication(boolean isFirstTimeRun) {
        Intent i = new Intent(this, MainDesktop.class);
        i.putExtra("thisisthefirstrunafterinit", isFirstTimeRun);

        Intent startupIntent = getIntent();

        if (startupIntent.getExtras() != null) {
            i.putExtra("targetpage", getIntent().getExtras().getString("targetpage"));
            startupIntent.getExtras().clear();
        }

        startActivity(i);
        finish();
    }

    /**
     * execute followed by get blocks the calling thread until the read completes. Errors are
     * printed only when logging is enabled and never stop startup.
     */
    private void loadVariablesFromDB() {
        DBReadDataWorker dbRes = new DBReadDataWorker();
        dbRes.execute();
        try {
            dbRes.get();
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled())
                e.printStackTrace();
        }
    }

    /**
     * Blocks the same way as the read, so the variables are stored before MainDesktop is started.
     */
    private void saveVariablesToDB() {
        DBStoreDataWorker dbStoreDataWorker = new DBStoreDataWorker();
        dbStoreDataWorker.execute();
        try {
            dbStoreDataWorker.get();
        } catch (Exception e) {
            if (CompilationConfiguration.isLoggingEnabled())
                e.printStackTrace();
        }
    }
}
