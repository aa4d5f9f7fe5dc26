/*
 * Hosts the page virtual machine and routes the activity lifecycle, menus, back presses, intents
 * and activity results into it. onCreate unblocks and reloads stored variables, builds the VM
 * screen, runs the VM, registers the screen receiver and plugins, and applies any pending security
 * policy. onStart binds the push service and, before completeOnStart, sends the user to the first
 * unmet credential step: re-enter password, change password, change passphrase, then token.
 * completeOnStart may schedule a relaunch and kill the process. onResume reloads security
 * settings, consumes the launch intent's extras once, and registers with EventBus. Events posted
 * on the bus drive the rating dialog, finishing for AppZone, and the data wipe.
 */
package gr.selvoro.citrongo.enterprise.client.basic.ui.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.selvoro.plugin.library.util.GoPluginLinker;
import com.selvoro.plugin.library.util.LifecycleState;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.AppZoneMainActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.BaseSherlockFragmentActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassphrase;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ChangePassword;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.EnterToken;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.LocalFileViewActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.ReEnterPasswordActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.activities.settings.SettingsSyncImportContactsActivity;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.AppZoneApplication;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.resources.ApplicationResources;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.auth.AccountHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BadgeUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.StatusUpdateEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingFeedbackPromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.fragments.RatingPlayStorePromptDialogFragment;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.interceptingframelayout.InterceptingFrameLayout;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.menu.OptionsMenuItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.nativepages.filesandfolders.LocalFoldersContentsPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.FileUploadOverViewStrip;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.NativeServiceProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ClipboardSecurity;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.InactivityGuard;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.ScreenReceiver;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.CitronGoServicesProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.SecurityPolicyProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.NotificationsStateKeeper;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization.PushSynchronizationService;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBReadDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.ApplicationInstanceDetector;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.ContactsHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.WipeDataHelper;
import gr.selvoro.citrongo.enterprise.client.basic.ui.IndicatorController;
import gr.selvoro.citrongo.enterprise.client.basic.ui.StyleManager;

import java.io.File;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * The VM is attached with this activity in both of its runtime-context roles. Implementing
 * OnListDownload lets a downloaded application list open AppZoneFragmentActivity in "about" mode.
 */
public class MainDesktop extends BaseSherlockFragmentActivity implements NativeServiceProvider, AppZoneApplication.OnListDownload {

    public static final String OPEN_PRIVATE_FILE_FOR_VIEW = "GO_ES_OPEN_PRIVATE_FILE_FOR_VIEW";
    /**
     * Intent action that onNewIntent treats as a notification tap. It clears the notification data
     * for the group id extra and the notifications for the page, then opens the "targetpage" extra
     * if one was given.
     */
    public static final String NOTIFICATION_OPEN_PAGE = "GO_ES_NOTIFICATION_OPEN_PAGE";
    /**
     * When a result with this code returns RESULT_CANCELED, onActivityResult finishes the
     * activity. Any other result for this code is dropped and is not passed to the VM.
     */
    private static final int REQUEST_CODE = 21312;
    /**
     * Shared VM execution context, cast and set in initialiseVM. Back, menu, configuration,
     * lifecycle and activity-result callbacks forward to it.
     */
    private VirtualMachine _vm;
    /**
     * Last title passed to setTitle. updatePageTitle reapplies it on resume and after a
     * configuration change.
     */
    private String _pageTitle;
    /**
     * Receives screen on and off broadcasts. It is registered in onCreate and released only
     * through unregisterScreenReceiver.
     */
    private BroadcastReceiver _screenReceiver;
    CitronGoServicesProvider _citronGoServiceProvider;
    /**
     * Makes the first-run sync dialog appear at most once per activity instance, even if onResume
     * handles first-run extras again.
     */
    private boolean _firstTimeAlertChecked;
    /**
     * Set the first time onResume consumes the launch intent. It is saved in onSaveInstanceState
     * and restored in onCreate, so a recreated activity does not open a notification page or show
     * the sync dialog a second time.
     */
    private boolean _createIntentExtrasclearedOut;
    /**
     * onNewIntent compares the incoming Intent object against this reference, so the same Intent
     * object delivered twice is handled once.
     */
    private Intent _lastReceivedNewIntent;

    private SharedPreferences badgePreferences;
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly. A listener
     * held in a local would be collected and stop firing. It is unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener badgePreferenceListener;
    /**
     * Kept so handleRatingUpdateEvent can see whether a rating dialog is already showing and avoid
     * stacking a second one.
     */
    private RatingDialogFragment mRatingDialogFragment;

    /**
     * Bound in onStart with BIND_AUTO_CREATE. On connect it registers itself and this activity
     * with the global context. onServiceDisconnected runs only when the service connection is lost
     * unexpectedly, and then it drops that registration.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName cls, IBinder service) {
            GlobalApplicationContext.addPushServiceBinding(mServerConn, MainDesktop.this);
        }

        public void onServiceDisconnected(ComponentName cls) {
            GlobalApplicationContext.removePushServiceBinding(mServerConn);
        }
    };

    /**
     * Passed as extras by goToAppZoneMain, along with appAction. Both can be set through the
     * public setters below.
     */
    private AppZoneApplication defaultApp = null;
    private String appAction = null;

    /**
     * The order of steps matters. requestWindowFeature must come before setContentView, and DB
     * access is unblocked and variables reloaded before any view exists. The VM needs the inflated
     * layout before it runs. Plugins receive the activity before they are initialised.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ensure that an account exists, except for AppZone, white label and standalone builds.
        if(!CompilationConfiguration.isAppZone()
                && !CompilationConfiguration.isSomeWhiteLabelApplication()
                && !CompilationConfiguration.getInstance().isStandalone()){
            // Only builds that are neither AppZone, white label nor standalone need a device
            // account, so the others skip this step.
            AccountHelper.getInstance(this).getOrCreateAccount();
        }
        // Drops every sticky event the default bus still holds from earlier activity instances
        // before this instance begins posting or receiving.
        EventBus.getDefault().removeAllStickyEvents();
        if(!CompilationConfiguration.getInstance().isStandalone()) {
            // Non-standalone builds enable the status indicator controller.
            IndicatorController indicatorController = new IndicatorController();
            indicatorController.enable();
        }

        // Must precede setContentView, or the platform throws. It also lets startProgressBar and
        // stopProgressBar show the indeterminate spinner.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Unblocks DB access and starts the variable read before the layout and VM are created.
        rebuildMissingParts();
        setContentView(R.layout.vm_screen_container);
        // White label builds show the static splash image over the container.
        if(CompilationConfiguration.isSomeWhiteLabelApplication()){
            ImageView splashView = (ImageView) findViewById(R.id.splash);
            splashView.setVisibility(View.VISIBLE);
        }

        final ImageView imageViewAnimator = (ImageView) findViewById(R.id.imageviewAnimator);

        // Added to the global activity stack here and removed in onDestroy.
        GlobalApplicationContext.addCurrentActivityToStack(MainDesktop.this);

        // Resource strings load only when no current language is stored yet.
        loadStrings();

        initialiseVM();

        loadApplicationScreen();

        // Screen on and off broadcasts are delivered only to receivers registered at runtime,
        // which is why registration happens here and not in the manifest.
        registerScreenReceiver();

        // Paired with applicationInstanceDestroyed in onDestroy.
        ApplicationInstanceDetector.applicationInstanceCreated();

        setProgressBarIndeterminateVisibility(false);

        // The plugin linker needs the activity before initPlugins runs.
        GoPluginLinker.getInstance().setActivity(this);
        GoPluginLinker.getInstance().initPlugins(this.getApplicationContext());

        // Loading animating splash
        imageViewAnimator.setBackgroundResource(R.drawable.animator);
        final AnimationDrawable mailAnimation = (AnimationDrawable) imageViewAnimator.getBackground();
        // Starting an AnimationDrawable during onCreate may not animate because the view is not
        // yet attached. Posting to the view defers the start until the view has been attached.
        imageViewAnimator.post(new Runnable() {
            public void run() {
                if (mailAnimation != null) {
                    mailAnimation.start();
                }
            }
        });

        // Restores the flag so that a recreated activity does not reprocess extras it already
        // consumed.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("creation_intent_extras_cleared_out", false)) {
                _createIntentExtrasclearedOut = true;
            }
        }

        // The pending policy key is removed before the JSON is parsed. A policy that fails to
        // parse or apply is therefore logged and discarded, not retried on the next create.
        try {
            // process potential pending security policy
            SharedPreferences APP_DATA = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
            String unprocessedSecurityPolicies = APP_DATA.getString("unprocessedsecuritypolicy", null);

            if (unprocessedSecurityPolicies != null) {
                Timber.d("Found pending security policy:" + unprocessedSecurityPolicies);
                APP_DATA.edit().remove("unprocessedsecuritypolicy").commit();

                JSONObject securityJSON = new JSONObject(unprocessedSecurityPolicies);
                SecurityPolicyProcessor.processSecurityPolicy(securityJSON);

            }
        } catch (Throwable e) {
            // Every failure, including errors, ends up in the log only, so activity creation
            // always continues.
            if (CompilationConfiguration.isLoggingEnabled()) {
                e.printStackTrace();
            }
            Timber.d("Failed to process pending security policy:" + e.getMessage());
        }

        // This block only writes the device configuration to the debug log. It changes no state.
        if (CompilationConfiguration.isLoggingEnabled()) {
            Configuration configuration = getResources().getConfiguration();

            Timber.d("=============Device Configuration================");
            Timber.d("MCC: %d", configuration.mcc);
            Timber.d("MNC: %d", configuration.mnc);
            Timber.d("Locale: %s", configuration.locale.toString());

            // dpi
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Each check is independent, so the last one that matches sets the label.
            // DENSITY_DEFAULT and DENSITY_MEDIUM are both 160, so a 160 dpi device ends up logged
            // as "mdpi". An unlisted density, such as 420, stays "n/a".
            String dpi = "n/a";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_LOW)
                dpi = "ldpi";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT)
                dpi = "default";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                dpi = "mdpi";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                dpi = "hdpi";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH)
                dpi = "xdpi";
            if (metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH)
                dpi = "xxdpi";

            Timber.d("Screen pixel density : %s", dpi);

            // The dp width and height fields exist only from API 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                Timber.d("Smallest screen width (sw): %d", configuration.smallestScreenWidthDp);
                Timber.d("Available width (w): %d", configuration.screenWidthDp);
                Timber.d("Available height (h): %d", configuration.screenHeightDp);
            }

            String screenSize = "n/a";
            // The low bits of screenLayout carry the size class. For a screenLayout of 0x23,
            // masking with 0x0F gives 3, which is "large", and the long mask 0x30 gives 0x20,
            // which is "long".
            int screenSizeMask = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSizeMask == Configuration.SCREENLAYOUT_SIZE_SMALL)
                screenSize = "small";
            if (screenSizeMask == Configuration.SCREENLAYOUT_SIZE_NORMAL)
                screenSize = "normal";
            if (screenSizeMask == Configuration.SCREENLAYOUT_SIZE_LARGE)
                screenSize = "large";
            if (screenSizeMask == 4)
                screenSize = "xlarge";      // SCREENLAYOUT_SIZE_XLARGE

            Timber.d("Screen size : %s", screenSize);

            String screenLong = "n/a";
            int screenLongMask = configuration.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
            if (screenLongMask == Configuration.SCREENLAYOUT_LONG_NO)
                screenLong = "notlong";
            if (screenLongMask == Configuration.SCREENLAYOUT_LONG_YES)
                screenLong = "long";

            Timber.d("Screen aspect : %s", screenLong);

            //portrait or landscape
            String orientation = "n/a";
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                orientation = "port";
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                orientation = "land";

            Timber.d("Screen orientation : %s", orientation);

            String touchSreenType = "n/a";

            if (configuration.touchscreen == Configuration.TOUCHSCREEN_FINGER)
                touchSreenType = "finger";
            if (configuration.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
                touchSreenType = "notouch";
            Timber.d("touch Screen type: %s", touchSreenType);
        }


        // AppZone builds with no target page hand over to AppZoneMainActivity right away. When a
        // target page is present, this activity stays in front so onResume can open it.
        if(CompilationConfiguration.isAppZone() && (getIntent() == null || TextUtils.isEmpty(getIntent().getStringExtra("targetpage")))) {
            goToAppZoneMain();
        }

        badgePreferences = getSharedPreferences("badges", Context.MODE_PRIVATE);
        // Fires for a change to any key in the "badges" file and posts a BadgeUpdateEvent,
        // whichever key changed.
        badgePreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                Timber.d("MainDesktop - onSharedPreferenceChanged: " + key);
                EventBus.getDefault().post(new BadgeUpdateEvent());
            }
        };
        badgePreferences.registerOnSharedPreferenceChangeListener(badgePreferenceListener);

        // Reported only after the rest of creation, so plugins see a fully built activity.
        GoPluginLinker.getInstance().onStateChange(LifecycleState.CREATE, this);

        Timber.d("onCreate() finished");
    }

    /**
     * overridePendingTransition(0,0) removes the transition animation. This activity stays
     * underneath, and AppZoneMainActivity can close it later through a StatusUpdateEvent carrying
     * finishMainDesktop.
     */
    private void goToAppZoneMain(){
        Timber.d("Starting AppListActivity");
        startActivity(new Intent(this, AppZoneMainActivity.class).putExtra("appzone_app_default", defaultApp).putExtra("appzone_app_action", appAction));
        overridePendingTransition(0,0);
    }

    /**
     * The variable read runs on a worker. This method then blocks the calling thread for a fixed
     * 1500 ms before returning, with no completion check on the worker.
     */
    private void rebuildMissingParts() {

        DBStorage.unblockAccess();
        loadVariablesFromDB();

        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    private void loadVariablesFromDB() {

        // Started with an empty argument array. Results arrive asynchronously.
        DBReadDataWorker reader = new DBReadDataWorker();
        reader.execute(new Activity[]{});

    }

    /**
     * Listens for both screen-on and screen-off actions with a single receiver instance.
     */
    private void registerScreenReceiver() {

        // look for screen on events
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);

        // look for screen off events
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // initialise the screen off receiver
        _screenReceiver = new ScreenReceiver();

        // register the receiver to be notified of the screen events
        registerReceiver(_screenReceiver, theFilter);
    }

    /**
     * Guarded by the null check and then cleared, so calling it twice unregisters once and does
     * not throw.
     */
    private void unregisterScreenReceiver() {
        if (_screenReceiver != null) {
            unregisterReceiver(_screenReceiver);
            _screenReceiver = null;
        }
    }

    /**
     * Runs on every start. The credential checks are tried in priority order, and only the first
     * one that fails is acted on. Re-entering the password uses request code 1 and defers
     * completeOnStart until onActivityResult. The other steps launch their screen and call
     * completeOnStart immediately.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // bind to the push service
        bindService(new Intent(this, PushSynchronizationService.class), mServerConn, Context.BIND_AUTO_CREATE);
        // Start a new activity if needed.
        if (GlobalApplicationContext.isPasswordOk() == false) {

            // The visibility flag is raised before the push channel is shut down and the password
            // screen is started.
            GlobalApplicationContext.setReEnterPasswordDialogIsVisible(true);

            // terminate the push channel
            Intent i = new Intent();
            // The action string comes from resources. Receivers of this broadcast shut the push
            // channel while the password is unconfirmed.
            i.setAction(
                    GlobalApplicationContext.
                            getGlobalApplicationContext().
                            getResources().
                            getString(R.string.intent_shutdown_push_channel));

            GlobalApplicationContext.
                    getGlobalApplicationContext().sendBroadcast(i);
            // Start a new activity.
            Intent intent = new Intent(
                    this, ReEnterPasswordActivity.class);
            // SINGLE_TOP reuses a password screen that is already on top, so repeated starts do
            // not stack copies.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, 1);
        } else if (GlobalApplicationContext.isChangePasswordComplete() == false) {
            // change password schedulate
            GlobalApplicationContext.setChangePasswordDialogIsVisible(true);

            Timber.d("Open password dialog!");

            // Start a new activity.
            Intent intent = new Intent(
                    this, ChangePassword.class);
            // These screens are started from the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            GlobalApplicationContext.getGlobalApplicationContext().startActivity(intent);
            // do final code
            completeOnStart();
        } else if (GlobalApplicationContext.isChangePassphraseComplete() == false) {

            // Change passphrase schedulate
            GlobalApplicationContext.setChangePassphraseDialogIsVisible(true);
            // Start a new activity.
            Intent intent = new Intent(
                    this, ChangePassphrase.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            GlobalApplicationContext.getGlobalApplicationContext().startActivity(intent);
            // do final code
            completeOnStart();
        } else if (GlobalApplicationContext.isTokenIncomplete()) {// check for incomplete token

            GlobalApplicationContext.setTokenDialogVisible(true);

            // Start a new activity.
            Intent intent = new Intent(
                    GlobalApplicationContext.getGlobalApplicationContext(), EnterToken.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            GlobalApplicationContext.getGlobalApplicationContext().startActivity(intent);

            // do final code
            completeOnStart();

        } else {
            completeOnStart();
        }
    }

    /**
     * Here is the code which should be executed by the end of this activity cycle
     */
    private void completeOnStart() {
        // The "initialized" key defaults to true when absent, so a relaunch happens only when it
        // is explicitly false and "updatesavailable" is true. The databases are closed and
        // blocked, a relaunch is scheduled 2000 ms later with the "startwithupdates" extra, and
        // then the activity finishes and the process is killed. The alarm has to be set before the
        // kill, or nothing would start the app again.
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(getApplicationContext(),
                "AppData", Context.MODE_PRIVATE);
        boolean isAppInitialised = appPreferences.getBoolean("initialized", true);
        boolean isUpdateAvailable = appPreferences.getBoolean("updatesavailable", false);

        if (!isAppInitialised && isUpdateAvailable) {
            VirtualMachine.getVMExecutionContext().closeDatabases();
            VirtualMachine.getVMExecutionContext().getNativeServiceProvider().blockDbAccess();
            //restart
            Intent mStartActivity = getApplicationContext().getPackageManager()
                    .getLaunchIntentForPackage(getApplicationContext().getPackageName());
            mStartActivity.putExtra("startwithupdates", true);
            int mPendingIntentId = 0;
            // Request id 0 always addresses the same PendingIntent slot. FLAG_IMMUTABLE is
            // required for PendingIntents on API 31 and later.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(),
                    mPendingIntentId, mStartActivity,
                    PendingIntent.FLAG_IMMUTABLE);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // An RTC alarm fires at that wall-clock time but does not wake a sleeping device. In
            // that case the relaunch happens when the device next wakes.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000,
                    mPendingIntent);
            finish();
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Needs the inflated layout because it looks views up by id. It attaches this activity to the
     * shared VM and gives it the ViewFlipper as the page container plus the root and loading
     * layouts. It then hands the upload strip view to its singleton and ensures the storage
     * folders exist.
     */
    private void initialiseVM() {
        _vm = (VirtualMachine) VirtualMachine
                .getVMExecutionContext();

        // set the run time context to populate the view
        _vm.attachRunTimeContext(this, this);

        ViewFlipper vmScreen = (ViewFlipper) findViewById(R.id.VMScreen);

        InterceptingFrameLayout rootScreen = (InterceptingFrameLayout) findViewById(R.id.RootFrameLayout);

        RelativeLayout loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);

        StyleManager.applyVMPageBackground(vmScreen);

        _vm.setVMScreenView(vmScreen);
        _vm.setVMLoadingScreenView(rootScreen,loadingScreen);



        View view = findViewById(R.id.fileUploadOverview);

        FileUploadOverViewStrip.getInstance().setView(view);

        createInternalFolderStructure();
    }

    /**
     * File.mkdir creates a single directory and fails when the parent is missing. Root is made
     * before the Photos, Videos, Downloads and Others entries. Return values are ignored, so a
     * failed creation goes unreported and existing folders are left untouched.
     */
    private void createInternalFolderStructure() {
        // Create temporary downloads folder
        File file = new File(
                FileSystemLocations.getTemporaryDownloadsFolderPath());

        if (!file.exists()) {
            file.mkdir();
        }

        // Create internal storage and folderstructure

        // Create internal storage  main folder
        file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Root));

        if (!file.exists()) {
            file.mkdir();
        }

        // Create images folder sub folder
        file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Photos));

        if (!file.exists()) {
            file.mkdir();
        }

        // Create videos folder sub folder
        file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Videos));

        if (!file.exists()) {
            file.mkdir();
        }

        // Create downloads folder sub folder
        file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads));

        if (!file.exists()) {
            file.mkdir();
        }

        // Create others folder sub folder
        file = new File(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Others));

        if (!file.exists()) {
            file.mkdir();
        }

        // Create attachments folder

        file = new File(FileSystemLocations.getSmartOfficeSecureFolderForAttachments());

        if (!file.exists()) {
            file.mkdir();
        }

    }

    /**
     * Only an empty CURRENT_LANGUAGE value in the LANG scope triggers loading resource strings.
     * Any stored language keeps the strings already in place.
     */
    private void loadStrings() {

        if (VariablesPool.getInstance().getGlobalVariable("LANG",
                "CURRENT_LANGUAGE", "").getValueNoNull().length() == 0) {
            ApplicationResources.getInstance().loadStrings();
        }

    }

    /**
     * Called from both onPause and onSaveInstanceState. Each call starts a new store worker.
     */
    private void saveVariablesToDB() {
        new DBStoreDataWorker().execute();
    }

    /**
     * Starts the VM, which populates the ViewFlipper supplied in initialiseVM.
     */
    private void loadApplicationScreen() {

        _vm.run();
    }

    /**
     * VM cleanup runs only while the activity is finishing, not on an ordinary pause. On every
     * pause, variables are saved, plugins are paused, the clipboard is cleared, and the app is
     * marked as in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GlobalApplicationContext.activityPaused();
        if (isFinishing() && VirtualMachine.getVMExecutionContext() != null) {
            ((VirtualMachine) VirtualMachine.getVMExecutionContext())
                    .cleanUpIfPossible();
        }
        saveVariablesToDB();

        // pause the plugins
        GoPluginLinker.getInstance().onStateChange(LifecycleState.PAUSE, this);
        ClipboardSecurity.getInstance().clearClipBoard();
        ApplicationInstanceDetector.applicationWentInBackground();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The consumed-extras flag is written before super, so the bundle carries it into the next
        // onCreate.
        outState.putBoolean("creation_intent_extras_cleared_out", _createIntentExtrasclearedOut);
        saveVariablesToDB();
        super.onSaveInstanceState(outState);
    }

    /**
     * Called only for configuration changes the manifest declares itself as handling. It reapplies
     * the title styling, then lets the VM relayout for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updatePageTitle();
        _vm.onOrientationChanged();
    }

    /**
     * EventBus registration from onResume is dropped first, then plugins are told and the VM is
     * detached from this activity. The inactivity guard and screen receiver are torn down only
     * when the activity is truly finishing. super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        Timber.d("onDestroy()");
        // - unregister lightweight EventBus
        EventBus.getDefault().unregister(this);

        GoPluginLinker.getInstance().onStateChange(LifecycleState.DESTROY, this);
        _vm.detachRunTimeContext();

        if (isFinishing()) {
            Timber.d("autolock termination");
            InactivityGuard.getInstance().terminate();
            unregisterScreenReceiver();
        }

        ClipboardSecurity.getInstance().clearClipBoard();
        FileUploadOverViewStrip.getInstance().stop();

        GlobalApplicationContext.removeCurrentActivityFromStack(this);
        ApplicationInstanceDetector.applicationInstanceDestroyed();
        badgePreferences.unregisterOnSharedPreferenceChangeListener(badgePreferenceListener);
        super.onDestroy();
    }

    /**
     * Paired with desktopActivityOnResume in onResume. The clipboard is cleared again here, as in
     * onPause and onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (_vm != null) {
            _vm.desktopActivityOnPause();
        }
        ClipboardSecurity.getInstance().clearClipBoard();
    }

    /**
     * Counts as user activity for the inactivity lock. While a page loads, and the build switches
     * pages only after loading, the press is ignored. Otherwise the VM pops its own screen stack.
     * Only FirstScreenPopped passes the press on to the activity, which then closes.
     */
    @Override
    public void onBackPressed() {
        InactivityGuard.getInstance().userInteracted();
        if (_vm == null) {
            super.onBackPressed();
            return;
        }

        if (CompilationConfiguration
                .shouldPerformPageSwichingAfterPageLoaded()) {
            if (_vm.isLoadingAPage()) {
                return;
            }
        }
        VirtualMachineExecutionContext.ScreenNavigationState state = _vm.backPressed(true);
        if (state == VirtualMachineExecutionContext.ScreenNavigationState.FirstScreenPopped) {
            super.onBackPressed();
        }
    }

    /**
     * The menu is cleared and rebuilt from the VM's current page options, so entries never carry
     * over from a previous page. An icon comes from the resource id when it is non-zero, and from
     * the image file path otherwise. With no options, the result is an empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (_vm == null) {
            return super.onCreateOptionsMenu(menu);
        }
        menu.clear();

        if (CompilationConfiguration
                .shouldPerformPageSwichingAfterPageLoaded()) {
            if (_vm.isLoadingAPage()) {
                return super.onCreateOptionsMenu(menu);
            }
        }

        if (_vm.pageHasOptionsMenu()) {
            for (OptionsMenuItem menuItem : _vm.getPageOptionsMenu()) {
                MenuItem item = menu.add(Menu.NONE, menuItem.getId(),
                        menuItem.getOrder(), menuItem.getTitle());
                if (menuItem.getImageResourceId() != 0) {
                    item.setIcon(menuItem.getImageResourceId());
                } else if (menuItem.getImageSource() != null) {
                    item.setIcon(Drawable.createFromPath(menuItem
                            .getImageSource()));
                }
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }

        return true;
    }

    /**
     * Rebuilds the menu each time it is about to show. Items are placed in the action bar only
     * while the action bar exists and is visible, and otherwise kept in the overflow.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (_vm == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        menu.clear();

        if (CompilationConfiguration
                .shouldPerformPageSwichingAfterPageLoaded()) {
            if (_vm.isLoadingAPage()) {
                return super.onCreateOptionsMenu(menu);
            }
        }

        if (_vm.pageHasOptionsMenu()) {
            for (OptionsMenuItem menuItem : _vm.getPageOptionsMenu()) {
                MenuItem item = menu.add(Menu.NONE, menuItem.getId(),
                        menuItem.getOrder(), menuItem.getTitle());
                if (menuItem.getImageResourceId() != 0) {
                    item.setIcon(menuItem.getImageResourceId());
                } else if (menuItem.getImageSource() != null) {
                    item.setIcon(Drawable.createFromPath(menuItem
                            .getImageSource()));
                }

                if (getActionBar() != null && getActionBar().isShowing()) {
                    Timber.d("onPrepateOptionsMenu >> showing menu item [" + item.getTitle() + "] on Actionbar");
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                } else {
                    Timber.d("onPrepateOptionsMenu >> not showing menu item [" + item.getTitle() + "] on Actionbar");
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
        }

        return true;
    }

    /**
     * Item ids are the OptionsMenuItem ids added above, so the VM can map a selection back to its
     * page action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        InactivityGuard.getInstance().userInteracted();

        return _vm.optionsMenuSelected(menuItem.getItemId());
    }

    /**
     * Codes below 50 are handled here. Code 2 restarts location updates whatever the result. Codes
     * 1, re-enter password, and 3, change password, clear their dialog flag and call
     * completeOnStart on RESULT_OK, and finish the activity on any other result. For example, code
     * 1 with RESULT_CANCELED closes the activity. Other codes below 50 are dropped. Codes of 50
     * and above, other than REQUEST_CODE, go to the VM unless it is shutting down.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check if needed
        if (requestCode < 50) {
            // then it might be a miscellaneous activity
            if (requestCode == 2) {
                VirtualMachine.getVMExecutionContext().startLocationUpdates();
            } else if (requestCode == 1 && resultCode == RESULT_OK) {
                GlobalApplicationContext.setReEnterPasswordDialogIsVisible(false);
                completeOnStart();
            } else if (requestCode == 1 && resultCode != RESULT_OK) {
                finish();
            } else if (requestCode == 3 && resultCode == RESULT_OK) {
                GlobalApplicationContext.setChangePasswordDialogIsVisible(false);
                completeOnStart();
            } else if (requestCode == 3 && resultCode != RESULT_OK) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else {
            if (_vm == null || _vm.isShutingDown()) {
                return;
            }
            _vm.processActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Visible only because FEATURE_INDETERMINATE_PROGRESS was requested in onCreate.
     */
    public void startProgressBar() {
        setProgressBarIndeterminateVisibility(true);

    }

    public void stopProgressBar() {
        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void setTitle(String pageTitle) {
        _pageTitle = pageTitle;
        updatePageTitle();
    }

    /**
     * Lets callers stop DB reads and writes. completeOnStart blocks access through the VM's native
     * service provider before killing the process.
     */
    public void blockDbAccess() {
        DBStorage.blockAccess();
    }

    public void unblockDbAccess() {
        DBStorage.unblockAccess();
    }

    /**
     * Settings are reloaded before the inactivity guard reads its timeout and auto-lock values.
     * The launch intent's extras are consumed once. The VM and plugins resume, and the activity
     * registers for bus events.
     */
    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplicationContext.activityResumed();
        ApplicationInstanceDetector.applicationCameToForeground();
        FileUploadOverViewStrip.getInstance().showIfHasActiveUploads();

        updatePageTitle();

        loadPreferences();

        // check if screen is on
        if (!ScreenReceiver.isScreenOn()) {
            System.out.println("SCREEN TURNED ON");
        } else {
            Timber.d("Will check if inactivity guard is initialised");

            if (InactivityGuard.getInstance().isInitialised() == false) {
                Timber.d("inactivity guard is NOT initialised");
                InactivityGuard.getInstance().setContext(this);
                InactivityGuard.getInstance().setInactivityTimeout(
                        SessionData.getInstance().getInactivityLockTimeout());
                InactivityGuard.getInstance().setAutoLockOnInactivity(
                        SessionData.getInstance().getShouldAutoLockOnInactivity());

            }
        }


        // Paired with the clipboard clearing in onPause and onStop.
        ClipboardSecurity.getInstance().restoreClipBoardText();


        // The flag is set before the extras are read. If handling fails partway, the same extras
        // are still not handled again.
        if (_createIntentExtrasclearedOut == false) {

            Intent maindesktopIntent = getIntent();

            _createIntentExtrasclearedOut = true;

            if (maindesktopIntent.getExtras() != null) {

                // A first run after initialisation shows a sync prompt, except in AppZone builds.
                // If contacts exist and import mode is on, the user is asked whether to import.
                // Otherwise, non-standalone and non-white-label builds show a wait-for-sync
                // notice.
                boolean startedAfterInit = maindesktopIntent.getExtras().getBoolean("thisisthefirstrunafterinit", false);
                boolean showSyncWaitMessage = false;

                if (startedAfterInit) {
                    if (!CompilationConfiguration.isAppZone()) {
                        showSyncWaitMessage = true;
                    }
                }

                if (showSyncWaitMessage && !_firstTimeAlertChecked) {
                    _firstTimeAlertChecked = true;
                    //check if scheduled contacts sync
                    if (GlobalApplicationContext.hasContacts() && ContactsHelper.getImportMode(getApplicationContext())) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle(getResources().getString(R.string.app_name));
                        alertDialog.setMessage(getResources().getString(R.string.SYNC_CONTACTS_MESSAGE) + " " + getResources().getString(R.string.app_name) + "?");
                        alertDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(MainDesktop.this, SettingsSyncImportContactsActivity.class);
                                MainDesktop.this.startActivity(intent);
                            }
                        });
                        alertDialog.setNegativeButton(R.string.NO,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.NEGATIVE_SYNC_CONTACTS_MESSAGE), Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                                });
                        alertDialog.show();
                    } else {
                        if (!CompilationConfiguration.getInstance().isStandalone() && !CompilationConfiguration.isSomeWhiteLabelApplication()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                            alertDialog.setTitle(getResources().getString(R.string.app_name));
                            alertDialog.setMessage(getResources().getString(R.string.PLASE_ALLOW_SOME_MINUTES_FOR_SYNC));
                            alertDialog.setNeutralButton(getResources().getString(R.string.OK), null);
                            alertDialog.show();
                        }
                    }

                }

                // An "openimportedfolder" action, matched without regard to case, takes precedence
                // over a notification target page.
                if ( maindesktopIntent != null && maindesktopIntent.getAction() != null
                        && StringUtils.equalsIgnoreCase(maindesktopIntent.getAction(), "openimportedfolder") ) {

                    openImportedFolderInFilesApp(maindesktopIntent);

                } else {
                    // process incoming notification (if any)
                    String targetpage = maindesktopIntent.getExtras().getString("targetpage");
                    if (targetpage != null) {
                        processNotificationCommand(targetpage);
                    }
                }

                if (maindesktopIntent.getExtras() != null) {
                    maindesktopIntent.getExtras().clear();
                }

            }
        }

        // Paired with desktopActivityOnPause in onStop.
        if (_vm != null) {
            _vm.desktopActivityOnResume();
        }

        // - register lightweight EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Rating display itself happens in handleRatingUpdateEvent.
        RatingHelper.get(this).forceCheck();

        // resume the plugins
        GoPluginLinker.getInstance().onStateChange(LifecycleState.RESUME, this);
    }

    /**
     * setIntent is not called, so getIntent in onResume keeps returning the original launch
     * intent. New intents are handled only here. Notification taps open their page,
     * imported-folder intents open the file viewer, and AppZone local notifications return the VM
     * to its home screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // if NotificationHelper has launched this, clear the index and push the comamnd
        if (intent != _lastReceivedNewIntent) {
            _lastReceivedNewIntent = intent;

            if (TextUtils.equals(intent.getAction(), NOTIFICATION_OPEN_PAGE)) {
                if (intent.getExtras() != null) {
                    // A missing group id defaults to 0. The page notifications are cleared even
                    // when the page is null, but the page is opened only when it is non-null.
                    int groupId = intent.getIntExtra("extra_group_id", 0);
                    String page = intent.getStringExtra("targetpage");
                    NotificationHelper.get().clearData(groupId);
                    NotificationHelper.get().clear(page);
                    if (page != null) {
                        processNotificationCommand(page);
                    }
                }
            } else if (StringUtils.equalsIgnoreCase(intent.getAction(), "openimportedfolder") ) {

                openImportedFolderInFilesApp(intent);

            }
            else if (intent.getBooleanExtra("isLocalNotificationAndAppzone", false)) {
                VirtualMachine.getVMExecutionContext().returnToHomeScreen();
            }
        }
    }

    /**
     * If the current files page already shows the Imported folder, this does nothing. Otherwise it
     * starts LocalFileViewActivity with the incoming action and extras, using the VM's context.
     * CLEAR_TOP with SINGLE_TOP reuses an existing viewer instead of stacking a new one.
     */
    private void openImportedFolderInFilesApp(Intent maindesktopIntent) {

        boolean importedFolderAlreadyVisible = false;

        /**
         * If we are already on the imported folder, don't open the file activity
         */
        if (LocalFoldersContentsPage.getInstance() != null
                && LocalFoldersContentsPage.getInstance() instanceof LocalFoldersContentsPage) {

            String currentDir = ((LocalFoldersContentsPage) LocalFoldersContentsPage.getInstance()).getCurrentDirectory();

            if (currentDir != null
                    && currentDir.equals(FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Imported))) {

                importedFolderAlreadyVisible = true;

            }

        }

        if (!importedFolderAlreadyVisible) {

            // display the local viewer
            Intent intent = new Intent(this, LocalFileViewActivity.class);
            intent.setAction(maindesktopIntent.getAction());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // pass over the extras of the incoming intent
            intent.putExtras(maindesktopIntent.getExtras());

            VirtualMachine.getVMExecutionContext().getContext().startActivity(intent);

        } else {
            Timber.d("We are already in imported folder in Files app");
        }
    }

    /**
     * The stored info for the page is removed first. Nothing happens if the page is already the
     * VM's current scope. A blank page runs cgo:backToMenu(), and a page such as "inbox" runs
     * cgo:openPage(inbox). Any exception is swallowed and logged.
     */
    private void processNotificationCommand(String targetpage) {
        try {
            // the VM decides what to do with the clicked notification
            NotificationsStateKeeper.getInstance().removeNotificationInfo(targetpage);
            String currentScopePage = VirtualMachine.getVMExecutionContext().getCurrentScope();

            if (StringUtils.equals(currentScopePage, targetpage)) {
                Timber.d("processing C2DM cmd - the target page is already visible");
            } else {

                if (targetpage == null
                        || targetpage.trim().equalsIgnoreCase("")) {
                    Timber.d("processing C2DM cmd - No targetPage was supplied, go back to menu");
                    String targetCommand = String.format("cgo:backToMenu()");
                    VirtualMachine.getVMExecutionContext().executeAction("", targetCommand, null);
                } else {
                    String targetCommand = String.format("cgo:openPage(%s)", targetpage);
                    VirtualMachine.getVMExecutionContext().executeAction("", targetCommand, null);
                }
            }

        } catch (Exception exception) {
            Timber.d("C2DM notification payload cannot be processed");
        }
    }

    /**
     * Copies security and badge settings into SessionData. The defaults are badge sound off, no
     * PIN on start, auto-lock off, an inactivity timeout of 10 and an empty PIN. The sound setting
     * comes from the settings preferences, and the rest from the AppData preferences.
     */
    private void loadPreferences() {
        SharedPreferences APP_DATA = DataToolProvider.getSharedPreferences(this, "AppData", Context.MODE_PRIVATE);

        SharedPreferences settings = DataToolProvider.getSettingsPreferences(this, "AppData", Context.MODE_PRIVATE);
        boolean settingBadgeSound = settings.getBoolean("settings_pref_general_notification_sound", false);
        SessionData.getInstance().setBadgeSoundsEnabled(settingBadgeSound);

        SessionData.getInstance().setPinRequiredForStartup(APP_DATA.getBoolean("security.pinonstart", false));
        SessionData.getInstance().setShouldAutoLockOnInactivity(APP_DATA.getBoolean("security.autolock", false));
        SessionData.getInstance().setInactivityLockTimeout(APP_DATA.getInt("security.autolock.inactivitytimeout", 10));
        SessionData.getInstance().setLockPIN(APP_DATA.getString("security.newpin", ""));



    }

    private void updatePageTitle() {

        StyleManager.updateActionBarColors(getActionBar(), _pageTitle);

    }

    /**
     * Read by goToAppZoneMain when it builds the AppZoneMainActivity intent.
     */
    public void setDefaultApp(AppZoneApplication defaultApp) {
        this.defaultApp = defaultApp;
    }

    public AppZoneApplication getDefaultApp() {
        return defaultApp;
    }

    public void setAction(String action){
        appAction = action;
    }

    public String getAppAction(){
        return appAction;
    }

    /**
     * Opens the downloaded list in AppZoneFragmentActivity, with mode "about".
     */
    @Override
    public void onAppListDownloaded(AppZoneApplication[] data) {
        startActivity(new Intent(this, AppZoneFragmentActivity.class).putExtra("DATA", data).putExtra("mode", "about"));
    }

    /**
     * EventBus delivers methods named onEventMainThread on the main thread. A rating-count event
     * may show the rating dialog. An AppZoneMainActivity event finishes this activity only when
     * its data holds finishMainDesktop set to true.
     */
    public void onEventMainThread(StatusUpdateEvent event) {
        if (TextUtils.equals(event.tag, "app_rating_count_event")) {

            handleRatingUpdateEvent(event);

        } else if (TextUtils.equals(event.tag, "AppZoneMainActivity") && event.data != null) {
            if (event.data.getBoolean("finishMainDesktop", false)) {
                Timber.d("Will close MainDesktop");
                finish();
            }
        }
    }

    /**
     * A ChangePassword event with action "restart" shows a progress dialog the user cannot cancel,
     * titled and worded from the event arguments, then wipes the app data. Other events and
     * actions are ignored.
     */
    public void onEventMainThread(BasicBusEvent event) {
        if (event != null && "ChangePassword".equals(event.tag)) {
            if ("restart".equals(event.args.get("action"))) {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                dialog.setTitle(event.args.getString("msgtitle"));
                dialog.setMessage(event.args.getString("msgbody"));
                dialog.show();
                WipeDataHelper.wipeData();
            }
        }
    }

    /**
     * Shows the dialog only when RatingHelper allows it and no earlier rating dialog is still
     * showing. A rating of 3 or more, for example 4, opens the store prompt and submits the
     * rating. A rating below 3, for example 2, opens only the feedback prompt and does not submit
     * it here.
     */
    private void handleRatingUpdateEvent(StatusUpdateEvent event) {
        if (RatingHelper.get(this).shouldShowRatingDialog()) {
            if (mRatingDialogFragment != null && mRatingDialogFragment.getDialog() != null
                    && mRatingDialogFragment.getDialog().isShowing()) {

                Timber.d("[RATING] Rating dialog already showing.");

            } else {

                Timber.d("[RATING] Displaying rating dialog.");

                mRatingDialogFragment = RatingDialogFragment.newInstance(new RatingDialogFragment.OnRatingSubmitListener() {
                    @Override
                    public void onRatingSubmit(int rating) {
                        if (rating >= 3.0f) {

                            RatingPlayStorePromptDialogFragment.newInstance(rating).show(
                                    getFragmentManager(), "dialog_play_store_rating");

                            RatingHelper.get(MainDesktop.this).submitRating(MainDesktop.this, rating, null);

                        } else {

                            RatingFeedbackPromptDialogFragment.newInstance(rating).show(
                                    getFragmentManager(), "dialog_feedback");

                        }
                    }
                });
                mRatingDialogFragment.show(getFragmentManager(), "dialog_rating_prompt");
            }
        } else {
            Timber.d("[RATING] Won't show rating dialog.");
        }
    }
}
