/*
 * Keeps the app's session and configuration settings as string variables in the shared
 * VariablesPool, grouped as CONFIG, SECURITY, ENV, _TEMPORARY_ and the web-services session group.
 * One lazily created instance offers paired setters and getters: most setters write a string into
 * the pool, and each getter reads it back with its own default when nothing is set. Flags are
 * stored as "1" or "0" and compared with "1" on the way out, and numbers are stored as decimal
 * strings and parsed back. A few getters fall back to the "AppData" shared preferences, the
 * display metrics or a string resource, and storing a web-service session id also starts a
 * DBStoreDataWorker.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application;

import android.content.Context;
import android.content.SharedPreferences;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.DataPool.VariableLookUpSet;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariableResolver;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.variables.VariablesPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.storage.DBStoreDataWorker;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

import java.util.HashMap;

/**
 * Gets static information and Holds dynamic information that is needed by the
 * application
 * 
 */
public class SessionData {

	/**
	 * Created on the first getInstance call and reused after that, so every caller reads and
	 * writes the same pool entries through the same object.
	 */
	private static SessionData _instance = null;
	/**
	 * Suffix that setRegistrationServerName adds to every registration server URL it stores.
	 */
	private String APPLICATION_PATH = "/nr";
	/**
	 * The only setting kept in a field rather than in VariablesPool; it stays null until
	 * setSubscriptionpathOnTopLevel is called.
	 */
	private String _subscriptionPath;
	/**
	 * Public group name under which session ids are stored, one variable per component identifier.
	 */
	public static final String WEB_SERVICES_SEESION_DATA = "_webservicesdata";
	private static final String DEVICE_SCREEN_HEIGHT = "_DEVICESCREENHEIGHT";
	private static final String DEVICE_SCREEN_WIDTH = "_DEVICESCREENWIDTH";
	private static final String DEVICE_UNIQUE_ID = "_DEVICEUNIQUEID";
	private static final String CLIENTVERSION = "_CLIENTVERSION";
	private static final String DEVICETYPE = "_DEVICETYPE";
	private static final String IRISVERSION = "_IRISVERSION";
	private static final String USERNAME = "_USERNAME";
	private static final String PASSWORD = "_PASSWORD";
	private static final String CERTIFICATE_PASSWORD = "_CERTPASSWORD";
	private static final String IRISURL = "_IRISURL";

	private SessionData() {
	}

	/**
	 * Creates the instance on the first call with no locking. Nothing here makes the creation
	 * atomic, so concurrent first calls are not coordinated.
	 */
	public static SessionData getInstance() {
		if (_instance == null) {
			_instance = new SessionData();
		}
		return _instance;
	}

	/**
	 * Get the url that the Application attaches to.
	 */
	public String getRegistrationServerName() {
		// Returns the stored URL with the "/nr" suffix already on it, or "" when no server has
		// been set.
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", "REGSERVER", "");
		return set.getValueNoNull();
	}

	/**
	 * Set the url that the Application attaches to.
	 * 
	 * @param urlname e.g. http://www.example.example or 203.0.113.4
	 */
	public void setRegistrationServerName(String urlname) {
		final String regServerUrl = urlname + APPLICATION_PATH;
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "REGSERVER",
				regServerUrl);
	}	

	public void setSubscriptionpathOnTopLevel(String url) {
		_subscriptionPath = url;
	}

	public String getSubscriptionpathOnTopLevel() {
		return _subscriptionPath;
	}

	public void setURLScheme(String scheme) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "URLSCHEME", scheme);

	}

	public String getURLScheme() {
		// Falls back to "http" when no scheme has been stored.
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", "URLSCHEME", "http");
		return set.getValueNoNull();
	}

	public void setUserNodeServerURL(String userNodeUrl) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "SERVER", userNodeUrl);
		
	}

	public String getUserNodeServerURL() {
		
		// The CONFIG/SERVER variable that setUserNodeServerURL writes; before one is set, "regserver"
		// from the "AppData" shared preferences, with "server" as the default.
		String userNode = VariablesPool.getInstance().getGlobalVariable("CONFIG", "SERVER", "").getValueNoNull();
		// An empty CONFIG/SERVER value counts as unset, so calling setUserNodeServerURL("") also
		// leads to the preferences fallback.
		if (userNode.length() > 0) {
			return userNode;
		}
		return DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE)
        .getString("regserver", "server");
	}
	
	public void setUserGETServerURL(String userNodeUrl) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "GETSERVER", userNodeUrl);
		
	}

	public String getUserGETServerURL() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", "GETSERVER", "");
		return set.getValueNoNull();
	}

	public void setIrisUpdateURL(String irisURL){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", IRISURL, irisURL);
	}

	public String getIrisUpdateURL(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", IRISURL, "");
		String irisString = set.getValueNoNull();
		// The stored value may refer to other pool variables. VariableResolver replaces those
		// references using the current pool before the URL is returned, so the result can change
		// when those variables change.
		irisString = VariableResolver.getInstance().resolveVariables(irisString, VariablesPool.getInstance());

		return irisString;
	}

	public String getUserName(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", USERNAME, "");
		return set.getValueNoNull();
	}

	public void setUserName(String username){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", USERNAME, username);
	}

	public String getPassword(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", PASSWORD, "");
		return set.getValueNoNull();
	}

	public void setPassword(String password){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", PASSWORD, password);
	}
	
	public void setTokenPassword(String tokenPassword){
		// Kept in the SECURITY group, unlike the user and certificate passwords, which sit under
		// CONFIG.
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_TOKENPASSWORD", tokenPassword);
	}

	public String getTokenPassword(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("SECURITY", "_TOKENPASSWORD", "");
		return set.getValueNoNull();
	}

	public void setClientCertificatePassword(String certPassword){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", CERTIFICATE_PASSWORD, certPassword);
	}

	public String getClientCertificatePassword(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", CERTIFICATE_PASSWORD, "");
		return set.getValueNoNull();
	}

	public void setIrisVersion(String irisVersion){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", IRISVERSION, irisVersion);
	}

	public String getIrisVersion(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", IRISVERSION, "");
		return set.getValueNoNull();
	}

	public void setSessionIdForStorage(String componentIdentifier, String value) {
		// The pool is written first, so the worker started on the next line already finds the new
		// value if it reads the pool.
		VariablesPool.getInstance().addGlobalVariable(WEB_SERVICES_SEESION_DATA, componentIdentifier, value);

		// A new worker is created and started with argument 0 on every call, so repeated calls
		// start one worker each.
		final DBStoreDataWorker storeData = new DBStoreDataWorker();
		storeData.execute(0);
	}

	public String getsetSessionIdForStorage(String componentIdentifier) {
		// Returns "" for a component that has no stored session id.
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable(WEB_SERVICES_SEESION_DATA, componentIdentifier, "");
		return set.getValueNoNull();
	}

	public HashMap<String, String> getAllSessionIds(){
		// Returns every variable in the web-services session group, keyed by component identifier.
		return VariablesPool.getInstance().getAllGlobalVariableWithValues(WEB_SERVICES_SEESION_DATA);
	}

	public void setClientVersion(String clientVersion){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", CLIENTVERSION, clientVersion);
	}

	public String getClientVersion(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", CLIENTVERSION, "");
		return set.getValueNoNull();
	}

	public void setDeviceType(String deviceType){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", DEVICETYPE, deviceType);
	}

	public String getDeviceType(){
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", DEVICETYPE, "n/a");
		return set.getValueNoNull();
	}
	
	public void setDeviceScreenHeightForServer(String deviceScreenHeight) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", DEVICE_SCREEN_HEIGHT, deviceScreenHeight);
	}
	
	public boolean isDeviceATablet() {
        // The device type is treated as a user-agent string: a case-insensitive "android" without
        // "mobile" counts as a tablet. For example, "Linux; Android 9; SM-T" gives true, while
        // "Android 9 ... Mobile Safari" gives false.
        final String deviceUserAgentString = getDeviceType();
        final boolean android = StringUtils.containsIgnoreCase(deviceUserAgentString, "android");
        final boolean mobile = StringUtils.containsIgnoreCase(deviceUserAgentString, "mobile");
        return android && !mobile;
	}

	public String getDeviceScreenHeightForServer() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", DEVICE_SCREEN_HEIGHT, "");
		return set.getValueNoNull();
	}

	public void setDeviceScreenWidthForServer(String deviceScreenWidth) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", DEVICE_SCREEN_WIDTH, deviceScreenWidth);
	}

	public String getDeviceScreenWidthForServer() {
		// Unlike the height getter, whose default is "", the width falls back to the current
		// display width in pixels when no width has been stored.
		final int widthPixels = GlobalApplicationContext.getGlobalApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;

		final VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", DEVICE_SCREEN_WIDTH, String.valueOf(widthPixels));

		return set.getValueNoNull();
	}
	
	public void setDeviceUniqueIdentifier(String deviceUniqueIdentifier) {
		VariablesPool.getInstance().addGlobalVariable("CONFIG", DEVICE_UNIQUE_ID, deviceUniqueIdentifier);
	}

	public String getDeviceUniqueIdentifier() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("CONFIG", DEVICE_UNIQUE_ID, "");
		return set.getValueNoNull();
	}

	public void setLatitude(String latitude) {
		VariablesPool.getInstance().addGlobalVariable("ENV", "Latitude", latitude);
	}

	public String getLatitude() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("ENV", "Latitude", "");
		return set.getValueNoNull();
	}

	public void setLongitude(String longitude) {
		VariablesPool.getInstance().addGlobalVariable("ENV", "Longitude", longitude);
	}

	public String getLongitude() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("ENV", "Longitude", "");
		return set.getValueNoNull();
	}

	public void setPinRequiredForStartup(boolean required) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_REQUIRE_PIN_ON_START", required ? "1" : "0");
	}

	public boolean getPinRequiredForStartup() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("SECURITY", "_REQUIRE_PIN_ON_START", "0");
		// Any stored value other than "1" (in any letter case) reads as false, and the default "0"
		// means no PIN is required.
		return set.getValueNoNull().equalsIgnoreCase("1");
	}

	public void setShouldAutoLockOnInactivity(boolean shouldAutoLock) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_AUTOLOCK", shouldAutoLock ? "1" : "0");
	}

	public boolean getShouldAutoLockOnInactivity() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("SECURITY", "_AUTOLOCK", "0");
		return set.getValueNoNull().equalsIgnoreCase("1");
	}

	public void setInactivityLockTimeout(int timeOutInMinutes) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_INACTIVITY_TIMEOUT", String.valueOf(timeOutInMinutes));
	}

	public int getInactivityLockTimeout() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("SECURITY", "_INACTIVITY_TIMEOUT", "0");
		final String inactivityTimeout = set.getValueNoNull();
		// A missing or non-numeric value gives 0. For example, "15" gives 15 and "abc" is caught
		// and gives 0.
		int timeOut = 0;
		try {
			 timeOut = Integer.parseInt(inactivityTimeout);
		} catch (final Exception e) {
		}
		return timeOut;
	}

	public void setSecurityPolicyHashValue(String hashcode) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_SECURITYPOLICYHASHVALUE", hashcode);
	}

	public String getSecurityPolicyHashValue() {
		VariableLookUpSet set = VariablesPool.getInstance()
				.getGlobalVariable("SECURITY", "_SECURITYPOLICYHASHVALUE", "");
		return set.getValueNoNull();
	}

	public void setLockPIN(String pin) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_PINCODE", pin);
	}

	public String getLockPIN() {
		VariableLookUpSet set = VariablesPool.getInstance().getGlobalVariable(
				"SECURITY", "_PINCODE", "");
		return set.getValueNoNull();
	}

	public void setCopyPasteLock(int state) {
		// Only a state of exactly 1 enables the lock. Any other int, such as 2 or -1, is stored as
		// "0".
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_COPYPASTELOCK", state == 1 ? "1" : "0");
	}

	public boolean getCopyPasteLockEnabled() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("SECURITY", "_COPYPASTELOCK", "1");
		return set.getValueNoNull().equalsIgnoreCase("1");
	}
	
	public void setServerToken(String token) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_SERVERTOKEN", token);
	}

	public String getServerToken() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("SECURITY", "_SERVERTOKEN", "nothing");
		return set.getValueNoNull();
	}
	
	public void setUseOTAEncryption(boolean encryption) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_USEOTAENCRYPTION", encryption ? "1" : "0");
	}

	public boolean getUseOTAEncryption() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("SECURITY", "_USEOTAENCRYPTION", "0");
		return set.getValueNoNull().equalsIgnoreCase("1");
	}
	
	public void setUseHTTPSEncryption(boolean encryption) {
		VariablesPool.getInstance().addGlobalVariable("SECURITY", "_USEHTTPSENCRYPTION", encryption ? "1" : "0");
	}

	public boolean getUseHTTPSEncryption() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("SECURITY", "_USEHTTPSENCRYPTION", "1");
		return set.getValueNoNull().equalsIgnoreCase("1");
	}
	
	/**
	 *
	 * @return 0 for x small, 1 for small, 2 for normal, 3 for big, 4 for xtra big
	 */
	public int getUserFontPreference() {
        // The _TEMPORARY_ entry caches the result. When it is empty, the level is derived from the
        // "AppData" preference and written back, so later calls skip the preferences lookup.
        final VariableLookUpSet set = VariablesPool
                .getInstance().getGlobalVariable("_TEMPORARY_", "_USERFONTSIZEPREF", "");
        final String userPreferedFontSize = set.getValueNoNull();
        int preferedFontSize;
        if (userPreferedFontSize.length() == 0) {
            final String userFontSizePref = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE)
                    .getString("settings_pref_general_font_size", "--^^normal^^--");
            // Any preference string that matches none of the five markers keeps this value of 2,
            // the normal size.
            preferedFontSize = 2;
            if (userFontSizePref.equalsIgnoreCase("--^^xsmall^^--")){
                preferedFontSize = 0;
            }else if (userFontSizePref.equalsIgnoreCase("--^^small^^--")){
                preferedFontSize = 1;
            }else if (userFontSizePref.equalsIgnoreCase("--^^normal^^--")){
                preferedFontSize = 2;
            }else if (userFontSizePref.equalsIgnoreCase("--^^big^^--")){
                preferedFontSize = 3;
            }else if (userFontSizePref.equalsIgnoreCase("--^^xbig^^--")){
                preferedFontSize = 4;
            }
            final String userFontSizePrefValue = String.valueOf(preferedFontSize);
            // For example, a preference of "--^^big^^--" gives 3, which is cached as "3". The next
            // call finds "3" and parses it back to 3.
            VariablesPool.getInstance().addGlobalVariable("_TEMPORARY_", "_USERFONTSIZEPREF", userFontSizePrefValue);
        }
        else {
            // A cached value that does not parse as an int also gives the normal size, 2.
            preferedFontSize = 2;
            try {
                preferedFontSize = Integer.parseInt(userPreferedFontSize);
            } catch (final Exception e){
            }
        }

        return preferedFontSize;
    }

	public void setEmailSignature(String emailsignature){
		// The variable name is spelled "emailsignalture" in both the setter and the getter, so
		// they use the same pool entry.
		VariablesPool.getInstance().addGlobalVariable("ENV", "emailsignalture", emailsignature);
	}

	public String getEmailSignature(){

		final SharedPreferences localsettings = DataToolProvider.getSettingsPreferences(GlobalApplicationContext
				.getGlobalApplicationContext(), "AppData", Context.MODE_PRIVATE);
		// The signature is surrounded by blank lines and followed by a separator line. The user's
		// setting comes first, then the signature set from the IRIS reply page (setEmailSignature),
		// then the default string resource.
		String irisSignature = VariablesPool.getInstance().getGlobalVariable("ENV", "emailsignalture", "").getValueNoNull();
		// For example, with no user setting and a stored signature "Regards", the result is
		// "\n\nRegards\n\n" followed by the underscore line. Note that an empty user setting, if
		// one is saved, is used as is.
		final String signature = "\n\n"
				+ localsettings.getString("settings_pref_email_signature", irisSignature.length() > 0 ? irisSignature : GlobalApplicationContext
						.getGlobalApplicationContext().getString(R.string.settings_pref_default_email_signature))
						+ "\n\n__________________________";

		return signature;
	}


	public void setUserId(String userId) {
		VariablesPool.getInstance().addGlobalVariable("ENV", "userId", userId);
	}

	public String getUserId() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("ENV", "userId", "");
		return set.getValueNoNull();
	}

	public void setBadgeSoundsEnabled(boolean use) {
		// Kept in the _TEMPORARY_ group, alongside the cached font size and the connectivity
		// timestamp.
		VariablesPool.getInstance().addGlobalVariable("_TEMPORARY_", "_BADGESOUNDNOTIFICATIONSENABLED", use ? "1" : "0");
	}

	public boolean getBadgeSoundsEnabled() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("_TEMPORARY_", "_BADGESOUNDNOTIFICATIONSENABLED", "0");
		return set.getValueNoNull().equalsIgnoreCase("1");
	}

	public boolean getBadgeVibrationEnabled() {
		// Returns false in every case and reads nothing from the pool.
		return false;
	}

	public void setLastNoConnectivityMsgTimeStamp(long aValue) {
		// The long is stored as its decimal string and parsed back by
		// getLastNoConnectivityMsgTimeStamp.
		VariablesPool.getInstance().addGlobalVariable("_TEMPORARY_", "_LASTCONNECTIVITYMSGTIMESTAMP", String.valueOf(aValue));
	} 

	public long getLastNoConnectivityMsgTimeStamp() {
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("_TEMPORARY_", "_LASTCONNECTIVITYMSGTIMESTAMP", "0");
		final String lastNoConnectivityMessageTimestamp = set.getValueNoNull();
		// The default "0" parses to 0 when no timestamp has been stored. Unlike
		// getInactivityLockTimeout, a stored value that is not a long is not caught here.
		return Long.parseLong(lastNoConnectivityMessageTimestamp);
	}

	public String getHtmlTag() {
		// Returns the same fixed marker string on every call, without reading the pool.
		return "(89976D800E67479681A8E1D4B9141C141AB2E6DCF4FB4CEC8D802BC96952C367_HTMLBody)";
	}

	public void setIsOperatingOnCloud(boolean isCloud){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "USESTHECLOUD", isCloud ? "1" : "0");
	}

	public boolean isOperatingOnCloud(){
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("CONFIG", "USESTHECLOUD", "0");
		// Cloud mode is off unless "1" has been stored through setIsOperatingOnCloud.
		return set.getValueNoNull().equalsIgnoreCase("1");
	}
	
	public void useClientAuthentication(boolean useClientAuth){
		VariablesPool.getInstance().addGlobalVariable("CONFIG", "USECLIENTAUTHENTICATION", useClientAuth ? "1" : "0");
	}
	
	public boolean shouldUseClientAuthentication(){
		VariableLookUpSet set = VariablesPool
				.getInstance().getGlobalVariable("CONFIG", "USECLIENTAUTHENTICATION", "0");
		// Off by default; only useClientAuthentication(true) makes this return true.
		return set.getValueNoNull().equalsIgnoreCase("1");
	}

}
