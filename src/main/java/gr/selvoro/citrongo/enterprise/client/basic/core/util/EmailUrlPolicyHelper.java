package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class will give all the values of Blocking of External mails, urls, and sig policy
 */
public class EmailUrlPolicyHelper {
    /**
     * Singleton reference of the helper.
     */
    private static EmailUrlPolicyHelper emailUrlInstance;

    /**
     * SharedPreferences name for the SIG policy.
     */
    public static final String KEY_PREFS_NAME = "SIGPolicy";

    public static final String KEY_ENABLE_SIG_POLICY = "sigPolicyEnable";

    public static final String KEY_SIG_URL = "url";

    public static final String KEY_PORT = "port";

    public static final String KEY_UNAME = "uname";

    public static final String KEY_PASSWORD = "pwd";

    public static final String KEY_REMOTEPORT = "remotePort";

    public static final String KEY_REMOTEHOST = "remoteHost";

    public static final String KEY_BEXTEML = "bexteml";

    public static final String KEY_BEXTURLS = "bexturls";

    public static final String KEY_PUBLICCERT = "publicCert";

    public static final String KEY_PRIVATECERT = "privateCert";

    public static final String KEY_TUNNEL_LOCATION = "tunnelLocation";

    public static final String KEY_TUNNEL_PORT = "tunnelPort";

    /**
     * The shared preferences storage.
     */
    private SharedPreferences prefs;

    /**
     * Constructor for the helper.
     *
     * @param context
     *            Context that needs the helper.
     */
    private EmailUrlPolicyHelper(Context context) {

        // Initialize the shared preferences storage.
        if (prefs == null){
            // The instance is a process-wide singleton, so the "SIGPolicy" store is opened once
            // and shared by every caller.
            prefs = DataToolProvider.getSharedPreferences(context, KEY_PREFS_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Gets the instance of the helper.
     *
     * @param context
     *            The context that needs the helper.
     * @return The instance of the helper.
     */
    public static EmailUrlPolicyHelper get(Context context) {
        // Only the context from the first call is used; later calls get the same instance whatever
        // context they pass.
        if (emailUrlInstance == null) {
            emailUrlInstance = new EmailUrlPolicyHelper(context);
        }
        return emailUrlInstance;
    }

    /**
     * This will return the boolean value of not allow sending the email to external user
     * @return boolean
     */
    public boolean getBlockExternalMail(){
        // An absent key reads as false, so external mail is not blocked until a policy is stored.
        return prefs.getBoolean(KEY_BEXTEML, false);
    }

    /**
     * This will return the boolean value of not allow user to open the URL from Internet
     * @return boolean
     */
    public boolean getBlockExternalURLS() {
        return prefs.getBoolean(KEY_BEXTURLS, false);
    }


    /**
     * This will return the boolean value of sigPloicy is enable or disable
     * @return boolean
     */
    public boolean getSigPolicyEnable(){
        return prefs.getBoolean(KEY_ENABLE_SIG_POLICY, false);
    }

    /**
     * This will return the string value of sig proxy url
     * @return String
     */
    public String getSigURL(){
        // When unset, this and the other string getters return the key name itself rather than
        // null or empty.
        return prefs.getString(KEY_SIG_URL, "url");
    }

    /**
     * This will return the port of sig proxy server
     * @return int
     */
    public int getSigPort(){
        // The port is stored as a string. When the key is absent, the default "port" is not
        // numeric and parseInt throws NumberFormatException, so read it only after the policy has
        // been stored.
        return Integer.parseInt(prefs.getString(KEY_PORT, "port"));
    }

    /**
     * This will return the string userName of sig proxy server
     * @return String
     */
    public String getUName(){
        return prefs.getString(KEY_UNAME,"uname");
    }

    /**
     * This will return the string value of sig Password
     * @return String
     */
    public String getSigPassword(){
        return prefs.getString(KEY_PASSWORD,"pwd");
    }

    /**
     * This will return the value of sig RemotePort
     * @return int
     */
    public int getSigRemotePort(){
        // Same rule as getSigPort: this throws NumberFormatException unless a numeric string is
        // stored.
        return Integer.parseInt(prefs.getString(KEY_REMOTEPORT,"remotePort"));
    }

    /**
     * This will return the string value of sig Remote Host
     * @return String
     */
    public String getSigRemoteHost(){
        return prefs.getString(KEY_REMOTEHOST,"remoteHost");
    }

    /**
     * This will return the public cert
     * @return String
     */
    public String getPublicCertificate(){
        // Certificates and tunnel values default to an empty string, not the key name.
        return prefs.getString(KEY_PUBLICCERT,"");
    }

    /**
     * This will return the private cert
     * @return String
     */
    public String getPrivateCertificate(){
        return prefs.getString(KEY_PRIVATECERT,"");
    }

    /**
     * This will return the tunnel location
     * @return String
     */
    public String getTunnelLocation(){
        return prefs.getString(KEY_TUNNEL_LOCATION,"");
    }

    /**
     * This will return the port of tunnel location
     * @return String
     */
    public String getTunnelPort(){
        // Unlike getSigPort, this is returned as the stored string and is not parsed.
        return prefs.getString(KEY_TUNNEL_PORT,"");
    }
}
