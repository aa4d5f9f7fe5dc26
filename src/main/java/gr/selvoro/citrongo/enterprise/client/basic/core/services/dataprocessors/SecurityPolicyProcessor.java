/*
 * Reads a security policy JSON object sent by the server, turns its keys into plain values and two
 * policy data objects, and hands them all to SecurityPolicyManager in one updateSecurityPolicy
 * call. The public processSecurityPolicy is the entry point, and nothing happens unless
 * CompilationConfiguration.isSecurityPolicySupported() returns true. Along the way it writes
 * email/URL block flags and SIG settings into the "SIGPolicy" preferences file, and may set a flag
 * in "AppData". Two private helpers map the nested password and PIN objects onto setters of
 * PasswordPolicyData and PassphrasePolicyData. Each top-level key is read on its own, so a missing
 * or badly typed key keeps its default and the other keys are still read.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.EmailUrlPolicy;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.passphrase.PassphrasePolicyData;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.password.PasswordPolicyData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds only static members and no per-call state, so processSecurityPolicy can be called
 * repeatedly. Each call rewrites preferences and pushes a fresh set of values to
 * SecurityPolicyManager.
 */
public class SecurityPolicyProcessor {

    static String TAG = "SecurityPolicyProcessor";

    /**
     * Parses the security policy received from the server, stores the SIG settings
     * and hands the result to the {@link SecurityPolicyManager}
     */
    public static void processSecurityPolicy(JSONObject securityPoliciesData){
        // When the build does not support security policies the whole method does nothing: no
        // preferences are touched and SecurityPolicyManager is not updated.
        if(CompilationConfiguration.isSecurityPolicySupported()) {
            Timber.d("Received Security policy from server");
            // These defaults go to updateSecurityPolicy whenever a key is absent, JSON null or
            // cannot be read. For example, a payload without "pED" yields passwordExpires 0, and
            // one without "hv" yields an empty hash string.
            boolean userAllowedToChangePassword = false;
            String securityPolicyHashValue = "";
            boolean pinPolicyMandatory = false;
            int passwordExpires = 0;
            boolean locationTrackingRequired = false;

            // Both objects stay null when their nested JSON is absent or when parsing it throws;
            // null is then passed on to SecurityPolicyManager.
            PasswordPolicyData passwordPolicyData = null;
            PassphrasePolicyData passcodePolicyData = null;
            boolean allowJailBrokenDevices = true; //we always allow them

            // One editor is created here and shared by both branches below, so every SIGPolicy
            // write in this call goes through it.
            SharedPreferences sigPreferences = DataToolProvider.getSharedPreferences(
                    GlobalApplicationContext.getGlobalApplicationContext(),
                    "SIGPolicy",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor sigPreferencesEditor = sigPreferences.edit();

            // A key that is present but JSON null counts as absent, which takes the else branch
            // and empties the SIGPolicy file.
            if((securityPoliciesData.has(WS_MAIL_URL_PLC)) && (!securityPoliciesData.isNull(WS_MAIL_URL_PLC))){
                try{
                    // The nested object is turned back into a string so Gson can map it onto
                    // EmailUrlPolicy. getJSONObject throws JSONException if the value is not an
                    // object, for example a plain string; that case is caught below.
                    final EmailUrlPolicy initialPolicy
                            = new Gson().fromJson(securityPoliciesData.getJSONObject(WS_MAIL_URL_PLC).toString(),
                            EmailUrlPolicy.class);
                    // Both block flags are rewritten on every call that carries the mail/URL
                    // object, so a later policy replaces earlier values.
                    sigPreferencesEditor.putBoolean("bexteml", initialPolicy.blockExternalMail)
                            .putBoolean("bexturls", initialPolicy.blockUrls);
                    Timber.d("--Security policy Email/Url link block external email (KEY_BEXTEML)");
                    Timber.d("--Security policy Email/Url link block external browsers (KEY_BEXTURLS)");
                    // Without sigSettings only "sigPolicyEnable" is removed; url, port and the
                    // other SIG keys written by an earlier policy stay in the file.
                    if(initialPolicy.sigSettings != null){
                        // All ten SIG values are queued in one chain and stored as received. On
                        // Android, putString with a null value acts like remove, so a field
                        // missing from sigSettings deletes its stored key.
                        sigPreferencesEditor.putBoolean("sigPolicyEnable", true)
                                .putString("url", initialPolicy.sigSettings.sigUrl)
                                .putString("port", initialPolicy.sigSettings.sigPort)
                                .putString("uname", initialPolicy.sigSettings.username)
                                .putString("pwd", initialPolicy.sigSettings.password)
                                .putString("remoteHost", initialPolicy.sigSettings.remoteHost)
                                .putString("remotePort", initialPolicy.sigSettings.remotePort)
                                .putString("publicCert", initialPolicy.sigSettings.publicCertificate)
                                .putString("privateCert", initialPolicy.sigSettings.privateCertificate)
                                .putString("tunnelLocation", initialPolicy.sigSettings.tunnelLocation)
                                .putString("tunnelPort", initialPolicy.sigSettings.tunnelPort);
                        // These log lines print the preference key names, which are string
                        // literals here, not the stored values.
                        Timber.d("--Security policy Email/Url link get url ("+ "url" +")");
                        Timber.d("--Security policy Email/Url link get port ("+ "port" +")");
                        Timber.d("--Security policy Email/Url link get username ("+ "uname" +")");
                        Timber.d("--Security policy Email/Url link get password ("+ "pwd" +")");
                        Timber.d("--Security policy Email/Url link get remote host ("+ "remoteHost" +")");
                        Timber.d("--Security policy Email/Url get remote port ("+ "remotePort" +")");
                        Timber.d("--Security policy Email/Url get remote port ("+ "remotePort" +")");
                    } else {
                        sigPreferencesEditor.remove("sigPolicyEnable");
                    }
                    // commit writes synchronously and is reached only when Gson and getJSONObject
                    // succeed. If either throws, nothing was queued, so the file keeps its earlier
                    // contents.
                    sigPreferencesEditor.commit();
                } catch (JsonSyntaxException syntaxException) {
                    // Stack traces are printed only when logging is enabled. In both catch paths
                    // the method goes on to the next key.
                    if(CompilationConfiguration.isLoggingEnabled())
                        syntaxException.printStackTrace();
                } catch (JSONException e) {
                    if(CompilationConfiguration.isLoggingEnabled())
                        e.printStackTrace();
                }
            } else {
                // When the mail/URL key is absent, clear removes every key in SIGPolicy, including
                // the block flags and all SIG settings.
                sigPreferencesEditor.clear().commit();
            }
            // getString converts non-string values to text, so a numeric hash such as 42 is stored
            // as "42".
            if((securityPoliciesData.has(WS_HV)) && (!securityPoliciesData.isNull(WS_HV))){
                try {
                    securityPolicyHashValue = securityPoliciesData.getString(WS_HV);
                    Timber.d("--Security policy Hash Value:" + securityPolicyHashValue);
                } catch (JSONException e) {
                    Timber.d("--Security policy Hash Value: cannot get it - exception -> " + e.getMessage());
                }
            }
            if((securityPoliciesData.has(WS_UPC))&&(!securityPoliciesData.isNull(WS_UPC))){
                try {
                    // getBoolean accepts a JSON boolean, or a string the org.json rules can read
                    // as one. Any other value throws, and pinPolicyMandatory stays false.
                    pinPolicyMandatory = securityPoliciesData.getBoolean(WS_UPC);
                    Timber.d("--Security policy PIN policy enforced ("+WS_UPC+"):"+String.valueOf(pinPolicyMandatory));
                } catch (JSONException e) {
                    Timber.d("--Security policy PIN policy enforced ("+WS_UPC+"): cannot get it - exception -> " + e.getMessage());
                }
            }

            // Only the bgdrst entry inside this object is read; other TFAP fields are ignored
            // here.
            if((securityPoliciesData.has(WS_TFAP))&&(!securityPoliciesData.isNull(WS_TFAP))){
                try {
                    JSONObject tfapObject = securityPoliciesData.getJSONObject(WS_TFAP);
                    // Only has() is checked here, so a JSON null bgdrst makes getBoolean throw;
                    // the catch below handles it.
                    if((tfapObject.has(WS_BGDRST))) {
                        boolean bgdrstStatusValue = tfapObject.getBoolean(WS_BGDRST);
                        // Only true is ever written. A later policy sending false leaves a true
                        // stored by an earlier call in place.
                        if(bgdrstStatusValue){
                            // This flag goes to the separate "AppData" file, not to SIGPolicy, so
                            // clearing SIGPolicy above never affects it.
                            SharedPreferences preferences = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(), "AppData", Context
                                    .MODE_PRIVATE);
                            SharedPreferences.Editor preferencesEditor = preferences.edit();
                            preferencesEditor.putBoolean("bgdrstStatus", bgdrstStatusValue);
                            preferencesEditor.commit();
                        }
                    }
                } catch (JSONException e) {
                    // A failure in this block leaves AppData unchanged, and the remaining keys are
                    // still read.
                    e.printStackTrace();
                }
            }

            if((securityPoliciesData.has(WS_CCP))&&(!securityPoliciesData.isNull(WS_CCP))){
                try {
                    userAllowedToChangePassword = securityPoliciesData.getBoolean(WS_CCP);
                    Timber.d("--Security policy allow pwd change ("+WS_CCP+"):"+String.valueOf(userAllowedToChangePassword));
                } catch (JSONException e) {
                    Timber.d("--Security policy allow pwd change ("+WS_CCP+"): cannot get it - exception -> " + e.getMessage());
                }
            }
            if((securityPoliciesData.has(WS_GPS))&&(!securityPoliciesData.isNull(WS_GPS))){
                try {
                    locationTrackingRequired = securityPoliciesData.getBoolean(WS_GPS);
                    Timber.d("--Security policy required loction tracking ("+WS_GPS+"):"+String.valueOf(locationTrackingRequired));

                } catch (JSONException e) {
                    Timber.d("--Security policy required loction tracking ("+WS_GPS+"): cannot get it - exception -> " + e.getMessage());
                }
            }
            if((securityPoliciesData.has(WS_PED))&&(!securityPoliciesData.isNull(WS_PED))){
                try {
                    // getInt takes the integer part of any JSON number and also parses numeric
                    // strings. For example, 30.7 gives 30 and "90" gives 90.
                    passwordExpires = securityPoliciesData.getInt(WS_PED);
                    Timber.d("--Security policy pwd expires ("+WS_PED+"):"+String.valueOf(passwordExpires));

                } catch (JSONException e) {
                    Timber.d("--Security policy pwd expires ("+WS_PED+"): cannot get it - exception -> " + e.getMessage());
                }
            }
            // The result is assigned only after extraction returns. If any single password field
            // throws, for instance "mSC":"abc" after a valid "mLen", the whole passwordPolicyData
            // stays null rather than partly filled.
            if((securityPoliciesData.has(WS_PASSWORD_POLICY))&&(!securityPoliciesData.isNull(WS_PASSWORD_POLICY))){
                try {
                    JSONObject jsonPolicyDetails = securityPoliciesData.getJSONObject(WS_PASSWORD_POLICY);
                    passwordPolicyData = extractPasswordPolicyData(jsonPolicyDetails);
                } catch (JSONException e) {
                    Timber.d("--Security policy pwd policy: cannot get it - exception -> " + e.getMessage());

                    e.printStackTrace();
                }
            }
            // Same all-or-nothing rule as the password block: one unreadable PIN field leaves
            // passcodePolicyData null.
            if((securityPoliciesData.has(WS_PIN_POLICY))&&(!securityPoliciesData.isNull(WS_PIN_POLICY))){
                try {
                    JSONObject jsonPolicyDetails = securityPoliciesData.getJSONObject(WS_PIN_POLICY);
                    passcodePolicyData = extractPasscodePolicyData(jsonPolicyDetails);

                } catch (JSONException e) {
                    Timber.d("--Security policy pin policy: cannot get it - exception -> " + e.getMessage());

                    e.printStackTrace();
                }
            }

            // Arguments are positional. The PIN data goes before the password data, the reverse of
            // the order they are parsed above, so keep this order if the manager's signature
            // changes.
            SecurityPolicyManager.getInstace().updateSecurityPolicy(
                    userAllowedToChangePassword
                    , securityPolicyHashValue
                    , pinPolicyMandatory
                    , passwordExpires
                    , passcodePolicyData
                    , passwordPolicyData
                    , locationTrackingRequired
                    , allowJailBrokenDevices
            );
        } //if(CompilationConfiguration.isSecurityPolicySupported())
    }

    /**
     * Top-level key whose boolean fills pinPolicyMandatory.
     */
    private static final String WS_UPC = "uPC";

    /**
     * Key of the nested PIN policy object; the constants that follow name fields inside that
     * object, not top-level keys.
     */
    private static final String WS_PIN_POLICY = "PinP";
    private static final String WS_PIN_MLEN = "mLen";
    private static final String WS_PIN_NONLY = "nOnly";
    private static final String WS_PIN_MSC = "mSC";
    private static final String WS_PIN_MNC = "mNC";
    private static final String WS_PIN_MUC = "mUC";
    private static final String WS_PIN_MRC = "mRC";
    private static final String WS_PIN_MCC = "mCC";
    private static final String WS_PIN_IAA = "lAA";
    private static final String WS_PIN_IMSG = "lMsg";
    private static final String WS_PIN_WAA = "wAA";
    private static final String WS_PIN_WMSG = "wMsg";
    private static final String WS_PIN_IDLE = "idle";
    private static final String WS_PIN_EAD = "eAD"; //pin expiration days
    private static final String WS_PIN_CPD = "cPD"; //pin times can be changed per day
    private static final String WS_PIN_IDAYS = "iDays"; //inactive days
    private static final String WS_PIN_DLA = "dlA"; //delay AFTER x incorrect retries
    private static final String WS_PIN_DLT = "dlT"; //delay BETWEEN incorrect retries

    /**
     * Key of the nested password policy object. The field constants below have the same string
     * values as the PIN set one for one, since both nested objects use the same field names.
     */
    private static final String WS_PASSWORD_POLICY = "PwdP";
    private static final String WS_PASSWORD_MLEN = "mLen";
    private static final String WS_PASSWORD_NONLY = "nOnly";
    private static final String WS_PASSWORD_MSC = "mSC";
    private static final String WS_PASSWORD_MNC = "mNC";
    private static final String WS_PASSWORD_MUC = "mUC";
    private static final String WS_PASSWORD_MRC = "mRC";
    private static final String WS_PASSWORD_MCC = "mCC";
    private static final String WS_PASSWORD_IAA = "lAA";
    private static final String WS_PASSWORD_IMSG = "lMsg";
    private static final String WS_PASSWORD_WAA = "wAA";
    private static final String WS_PASSWORD_WMSG = "wMsg";
    private static final String WS_PASSWORD_IDLE = "idle";
    private static final String WS_PASSWORD_EAD = "eAD";
    private static final String WS_PASSWORD_CPD = "cPD";
    private static final String WS_PASSWORD_IDAYS = "iDays";
    private static final String WS_PASSWORD_DLA = "dlA";
    private static final String WS_PASSWORD_DLT = "dlT";

    /**
     * All of these are top-level keys of the policy payload except bgdrst, which is looked up
     * inside the TFAP object.
     */
    private static final String WS_BGDRST = "bgdrst";
    private static final String WS_TFAP = "TFAP";
    private static final String WS_MAIL_URL_PLC = "mailurlplc";
    private static final String WS_HV = "hv";
    private static final String WS_CCP = "cCP";
    private static final String WS_GPS = "eGPS";
    private static final String WS_PED = "pED";


    /**
     * Builds a fresh PassphrasePolicyData, so fields whose keys are absent or null keep whatever
     * defaults that class sets. The first value that cannot be converted throws JSONException out
     * of this method, and the partly filled object is dropped along with it.
     */
    private static PassphrasePolicyData extractPasscodePolicyData(JSONObject jsonPolicyDetails) throws JSONException {
        Timber.d("--Security policy PIN policy info");
        PassphrasePolicyData passcodePolicyData = new PassphrasePolicyData();
        // Each block uses the same pattern: has() plus !isNull() skips both a missing key and an
        // explicit JSON null, so neither reaches a getter and throws.
        if(jsonPolicyDetails.has(WS_PIN_MLEN)&&!jsonPolicyDetails.isNull(WS_PIN_MLEN)){
            // Numbers are truncated by getInt, so "mLen":6.9 sets a minimum length of 6; a
            // non-numeric string throws.
            int pMLen = jsonPolicyDetails.getInt(WS_PIN_MLEN);
            passcodePolicyData.setPasscodeMinLength(pMLen);
            Timber.d("---PIN min length ("+WS_PIN_MLEN+"):"+String.valueOf(pMLen));
        }
        if(jsonPolicyDetails.has(WS_PIN_NONLY)&&!jsonPolicyDetails.isNull(WS_PIN_NONLY)){
            // A string like "true" is accepted as a boolean, but a number such as 1 throws and
            // aborts the whole PIN policy.
            boolean pNOnly = jsonPolicyDetails.getBoolean(WS_PIN_NONLY);
            passcodePolicyData.setPasscodeNumbersOnly(pNOnly);
            Timber.d("---PIN is only numbers ("+WS_PIN_NONLY+"):"+String.valueOf(pNOnly));
        }
        if(jsonPolicyDetails.has(WS_PIN_MSC)&&!jsonPolicyDetails.isNull(WS_PIN_MSC)){
            int pMSC = jsonPolicyDetails.getInt(WS_PIN_MSC);
            passcodePolicyData.setPasscodeMinSpecial(pMSC);
            Timber.d("---PIN min special chars ("+WS_PIN_MSC+"):"+String.valueOf(pMSC));
        }
        if(jsonPolicyDetails.has(WS_PIN_MNC)&&!jsonPolicyDetails.isNull(WS_PIN_MNC)){
            int pMNC = jsonPolicyDetails.getInt(WS_PIN_MNC);
            passcodePolicyData.setPasscodeMinNumbers(pMNC);
            Timber.d("---PIN min numeric chars ("+WS_PIN_MNC+"):"+String.valueOf(pMNC));
        }
        if(jsonPolicyDetails.has(WS_PIN_MUC)&&!jsonPolicyDetails.isNull(WS_PIN_MUC)){
            int pMUC = jsonPolicyDetails.getInt(WS_PIN_MUC);
            passcodePolicyData.setPasscodeMinUppercase(pMUC);
            Timber.d("---PIN min uppercase chars ("+WS_PIN_MUC+"):"+String.valueOf(pMUC));
        }
        if(jsonPolicyDetails.has(WS_PIN_MRC)&&!jsonPolicyDetails.isNull(WS_PIN_MRC)){
            int pMRC = jsonPolicyDetails.getInt(WS_PIN_MRC);
            passcodePolicyData.setPasscodeMaxRepeat(pMRC);
            Timber.d("---PIN max repeated chars ("+WS_PIN_MRC+"):"+String.valueOf(pMRC));
        }
        if(jsonPolicyDetails.has(WS_PIN_MCC)&&!jsonPolicyDetails.isNull(WS_PIN_MCC)){
            // The "mCC" value feeds the maximum-consecutive setter, while "mRC" above feeds the
            // maximum-repeat setter; the two are easy to swap by mistake.
            int pConseq = jsonPolicyDetails.getInt(WS_PIN_MCC);
            passcodePolicyData.setPasscodeMaxConseq(pConseq);
            Timber.d("---PIN max conseq chars ("+WS_PIN_MCC+"):"+String.valueOf(pConseq));
        }
        if(jsonPolicyDetails.has(WS_PIN_IAA)&&!jsonPolicyDetails.isNull(WS_PIN_IAA)){
            int lAA = jsonPolicyDetails.getInt(WS_PIN_IAA);
            passcodePolicyData.setPasscodeLockAttempts(lAA);
            Timber.d("---PIN lock attempts ("+WS_PIN_IAA+"):"+String.valueOf(lAA));
        }
        if(jsonPolicyDetails.has(WS_PIN_IMSG)&&!jsonPolicyDetails.isNull(WS_PIN_IMSG)){
            // getString converts non-string values to text, so a numeric message 5 becomes "5"
            // instead of failing.
            String lAMsg = jsonPolicyDetails.getString(WS_PIN_IMSG);
            passcodePolicyData.setPasscodeLockMessage(lAMsg);
            Timber.d("---PIN lock msg ("+WS_PIN_IMSG+"):"+lAMsg);
        }
        if(jsonPolicyDetails.has(WS_PIN_WAA)&&!jsonPolicyDetails.isNull(WS_PIN_WAA)){
            int wAA = jsonPolicyDetails.getInt(WS_PIN_WAA);
            passcodePolicyData.setPasscodeWipeAttempts(wAA);
            Timber.d("---PIN wipe attempts ("+WS_PIN_WAA+"):"+String.valueOf(wAA));
        }
        if(jsonPolicyDetails.has(WS_PIN_WMSG)&&!jsonPolicyDetails.isNull(WS_PIN_WMSG)){
            String wAMsg = jsonPolicyDetails.getString(WS_PIN_WMSG);
            passcodePolicyData.setPasscodeWipeMessage(wAMsg);
            Timber.d("---PIN wipe msg ("+WS_PIN_WMSG+"):"+wAMsg);
        }
        if(jsonPolicyDetails.has(WS_PIN_IDLE)&&!jsonPolicyDetails.isNull(WS_PIN_IDLE)){
            // The value is passed to the setter exactly as received; no unit conversion happens
            // here.
            int pIdle = jsonPolicyDetails.getInt(WS_PIN_IDLE);
            passcodePolicyData.setPasscodeIdleMinutes(pIdle);
            Timber.d("---PIN idle ("+WS_PIN_IDLE+"):"+String.valueOf(pIdle));
        }
        if(jsonPolicyDetails.has(WS_PIN_EAD)&&!jsonPolicyDetails.isNull(WS_PIN_EAD)){
            int pEAD = jsonPolicyDetails.getInt(WS_PIN_EAD);
            passcodePolicyData.setPasscodeExpires(pEAD);
            Timber.d("---PIN expires ("+WS_PIN_EAD+"):"+String.valueOf(pEAD));
        }
        if(jsonPolicyDetails.has(WS_PIN_CPD)&&!jsonPolicyDetails.isNull(WS_PIN_CPD)){
            int pCPD = jsonPolicyDetails.getInt(WS_PIN_CPD);
            passcodePolicyData.setPasscodeChangesPerDay(pCPD);
            Timber.d("---PIN changes perday ("+WS_PIN_CPD+"):"+String.valueOf(pCPD));
        }
        if(jsonPolicyDetails.has(WS_PIN_IDAYS)&&!jsonPolicyDetails.isNull(WS_PIN_IDAYS)){
            int inactiveDays= jsonPolicyDetails.getInt(WS_PIN_IDAYS);
            passcodePolicyData.setPasscodeInactiveDays(inactiveDays);
            Timber.d("---PIN inactive days perday ("+WS_PIN_IDAYS+"):"+String.valueOf(inactiveDays));
        }
        if(jsonPolicyDetails.has(WS_PIN_DLA)&&!jsonPolicyDetails.isNull(WS_PIN_DLA)){
            // These two delay values come from separate keys and go to separate setters; either
            // may be present without the other.
            int delayAfterRetries= jsonPolicyDetails.getInt(WS_PIN_DLA);
            passcodePolicyData.setPasscodeApplyDelayAfterIncorrectRetries(delayAfterRetries);
            Timber.d("---PIN apply delay after wrong retries ("+WS_PIN_DLA+"):"+String.valueOf(delayAfterRetries));
        }
        if(jsonPolicyDetails.has(WS_PIN_DLT)&&!jsonPolicyDetails.isNull(WS_PIN_DLT)){
            int delayBetweenRetries= jsonPolicyDetails.getInt(WS_PIN_DLT);
            passcodePolicyData.setPasscodeDelayBetweenRetries(delayBetweenRetries);
            Timber.d("---PIN apply delay between wrong retries ("+WS_PIN_DLT+"):"+String.valueOf(delayBetweenRetries));
        }

        // The caller assigns this object only when the method returns normally, which is what
        // makes the PIN policy all-or-nothing.
        return passcodePolicyData;
    }

    /**
     * Mirrors extractPasscodePolicyData key for key, but fills PasswordPolicyData. Here too, one
     * bad value throws JSONException and the whole password policy is dropped by the caller.
     */
    private static PasswordPolicyData extractPasswordPolicyData(JSONObject jsonPolicyDetails) throws JSONException {
        Timber.d("--Security policy pwd policy info");
        PasswordPolicyData passwordPolicyData = new PasswordPolicyData();
        if(jsonPolicyDetails.has(WS_PASSWORD_MLEN)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MLEN)){
            int pMLen = jsonPolicyDetails.getInt(WS_PASSWORD_MLEN);
            passwordPolicyData.setPasswordMinLength(pMLen);

            Timber.d("---Password min length ("+WS_PASSWORD_MLEN+"):"+String.valueOf(pMLen));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_NONLY)&&!jsonPolicyDetails.isNull(WS_PASSWORD_NONLY)){
            // Same boolean rule as for the PIN: a JSON boolean or a readable string works, and
            // anything else throws.
            boolean pNOnly = jsonPolicyDetails.getBoolean(WS_PASSWORD_NONLY);

            passwordPolicyData.setPasswordNumbersOnly(pNOnly);

            Timber.d("---Password is only numbers ("+WS_PASSWORD_NONLY+"):"+String.valueOf(pNOnly));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_MSC)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MSC)){
            int pMSC = jsonPolicyDetails.getInt(WS_PASSWORD_MSC);
            passwordPolicyData.setPasswordMinSpecial(pMSC);

            Timber.d("---Password min special chars ("+WS_PASSWORD_MSC+"):"+String.valueOf(pMSC));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_MNC)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MNC)){
            int pMNC = jsonPolicyDetails.getInt(WS_PASSWORD_MNC);
            passwordPolicyData.setPasswordMinNumbers(pMNC);
            Timber.d("---Password min numeric chars ("+WS_PASSWORD_MNC+"):"+String.valueOf(pMNC));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_MUC)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MUC)){
            int pMUC = jsonPolicyDetails.getInt(WS_PASSWORD_MUC);
            passwordPolicyData.setPasswordMinUppercase(pMUC);
            Timber.d("---Password min uppercase chars ("+WS_PASSWORD_MUC+"):"+String.valueOf(pMUC));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_MRC)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MRC)){
            int pMRC = jsonPolicyDetails.getInt(WS_PASSWORD_MRC);
            passwordPolicyData.setPasswordMaxRepeat(pMRC);
            Timber.d("---Password max repeated chars ("+WS_PASSWORD_MRC+"):"+String.valueOf(pMRC));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_MCC)&&!jsonPolicyDetails.isNull(WS_PASSWORD_MCC)){
            int pConseq = jsonPolicyDetails.getInt(WS_PASSWORD_MCC);
            passwordPolicyData.setPasswordMaxConseq(pConseq);
            Timber.d("---Password max conseq chars ("+WS_PASSWORD_MCC+"):"+String.valueOf(pConseq));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_IAA)&&!jsonPolicyDetails.isNull(WS_PASSWORD_IAA)){
            int lAA = jsonPolicyDetails.getInt(WS_PASSWORD_IAA);
            passwordPolicyData.setPasswordLockAttempts(lAA);
            Timber.d("---Password lock attempts ("+WS_PASSWORD_IAA+"):"+String.valueOf(lAA));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_IMSG)&&!jsonPolicyDetails.isNull(WS_PASSWORD_IMSG)){
            // Like the PIN messages, non-string values are stored as their text form.
            String lAMsg = jsonPolicyDetails.getString(WS_PASSWORD_IMSG);
            passwordPolicyData.setPasswordLockMessage(lAMsg);
            Timber.d("---Password lock msg ("+WS_PASSWORD_IMSG+"):"+lAMsg);
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_WAA)&&!jsonPolicyDetails.isNull(WS_PASSWORD_WAA)){
            int wAA = jsonPolicyDetails.getInt(WS_PASSWORD_WAA);
            passwordPolicyData.setPasswordWipeAttempts(wAA);
            Timber.d("---Password wipe attempts ("+WS_PASSWORD_WAA+"):"+String.valueOf(wAA));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_WMSG)&&!jsonPolicyDetails.isNull(WS_PASSWORD_WMSG)){
            String wAMsg = jsonPolicyDetails.getString(WS_PASSWORD_WMSG);
            passwordPolicyData.setPasswordWipeMessage(wAMsg);
            Timber.d("---Password wipe msg ("+WS_PASSWORD_WMSG+"):"+wAMsg);
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_IDLE)&&!jsonPolicyDetails.isNull(WS_PASSWORD_IDLE)){
            int pIdle = jsonPolicyDetails.getInt(WS_PASSWORD_IDLE);
            passwordPolicyData.setPasswordIdleMinutes(pIdle);
            Timber.d("---Password idle ("+WS_PASSWORD_IDLE+"):"+String.valueOf(pIdle));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_EAD)&&!jsonPolicyDetails.isNull(WS_PASSWORD_EAD)){
            // The expiry count is passed unchanged. Negative or zero values are not filtered here;
            // any check is left to PasswordPolicyData or its users.
            int pEAD = jsonPolicyDetails.getInt(WS_PASSWORD_EAD);
            passwordPolicyData.setPasswordExpires(pEAD);

            Timber.d("---Password expires ("+WS_PASSWORD_EAD+"):"+String.valueOf(pEAD));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_CPD)&&!jsonPolicyDetails.isNull(WS_PASSWORD_CPD)){
            int pCPD = jsonPolicyDetails.getInt(WS_PASSWORD_CPD);
            passwordPolicyData.setPasswordChangesPerDay(pCPD);

            Timber.d("---Password changes perday ("+WS_PASSWORD_CPD+"):"+String.valueOf(pCPD));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_IDAYS)&&!jsonPolicyDetails.isNull(WS_PASSWORD_IDAYS)){
            int inactiveDays= jsonPolicyDetails.getInt(WS_PASSWORD_IDAYS);
            passwordPolicyData.setPasswordInactiveDays(inactiveDays);
            Timber.d("---Password inactive days perday ("+WS_PASSWORD_IDAYS+"):"+String.valueOf(inactiveDays));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_DLA)&&!jsonPolicyDetails.isNull(WS_PASSWORD_DLA)){
            int delayAfterRetries= jsonPolicyDetails.getInt(WS_PASSWORD_DLA);
            passwordPolicyData.setPasswordApplyDelayAfterIncorrectRetries(delayAfterRetries);
            Timber.d("---Password apply delay after wrong retries ("+WS_PASSWORD_DLA+"):"+String.valueOf(delayAfterRetries));
        }
        if(jsonPolicyDetails.has(WS_PASSWORD_DLT)&&!jsonPolicyDetails.isNull(WS_PASSWORD_DLT)){
            int delayBetweenRetries= jsonPolicyDetails.getInt(WS_PASSWORD_DLT);
            passwordPolicyData.setPasswordDelayBetweenRetries(delayBetweenRetries);
            Timber.d("---Password apply delay between wrong retries ("+WS_PASSWORD_DLT+"):"+String.valueOf(delayBetweenRetries));

        }
        // Only a fully parsed object reaches processSecurityPolicy; any exception above ends the
        // method before this line.
        return passwordPolicyData;
    }
}
