/*
 * Sets up the process once when the application starts: crash reporting, Timber logging, the image
 * loader, Parse push registration, server notifications, the job queue, a connectivity receiver
 * and the FIPS mode of storage and the security provider. After that, the class serves as a static
 * registry for the whole process. It holds a stack of live activities, the push-service bindings
 * made by activities, visibility flags and instances of dialog activities, and lock and password
 * state flags. Several flags are written through to the "AppData" shared preferences and reloaded
 * by resetFlags, so they survive a restart. Static helpers also read version fields from the
 * bundled go.settings.js. The static methods rely on onCreate having stored the context and called
 * resetFlags first.
 */
package gr.selvoro.citrongo.enterprise.client.basic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.splunk.mint.Mint;

import de.greenrobot.event.EventBus;

import gr.selvoro.citrongo.enterprise.client.basic.core.application.model.UserInfo;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.regional.DateTimeFormatter;
import gr.selvoro.citrongo.enterprise.client.basic.core.events.BasicBusEvent;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.SecurityProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.gcm.ServerNotifications;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStorage;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.FileLogTree;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.FileProviderHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.NativeApplicationHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.reflect.ExternalLibraryLinker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

/**
 * All state is static, so any component can reach it without a reference to the Application
 * object. Most flag groups have their own lock object, so one group never waits on another.
 */
public class GlobalApplicationContext extends MultiDexApplication {

    /**
     * Stored under "tokenIsIncomplete" in AppData and reloaded by resetFlags; guarded by
     * _tokenIsIncompleteLock.
     */
    private static boolean _tokenIsIncomplete;
    private static Object _tokenIsIncompleteLock = new Object();
    /**
     * Assigned at the start of onCreate. Every preference access in this class passes it, so a
     * static call made before onCreate would pass null.
     */
    private static Context _applicationContext;
    /**
     * The top of the stack is the most recently added activity. resetFlags creates the stack, so
     * it is null until then and the stack methods would throw NullPointerException.
     */
    private static Stack<Activity> _activityStack;
    private static Object _activityStackLock = new Object();
    /**
     * Maps each connection to the activity that bound it, because the unbind has to go through
     * that same activity.
     */
    private static HashMap<ServiceConnection, Activity> _pushServiceBindings;
    /**
     * Shares its keys with _pushServiceBindings. TRUE means bound and not yet unbound by
     * unbindAllPushServiceActiveBindings; FALSE entries stay after an unbind.
     */
    private static HashMap<ServiceConnection, Boolean> _pushServiceBindingsState;
    private static Object _pushServiceBindingsLock = new Object();
    private static boolean _reEnterPasswordDialogLockIsVisible;
    /**
     * Each dialog Activity field is kept so that dismissAllDialogActivities can finish that
     * activity. Its setter takes the same lock as the matching visibility flag.
     */
    private static Activity _reEnterPasswordDialogActivityInstance;
    private static Object _reEnterPasswordDialogLock = new Object();
    private static Activity _tokenDialogActivityInstance;
    private static boolean _tokenDialogIsVisible;
    private static Object _tokenDialogLock = new Object();
    private static boolean _enterCertificatePinDialogIsVisible;
    private static Activity _enterCertificatePinDialogActivityInstance;
    private static Object _enterCertificatePinDialogLock = new Object();
    private static boolean _changePasswordDialogIsVisible;
    private static Activity _changePaswordDialogActivityInstance;
    private static Object _changePaswordDialogLock = new Object();
    private static Object _changePassphraseDialogLock = new Object();
    private static boolean _changePassphraseDialogIsVisible;
    private static Activity _changePassphraseDialogActivityInstance;
    /**
     * Mirrors the "httpconnectionsblocked" preference. Both block and unblock write the preference
     * before releasing the lock.
     */
    private static boolean _httpConnectionsBlocked;
    private static Object _httpConnectionsBlockedLock = new Object();
    /**
     * Mirrors "applicationlastruntimestamp" and reads as 0 when nothing has been stored yet.
     */
    private static long _applicationLastRunTimeStamp;
    private static Object _applicationLastRunTimeStampLock = new Object();
    private static boolean _passwordIsWrong;
    private static Object _passwordIsWrongLock = new Object();
    private static boolean _changePasswordIsIncomplete;
    private static Object _changePasswordIsIncompleteLock = new Object();
    private static boolean _changePassphraseIsIncomplete;
    private static Object _changePassphraseIsIncompleteLock = new Object();
    private static boolean _unlockApplicationDialogLockIsVisible;
    private static Activity _unlockApplicationDialogActivityInstance;
    private static Object _unlockApplicationDialogLock = new Object();
    /**
     * Memory only: resetFlags clears it rather than reloading it.
     */
    private static boolean _screenIsLocked;
    private static Object _screenIsLockedLock = new Object();
    /**
     * A read-once flag that applicationWasJustUnlocked consumes. Unlike most flags here it has no
     * lock.
     */
    private static boolean _unlockedScreenJustClosed;
    /**
     * Replaced through setUinfo, which also notifies subscribers. resetFlags sets it back to null.
     */
    private static UserInfo uinfo = null;
    /**
     * Written by activityResumed and activityPaused without a lock, so it reflects only the most
     * recent of those calls.
     */
    private static boolean activityVisible;
    private static boolean _comingBackFromActiveSync;

    /**
     * The order matters: the context must be stored before resetFlags, because resetFlags reads
     * AppData through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        _applicationContext = getApplicationContext();

        // Network monitoring is switched off before the Mint session starts.
        Mint.disableNetworkMonitoring();

        // The API key and both extra-data values are attached to the session. "DEBUG" is always
        // the literal "false", whatever CompilationConfiguration.isDebugBuild() returns.
        Mint.initAndStartSession(this, getString(R.string.mint_express_api_key));
        Mint.addExtraData("APP", getPackageName());
        Mint.addExtraData("DEBUG", String.valueOf(false));

        // Exactly one console tree is planted. HollowTree discards everything, so on such builds
        // Timber calls reach only the file tree planted further down, if there is one.
        if (CompilationConfiguration.isLoggingEnabled()) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new Timber.HollowTree());
        }

        // Rebuilds the activity stack and binding maps and reloads the persisted flags. No static
        // accessor that touches those collections works before this call.
        resetFlags();

        // High level initialization
        FileProviderHelper.clearSharedChache();
        CompilationConfiguration.init();
        ExternalLibraryLinker.getInstance();

        // initialize core to setup static resources
        CompilationConfiguration.getInstance();

        // initialize LibImageLoader
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .build();

        // The options above become the default for every display call that passes no options of
        // its own: memory and disk caching, and the view is cleared before each load.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();

        // Universal Image Loader must be initialised once before any image is loaded; using it
        // earlier throws IllegalStateException.
        ImageLoader.getInstance().init(config);

        // File logging needs mounted external storage. If storage is missing or read-only, nothing
        // is planted and no error is raised.
        if (CompilationConfiguration.isFileLoggingEnabled()) {
            String storageState = Environment.getExternalStorageState();
            if (TextUtils.equals(storageState, Environment.MEDIA_MOUNTED)) {
                File dir = Environment.getExternalStorageDirectory();
                // The configured path is taken relative to the root of external storage, not as an
                // absolute path.
                String path = CompilationConfiguration.getLogFilePath();
                File logFile = new File(dir, path);
                Timber.plant(new FileLogTree(logFile));
                // Captures the handler installed before this point, so the new one can log the
                // crash and then hand it on.
                final Thread.UncaughtExceptionHandler previousHandler =
                        Thread.getDefaultUncaughtExceptionHandler();
                // Delegating keeps the earlier crash behaviour, which on Android normally ends the
                // process. Without it, an uncaught exception would be logged and then silently
                // swallowed.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable ex) {
                        // Goes to every planted tree, including the FileLogTree, so the stack
                        // trace is on disk before the previous handler runs.
                        Timber.e(ex, "UNCAUGHT EXCEPTION");
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(thread, ex);
                        }
                    }
                });
            }
        }

        // Any Parse failure is only logged at debug level; startup continues without push
        // registration.
        try {
            // Parse notifications service.
            Parse.initialize(this, getString(R.string.parse_application_id),
                    getString(R.string.parse_client_key));

            // Verbose Parse logging on debug builds. On other builds the level Integer.MAX_VALUE
            // is above every Parse level, so Parse logs nothing.
            Parse.setLogLevel(CompilationConfiguration.isDebugBuild() ?
                    Parse.LOG_LEVEL_VERBOSE : Integer.MAX_VALUE);

            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // Copies the installation id into the "registrationId" field of the installation
            // record. The record is then saved asynchronously, so errors from saving do not reach
            // this catch.
            installation.put("registrationId", installation.getInstallationId());
            installation.saveInBackground();

            ParsePush.subscribeInBackground("");
        } catch (Exception e) {
            Timber.d(e, "Could not initialize Parse.");
        }

        ServerNotifications.getInstance(this).register(this);
        // The job queue delivers the queued events (logs, settings status) once it runs.
        gr.selvoro.citrongo.enterprise.client.basic.core.queue.JobQueueService.start(this);
        // From API 24 CONNECTIVITY_ACTION reaches only receivers registered at run time.
        registerReceiver(new gr.selvoro.citrongo.enterprise.client.basic.networking.NetworkStateReceiver(),
                new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // Passes through every planted tree; on a build with only HollowTree and no file tree it
        // is dropped.
        Timber.d("App is in DEBUG mode.");

        // Load security providers.
        SecurityProvider.getInstance();
        // Runs after SecurityProvider.getInstance() above, because initialiseFipsSupport calls
        // enableFips on that instance.
        this.initialiseFipsSupport();

    }

    /**
     * Reads one preference (default false) and applies it to DBStorage and to SecurityProvider,
     * each only where that component reports FIPS support. It is protected, so a subclass can
     * replace the policy.
     */
    protected void initialiseFipsSupport() {
        SharedPreferences sharedPrefs = DataToolProvider
                .getSharedPreferences(_applicationContext,
                        "AppData",
                        Context.MODE_PRIVATE);

        boolean isFipsEnabled = sharedPrefs
                .getBoolean("settings_pref_debug_control_fips_mode", false);
        // Uses android.util.Log at error level, not Timber, so the support status is printed even
        // when Timber logging is disabled.
        Log.e("WORKSPACE", "--DBStorage->FIPS Supported -> " + DBStorage.getInstance().isFipsSupported());
        if( DBStorage.getInstance().isFipsSupported() ) {
            DBStorage.getInstance().enableFips(isFipsEnabled);
            Timber.d(isFipsEnabled ? "DBStorage FIPS mode enabled." : "DBStorage FIPS mode disabled.");
        } else {
            Timber.d("DBStorage does not support FIPS mode.");
        }

        Log.e("WORKSPACE", "--SecurityProvider->FIPS Supported -> " + SecurityProvider.getInstance().isFipsSupported());
        if( SecurityProvider.getInstance().isFipsSupported() ) {
            // The result is only logged; startup goes on even if enabling FIPS fails.
            boolean success =
                    SecurityProvider.getInstance().enableFips(isFipsEnabled);
            Timber.d("Result of enable Security Provider FIPS: %s was: %s",
                    isFipsEnabled,
                    success);
        } else {
            Timber.d("Security Provider does not support FIPS mode.");
        }
    }

    public static UserInfo getUinfo() {
        return uinfo;
    }

    /**
     * Stores the user info and then posts a sticky event tagged "AppZoneUserInfoActivity" with
     * action "update". Because the event is sticky, a subscriber that registers later still
     * receives the latest one.
     */
    public static void setUinfo(UserInfo uinfo) {

        GlobalApplicationContext.uinfo = uinfo;
        Bundle curBundle = new Bundle();
        curBundle.putString("action", "update");
        EventBus.getDefault().postSticky(
                new BasicBusEvent.Builder()
                        .setTag("AppZoneUserInfoActivity")
                        .setArgs(curBundle)
                        .build());
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Called from activity lifecycle callbacks. With no counter, one pause after another
     * activity's resume reports the app as not visible.
     */
    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getGlobalApplicationContext() {
        return _applicationContext;
    }

    // activity stack
    public static Activity getCurrentActivity() {
        // Returns the top of the stack without removing it, or null when the stack is empty.
        synchronized (_activityStackLock) {
            Activity activity = null;
            if (!_activityStack.empty()) { // pick the top one
                activity = _activityStack.peek();
            }
            return activity;
        }
    }

    /**
     * Pushes only when the activity is not already on top, so repeated resumes do not stack it
     * twice. The same activity can still appear at several places: adding A, B, A gives [A, B, A],
     * and adding A again changes nothing.
     */
    public static void addCurrentActivityToStack(Activity currentActivity) {
        synchronized (_activityStackLock) {
            if (_activityStack.empty()) {
                _activityStack.push(currentActivity);
            } else {
                if (_activityStack.peek() != currentActivity) {
                    _activityStack.push(currentActivity);
                }
            }
        }
    }

    /**
     * If the activity is on top it is popped. Otherwise only its last occurrence is removed: [A,
     * B, A, C] minus A gives [A, B, C]. An activity not on the stack is ignored.
     */
    public static void removeCurrentActivityFromStack(Activity currentActivity) {
        synchronized (_activityStackLock) {
            if (!_activityStack.empty()) {
                if (_activityStack.peek() == currentActivity) {
                    _activityStack.pop();
                } else {
                    if (_activityStack.contains(currentActivity)) {
                        int positionOfACtivityInstance = _activityStack.lastIndexOf(currentActivity);
                        if (positionOfACtivityInstance != -1) {
                            _activityStack.remove(positionOfACtivityInstance);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each dialog's flag and instance share one lock, but reading the flag never looks at the
     * instance. Callers must keep the two in step themselves.
     */
    public static boolean isReEnterPasswordDialogVisible() {
        synchronized (_reEnterPasswordDialogLock) {
            return _reEnterPasswordDialogLockIsVisible;
        }
    }

    public static void setReEnterPasswordDialogIsVisible(boolean isVisible) {
        synchronized (_reEnterPasswordDialogLock) {
            _reEnterPasswordDialogLockIsVisible = isVisible;
        }
    }

    public static void setReEnterPasswordDialogInstance(Activity activityInstance) {
        synchronized (_reEnterPasswordDialogLock) {
            _reEnterPasswordDialogActivityInstance = activityInstance;
        }
    }

    /**
     * Guarded by the certificate-PIN dialog lock, the same lock setCertificateDialogInstance uses.
     */
    public static boolean isDisplayCertificateDialogVisible() {
        synchronized (_enterCertificatePinDialogLock) {
            return _enterCertificatePinDialogIsVisible;
        }
    }

    public static void setDisplayCertificateDialogIsVisible(boolean isVisible) {
        synchronized (_enterCertificatePinDialogLock) {
            _enterCertificatePinDialogIsVisible = isVisible;
        }
    }

    public static void setCertificateDialogInstance(Activity activityInstance) {
        synchronized (_enterCertificatePinDialogLock) {
            _enterCertificatePinDialogActivityInstance = activityInstance;
        }
    }

    public static boolean isChangePasswordDialogVisible() {
        synchronized (_changePaswordDialogLock) {
            return _changePasswordDialogIsVisible;
        }
    }

    public static boolean isTokenDialogVisible() {
        synchronized (_tokenDialogLock) {
            return _tokenDialogIsVisible;
        }
    }

    /**
     * Called by the token dialog itself; resetFlags sets it back to false at startup.
     */
    public static void setTokenDialogVisible(boolean isVisible) {
        synchronized (_tokenDialogLock) {
            _tokenDialogIsVisible = isVisible;
        }
    }


    public static void setChangePasswordDialogIsVisible(boolean isVisible) {
        synchronized (_changePaswordDialogLock) {
            _changePasswordDialogIsVisible = isVisible;
        }
    }

    public static void setChangePasswordDialogInstance(Activity activityInstance) {
        synchronized (_changePaswordDialogLock) {
            _changePaswordDialogActivityInstance = activityInstance;
        }
    }

    public static void setTokenDialogInstance(Activity activityInstance) {
        synchronized (_tokenDialogLock) {
            _tokenDialogActivityInstance = activityInstance;
        }
    }

    public static boolean isChangePassphraseDialogVisible() {
        synchronized (_changePassphraseDialogLock) {
            return _changePassphraseDialogIsVisible;
        }
    }

    public static void setChangePassphraseDialogIsVisible(boolean isVisible) {
        synchronized (_changePassphraseDialogLock) {
            _changePassphraseDialogIsVisible = isVisible;
        }
    }

    public static void setChangePassphraseDialogInstance(Activity activityInstance) {
        synchronized (_changePassphraseDialogLock) {
            _changePassphraseDialogActivityInstance = activityInstance;
        }
    }

    // Push Service Bindings
    public static void addPushServiceBinding(ServiceConnection serviceConnection, Activity context) {
        // Adding a connection that is already present overwrites its activity and marks it active
        // again.
        synchronized (_pushServiceBindingsLock) {
            _pushServiceBindingsState.put(serviceConnection, true);
            _pushServiceBindings.put(serviceConnection, context);
        }
    }

    /**
     * Drops the connection and its activity, so unbindAllPushServiceActiveBindings will not
     * unbind it again and the registry keeps no reference to the activity.
     */
    public static void removePushServiceBinding(ServiceConnection serviceConnection) {
        // Both maps lose the entry under one lock, so no unbind pass can see a half-removed
        // connection.
        synchronized (_pushServiceBindingsLock) {
            _pushServiceBindingsState.remove(serviceConnection);
            _pushServiceBindings.remove(serviceConnection);
        }
    }

    /**
     * Unbinds every connection still marked active, through the activity that bound it, and
     * removes it from the activity map. Its state entry stays behind as FALSE, so a second call
     * finds nothing to do.
     */
    public static void unbindAllPushServiceActiveBindings() {
        synchronized (_pushServiceBindingsLock) {
            ArrayList<ServiceConnection> bindingsToRemove = new ArrayList<ServiceConnection>();
            // Removing from the map while iterating its key set would throw
            // ConcurrentModificationException, so removals are collected first and applied after
            // the loop.
            Set<ServiceConnection> keys = _pushServiceBindings.keySet();
            for (ServiceConnection serviceConnection : keys) {
                // The reference comparison works: put(connection, true) autoboxes to the cached
                // Boolean.TRUE, and a missing entry returns null, which fails the test.
                if (_pushServiceBindingsState.get(serviceConnection) == Boolean.TRUE) {
                    try {
                        _pushServiceBindings.get(serviceConnection).unbindService(serviceConnection);
                    } catch (Exception e) {
                        e.getMessage();
                    }
                    // The connection is queued for removal even if the unbind threw, so a failed
                    // unbind is not retried later.
                    bindingsToRemove.add(serviceConnection);
                    _pushServiceBindingsState.put(serviceConnection, false);
                }
            }
            // remove bindings
            for (ServiceConnection serviceConnection : bindingsToRemove) {
                _pushServiceBindings.remove(serviceConnection);
            }
            bindingsToRemove.clear();
        }
    }

    /**
     * Sets the flag in memory and writes it synchronously with commit() while holding the lock, so
     * resetFlags restores it after a restart.
     */
    public static void blockHTTPConnections() {
        synchronized (_httpConnectionsBlockedLock) {
            _httpConnectionsBlocked = true;
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    _applicationContext,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("httpconnectionsblocked", _httpConnectionsBlocked);
            preferencesEditor.commit();
        }
    }

    /**
     * Mirrors blockHTTPConnections, writing false to the same key.
     */
    public static void unblockHTTPConnections() {
        synchronized (_httpConnectionsBlockedLock) {
            _httpConnectionsBlocked = false;
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    _applicationContext,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("httpconnectionsblocked", _httpConnectionsBlocked);
            preferencesEditor.commit();
        }
    }

    public static boolean isHTTPConnectionsBlocked() {
        synchronized (_httpConnectionsBlockedLock) {
            return _httpConnectionsBlocked;
        }
    }

    /**
     * Replaces the activity stack and both binding maps with empty ones; activities and bindings
     * held before are neither finished nor unbound. It clears the dialog and screen flags and
     * reloads the persisted flags from AppData, with defaults false and 0, then resets the
     * security policy manager. It needs _applicationContext to be set first.
     */
    public static void resetFlags() {
        _activityStack = new Stack<Activity>();
        _pushServiceBindings = new HashMap<ServiceConnection, Activity>();
        _pushServiceBindingsState = new HashMap<ServiceConnection, Boolean>();
        _reEnterPasswordDialogLockIsVisible = false;
        _enterCertificatePinDialogIsVisible = false;
        _changePasswordDialogIsVisible = false;
        _tokenDialogIsVisible = false;
        _changePassphraseDialogIsVisible = false;
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(_applicationContext,
                "AppData",
                Context.MODE_PRIVATE);
        _httpConnectionsBlocked = appPreferences.getBoolean("httpconnectionsblocked", false);
        _passwordIsWrong = appPreferences.getBoolean("passwordiswrong", false);
        _applicationLastRunTimeStamp = appPreferences.getLong("applicationlastruntimestamp", 0);
        _changePasswordIsIncomplete = appPreferences.getBoolean("changePasswordIsIncomplete", false);
        _changePassphraseIsIncomplete = appPreferences.getBoolean("changePassphraseIsIncomplete", false);
        _tokenIsIncomplete = appPreferences.getBoolean("tokenIsIncomplete", false);
        _unlockApplicationDialogLockIsVisible = false;
        _screenIsLocked = false;
        _unlockedScreenJustClosed = false;
        uinfo = null;
        // Goes through the setters so that these two fields are changed under
        // _reEnterPasswordDialogLock.
        setReEnterPasswordDialogInstance(null);
        setReEnterPasswordDialogIsVisible(false);
        SecurityPolicyManager.resetSecurityPolicyManager();
    }

    /**
     * The state is stored inverted as "wrong", under "passwordiswrong". A fresh install with no
     * stored key therefore reads as a correct password.
     */
    public static void setPasswordIsWrong() {
        synchronized (_passwordIsWrongLock) {
            _passwordIsWrong = true;
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    _applicationContext,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("passwordiswrong", _passwordIsWrong);
            preferencesEditor.commit();
        }
    }

    public static void setPasswordIsOk() {
        synchronized (_passwordIsWrongLock) {
            _passwordIsWrong = false;
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    _applicationContext,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("passwordiswrong", _passwordIsWrong);
            preferencesEditor.commit();
        }
    }

    /**
     * Returns the negation of the stored flag.
     */
    public static boolean isPasswordOk() {
        synchronized (_passwordIsWrongLock) {
            return !_passwordIsWrong;
        }
    }

    /**
     * Marks a password change as started but not finished. It is persisted, so after a restart
     * isChangePasswordComplete still returns false until setChangePasswordIsComplete is called.
     */
    public static void setChangePasswordIsIncomplete() {
        synchronized (_changePasswordIsIncompleteLock) {
            _changePasswordIsIncomplete = true;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("changePasswordIsIncomplete", _changePasswordIsIncomplete);
            preferencesEditor.commit();
        }
    }

    public static void setChangePasswordIsComplete() {
        synchronized (_changePasswordIsIncompleteLock) {
            _changePasswordIsIncomplete = false;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("changePasswordIsIncomplete", _changePasswordIsIncomplete);
            preferencesEditor.commit();
        }
    }

    /**
     * Persisted under "tokenIsIncomplete", so an unfinished token step survives a restart.
     */
    public static void setTokenIsIncomplete() {
        synchronized (_tokenIsIncompleteLock) {
            _tokenIsIncomplete = true;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("tokenIsIncomplete", _tokenIsIncomplete);
            preferencesEditor.commit();
        }
    }

    public static void setTokenIsComplete() {
        synchronized (_tokenIsIncompleteLock) {
            _tokenIsIncomplete = false;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("tokenIsIncomplete", _tokenIsIncomplete);
            preferencesEditor.commit();
        }
    }

    public static boolean isTokenIncomplete() {
        synchronized (_tokenIsIncompleteLock) {
            return _tokenIsIncomplete;
        }
    }

    /**
     * Inverted view of _changePasswordIsIncomplete: true when no change is pending.
     */
    public static boolean isChangePasswordComplete() {
        synchronized (_changePasswordIsIncompleteLock) {
            return !_changePasswordIsIncomplete;
        }
    }

    /**
     * Same pattern as the password change, persisted under "changePassphraseIsIncomplete".
     */
    public static void setChangePassphraseIsIncomplete() {
        synchronized (_changePassphraseIsIncompleteLock) {
            _changePassphraseIsIncomplete = true;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("changePassphraseIsIncomplete", _changePassphraseIsIncomplete);
            preferencesEditor.commit();
        }
    }

    public static void setChangePassphraseIsComplete() {
        synchronized (_changePassphraseIsIncompleteLock) {
            _changePassphraseIsIncomplete = false;
            SharedPreferences appPreferences = DataToolProvider
                    .getSharedPreferences(_applicationContext, "AppData", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putBoolean("changePassphraseIsIncomplete", _changePassphraseIsIncomplete);
            preferencesEditor.commit();
        }
    }

    public static boolean isChangePassphraseComplete() {
        synchronized (_changePassphraseIsIncompleteLock) {
            return !_changePassphraseIsIncomplete;
        }
    }

    public static void setUnlockApplicationDialogIsVisible(boolean isVisible) {
        synchronized (_unlockApplicationDialogLock) {
            _unlockApplicationDialogLockIsVisible = isVisible;
        }
    }

    public static void setUnlockApplicationDialogInstance(Activity activityInstance) {
        synchronized (_unlockApplicationDialogLock) {
            _unlockApplicationDialogActivityInstance = activityInstance;
        }
    }

    public static boolean isUnlockApplicationDialogVisible() {
        synchronized (_unlockApplicationDialogLock) {
            return _unlockApplicationDialogLockIsVisible;
        }
    }

    /**
     * Not persisted: resetFlags sets it back to false on every start.
     */
    public static void setScreenIsLocked(boolean isLocked) {
        synchronized (_screenIsLockedLock) {
            _screenIsLocked = isLocked;
        }
    }

    public static boolean isScreenIsLocked() {
        synchronized (_screenIsLockedLock) {
            return _screenIsLocked;
        }
    }

    /**
     * Arms the one-shot flag that applicationWasJustUnlocked reads.
     */
    public static void unlockScreenJustClosed() {
        _unlockedScreenJustClosed = true;
    }

    /**
     * Returns the flag and clears it. After unlockScreenJustClosed, the first call returns true
     * and every later call returns false until it is armed again.
     */
    public static boolean applicationWasJustUnlocked() {
        boolean applicationWasJustUnlocked = _unlockedScreenJustClosed;
        _unlockedScreenJustClosed = false;
        return applicationWasJustUnlocked;
    }

    /**
     * Finishes each of the six dialog activities still referenced and drops the reference, so a
     * second call does nothing. It takes no locks and leaves the visibility flags unchanged.
     */
    public static void dismissAllDialogActivities() {
        if (_enterCertificatePinDialogActivityInstance != null) {
            _enterCertificatePinDialogActivityInstance.finish();
            _enterCertificatePinDialogActivityInstance = null;
        }

        if (_reEnterPasswordDialogActivityInstance != null) {
            _reEnterPasswordDialogActivityInstance.finish();
            _reEnterPasswordDialogActivityInstance = null;
        }

        if (_unlockApplicationDialogActivityInstance != null) {
            _unlockApplicationDialogActivityInstance.finish();
            _unlockApplicationDialogActivityInstance = null;
        }

        if (_changePaswordDialogActivityInstance != null) {
            _changePaswordDialogActivityInstance.finish();
            _changePaswordDialogActivityInstance = null;
        }

        if (_changePassphraseDialogActivityInstance != null) {
            _changePassphraseDialogActivityInstance.finish();
            _changePassphraseDialogActivityInstance = null;
        }

        if (_tokenDialogActivityInstance != null) {
            _tokenDialogActivityInstance.finish();
            _tokenDialogActivityInstance = null;
        }

    }

    /**
     * Finishes and pops activities from the top down until only the bottom one is left. [A, B, C]
     * finishes C, then B, and leaves [A]. An empty or single-entry stack is left as it is.
     */
    public static void closeAllActivities() {
        synchronized (_activityStackLock) {
            if (!_activityStack.empty()) {
                if (_activityStack.size() > 1) {
                    while (_activityStack.size() > 1) {
                        _activityStack.peek().finish();
                        _activityStack.pop();
                    }
                }
            }
        }
    }

    public static long getApplicationLastRunTimestamp() {
        synchronized (_applicationLastRunTimeStampLock) {
            return _applicationLastRunTimeStamp;
        }
    }

    /**
     * Updates memory and AppData together under one lock. The value is stored as given; no unit is
     * enforced here.
     */
    public static void setApplicationLastRunTimestamp(long timestamp) {
        synchronized (_applicationLastRunTimeStampLock) {
            _applicationLastRunTimeStamp = timestamp;
            SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                    _applicationContext,
                    "AppData",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = appPreferences.edit();
            preferencesEditor.putLong("applicationlastruntimestamp", timestamp);
            preferencesEditor.commit();
        }
    }

    /**
     * The appId itself is the preference key in AppData, so it shares one key space with the flags
     * stored above.
     */
    public static void setAppLanguage(String appId, String languageCode) {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                _applicationContext, "AppData", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = appPreferences.edit();
        preferencesEditor.putString(appId, languageCode);
        preferencesEditor.commit();
    }

    /**
     * Returns "" when no language has been stored for this appId.
     */
    public static String getLanguage(String appId) {
        SharedPreferences appPreferences = DataToolProvider.getSharedPreferences(
                _applicationContext, "AppData", Context.MODE_PRIVATE);
        return appPreferences.getString(appId, "");
    }

    /**
     * Parses go.settings.js as one JSON object and appends the string value of every "golib" key;
     * the file normally holds one. A missing file or a read error is printed, and whatever was
     * collected so far is returned, possibly "".
     */
    public static String getGOApiVersion() {
        String goApiVersion = "";
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(FileSystemLocations
                    .getApplicationResourcesDirAbsolutePath() + "/js/go.settings.js"));
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("golib")) {
                    // nextString also accepts a number. A boolean, object or array here throws
                    // IllegalStateException, which the IOException handlers below do not catch.
                    goApiVersion = goApiVersion + reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the reader on the paths where an exception skipped the close above.
            IOUtils.closeQuietly(reader);
        }
        return goApiVersion;
    }

    /**
     * Same parsing as getGOApiVersion, but collects the "gojs" value.
     */
    public static String getGOJSVersion() {
        String goApiVersion = "";
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(FileSystemLocations
                    .getApplicationResourcesDirAbsolutePath() + "/js/go.settings.js"));
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("gojs")) {
                    goApiVersion = goApiVersion + reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return goApiVersion;
    }

    /**
     * Same parsing again, collecting the raw "released" value without formatting it.
     */
    public static String getGOReleasedDate() {
        String goApiVersion = "";
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(FileSystemLocations
                    .getApplicationResourcesDirAbsolutePath() + "/js/go.settings.js"));
            reader.beginObject();
            while (reader.hasNext()) {
                if (reader.nextName().equals("released")) {
                    goApiVersion = goApiVersion + reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return goApiVersion;
    }

    /**
     * Builds a multi-line text in the file's key order, with "\n" before each line, so the result
     * begins with a newline. For {"golib":"x","gojs":"y"} it returns "\nLibrary version:
     * x\nComponents version: y".
     */
    public static String getJavascriptVersion() {
        String javascriptVersion = "";
        JsonReader reader = null;
        try {
            reader = new JsonReader(new FileReader(FileSystemLocations
                    .getApplicationResourcesDirAbsolutePath() + "/js/go.settings.js"));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("golib")) {
                    javascriptVersion = javascriptVersion + "\nLibrary version: " +
                            reader.nextString();
                } else if (name.equals("gojs")) {
                    javascriptVersion = javascriptVersion + "\nComponents version: " +
                            reader.nextString();
                } else if (name.equals("released")) {
                    // The value is read as seconds and multiplied by 1000 for formatDateTime. "10"
                    // becomes 10000. If it does not parse or format, the raw string is shown
                    // instead.
                    String engineDate = reader.nextString();
                    try {
                        DateTimeFormatter dtf = DateTimeFormatter.getInstance();
                        engineDate = dtf.formatDateTime(Long.parseLong(engineDate) * 1000, 4);
                    } catch (Exception e) {
                        if (CompilationConfiguration.isDebugBuild()) {
                            e.printStackTrace();
                        }
                    }
                    javascriptVersion = javascriptVersion + "\nEngine date: " + engineDate;
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(reader);
        }
        return javascriptVersion;
    }

    public static boolean hasLocalEmail() {
        return NativeApplicationHelper.get(
                getGlobalApplicationContext()).hasNativeEmail();
    }

    /**
     * Asks the VM execution context whether a fixed table exists in a fixed database, and reports
     * that as the presence of contacts.
     */
    public static boolean hasContacts() {
        return VirtualMachine.getVMExecutionContext().tableExists
                ("DBCgo", "D0_11499_DB61");
    }

    /**
     * Only starts made through the Application object pass through here and increment the rating
     * counter. An Activity calling its own startActivity does not.
     */
    @Override
    public void startActivity(Intent intent) {
        RatingHelper.get(getGlobalApplicationContext()).increment();
        super.startActivity(intent);
    }


    /**
     * Set when an ActiveSync activity started by this app delivers its result.
     */
    public static void setComingBackFromActiveSync(boolean comingBackFromActiveSync) {
        // Plain static field with no lock. resetFlags does not clear it, so it keeps its value
        // until it is set again.
        _comingBackFromActiveSync = comingBackFromActiveSync;
    }

    public static boolean isComingBackFromActiveSync() {
        return _comingBackFromActiveSync;
    }
}
