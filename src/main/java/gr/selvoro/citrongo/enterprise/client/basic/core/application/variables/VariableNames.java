/*
 * Defines the reserved namespaces and variable names as string constants, one nested class per
 * namespace, whose Namespace field names it and whose other fields name variables inside it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.application.variables;

/*
 *  Contain all the allowed reserved namespaces and variable names for the
 *  {@link VariablesPool}
 */

public class VariableNames {

	/**
	 * ContentValuesPool matches namespaces by exact HashMap key, so these mixed-case strings must
	 * be used exactly as spelled.
	 */
	public static class Environment{
		public static final String Namespace = "ENV";
		public static final String Longitude = "Longitude";
		public static final String Latitude = "Latitude";
		public static final String EmailSignature = "emailsignalture";
		public static final String UserId = "userId";
		public static final String SelectedCalendarDate = "calendarDate";		
	}

	public static class Config{
		public static final String Namespace = "CONFIG";
		public static final String GetServer = "GETSERVER";
		public static final String UserNodeServer = "SERVER";
		public static final String RegServer = "REGSERVER";
		public static final String UsesCloud = "USESTHECLOUD";
		public static final String UseClientAuthentication = "USECLIENTAUTHENTICATION";
		public static final String UrlScheme = "URLSCHEME";
	}

	public static class Lang{
		public static final String Namespace = "LANG";
		public static final String CurrentLanguage = "CURRENT_LANGUAGE";		
	}

	/**
	 * Every variable name in this namespace starts with an underscore.
	 */
	public static class Security{
		public static final String Namespace = "SECURITY";
		public static final String PINCode = "_PINCODE";
		public static final String InactivityTimeout = "_INACTIVITY_TIMEOUT";
		public static final String AutomaticLock = "_AUTOLOCK";
		public static final String ServerToken = "_SERVERTOKEN";
		public static final String TokenPassword = "_TOKENPASSWORD";
		public static final String SecurityPolicyHashValue = "_SECURITYPOLICYHASHVALUE";
		public static final String UseOTAEncryption = "_USEOTAENCRYPTION";	
		public static final String UseHTTPSEncryption = "_USEHTTPSENCRYPTION";
		public static final String CopyPasteLock = "_COPYPASTELOCK";
		public static final String RequestPinOnStart = "_REQUIRE_PIN_ON_START";
	}
	
	/**
	 * Declares only a namespace and no reserved variable names.
	 */
	public static class WebTemporary{
		public static final String Namespace = "_WEB_TEMPORARY_";
	}
	
	public static class Temporary{
		public static final String Namespace = "_TEMPORARY_";
		public static final String MenuStyle = "_MENUSTYLE";
		/**
		 * MenuStyleGrid and MenuStyleRow hold values for the _MENUSTYLE variable rather than
		 * variable names, and DefaultMenuStyle is the "grid" one.
		 */
		public static final String MenuStyleGrid = "grid";
		public static final String MenuStyleRow = "row";
		public static final String DefaultMenuStyle = MenuStyleGrid;
		public static final String BadgesSoundNotificationsEnabled = "_BADGESOUNDNOTIFICATIONSENABLED";
		public static final String UserFontSizePreference =  "_USERFONTSIZEPREF";
		public static final String LastNoConnectivityMessageTimestamp = "_LASTCONNECTIVITYMSGTIMESTAMP";
	}

	public static class Udv{
		/**
		 * UDVVariables stores each loaded table column here as "table.column", plus a per-row
		 * "table.cgoudvvariablesset" flag of "1" or "0".
		 */
		public static final String Namespace = "udv";
	}
	
	
}
