package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.StartupFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseEventHandler;
import gr.selvoro.citrongo.enterprise.client.basic.core.iris.IrisParseWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.roottools.RootHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.NonCachedResourcesHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import timber.log.Timber;

/**
 * This is the main entry point of the application.
 */
public class WelcomeScreen extends Activity implements IrisParseEventHandler,
    StartupFragment.IrisTaskCallback {

    private static final String PREFERENCES = "AppData";
    private static final String PREF_APP_VERSION_CODE = "appversioncode";

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The network status event is broadcast at every launch, before any other startup work.
        // Addressed to this package: from API 26 an implicit broadcast does not reach the manifest
        // receiver (IndicatorController).
        sendBroadcast(new Intent(getString(R.string.intent_indicator_controller_networkstatus_event)).setPackage(getPackageName()));

        Timber.d("application is running on API :" + String.valueOf(android.os.Build.VERSION.SDK_INT)
                + ", Secure ID=" + Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));

        // The root check runs in the background, with this activity passed in as well.
        RootHelper.get(this).checkRootInBackground(this);

       // Unpacked native resources are removed on every start, before the entry-point check, so
       // this also happens when the activity finishes right away below.
       FileSystemOperations.deleteFolderRecursive(FileSystemLocations.getStoreDataDirPath() + "/native_resources");

       // Clear the cache on each startup to start with a fresh empty cache.
       try {
           Timber.d("Deleting whole temp cache directory: " + FileSystemLocations.getImageTempCacheFolderPath() + " ...");
           new NonCachedResourcesHelper().deleteWholeTempDir();
       } catch (Exception e) {
           // A failure to clear the cache is only logged and startup carries on.
           Timber.d("Exception in clearing the ImageCache: " + e.getMessage());
       }

        // Check to see if this activity is in the root of a task, if so, it
        // must
        // be the real entry point. The check is required as if the user
        // opts to
        // install the app when it is running as another app would see
        // multiple
        // instances of this activity within a single task.
        // Only analyze the intent if this task is not the root activity.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();

            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
                    && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        // Finally, call this method if it gets this far, as it should
        // only do application initialization happen when the the launcher
        // activity is root
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature() above must run before setContentView(); Android throws if it
        // comes after.
        setContentView(R.layout.welcome_screen);

        FragmentManager fragmentManager = getFragmentManager();
        StartupFragment fragment = (StartupFragment) fragmentManager
             .findFragmentByTag("StartupFragment");
          // Check to see if you already have an instance of your data fragment.  If you don't,
          // then it's likely that you need to instantiate it.
         if (fragment == null) {

             // Create fragment and add it to the current activity
             fragment = new StartupFragment();
             // The fragment is looked up by tag so a recreated activity reuses the existing
             // instance instead of adding a second. It is added by tag only, not into a layout
             // container.
             fragmentManager.beginTransaction().add(fragment, "StartupFragment").commit();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplicationContext.activityResumed();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        GlobalApplicationContext.activityPaused();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only reached on the startActivityForResult() path in init(). Whatever the result, this
        // screen closes.
        finish();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Iris Parse
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Called when the Iris task completes
     *
     * @param s Contains the content of the Iris package
     */
    @Override
    public void onIrisTaskComplete(String s) {
        Timber.d("Callback: Iris Task Completed");
        // A null or empty package skips parsing and leaves the stored tables as they are. init()
        // runs in both cases and does not wait for the parse to finish.
        if (!TextUtils.isEmpty(s)) {
            // The four tables are dropped and recreated empty before parsing, so parsed content
            // never mixes with earlier data.
            clearVariablesFromDB();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, execute() runs AsyncTasks one at a time. The thread pool lets
                // the parse run alongside other tasks.
                new IrisParseWorker(this, this)
                    .executeOnExecutor(IrisParseWorker.THREAD_POOL_EXECUTOR, s);
            } else {
                new IrisParseWorker(this, this).execute(s);
            }
        }
        init();
    }

    /**
     * Iris Parsing completed successfully, store the current application version code
     */
    @Override
    public void onIrisParseCompleted() {
        Timber.d("Success update from assets!");

        // Mode 0 is MODE_PRIVATE. This is the same AppData file that SetupWizard reads for
        // re-login.
        SharedPreferences mPrefs = DataToolProvider.getSharedPreferences(this, PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        // Check version of application on install/startup
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            int appVersionCode = pInfo.versionCode;

            // The version code is stored only after a successful parse, so a failed parse leaves
            // the previous value in place.
            editor.putInt(PREF_APP_VERSION_CODE, appVersionCode);
            editor.apply();

        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Package name not found!");
        }
    }

    /**
     * Iris Parsing failed with an error
     */
    @Override
    public void onIrisParseError(IrisParseError error) {
        Timber.e("Error when parsing updated IRIS from assets!");
    }

    ////////////////////////////////////////////////////////////////////////////
    // Start up
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Clear Parsed Iris XML from the database
     */
    private void clearVariablesFromDB() {
        DBStorage _dbStorage = DBStorage.getInstance();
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
    }

    /**
     * Continue to execution of Startup class
     */
    private void init() {
        Intent i = new Intent(this, Startup.class);
        if (getIntent().getExtras() != null) {
            // Missing flags default to starting from scratch, without updates and without
            // re-login. targetpage stays null when absent.
            i.putExtra("startfromscratch", getIntent().getExtras().getBoolean("startfromscratch", true));
            i.putExtra("startwithupdates", getIntent().getExtras().getBoolean("startwithupdates", false));
            i.putExtra("targetpage", getIntent().getExtras().getString("targetpage"));
            i.putExtra("relogin", getIntent().getExtras().getBoolean("relogin", false));
            getIntent().replaceExtras(new Bundle());
        }

        if (CompilationConfiguration.supportsCreateDemoAccount()) {
            // Set whenever the build supports demo accounts, independent of the incoming extras.
            i.putExtra("loginasdemo", true);
        }

        // Disable the transition animation
        if (!CompilationConfiguration.isAppZone()) {
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
        } else {
            // On AppZone builds below API 11 this screen stays open and waits for the result,
            // finishing in onActivityResult(). Everywhere else it finishes right away.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                startActivity(i);
                overridePendingTransition(0, 0);
                finish();
            } else {
                startActivityForResult(i, 0);
                overridePendingTransition(0, 0);
            }
        }
    }
}
