/*
 * Holds the client's build-time switches and the options from the packaged XML configuration, and
 * answers feature and logging questions for the rest of the app. Most settings are static final
 * constants kept in pairs, a "ReleaseModeValue" field and a working field, and each getter reads
 * whichever member of the pair it names. The single instance comes from init() or lazily from
 * getInstance(). Its constructor parses the raw XML into a key/value map, then sets several
 * non-final static flags to true and clears GPS tracking for standalone clients. Static getters
 * that read those flags, or that go through getInstance(), depend on that construction having run.
 */
package gr.selvoro.citrongo.enterprise.client.basic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.core.system.utilities.RawResourcesReader;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DebugUtils;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class CompilationConfiguration {
	
	/**
	 * Compile-time false, so isDebugBuild() and every getter that ANDs with it returns false,
	 * whatever the other operand is.
	 */
	private static final boolean _isDebugBuild = false;
	
	/**
	 * Master value that the push, push-processing, SQL, data-set and web-service working flags
	 * copy, so all five start as true.
	 */
	private static final boolean _enableLogs = true;
	/**
	 * Release-mode partner of the master log switch; logging at run time is decided by
	 * isLoggingEnabled() from the debug settings, not by this field.
	 */
	private static final boolean _enableLogsReleaseModeValue = false;
	//default name to log for
	private static final String _dbLoggingFilter = "D0_11499_DB1";
	/**
	 * Gates isDbFilterActive(), so while false the dump getters below return false and -1 even
	 * when logging is on.
	 */
	private static final boolean _enableDbSQLLoggingFilter = false;
	private static final String _onlineMethodLoggingFilter = "D0_4545_DB27_24";
	/**
	 * Switch for the online-method filter; getOnlineMethodFilter() returns the filter string
	 * without checking this flag.
	 */
	private static final boolean _enableOnlineMethodLoggingFilter = false;
	private static final boolean _enableDumpOfFilteredTableReleaseModeValue = false;
	private static final boolean _enableDumpOfFilteredTable = false;
	/**
	 * Item limit returned by shouldDumpMaxDbTableItems() when the dump is active; -1 is also that
	 * method's value when it is not, so both paths currently give -1.
	 */
	private static final int     _maxDbItemsToDump = -1;
	
	//loggers
	private static final boolean _enableSensitiveDataLoggingReleaseModeValue = false;
	/**
	 * Read by isSensitiveDataLoggingEnabled() instead of its release-mode partner, so that method
	 * returns false whatever the debug settings say.
	 */
	private static final boolean _enableSensitiveDataLogging = false;
	
	private static final boolean _enablePushDataLoggingReleaseModeValue = false;
	/**
	 * Derived from _enableLogs at class initialisation, so it is true here; the matching logging
	 * getter reads the release-mode partner instead.
	 */
	private static final boolean _enablePushDataLogging = _enableLogs;
	
	private static final boolean _enablePushDataProcessingLoggingReleaseModeValue = false;
	private static final boolean _enablePushDataProcessingLogging = _enableLogs;
	
	private static final boolean _enableDbSQLLoggingReleaseModeValue = false;
	private static final boolean _enableDbSQLLogging = _enableLogs;
	
	private static final boolean _enableDataSetLoggingReleaseModeValue = false;
	/**
	 * Like the other _enableLogs copies, this is true, while isDataSetLoggingEnabled() reads the
	 * false release-mode partner.
	 */
	private static final boolean _enableDataSetLogging = _enableLogs;
	
	private static final boolean _enableWebServicesRequestsLoggingReleaseModeValue = false;
	private static final boolean _enableWebServicesRequestsLogging = _enableLogs;
	
	private static final boolean _enableAutoCommandConditionEvaluationLoggingReleaseModeValue = false;
	/**
	 * Read directly by isAutocommandEvaluationLoggingEnabled(), so that method stays false
	 * whatever the debug settings say.
	 */
	private static final boolean _enableAutoCommandConditionEvaluationLogging = false;

	private static final boolean _enableConditionEvaluationLoggingReleaseModeValue = false;
	private static final boolean _enableConditionEvaluationLogging = false;
	
	private static final boolean _encryptDataReleaseModeValue = true;
	/**
	 * Returned by dataEncryptionUsed(); both members of this pair are true.
	 */
	private static final boolean _encryptData = true;
	
	//dump IRIS to disk
	private static final boolean _dumpIRISOnDiskReleaseModeValue = false;
	/**
	 * ANDed with isDebugBuild() in shouldDumpIRISOnDisk(), so it has effect only in a debug build.
	 */
	private static final boolean _dumpIRISOnDisk = false;
	private static final boolean _dumpIRISOnPageCreationReleaseModeValue = false;
	private static final boolean _dumpIRISOnPageCreation = false;
	
	private static final boolean _performPageSwichingAfterPageLoadedReleaseModeValue = true;
	/**
	 * Copies its release-mode partner, so the page-switch behaviour is set by that one value
	 * (true).
	 */
	private static final boolean _performPageSwichingAfterPageLoaded = _performPageSwichingAfterPageLoadedReleaseModeValue;
	
	private static final boolean _showC2DNotificationsWhenInForegroundReleaseModeValue = true;
	private static final boolean _showC2DNotificationsWhenInForeground = _showC2DNotificationsWhenInForegroundReleaseModeValue;
	
	private static final boolean _escapeDBQueriesManuallyReleaseModeValue = false;
	private static final boolean _escapeDBQueriesManually = false;
	
	private static boolean _useEncryptedLocalStorageReleaseModeValue = true;
	/**
	 * Non-final: readCustomBuildProperties() sets both this and its partner to true while the
	 * instance is being built.
	 */
	private static boolean _useEncryptedLocalStorage = _useEncryptedLocalStorageReleaseModeValue;
	
	private static final boolean _fakeMyDeviceAsEmulatorReleaseModeValue = false;
	private static final boolean _fakeMyDeviceAsEmulator = _fakeMyDeviceAsEmulatorReleaseModeValue;
	
	private static final boolean _useFakeClientVersionReleaseModeValue = false;
	private static final boolean _useFakeClientVersion = _useFakeClientVersionReleaseModeValue;

	private static final String _fakeClientVersionReleaseModeValue = "";
	/**
	 * Working value that is not read by getFakeClientVersion(), which returns the empty
	 * release-mode string; shouldUseFakeClientVersion() is false here in any case.
	 */
	private static final String _fakeClientVersion = "GOEnterprise-Example-Android-1.4.0-en_US.apk";

	private static final boolean _clientUpdateIsImportantReleaseModeValue = false;
	private static final boolean _clientUpdateIsImportant = _clientUpdateIsImportantReleaseModeValue;
	
	private static final boolean _applicationCanRunOnRootedDevicesReleaseModeValue = true;
	/**
	 * Copies the release-mode value, so isAllowedToRunOnRootedDevices() returns true.
	 */
	private static final boolean _applicationCanRunOnRootedDevices = _applicationCanRunOnRootedDevicesReleaseModeValue;
	
	private static final boolean _IRISUpdateIsImportantReleaseModeValue = false;
	private static final boolean _IRISUpdateIsImportant = _IRISUpdateIsImportantReleaseModeValue;
	
	private static final boolean _downloadIRISUpdatesInBackgroundReleaseModeValue = false;
	private static final boolean _downloadIRISUpdatesInBackground = _downloadIRISUpdatesInBackgroundReleaseModeValue;
	
	private static final boolean _urlEscapeDataItemsOnRemoteFileCallsReleaseModeValue = true;
	private static final boolean _urlEscapeDataItemsOnRemoteFileCalls = _urlEscapeDataItemsOnRemoteFileCallsReleaseModeValue;
	
	//v2 configuration
	private static final boolean _supportsV2FeaturesReleaseModeValue = true;
	private static final boolean _supportsV2Features = _supportsV2FeaturesReleaseModeValue;

	private static final boolean _useSSLonV2RequestsReleaseModeValue = true;
	private static final boolean _useSSLonV2Requests = _useSSLonV2RequestsReleaseModeValue;
	
	private static final boolean _enableJSDebugModeOnV2ReleaseModeValue = false;
	/**
	 * True here, but isJSDebugModeEnabledOnV2() also requires isDebugBuild(), so the result is
	 * false.
	 */
	private static final boolean _enableJSDebugModeOnV2 = true;
	
	private static final boolean _useExtendedAccessProtectionOnV2ReleaseModeValue = true;
	private static final boolean _useExtendedAccessProtectionOnV2 = _useExtendedAccessProtectionOnV2ReleaseModeValue;
	
	/**
	 * The && short-circuits on the literal false, so isDebugBuild() is never called and this flag
	 * is a constant false.
	 */
	private static final boolean _useChromeDebugOnV2 = false && isDebugBuild();
	private static final boolean _useWeinreInDebugOnV2 = false && isDebugBuild();
	private static final boolean _useJSHyBuggerDebugOnV2 = false && isDebugBuild();
	/**
	 * Combined with an API-level check and _isDebugBuild in its getter, so it has no effect while
	 * _isDebugBuild is false.
	 */
	private static final boolean _useChromeForChromiumBasedWebViewOnV2 = true;
	
	private static final boolean _supportsSecurityPoliciesReleaseModeValue = true;
	private static final boolean _supportsSecurityPolicies = _supportsSecurityPoliciesReleaseModeValue;
	
	private static final boolean _supportsClientAuthenticationReleaseModeValue = true;
	private static final boolean _supportsClientAuthentication = _supportsClientAuthenticationReleaseModeValue;
	
	private static final boolean _supportsDifferentialConfiguration = true;
	
	// Barcode enabled value
	private static boolean _enableBarcodeScanningReleaseModeValue = false;
	/**
	 * Non-final pair: readCustomBuildProperties() sets both to true, so
	 * isBarcodeScanningIncluded() returns false before the instance exists and true after it.
	 */
	private static boolean _enableBarcodeScanning = _enableBarcodeScanningReleaseModeValue;
	
	/**
	 * Reads a static field declared further down; after class initialisation it is false unless
	 * some code assigns it.
	 */
	public static boolean createLocalEventsTaskNotesForSpeed()
	{
		return _createLocalEventsTaksNotesAndThenMakeMagicToRemoveThem;
	}
	
	private static boolean _supportsGPSLocationTrackingReleaseModeValue = true;
	/**
	 * Cleared together with its partner by the constructor when the XML marks the client as
	 * standalone; isLocationTrackingSupported() reads the partner.
	 */
	private static boolean _supportsGPSLocationTracking = _supportsGPSLocationTrackingReleaseModeValue;
	
	//set if activity locking is used
	private static final boolean _useActivityLockingReleaseModeValue = true;
	private static final boolean _useActivityLocking = _useActivityLockingReleaseModeValue;
	
	// SmartOffice viewer feature switches
	private static final boolean _smartOfficeEnablePrintReleaseModeValue = false;
	/**
	 * Boolean switches are turned into 1/0 ints for the viewer getters below; print is false here,
	 * so 0, and email is true, so 1.
	 */
	private static final int     _smartOfficeEnablePrint = _smartOfficeEnablePrintReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableEmailReleaseModeValue = true;
	private static final int     _smartOfficeEnableEmail = _smartOfficeEnableEmailReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableEditingReleaseModeValue = true;
	private static final int     _smartOfficeEnableEditing = _smartOfficeEnableEditingReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableSaveReleaseModeValue = true;
	private static final int     _smartOfficeEnableSave = _smartOfficeEnableSaveReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableSaveAsReleaseModeValue = false;
	private static final int     _smartOfficeEnableSaveAs = _smartOfficeEnableSaveAsReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableUploadReleaseModeValue = false;
	private static final int     _smartOfficeEnableUpload = _smartOfficeEnableUploadReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableUploadAsReleaseModeValue = true;
	/**
	 * Upload-as is enabled, so smartOfficeViewerUploadAsEnabled() returns 1.
	 */
	private static final int     _smartOfficeEnableUploadAs= _smartOfficeEnableUploadAsReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnablePdfExportReleaseModeValue = true;
	private static final int     _smartOfficeEnablePdfExport = _smartOfficeEnablePdfExportReleaseModeValue ? 1 : 0;
	private static final boolean _smartOfficeEnableClipboardReleaseModeValue = false;
	private static final int     _smartOfficeEnableClipboard = _smartOfficeEnableClipboardReleaseModeValue ? 1 : 0;
	
	private static final String _cloudDemoServerURLReleaseModeValue = "register.demo.example";
	/**
	 * Default host for demo registration; getCloudServerDemoUrl() uses it only when the system
	 * property is not set.
	 */
	private static final String _cloudDemoServerURL = _cloudDemoServerURLReleaseModeValue;

	private static final String _cloudDemoServerDomainReleaseModeValue = ".demo.example";
	private static final String _cloudDemoServerDomain = _cloudDemoServerDomainReleaseModeValue;

	private static final boolean _cloudDemoAccountCreateUseOldLayoutReleaseModeValue = false;
	private static final boolean _cloudDemoAccountCreateUseOldLayout = _cloudDemoAccountCreateUseOldLayoutReleaseModeValue;
	
	private static final boolean _CalendarRemindersSupportedReleaseModeValue = true;
	private static final boolean _CalendarRemindersSupported = _CalendarRemindersSupportedReleaseModeValue;
	
	private static final boolean _autoRefreshCalendarRemindersOnReceivedDataReleaseModeValue = true;
	private static final boolean _autoRefreshCalendarRemindersOnReceivedData = _autoRefreshCalendarRemindersOnReceivedDataReleaseModeValue;
	
	private static final boolean _httpServerLogsEnabledReleaseModeValue = false;
	private static final boolean _httpServerLogsEnabled = _httpServerLogsEnabledReleaseModeValue;
	
	private static boolean _useSmartOfficeViewerReleaseModeValue = false;
	/**
	 * Non-final pair, set to true by readCustomBuildProperties(); shouldUseSmartOfficeViewer()
	 * reads the release-mode member and therefore depends on the instance having been built.
	 */
	private static boolean _useSmartOfficeViewer = _useSmartOfficeViewerReleaseModeValue;
	
	/**
	 * Constant false; the demo old-layout and HTTP-server-log getters AND with it, so both return
	 * false.
	 */
	private static final boolean _isSpecialEsteeLauderMonkey = false;

	/**
	 * Non-final but only read in the code here, so its getter returns true.
	 */
	private static boolean _useProductionGoAppZoneRetrieveServerURL = true;
	
	/**
	 * Modes for handling file-open requests; the current mode is held in a static field and starts
	 * as Relaxed.
	 */
	public enum FileOpenAbuseMode {
		None,
		Relaxed,
		UltraSecure;
	}
	
	private static FileOpenAbuseMode _fileOpenAbuseMode = FileOpenAbuseMode.Relaxed;
	
	public static boolean isDebugBuild()
	{
		return _isDebugBuild;
	}
	
	public static String getDbFilter()
	{
		return _dbLoggingFilter;
	}
	
	public static String getOnlineMethodFilter()
	{
		return _onlineMethodLoggingFilter;
	}
	
	public static boolean shouldDumpDbFilterTable()
	{
		// Needs both an active DB filter, which itself needs logging enabled, and the dump switch;
		// with either flag false this is false.
		return isDbFilterActive() && _enableDumpOfFilteredTable;
	}
	
	public static int shouldDumpMaxDbTableItems()
	{
		// && binds tighter than ?:, so this reads as (active && dump) ? max : -1; for example,
		// while the filter flag is false it returns -1.
		return isDbFilterActive() && _enableDumpOfFilteredTable ? _maxDbItemsToDump : -1;
	}
	
	public static boolean isLoggingEnabled()
	{
		// The debug settings need a Context, so before the global application context exists
		// (null) logging counts as off.
		Context applicationContext = GlobalApplicationContext.getGlobalApplicationContext();
		// Logging is on only when debug settings are enabled and their own logging option is on;
		// any other case yields false.
		if (applicationContext != null && DebugUtils.getInstance(applicationContext).areDebugSettingsEnabled())
		{
			return DebugUtils.getInstance(applicationContext).isLoggingEnabled();
		}
		return false;
	}

	public static boolean isLoggingOnPushDataEnabled()
	{
		// Every isLoggingOn... getter ANDs the run-time setting with a compile-time flag; this one
		// reads the release-mode value, which is false, so it returns false.
		return isLoggingEnabled() && _enablePushDataLoggingReleaseModeValue;
	}
	
	public static boolean isLoggingOnPushDataProcessingEnabled()
	{
		return isLoggingEnabled() && _enablePushDataProcessingLoggingReleaseModeValue;
	}
	
	public static boolean isLoggingOnDbEnabled()
	{
		return isLoggingEnabled() && _enableDbSQLLoggingReleaseModeValue;
	}
	
	public static boolean isDbFilterActive()
	{
		// Gate for the DB filter; shouldDumpDbFilterTable() and shouldDumpMaxDbTableItems() go
		// through it, so they also depend on isLoggingEnabled().
		return isLoggingEnabled() && _enableDbSQLLoggingFilter;
	}
	
	public static boolean isWebServicesRequestsLoggingEnabled()
	{
		return isLoggingEnabled() && _enableWebServicesRequestsLoggingReleaseModeValue;
	}
	
	public static boolean isSensitiveDataLoggingEnabled()
	{
		return isLoggingEnabled() && _enableSensitiveDataLogging;
	}

	public static boolean isDataSetLoggingEnabled()
	{
		return isLoggingEnabled() && _enableDataSetLoggingReleaseModeValue;
	}
	
	public static boolean isAutocommandEvaluationLoggingEnabled()
	{
		return isLoggingEnabled() && _enableAutoCommandConditionEvaluationLogging;
	}
	
	public static boolean isConditionEvaluationLoggingEnabled()
	{
		return isLoggingEnabled() && _enableConditionEvaluationLogging;
	}
	
	public static boolean shouldPerformSQLEscapingMyself()
	{
		return _escapeDBQueriesManually;
	}
	
	public static boolean dataEncryptionUsed()
	{
		return _encryptData;
	}
	
	public static boolean showC2DNotificationsWhenInForeground()
	{
		return _showC2DNotificationsWhenInForeground;
	}
	
	public static boolean isAllowedToRunOnRootedDevices()
	{
		return _applicationCanRunOnRootedDevices;
	}

	// restart the application when the server changes the crash analytics policy, so the new
	// policy applies from the next start
	private static final boolean _restartAppOnCrashAnalyticsPolicyUpdate = true;

	public static boolean restartAppOnCrashAnalyticsPolicyUpdate()
	{
		return _restartAppOnCrashAnalyticsPolicyUpdate;
	}
	
	public static boolean useEncryptedLocalStorage()
	{
		// Reads the release-mode member, which stays true both before and after
		// readCustomBuildProperties().
		return _useEncryptedLocalStorageReleaseModeValue;
	}

	public static boolean shouldFakeMyDeviceAsEmulator()
	{
		return _fakeMyDeviceAsEmulator;
	}
	
	public static boolean shouldUseFakeClientVersion()
	{
		return _useFakeClientVersion;
	}
	
	public static String getFakeClientVersion()
	{
		return _fakeClientVersionReleaseModeValue;
	}
	
	public static boolean isFakeClientVersionUpdateImportant()
	{
		return _clientUpdateIsImportant;
	}
	
	public static boolean isIRISUpdateImportant()
	{
		return _IRISUpdateIsImportant;
	}
	
	public static boolean shouldDownloadIRISUpdatesInBackground()
	{
		return _downloadIRISUpdatesInBackground;
	}
	
	public static boolean shouldURLEncodeDataOnRemoteFileRequestMethods()
	{
		return _urlEscapeDataItemsOnRemoteFileCalls;
	}
	
	public static boolean shouldDumpIRISOnDisk()
	{
		// Both the debug build check and the dump flag are false, so this is false; enabling it
		// needs both constants changed.
		return isDebugBuild() && _dumpIRISOnDisk;
	}
	
	public static boolean shouldDumpIRISOnPageCreation()
	{
		return isDebugBuild() && _dumpIRISOnPageCreation;
	}
	
	public static boolean isV2FeaturesSupported()
	{
		return _supportsV2Features;
	}
	
	public static boolean shouldUseSSLrequestsOnV2()
	{
		return _useSSLonV2Requests;
	}
	
	public static boolean isJSDebugModeEnabledOnV2()
	{
		return isDebugBuild() && _enableJSDebugModeOnV2;
	}
	
	public static boolean shouldUseExtendedAccessProtectionOnV2()
	{
		return _useExtendedAccessProtectionOnV2;
	}
	
	public static boolean shouldUseChromeDebugOnV2()
	{
		return _useChromeDebugOnV2;
	}
	
	public static boolean shouldUseWeinreDebugOnV2()
	{
		return _useWeinreInDebugOnV2;
	}
	
	public static boolean shouldUseJSHyBuggerDebugOnV2()
	{
		return _useJSHyBuggerDebugOnV2;
	}
	
	public static boolean shouldUseChromeForChromiumBasedWebViewOnV2()
	{
		// All three conditions must hold: API level 19 or above, a debug build and the switch;
		// with _isDebugBuild false it returns false on every device.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && _isDebugBuild && _useChromeForChromiumBasedWebViewOnV2;
	}
	
	// For Lollipop not all editing functionalities works correct in SmartOffice via iframe
	// Editing worsksheet is loaded whole instead just iframe
	public static boolean useWorkaroundForSmartOfficeInLollipop()
	{
		// Exact match, so only API level 21 gets this workaround; 22 and later do not.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
	}
	
	// Detects white label configuration
	public static boolean isSomeWhiteLabelApplication()
	{
		// getInstance() builds the instance on first use, so this call can trigger the raw XML
		// read; a missing key gives null and therefore false.
		String isWhitelabel = getInstance().getOptions().get(ATTR_IS_WHITELABEL);
		// Case-insensitive compare, but only the value "1" passes; "true" or "yes" count as not
		// white label.
		return isWhitelabel != null && isWhitelabel.equalsIgnoreCase("1");
	}
	
	public static boolean  shouldAutoRefreshCalendarReminders()
	{
		// Auto-refresh needs reminders to be supported at all, so clearing the support flag also
		// turns this off.
		return _CalendarRemindersSupported && _autoRefreshCalendarRemindersOnReceivedData;
	}

	public static boolean isCalendarRemindersSupported()
	{
		return _CalendarRemindersSupported;
	}
	
	public static boolean isBarcodeScanningIncluded()
	{
		// Reads the release-mode flag, which readCustomBuildProperties() switches from false to
		// true.
		return _enableBarcodeScanningReleaseModeValue;
	}
	
	public static boolean useActivityLocking()
	{
		return _useActivityLocking;
	}
	
	public static FileOpenAbuseMode getFilesopenAbuseMode()
	{
		return _fileOpenAbuseMode;
	}
	
	public static boolean shouldUseSmartOfficeViewer()
	{
		// Depends on construction order: false until an instance has been built, true afterwards.
		return _useSmartOfficeViewerReleaseModeValue;
	}
	
	public static int smartOfficeViewerPrintingEnabled()
	{
		return _smartOfficeEnablePrint;
	}
	
	public static int smartOfficeViewerEmailEnabled()
	{
		return _smartOfficeEnableEmail;
	}
	
	public static int smartOfficeViewerEditingEnabled()
	{
		return _smartOfficeEnableEditing;
	}
	
	public static int smartOfficeViewerSaveEnabled()
	{
		return _smartOfficeEnableSave;
	}
	
	public static int smartOfficeViewerSaveAsEnabled()
	{
		return _smartOfficeEnableSaveAs;
	}
	
	public static int smartOfficeViewerUploadEnabled()
	{
		return _smartOfficeEnableUpload;
	}
	
	public static int smartOfficeViewerUploadAsEnabled()
	{
		return _smartOfficeEnableUploadAs;
	}
	
	public static int smartOfficeViewerExportPDFEnabled()
	{
		return _smartOfficeEnablePdfExport;
	}
	
	public static int smartOfficeViewerClipboardEnabled()
	{
		return _smartOfficeEnableClipboard;
	}

	public static boolean isClientAuthenticationSupported()
	{
		return _supportsClientAuthentication;
	}

	public static boolean isLocationTrackingSupported() {
		// Reads the release-mode member, which the constructor clears for standalone clients.
		return _supportsGPSLocationTrackingReleaseModeValue;
	}
	
	public static boolean useProductionGoAppZoneRetrieveServerURL()
	{
		return _useProductionGoAppZoneRetrieveServerURL;
	}
	
	public static boolean isSecurityPolicySupported()
	{
		return _supportsSecurityPolicies;
	}
	
	/**
	 * Constant false, which keeps the two getters that AND with it at false.
	 */
	public static boolean isEsteeLaunderSpecialMonkey()
	{
		return _isSpecialEsteeLauderMonkey;
	}
	
	public static boolean isDifferentialConfigurationSupported()
	{
		return _supportsDifferentialConfiguration;
	}
	
	public static boolean isDebuggable(Context context) {
	    boolean debuggable = false;
	    try {
	        // GET_META_DATA is only a lookup flag here; the answer comes from the debuggable bit
	        // in ApplicationInfo.flags.
	        ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        // Bit test on FLAG_DEBUGGABLE; any exception in the lookup leaves the result false.
	        debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	    }
	    catch (Exception e) {
	    }
	    return debuggable;
	}

	//magic numbers to indicate that we do not have all the contacts in the address book
	private static final int MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_CONTACTS = 3000;
	/**
	 * Shared-folder and PC thresholds are both 1000, while contacts use 3000.
	 */
	private static final int MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_SHARED_FOLDERS = 1000;
	private static final int MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_PCS = 1000;


	public static int getContactsMagicNumber()
	{
		return MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_CONTACTS;
	}

	public static int getSharedPCsMagicNumber()
	{
		return MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_PCS;
	}
	
	public static int getSharedFoldersMagicNumber()
	{
		return MAGIC_NUMBER_TO_INDICATE_THAT_WE_DO_NOT_HAVE_ALL_THE_SHARED_FOLDERS;
	}
	
	/**
	 * Non-final static, so the getter near the top reflects any later assignment.
	 */
	private static boolean _createLocalEventsTaksNotesAndThenMakeMagicToRemoveThem = false;
	
	/**
	 * Per-instance flags, unlike the static switches; readCustomBuildProperties() sets both to
	 * true.
	 */
	private boolean _useFIPSSecurity = false;
	private boolean _useFIPSSecurityReleaseModeValue = false;
	
	/**
	 * Runs in the constructor after the XML has been parsed; it writes fixed values to static
	 * fields, so the static getters that read these flags change their results once the instance
	 * exists.
	 */
	private void readCustomBuildProperties()
	{
		_useSmartOfficeViewer = true;
		_useSmartOfficeViewerReleaseModeValue = true;
		_enableBarcodeScanning = true;
		_enableBarcodeScanningReleaseModeValue = true;
		_useEncryptedLocalStorage = true;
		_useEncryptedLocalStorageReleaseModeValue = true;
		_useFIPSSecurity = true;
		_useFIPSSecurityReleaseModeValue = true;
		
		// Debug log lines only; they report the values set just above and have no other effect.
		Timber.d("-- CUSTOM BUILD PROPERTIES --");
		Timber.d("--IncludeSecureOffice -> true");
		Timber.d("--IncludeBarcode -> true");
		Timber.d("--IncludeEncryption -> true");
		Timber.d("--IncludeFips -> true");
	}
	
	//Custom configuration values
		public static String ATTR_APPLICATION_TITLE = "ApplicationTitle";
		//Custom text for the button
		public static String ATTR_ACCEPT_BUTTON_TEXT = "AcceptButtonText";
		//Has the application a login screen?
		public static String ATTR_LOGIN_EXISTS = "LoginExists";
		//Background color of the pages of the widget
		public static String ATTR_PAGE_BACK_COLOR = "BackgroundColor";
		//Foreground color of the pages of the widget
		public static String ATTR_PAGE_FORE_COLOR = "ForeColor";
		/**
		 * Each ATTR_ value is the element name looked up in the parsed XML map; renaming one here
		 * without changing the XML makes the option read as missing.
		 */
		public static String ATTR_MENU_BACK_COLOR = "MenuBackgroundColor";
		public static String ATTR_MENU_FORE_COLOR = "MenuForeColor";
		public static String ATTR_CONTROL_BACK_COLOR = "ControlBackgroundColor";
		public static String ATTR_CONTROL_FORE_COLOR = "ControlForeColor";
		public static String ATTR_BUTTON_CONTROL_BACK_COLOR = "ControlButtonBackgroundColor";
		public static String ATTR_BUTTON_CONTROL_FORE_COLOR = "ControlButtonForeColor";
		public static String ATTR_PAGEHEADER_BACK_COLOR = "NavigationBarBackgroundColor";
		public static String ATTR_PAGEHEADER_FORE_COLOR = "NavigationBarForeColor";
		public static String ATTR_OPTIONSMENU_BACK_COLOR = "ToolbarBackgroundColor";
		public static String ATTR_USE_PAGE_BACK_IMAGE = "UseBackgroundImage";
		public static String ATTR_USE_MENU_BACK_IMAGE = "UseMenuBackgroundImage";
		//login server URL
		public static String ATTR_LOGIN_SERVER_URL = "ServerURL";
		//define the default menu type
		public static String ATTR_DEFAULT_MENU_TYPE = "MainMenuType";
		//define if the settings page is visible in the menu or not
		public static String ATTR_SETTING_PAGE_VISIBLE = "StartupSettingsVisible";
		public static String ATTR_BADGE_BACK_COLOR = "BagdesBackgroundColor";
		public static String ATTR_BADGE_TEXT_COLOR = "BagdesForeColor";
		public static String ATTR_BADGE_BORDER_COLOR = "BadgeBorderColor";
		public static String ATTR_USE_LOCAL_IRIS = "UseBuildInIRIS";
		public static String ATTR_IS_APP_ZONE = "IsAppZone";
		public static String ATTR_IS_MDM_MANAGED = "IsMDMHandled";
		/**
		 * Compared against "1" case-insensitively by isSomeWhiteLabelApplication().
		 */
		public static String ATTR_IS_WHITELABEL  = "IsWhiteLabel";
		public static String ATTR_IS_RATING_ENABLED  = "UseRating";
		public static String ATTR_IS_DEMO_SCREEN_ENABLED = "UseDemoScreen";
		public static String ATTR_USE_DISCLAIMER = "UseDisclaimer";
		public static String ATTR_IS_STANDALONE  = "IsStandAlone";
		public static String ATTR_IRIS_UPDATE_MESSAGE = "IrisUpdateMessage";
		public static String ATTR_IS_FILE_LOGGING_ENABLED = "EnableFileLogging";
		public static String ATTR_LOG_FILE_PATH = "LogFilePath";
		/**
		 * Its value is upper-cased and turned into a ProgressBarView constant by
		 * useCirculoProgressOnconfiguration().
		 */
		public static String ATTR_DISPLAY_PROGRESS_BAR = "DisplayProgressBar";
		public static String ATTR_ENGINE_VERSION  = "EngineVersion";
		public static String ATTR_GO_APP_GUID  = "GOAppGUID";
		public static String ATTR_GO_APP_VERSION  = "GOAppVersion";
		
		/**
		 * Filled once per instance by readCustomConfigurationOptions(); it is never null after
		 * construction, but it is empty if the XML could not be read.
		 */
		private HashMap<String, String> _customConfigurationOptions;
		
		private CompilationConfiguration()
		{
			// Reads the raw configuration resource through the global application context, so that
			// context must be set before the first instance is built.
			String configuration = RawResourcesReader.readAsString(GlobalApplicationContext.getGlobalApplicationContext(), R.raw.custom_configuration_options);
			// Must run before readCustomBuildProperties() and the standalone check, because
			// isStandalone() reads the map this call creates.
			readCustomConfigurationOptions(configuration);
			readCustomBuildProperties();

			// customization for standalone client - do not offer gps location tracking
			if (isStandalone())
			{
				_supportsGPSLocationTracking = false;
				_supportsGPSLocationTrackingReleaseModeValue = false;
			}
		}
		
		private HashMap<String, String> readCustomConfigurationOptions(String configOptions)
		{
			// Created before parsing so that on any failure the caller gets an empty map instead
			// of null.
			_customConfigurationOptions = new HashMap<String, String>();
			
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				// String.getBytes() encodes with the platform default charset before parsing; a
				// null input throws here and is caught below, which leaves the map empty.
				ByteArrayInputStream inputStream = new ByteArrayInputStream(configOptions.getBytes());
				Document dom = db.parse(inputStream);
				Element docElement = dom.getDocumentElement();
				// Only the direct children of the root element are read; attributes and deeper
				// nesting do not become keys.
				NodeList items = docElement.getChildNodes();

				for(int i = 0; i < items.getLength(); i++)
				{
					Node item = items.item(i);
					// Skips text, whitespace and comment nodes, so only elements become options.
					if (item.getNodeType() == Node.ELEMENT_NODE)
					{
						// With the default factory, which is not namespace aware, getLocalName()
						// returns null, so the node name is used as the key.
						String key = item.getLocalName();
						if (key == null)
						{
							key = item.getNodeName();
						}

						if (key != null)
						{
							// getTextContent() joins all text inside the element; for example
							// <UseDisclaimer>1</UseDisclaimer> stores "1" and an empty element
							// stores "". A repeated element name keeps the last value.
							String value = item.getTextContent();
							_customConfigurationOptions.put(key, value);
						}
					}

				}
				inputStream.close();
			} catch (Exception ex) {
				// A parse failure keeps whatever entries were stored before the error and is only
				// logged; construction goes on.
				Timber.e(ex, "XML file error");
			}

			return _customConfigurationOptions;
		}	
		
		private static CompilationConfiguration _instance;
		
		public static void init()
		{
			// Always builds a new instance, which re-reads the XML and applies the build
			// properties again.
			_instance = new CompilationConfiguration();
		}
		
		public static CompilationConfiguration getInstance()
		{
			// Lazy creation on first use; later calls return the same object until init() replaces
			// it.
			if (_instance == null)
			{
				_instance = new CompilationConfiguration();
			}
			return _instance;
		}

		public HashMap<String, String> getOptions()
		{
			// Returns the live map, so changes made by a caller are seen by every getter.
			return _customConfigurationOptions;
		}
		
		public boolean serverURLSpecified()
		{
			return isAttributeSpecified(ATTR_LOGIN_SERVER_URL);
		}
		
		public boolean applicationTitlesSpecified()
		{
			return isAttributeSpecified(ATTR_APPLICATION_TITLE);
		}
		
		public boolean loginStepSpecified()
		{
			return isAttributeSpecified(ATTR_LOGIN_EXISTS);
		}
		
		public boolean setupButtonTextSpecified()
		{
			return isAttributeSpecified(ATTR_ACCEPT_BUTTON_TEXT);
		}
		
		public boolean setupIrisUpdateMessageTextSpcified()
		{
			return isAttributeSpecified(ATTR_IRIS_UPDATE_MESSAGE);
		}
		
		public boolean settingPageVisibilitySpecified()
		{
			return isAttributeSpecified(ATTR_SETTING_PAGE_VISIBLE);
		}
		
		public boolean isAttributeSpecified(String attributeName)
		{
			// True only when the map exists, the key is present and the value is non-null and
			// non-empty; for example LoginExists mapped to "" counts as not specified.
			return (_customConfigurationOptions != null) && (_customConfigurationOptions.containsKey(attributeName)) && (_customConfigurationOptions.get(attributeName) != null) ? _customConfigurationOptions.get(attributeName).length() > 0 : false;
		}
		
		public boolean applicationRequiresUserLogin()
		{
			// Defaults to requiring login; when the key is set, only "1" (any case) means login,
			// so "0" or "true" give false.
			return !loginStepSpecified() ? true : _customConfigurationOptions.get(ATTR_LOGIN_EXISTS).equalsIgnoreCase("1");
		}
		
		public String getLoginServerURL()
		{
			// A missing or empty URL comes back as "", never null.
			return !serverURLSpecified() ? "" : _customConfigurationOptions.get(ATTR_LOGIN_SERVER_URL);
		}
		
		public String getSetupButtonText()
		{
			return !setupButtonTextSpecified() ? "" : _customConfigurationOptions.get(ATTR_ACCEPT_BUTTON_TEXT);
		}
		
		public String getIrisUpdateMessage()
		{
			return !setupIrisUpdateMessageTextSpcified() ? "" : _customConfigurationOptions.get(ATTR_IRIS_UPDATE_MESSAGE);
		}
		
		public boolean isSettingPageVisible()
		{
			// Defaults to visible when the key is absent or empty; otherwise only "1" keeps the
			// settings page shown.
			return !settingPageVisibilitySpecified() ? true : _customConfigurationOptions.get(ATTR_SETTING_PAGE_VISIBLE).equalsIgnoreCase("1");
		}
		
		// Determines type of circle progress on configuration screen
		public ProgressBarView useCirculoProgressOnconfiguration()
		{
			// The key must be present and, after upper-casing, name a ProgressBarView constant; a
			// missing key or unknown value throws instead of falling back.
			return ProgressBarView.valueOf(_customConfigurationOptions.get(ATTR_DISPLAY_PROGRESS_BAR).toUpperCase());
		}

	public static String getCloudServerDemoUrl()
	{
		// the system property "demo.registration.server" (host[:port]) points the demo registration elsewhere
		return System.getProperty("demo.registration.server", _cloudDemoServerURL);
	}
	
	public static String getCloudServerDomain()
	{
		return _cloudDemoServerDomain;
	}
		
	public static boolean supportsCreateDemoAccount()
	{
		//decides if the create demo account button will be hidden or visible
		String value = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_IS_DEMO_SCREEN_ENABLED);
		// Absent key gives null and so false; the demo-account button is offered only for "1".
		return value != null && value.equalsIgnoreCase("1");
	}
	
	public static boolean shouldUseOldLayoutOnDemoAccountCreation()
	{
		return isEsteeLaunderSpecialMonkey() && _cloudDemoAccountCreateUseOldLayout;
	}

	public static boolean isAppZone()
	{
		//app zone file support
		return TextUtils.equals(CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_IS_APP_ZONE), "1");
	}

	public static boolean isMDMManaged()
	{
		//is managed by an MDM server
		String value = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_IS_MDM_MANAGED);
		// Accepts "1" or the lower-case "true"; TextUtils.equals is case-sensitive, so "TRUE"
		// gives false.
		return TextUtils.equals(value,"1") || TextUtils.equals(value,"true");
	}

	public static boolean isRatingEnabled()
	{
		//rating enabled
		return TextUtils.equals(CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_IS_RATING_ENABLED), "1");
	}

	/**
	 * Instance method, unlike most option readers, so it uses this object's map directly; only "1"
	 * enables it.
	 */
	public boolean useDisclaimer()
	{
		//whether a disclaimer should be shown
		return TextUtils.equals(getOptions().get(ATTR_USE_DISCLAIMER), "1");
	}

	public static boolean isFileLoggingEnabled()
	{
		String value = CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_IS_FILE_LOGGING_ENABLED);
		// Same accepted values as the MDM check: "1" or lower-case "true".
		return TextUtils.equals(value, "1") || TextUtils.equals(value,"true");
	}

	public static String getLogFilePath()
	{
		// Returns the raw value, so it is null when the key is absent.
		return CompilationConfiguration.getInstance().getOptions().get(CompilationConfiguration.ATTR_LOG_FILE_PATH);
	}

	//whether the client is a standalone client or not
	public boolean isStandalone()
	{
		// Only "1" counts; the constructor calls this, so it must keep reading getOptions() and
		// not go through getInstance().
		return TextUtils.equals(getOptions().get(ATTR_IS_STANDALONE), "1");
	}

	public static boolean isHTTPServerLogsEnabled()
	{
		// The first operand is a constant false, so server logs stay off whatever the second flag
		// holds.
		return isEsteeLaunderSpecialMonkey() && _httpServerLogsEnabled;
	}
	
	public static boolean shouldPerformPageSwichingAfterPageLoaded()
	{
		return _performPageSwichingAfterPageLoaded;
	}
	
	public boolean useActiveSync()
	{
		// Checks for the package through the global application context, which must be set or the
		// lookup fails.
		return isPackageInstalled("com.selvoro.activesync", GlobalApplicationContext.getGlobalApplicationContext());
	}


	public String getEngineVersion()
	{
		// Returns null when the XML has no such element; callers need to handle that.
		return getOptions().get(ATTR_ENGINE_VERSION);
	}

	public String getGOAppGUID()
	{
		return getOptions().get(ATTR_GO_APP_GUID);
	}

	public String getGOAppVersion()
	{
		return getOptions().get(ATTR_GO_APP_VERSION);
	}

	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// Only whether this throws matters; GET_ACTIVITIES fills data that is not used.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

}
