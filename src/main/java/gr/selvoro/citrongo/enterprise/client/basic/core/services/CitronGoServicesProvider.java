/*
 * Sends the Android client's form-encoded POST requests to its server endpoints and turns the
 * replies into status objects or strings. The endpoints cover demo and capability discovery,
 * company domain checks and creation, account confirmation, IRIS and resource downloads, generic
 * web-service calls and chunked file uploads. Most methods build a parameter map from SessionData,
 * DeviceProperties, ConnectivityInfo and CompilationConfiguration, pass it to a fresh
 * HttpConnector, and hand the reply to a response parser or GenericDataProcessor. The class is an
 * eagerly created singleton whose only mutated field is a per-domain availability cache. Endpoint
 * URLs are recomputed from SessionData by the inner URL provider on every request.
 * discoverDomainAndCheckAvailability chains discovery, capability parsing and the domain check in
 * that order.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.account.configuration.ServerCapabilitiesDiscoveryStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationResponseParser;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.AccountConfirmationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CompanyCreationResponseParser;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.CompanyCreationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.DomainNameAvailabilityResponseParser;
import gr.selvoro.citrongo.enterprise.client.basic.account.confirmation.DomainNameValidationStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.datafetchers.RemoteDataFetchStatus;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.dataprocessors.GenericDataProcessor;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.outgoingqueue.v2.PendingActionItem;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.uploader.IUploadFileJob;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceProperties;
import android.util.Base64;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.RatingHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.SystemInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivityInfo;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ConnectivitySelector;
import gr.selvoro.citrongo.enterprise.client.basic.networking.HttpConnector;
import gr.selvoro.citrongo.enterprise.client.basic.networking.InternalGOServerException;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ServerCapabilities;
import gr.selvoro.citrongo.enterprise.client.basic.ui.utils.ProgressBarView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CitronGoServicesProvider {
    /**
     * Event identifiers and companion keys for reporting IRIS and resource progress. Each of the
     * four phases (IRIS download, IRIS processing, resource download, resource processing) has a
     * started name with a size key, a progress name with a byte-count key, and a finished name.
     * All share the package-style prefix so that they stay distinct from other identifiers in the
     * app.
     */
    public static final String IRIS_DOWNLOAD_STARTED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start";
    public static final String IRIS_DOWNLOAD_STARTED_IRIS_SIZE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.start.size";
    public static final String IRIS_DOWNLOAD_PROGRESS_UPDATE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress";
    public static final String IRIS_DOWNLOAD_PROGRESS_UPDATE_TOTAL_BYTES_DOWNLOADED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.progress.totalbytes";
    public static final String IRIS_DOWNLOAD_FINISHED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.download.finished";

    public static final String IRIS_PROCESS_STARTED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start";
    public static final String IRIS_PROCESS_STARTED_IRIS_SIZE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.start.size";
    public static final String IRIS_PROCESS_PROGRESS_UPDATE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress";
    public static final String IRIS_PROCESS_PROGRESS_UPDATE_BYTES_PROCESSED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.progress.totalbytes";
    public static final String IRIS_PROCESS_FINISHED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.iris.process.finished";

    public static final String RESOURCES_DOWNLOAD_STARTED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start";
    public static final String RESOURCES_DOWNLOAD_STARTED_RESOURCES_SIZE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.start.size";
    public static final String RESOURCES_DOWNLOAD_PROGRESS_UPDATE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress";
    public static final String RESOURCES_DOWNLOAD_PROGRESS_UPDATE_TOTAL_BYTES_DOWNLOADED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.progress.totalbytes";
    public static final String RESOURCES_DOWNLOAD_FINISHED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.download.finished";

    public static final String RESOURCES_PROCESS_STARTED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start";
    public static final String RESOURCES_PROCESS_STARTED_RESOURCES_SIZE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.start.size";
    public static final String RESOURCES_PROCESS_PROGRESS_UPDATE = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress";
    public static final String RESOURCES_PROCESS_PROGRESS_UPDATE_TOTAL_BYTES_DOWNLOADED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.progress.totalbytes";
    public static final String RESOURCES_PROCESS_FINISHED = "gr.selvoro.citrongo.enterprise.client.basic.core.services.resources.process.finished";

    /**
     * Created during class initialization, so getInstance never returns null and needs no
     * lazy-init locking.
     */
    private static CitronGoServicesProvider _instance = new CitronGoServicesProvider();
    /**
     * Holds only definitive answers from discoverDomainAndCheckAvailability, keyed by the exact
     * domain string as passed in. Failed or inconclusive checks are never stored, so a later call
     * for the same domain repeats the whole network sequence.
     */
    private Map<String, Boolean> domains = new HashMap<String, Boolean>();

    /**
     * Reads SessionData and build settings on each call rather than caching URLs. A change to the
     * registration server name or the HTTPS flag therefore affects the very next request.
     */
    private CitronGoServicesURLProvider _urlProvider = new CitronGoServicesURLProvider();

    /**
     * Private so that the eager singleton above stays the only instance.
     */
    private CitronGoServicesProvider() {}

    /**
     * Returns the shared instance; every caller shares the same domain cache.
     */
    public static CitronGoServicesProvider getInstance() {
        return _instance;
    }

    /**
     * Returns a tri-state answer: null when the reply is null or empty, otherwise the parsed
     * boolean. The call blocks on the network, so it belongs off the main thread.
     */
    public Boolean checkIfDemoAccountIsAllowed() {

        // The host can be overridden through the demo.check.server system property; otherwise the
        // built-in default host is used. The path is fixed.
        String url = "https://" + System.getProperty("demo.check.server", "www.demo-check.example") + "/start/checkShowFreeDemo.aspx";
        HttpConnector connector = new HttpConnector();
        String response = connector.executeGetRequest(url);
        if (!TextUtils.isEmpty(response)) {
            try {
                // Boolean.parseBoolean yields true only for "true" in any letter case. After the
                // trim, " TRUE\n" gives true while "yes" or "1" give false, not null.
                return Boolean.parseBoolean(response.trim());

            } catch (Exception e) {
                Timber.d("Strange response while checking if demo account is allowed: " + response);
            }
        }
        return null;
    }

    /**
     * Non-blocking counterpart of checkIfDemoAccountIsAllowed; the result reaches the given
     * callback through a Handler. Handler(Callback) binds to the calling thread's Looper, so this
     * must be called from a thread that has one, such as the main thread, or the constructor
     * throws.
     */
    public void checkIfDemoAccountIsAllowedAsync(Handler.Callback callback) {
        String url = "https://" + System.getProperty("demo.check.server", "www.demo-check.example") + "/start/checkShowFreeDemo.aspx";
        HttpConnector connector = new HttpConnector();
        // The request id is a fresh random int, so a callback that serves several requests cannot
        // know it in advance.
        connector.executeGetRequestAsync(url, new Random().nextInt(), new Handler(callback));
    }

    /**
     * Asks the registration server what it supports and returns a status object instead of
     * throwing for request failures. The first attempt uses HTTPS; some failures switch the scheme
     * to HTTP and try once more, so at most two requests are made. The caller must set the
     * registration server name in SessionData first, because the URL provider builds the address
     * from it.
     */
    public ServerCapabilitiesDiscoveryStatus discoverServerCapabilites() {

        ServerCapabilitiesDiscoveryStatus discoveryStatus;

        HttpConnector connection = new HttpConnector(); // connection to the
        // web server
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Identifies the device by IMEI for unencrypted builds. Encrypted-storage builds send the
        // session's device unique identifier under the same key.
        if (!CompilationConfiguration.useEncryptedLocalStorage())
            parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        else
            parameters.put("cgo.imei", SessionData.getInstance().getDeviceUniqueIdentifier());

        // The token is sent on every discovery request, whatever the build flags say.
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());

        // The capability flags below are sent as "1" only when the build enables the feature;
        // otherwise the key is absent rather than "0".
        if (CompilationConfiguration.isSecurityPolicySupported())
            parameters.put("cgo.plcs", "1");
        if (CompilationConfiguration.isClientAuthenticationSupported())
            parameters.put("cgo.ccs", "1");
        if (CompilationConfiguration.isV2FeaturesSupported())
            parameters.put("cgo.v2", "1");

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }
        // Unlike the flags above, cgo.e is always present and reports the storage mode as "1" or
        // "0".
        parameters.put("cgo.e", (CompilationConfiguration.useEncryptedLocalStorage() ? "1" : "0"));
        String responseString = null;
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        // Starts on HTTPS. Every catch branch that switches to HTTP first checks that https is
        // still true and then sets it false, so the loop can run at most twice.
        boolean https = true;
        // Each pass either breaks with a status or switches to HTTP and repeats. Example: an
        // UnknownHostException on HTTPS sets https to false and continues; a second
        // UnknownHostException on HTTP produces UnknownHostError and breaks.
        while (true) {
            try {
                if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                    Timber.d("--discover server capabilities request serviceUrl:"
                            + _urlProvider.getServerCapabilitiesDiscoveryURL(https) + " with params:" + parameters);
                responseString = connection.executePostRequest(_urlProvider.getServerCapabilitiesDiscoveryURL(https),
                        parameters, headers);
                if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                    Timber.d("--discover server capabilities response :" + (responseString != null ? responseString : "null response"));

                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                // an "ERROR" response only counts as a failure when local storage is not encrypted
                if (CompilationConfiguration.useEncryptedLocalStorage() || !responseString.contains("ERROR")) {
                    discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.DiscoverySuccesfull);
                } else {
                    discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.ServerError);
                }
                // The raw reply is kept in both the success and the server-error case, so callers
                // can inspect it either way.
                discoveryStatus.setCapabilities(responseString);
                break;
            } catch (ClientProtocolException e) {
                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.ServerError);
                discoveryStatus.setErrorMessage(e.getMessage());
                break;
            } catch (SocketException e) {
                if (https && CompilationConfiguration.useEncryptedLocalStorage()) {
                    https = false;
                } else {
                    Timber.d("SOCKET ERROR WITH NO ENCRYPTION!!!");
                    discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                    discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.ServerError);
                    discoveryStatus.setErrorMessage(e.getMessage());
                    break;
                }
            } catch (SSLException e) {
                Timber.d("SSL ERROR!!!");
                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.ServerError);
                discoveryStatus.setErrorMessage(e.getMessage());
                break;
            } catch (UnknownHostException e) {
                if (https) {
                    https = false;
                    continue;
                }
                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.UnknownHostError);
                discoveryStatus.setErrorMessage(e.getMessage());
                break;
            } catch (InternalGOServerException e) {
                Timber.d("IO ERROR WITH NO ENCRYPTION!!!");
                if (https && CompilationConfiguration.useEncryptedLocalStorage()) {
                    https = false;
                    continue;
                }
                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.InternalServerError);
                discoveryStatus.setErrorMessage(e.getMessage());
                break;
            }
            catch (Exception e) {
                discoveryStatus = new ServerCapabilitiesDiscoveryStatus();
                discoveryStatus.setStatus(ServerCapabilitiesDiscoveryStatus.DiscoveryResult.NetworkError);
                discoveryStatus.setErrorMessage(e.getMessage());
                break;
            }
        }
        return discoveryStatus;
    }

    /**
     * Unlike discovery, request failures propagate to the caller as exceptions. It posts with
     * executePostRequestBypassingBlocking, as do the other registration-phase calls in this class,
     * while the session-phase calls use executePostRequest.
     */
    public DomainNameValidationStatus checkCompanyDomainAvailability(String domainName) throws ClientProtocolException,
            IOException {

        HttpConnector connection = new HttpConnector(); // connection to the
        // web server
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Always sends the hardware IMEI, even in builds where discovery sends the session
        // identifier instead.
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        parameters.put("cgo.cmpdn", domainName);
        parameters.put("cgo.domaincheck", "1");
        parameters.put("cgo.tp", "json");
        // The cgo.dc parameter and the connector's compression switch are always set together, so
        // the server and the client agree on the encoding.
        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }
        // Encryption is switched on only in the connector; no request parameter announces it.
        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        String responseString = null;
        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--check domain availability request :" + _urlProvider.getDomainValidationURL() + " with params:"
                    + parameters);
        responseString = connection.executePostRequestBypassingBlocking(_urlProvider.getDomainValidationURL(),
                parameters, headers);
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--check domain availability response :" + (responseString != null ? responseString : "null response"));
        // The parser decides whether the domain is available, not available, or something else;
        // see discoverDomainAndCheckAvailability for how each case is used.
        return parseCompanyDomainAvailabilityResponse(responseString);
    }

    /**
     * Returns true or false when the server gives a definitive answer and null on any failure;
     * exceptions are logged and swallowed. It has lasting side effects: it overwrites the
     * registration server name and device identifier in SessionData and reparses
     * ServerCapabilities before checking the domain.
     */
    public Boolean discoverDomainAndCheckAvailability(String domain) {
        String logmsg = "[DOMAIN][" + domain + "] ";

        // Both containsKey and a non-null value are checked; only true or false are ever put into
        // the map, so a hit is always a definitive answer.
        if (domains.containsKey(domain)) {
            Boolean availability = domains.get(domain);
            if (availability != null) {
                Timber.d(logmsg + "Found value!");
                return availability;
            }
        }
        try {

            Timber.d(logmsg + "Discovering capabilities...");
            SessionData.getInstance().setRegistrationServerName(CompilationConfiguration.getCloudServerDemoUrl());
            // The identifier is the app_version_id string resource followed directly by the
            // Android id, with no separator. For example, "v5" and "abc123" give "v5abc123".
            SessionData.getInstance().setDeviceUniqueIdentifier(
                    String.format("%s%s", GlobalApplicationContext.getGlobalApplicationContext()
                            .getString(R.string.app_version_id), DeviceProperties.getAndroidId()));

            ServerCapabilitiesDiscoveryStatus discoveryStatus =
                    CitronGoServicesProvider.getInstance().discoverServerCapabilites();

            // Any discovery outcome other than success ends the check with null and leaves the
            // cache untouched.
            if (discoveryStatus.getStatus() != ServerCapabilitiesDiscoveryStatus.DiscoveryResult.DiscoverySuccesfull) {
                Timber.d(logmsg + "Discovery failed!");
                return null;
            }

            // The server capabilities are parsed before the domain check is sent.
            ServerCapabilities.parse(discoveryStatus.getCapabilities());
            Timber.d(logmsg + "Checking availability...");

            DomainNameValidationStatus availabilityStatus =
                    CitronGoServicesProvider.getInstance().checkCompanyDomainAvailability(domain);

            // Only the two definitive outcomes are cached, as true or false; a later call for the
            // same domain then returns without any network traffic.
            if (availabilityStatus.getStatus() == DomainNameValidationStatus.DomainNameValidationResult.DomainNameAvailable) {
                Timber.d(logmsg + "Check successful! [available]");
                domains.put(domain, true);
                return true;
            } else if (availabilityStatus.getStatus() == DomainNameValidationStatus.DomainNameValidationResult.DomainNameNotAvailable) {
                Timber.d(logmsg + "Check successful [not available]!");
                domains.put(domain, false);
                return false;
            } else {
                Timber.d(logmsg + "Check failed!");
                return null;
            }
        } catch (Exception e) {
            Timber.d(e, "Error!");
        }
        return null;
    }

    /**
     * Copies the registration form fields from confirmationData into request parameters and
     * returns the parsed creation status. A key missing from the map puts a null value under its
     * parameter name. Network failures propagate as exceptions.
     */
    public CompanyCreationStatus createCompany(HashMap<String, String> confirmationData)
            throws ClientProtocolException, IOException {

        HttpConnector connection = new HttpConnector(); // connection to the
        // web server
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cgo.cmpdn", confirmationData.get("domain_name"));
        parameters.put("cgo.fname", confirmationData.get("company_firstname"));
        parameters.put("cgo.lname", confirmationData.get("company_lastname"));
        parameters.put("cgo.uname", confirmationData.get("company_username"));
        parameters.put("cgo.pwd", confirmationData.get("company_password"));
        parameters.put("cgo.cmpn", confirmationData.get("company_name"));
        parameters.put("cgo.email", confirmationData.get("company_email"));
        parameters.put("cgo.msisdn", confirmationData.get("company_mobile_number"));
        parameters.put("cgo.cntry", confirmationData.get("country_code"));
        parameters.put("cgo.usstate", confirmationData.get("us_state"));
        // These fields are fixed: the platform is always reported as Android and the reply format
        // as JSON.
        parameters.put("cgo.mobile", "Android");
        parameters.put("cgo.tp", "json");

        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }
        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        String responseString = null;

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--create company request: serviceUrl:" + _urlProvider.getCompanyCreationURL()
                    + " with params:" + parameters);
        responseString = connection.executePostRequestBypassingBlocking(_urlProvider.getCompanyCreationURL(),
                parameters, headers);
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--create company response: "
                    + (responseString != null ? responseString : "null response"));
        return parseCompanyCreationResponse(responseString);
    }

    /**
     * Posts to the same CldReg address as createCompany; the cgo.Statuscheck flag marks it as a
     * status query. Only the username is taken from the data map, and the reply goes through the
     * same parser as creation.
     */
    public CompanyCreationStatus checkCompanyCreationStatus(HashMap<String, String> companyCreationData)
            throws ClientProtocolException, IOException {

        HttpConnector connection = new HttpConnector(); // connection to the web
        // server
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cgo.uname", companyCreationData.get("company_username"));
        parameters.put("cgo.Statuscheck", "1");
        parameters.put("cgo.tp", "json");

        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }
        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        String responseString = null;

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--create company status request: serviceUrl:" + _urlProvider.getCompanyCreationURL()
                    + " with params:" + parameters);
        responseString = connection.executePostRequestBypassingBlocking(_urlProvider.getCompanyCreationURL(),
                parameters, headers);
        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
            Timber.d("--create company status response: "
                    + (responseString != null ? responseString : "null response"));

        return parseCompanyCreationResponse(responseString);
    }

    /**
     * Sends credentials, device and build details to the confirmation endpoint and maps every
     * request failure to a status instead of throwing. additionalData must not be null, because
     * containsKey is called on it directly. Its keys are the AccountConfirmationData constants.
     */
    public AccountConfirmationStatus confirmAccount(
            String username,
            String password,
            HashMap<String, String> additionalData) {
        final Context context = GlobalApplicationContext.getGlobalApplicationContext();

        AccountConfirmationStatus accountConfirmationStatus;

        HttpConnector connection = new HttpConnector(); // connection to the
        // web server
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Username and password are sent only for builds that require a user login.
        if (CompilationConfiguration.getInstance().applicationRequiresUserLogin()) {
            parameters.put("cgo.u", username);
            parameters.put("cgo.p", password);
            parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        }

        // Each optional value is forwarded only if its key is present; absent keys leave the
        // matching parameter out entirely.
        if (additionalData.containsKey(AccountConfirmationData.Language))
            parameters.put("cgo.lang", additionalData.get(AccountConfirmationData.Language));
        if (additionalData.containsKey(AccountConfirmationData.PartnerId))
            parameters.put("cgo.puid", additionalData.get(AccountConfirmationData.PartnerId));
        if (additionalData.containsKey(AccountConfirmationData.ClientVersion))
            parameters.put("cgo.v", additionalData.get(AccountConfirmationData.ClientVersion));
        if (additionalData.containsKey(AccountConfirmationData.IrisVersion))
            parameters.put("cgo.iv", additionalData.get(AccountConfirmationData.IrisVersion));
        if (additionalData.containsKey(AccountConfirmationData.NewPassword))
            parameters.put("cgo.cpwd", additionalData.get(AccountConfirmationData.NewPassword));

        // This unconditional put replaces the value set in the login branch, so the token is sent
        // whether or not login is required.
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
        parameters.put("cgo.tp", "json");
        parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
        parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
        parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
        parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
        parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
        parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

        // Device system information is attached only when the helper returns a non-null JSON
        // string.
        String sysInfo = SystemInfo.getSystemInfoJson(context);
        if (sysInfo != null)
            parameters.put("cgo.di", sysInfo);

        if (CompilationConfiguration.isClientAuthenticationSupported())
            parameters.put("cgo.ccs", "1");
        if (CompilationConfiguration.isSecurityPolicySupported())
            parameters.put("cgo.plcs", "1");

        // Compression is enabled in both the parameter and the connector. Encryption, set a few
        // lines below, changes only the connector.
        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }
        if (CompilationConfiguration.isV2FeaturesSupported()) {
            parameters.put("cgo.v2", "1");
        }

        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }

        String responseString = null;

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

        try {
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--confirm account request: serviceUrl:" + _urlProvider.getAccountConfirmationURL() +
                        " with params:" + parameters);
            responseString = connection.executePostRequestBypassingBlocking(_urlProvider.getAccountConfirmationURL(),
                    parameters, headers);
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--confirm account response: " + (responseString != null ? responseString : "null response"));
            accountConfirmationStatus = parseConfirmAccountResponse(responseString);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            accountConfirmationStatus = new AccountConfirmationStatus();
            accountConfirmationStatus.setStatus(AccountConfirmationStatus.ConfirmationResult.ServerError);
            accountConfirmationStatus.setErrorMessage(e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            accountConfirmationStatus = new AccountConfirmationStatus();
            accountConfirmationStatus.setStatus(AccountConfirmationStatus.ConfirmationResult.NetworkError);
            accountConfirmationStatus.setErrorMessage(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            accountConfirmationStatus = new AccountConfirmationStatus();
            accountConfirmationStatus.setStatus(AccountConfirmationStatus.ConfirmationResult.NetworkError);
            accountConfirmationStatus.setErrorMessage(e.getMessage());
        }

        return accountConfirmationStatus;
    }

    /**
     * This and the two helpers below create a new parser for every response, so no parser state
     * carries over from one reply to the next.
     */
    private AccountConfirmationStatus parseConfirmAccountResponse(String responseString) {
        AccountConfirmationResponseParser responseParser = new AccountConfirmationResponseParser();
        return responseParser.parse(responseString);
    }

    private CompanyCreationStatus parseCompanyCreationResponse(String responseString) {
        CompanyCreationResponseParser checkResponseParser = new CompanyCreationResponseParser();
        return checkResponseParser.parse(responseString);
    }

    private DomainNameValidationStatus parseCompanyDomainAvailabilityResponse(String responseString) {
        DomainNameAvailabilityResponseParser domainNameValidationParser = new DomainNameAvailabilityResponseParser();
        return domainNameValidationParser.parse(responseString);
    }


    /**
     * Downloads the IRIS payload as a string, using long timeouts and the connector's
     * progress-event variant. Every failure, whether network, parsing or the optional disk dump,
     * produces an empty string, never null, so callers test for emptiness.
     */
    public String retrieveIRISFile(ResponseFormat format, boolean requestDifferentialUpdate) {

        String responseString = "";

        HttpConnector connection = new HttpConnector();
        connection.useLargeTimeOuts();
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Sends the full session credential set, the current IRIS and client versions and the
        // policy hash, so the server can decide what to return.
        parameters.put("cgo.u", SessionData.getInstance().getUserName());
        parameters.put("cgo.p", SessionData.getInstance().getPassword());
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
        parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
        parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
        parameters.put("cgo.tp", "json");
        parameters.put("cgo.chtml", "1");
        parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
        parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
        parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        parameters.put("cgo.hcc", "1");
        parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
        parameters.put("cgo.cs", "1");
        parameters.put("cgo.sb", "1");
        parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
        parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
        parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

        // A differential update is requested only when the build supports it and the caller asks
        // for it; either one alone is not enough.
        if (CompilationConfiguration.isDifferentialConfigurationSupported() && requestDifferentialUpdate)
            parameters.put("cgo.update", "1");

        if (CompilationConfiguration.isClientAuthenticationSupported()) {
            parameters.put("cgo.ccs", "1");
        }
        if (CompilationConfiguration.isSecurityPolicySupported()) {
            parameters.put("cgo.plcs", "1");
        }

        if (CompilationConfiguration.isV2FeaturesSupported()) {
            parameters.put("cgo.v2", "1");
        }

        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }
        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

        try {
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--requesting iris from url:" + _urlProvider.getRetrieveIRISFileURL()
                        + " with params:" + parameters);
            // Unlike the plain executePostRequest, this variant reports progress while the body
            // downloads.
            responseString = connection.executePostRequestWithProgressEvents(
                    _urlProvider.getRetrieveIRISFileURL(), parameters, headers);

            // When the build flag is on, the whole reply is written to _current_iris_file.txt
            // under the external app data directory. A write failure jumps to the catch below, so
            // the method then returns an empty string even though the download itself succeeded.
            if(CompilationConfiguration.shouldDumpIRISOnDisk()) {
                OutputStream outputStream = FileSystemOperations.getOutputStream(
                        new File(FileSystemLocations.getExternalAppDataDirPath(), "_current_iris_file.txt"), FileSystemOperations.MODE_AS_IS);
                outputStream.write(responseString.getBytes());
                outputStream.close();
            }

            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--requesting iris returned (showing 2000 first bytes):" + StringUtils.substring(responseString, 0, 2000));
        } catch (Exception e) {
            e.printStackTrace();
            responseString = "";
        }
        return responseString;
    }

    /**
     * Downloads one resource into destinationFile and reports only success or failure. It returns
     * false at once, without touching the network, while HTTP connections are globally blocked.
     */
    public boolean retrieveIRISResourceFile(String relativeURL, File destinationFile,
                                            boolean requestDifferentialUpdate) {

        if (GlobalApplicationContext.isHTTPConnectionsBlocked())
            return false;

        HttpConnector connection = new HttpConnector();
        connection.useLargeTimeOuts();
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cgo.u", SessionData.getInstance().getUserName());
        parameters.put("cgo.p", SessionData.getInstance().getPassword());
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
        parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
        parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
        parameters.put("cgo.tp", "json");
        parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
        parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
        parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        // This request always sends "/" as cgo.fp.
        parameters.put("cgo.fp", "/");
        parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
        parameters.put("cgo.cs", "1");
        parameters.put("cgo.sb", "1");
        parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
        parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
        parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

        if (CompilationConfiguration.isDifferentialConfigurationSupported() && requestDifferentialUpdate)
            parameters.put("cgo.update", "1");

        if (CompilationConfiguration.isClientAuthenticationSupported()) {
            parameters.put("cgo.ccs", "1");
        }
        if (CompilationConfiguration.isSecurityPolicySupported()) {
            parameters.put("cgo.plcs", "1");
        }

        if (CompilationConfiguration.isV2FeaturesSupported()) {
            parameters.put("cgo.v2", "1");
        }

        // No compression is requested on this path; only encryption can be switched on.
        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

        try {
            ProgressBarView status = CompilationConfiguration.getInstance()
                    .useCirculoProgressOnconfiguration();
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--requesting resources from url:" + relativeURL
                        + " with params:" + parameters);
            // The final argument is true when the build has a progress view configured for
            // configuration, and false when it is NONE.
            if (status != ProgressBarView.NONE) {
                connection.retrieveBinaryFileThroughPost(relativeURL, parameters,
                        headers, destinationFile, true);
            } else
                connection.retrieveBinaryFileThroughPost(relativeURL, parameters,
                        headers, destinationFile, false);
            // True means only that the connector returned without throwing.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a binary stream from relativeURL. It returns null when there is no network or when the
     * request throws. Nothing here closes the returned stream, so the caller must.
     */
    public InputStream retrieveBinaryData(String relativeURL) {

        InputStream responseStream = null;

        HttpConnector connection = new HttpConnector();
        connection.useLargeTimeOuts();
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cgo.u", SessionData.getInstance().getUserName());
        parameters.put("cgo.p", SessionData.getInstance().getPassword());
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
        parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
        parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
        parameters.put("cgo.tp", "json");
        parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
        parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
        parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
        parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
        parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
        parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

        if (CompilationConfiguration.isClientAuthenticationSupported()) {
            parameters.put("cgo.ccs", "1");
        }
        if (CompilationConfiguration.isSecurityPolicySupported()) {
            parameters.put("cgo.plcs", "1");
        }

        if (CompilationConfiguration.isV2FeaturesSupported()) {
            parameters.put("cgo.v2", "1");
        }

        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

        try {

            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--retrieveBinaryData request: serviceUrl:" + relativeURL
                        + " with params:" + parameters);
            // Without connectivity no request is made and null is returned, with nothing logged.
            if(ConnectivityInfo.hasNetworkConnectivity()) {
                responseStream = connection.retrieveBinaryDataThroughPost(relativeURL, parameters, headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseStream;
    }

    /**
     * Posts a data request guarded by a transaction id, so the same id is not sent twice at once.
     * If the id is already in progress, it returns FetchNotPerformed without any network call.
     * Otherwise it registers the id, sends the request, and releases the id on every exit path
     * before returning the parsed or error status.
     */
    public RemoteDataFetchStatus requestDatafromWebService(String webServiceURI, String transactionIdKey, HashMap<String, String> params) {

        RemoteDataFetchStatus remoteFetchStatus;

        // The id comes from getsetSessionIdForStorage with the caller's key. The same call is
        // repeated on each use below, so each use must resolve to the same id for the guard to
        // match.
        if (UniqueRequestGuard.getInstance().isInProgressRequestWithId(
                SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey))) {
            remoteFetchStatus = new RemoteDataFetchStatus();
            remoteFetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.FetchNotPerformed);
        } else {
            // The id is registered before the request is built, so an overlapping call with the
            // same key sees it as in progress.
            UniqueRequestGuard.getInstance().addTransactionId(
                    SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));

            HttpConnector connection = new HttpConnector();
            connection.useLargeTimeOuts();
            HashMap<String, String> parameters = new HashMap<String, String>();

            // cgo.plcs is sent unconditionally on this path; the later policy-support check only
            // writes the same value again.
            parameters.put("cgo.plcs", "1");
            parameters.put("cgo.u", SessionData.getInstance().getUserName());
            parameters.put("cgo.p", SessionData.getInstance().getPassword());
            parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
            parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
            parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
            // The transaction id is also sent to the server as cgo.ltid.
            parameters.put("cgo.ltid", SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));
            parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
            parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
            parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
            parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
            parameters.put("cgo.tp", "json");
            parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
            parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
            parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
            parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
            parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

            if (CompilationConfiguration.isClientAuthenticationSupported()) {
                parameters.put("cgo.ccs", "1");
            }
            if (CompilationConfiguration.isSecurityPolicySupported()) {
                parameters.put("cgo.plcs", "1");
            }
            if (CompilationConfiguration.isV2FeaturesSupported()) {
                parameters.put("cgo.v2", "1");
            }

            // Caller parameters are merged after the defaults, so they can replace any of them.
            // They are in turn replaced by cgo.dc and the location values added afterwards.
            if (params != null) {
                for (String key : params.keySet()) {
                    parameters.put(key, params.get(key));
                }
            }

            if (ConnectivitySelector.useDataCompression()) {
                parameters.put("cgo.dc", "1");
                connection.useCompression(true);
            }
            if (ConnectivitySelector.useOTADataEncryption()) {
                connection.useDataEncryption(true);
            }

            if (CompilationConfiguration.isLocationTrackingSupported()) {
                parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
                parameters.put("cgo.long", SessionData.getInstance().getLongitude());
            }

            String responseString = null;

            Header[] headers = new Header[1];
            headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            try {

                if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                    Timber.d("--requestDatafromWebService serviceUrl:" + webServiceURI
                            + " with params:" + parameters);
                // The id is released right after the request returns, before logging and parsing.
                // If parsing then throws, the catch-all below releases it a second time.
                responseString = connection.executePostRequest(webServiceURI, parameters, headers);
                UniqueRequestGuard.getInstance().completedRequestWithId(
                        SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));
                if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                    Timber.d("--requestDatafromWebService response :"
                            + (responseString != null ? responseString : "returned null"));

                remoteFetchStatus = GenericDataProcessor.parseWebServiceResponse(responseString);

            } catch (ClientProtocolException e) {
                remoteFetchStatus = new RemoteDataFetchStatus();
                remoteFetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.ServerError);
                remoteFetchStatus.setErrorMessage(e.getMessage());
                UniqueRequestGuard.getInstance().completedRequestWithId(
                        SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));
            } catch (IOException e) {
                remoteFetchStatus = new RemoteDataFetchStatus();
                remoteFetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.NetworkError);
                remoteFetchStatus.setErrorMessage(e.getMessage());
                UniqueRequestGuard.getInstance().completedRequestWithId(
                        SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));
            } catch (Exception e) {
                remoteFetchStatus = new RemoteDataFetchStatus();
                remoteFetchStatus.setStatus(RemoteDataFetchStatus.FetchResult.ApplicationError);
                remoteFetchStatus.setErrorMessage(e.getMessage());
                UniqueRequestGuard.getInstance().completedRequestWithId(
                        SessionData.getInstance().getsetSessionIdForStorage(transactionIdKey));
            }
        }
        return remoteFetchStatus;
    }

    /**
     * Queries a remote file's details by sending its hash with three fixed flags. The shared
     * request path does the rest, and any failure yields null.
     */
    public String retrieveRemoteFileInfo(String requestURL, String fileHashValue) {
        HashMap<String, String> extraParameters = new HashMap<String, String>();
        extraParameters.put("cgo.hv", fileHashValue);
        extraParameters.put("cgo.crl", "1");
        extraParameters.put("cgo.su", "1");
        extraParameters.put("cgo.plcs", "1");
        extraParameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());

        return retrieveRemoteFileCommon(requestURL, extraParameters);
    }


    /**
     * Plain retrieval with no extra parameters; the result is the parsed file response, or null on
     * failure.
     */
    public String retrieveRemoteFile(String requestURL) {
        return retrieveRemoteFileCommon(requestURL, null);
    }

    /**
     * Builds the standard session parameters, merges in the optional extras, posts, and parses the
     * reply with no token. Every exception is silently swallowed, so null is the only failure
     * signal.
     */
    private String retrieveRemoteFileCommon(String requestURL, HashMap<String, String> extraParameters) {

        String retrieveRemoteFileResponse = null;

        HttpConnector connection = new HttpConnector(); // connection to the
        // web server
        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("cgo.plcs", "1");
        parameters.put("cgo.u", SessionData.getInstance().getUserName());
        parameters.put("cgo.p", SessionData.getInstance().getPassword());
        parameters.put("cgo.token", SessionData.getInstance().getTokenPassword());
        parameters.put("cgo.iv", SessionData.getInstance().getIrisVersion());
        parameters.put("cgo.v", SessionData.getInstance().getClientVersion());
        parameters.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
        parameters.put("cgo.tp", "json");
        parameters.put("cgo.d", SessionData.getInstance().getDeviceType());
        parameters.put("cgo.imei", DeviceProperties.getDeviceIMEI());
        parameters.put("cgo.ct", ConnectivityInfo.getConnectionType());
        parameters.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
        parameters.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
        parameters.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
        parameters.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
        parameters.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

        if (CompilationConfiguration.isClientAuthenticationSupported()) {
            parameters.put("cgo.ccs", "1");
        }
        if (CompilationConfiguration.isSecurityPolicySupported()) {
            parameters.put("cgo.plcs", "1");
        }

        if (ConnectivitySelector.useDataCompression()) {
            parameters.put("cgo.dc", "1");
            connection.useCompression(true);
        }

        if (CompilationConfiguration.isV2FeaturesSupported()) {
            parameters.put("cgo.v2", "1");
        }

        if (ConnectivitySelector.useOTADataEncryption()) {
            connection.useDataEncryption(true);
        }

        // The extras are merged after the defaults, so keys such as cgo.phv or cgo.plcs in them
        // replace the values set above.
        if (extraParameters != null) {
            for (String key : extraParameters.keySet()) {
                parameters.put(key, extraParameters.get(key));
            }
        }

        if (CompilationConfiguration.isLocationTrackingSupported()) {
            parameters.put("cgo.lat", SessionData.getInstance().getLatitude());
            parameters.put("cgo.long", SessionData.getInstance().getLongitude());
        }

        Header[] headers = new Header[1];
        headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

        try {
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--request retrieveRemoteFile serviceUrl:" + requestURL + " with params:" + parameters);
            String responseString = connection.executePostRequest(requestURL, parameters, headers);
            if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                Timber.d("--response retrieveRemoteFile " + (responseString != null ? responseString : " null response"));
            retrieveRemoteFileResponse = GenericDataProcessor.parseRetrieveRemoteFileResponse(responseString, null);
        } catch (Exception e) {
        }

        return retrieveRemoteFileResponse;
    }

    /**
     * Builds the node server URL from the session scheme and host and sends the fixed method
     * RSTPN. The raw parsed reply, or null, is returned.
     */
    public String postResetPushNotificationsRequest() {
        String requestURL = SessionData.getInstance().getURLScheme() + "://" + SessionData.getInstance().getUserNodeServerURL() + "/ws/?";
        Timber.d("Sending reset push notifications request to server ["+requestURL+"]");
        // The string body is later split into params, so this becomes a single cgo.m entry with
        // the value RSTPN.
        return postDataToService(requestURL, "cgo.m=RSTPN");
    }

    /**
     * The public overloads differ only in body type, String or map, and in the optional token. All
     * of them return the reply processed by parseRetrieveRemoteFileResponse; none returns the bare
     * data element.
     */
    public String postDataToService(String webServiceURI, String postBody) {
        return postDataToService(webServiceURI, postBody, false, null);
    }

    public String postDataToService(String webServiceURI, HashMap<String, String> postBody) {
        return postDataToService(webServiceURI, postBody, false, null);
    }

    public String postDataToService(String webServiceURI, String postBody, String token) {
        return postDataToService(webServiceURI, postBody, false, token);
    }

    public String postDataToService(String webServiceURI, HashMap<String, String> postBody, String token) {
        return postDataToService(webServiceURI, postBody, false, token);
    }

    /**
     * The "pure data" variants return only the data element of the reply. The map form can use the
     * appzone extractor instead of the generic one.
     */
    public String postDataToServiceAndReturnThePureData(String webServiceURI, String postBody) {
        return postDataToService(webServiceURI, postBody, true, null);
    }

    public String postDataToServiceAndReturnThePureData(String webServiceURI, HashMap<String, String> postBody, boolean isAppzoneMethod) {
        return postDataToService(webServiceURI, postBody, true, null, isAppzoneMethod);
    }

    /**
     * Replays a queued action and turns failures into exceptions. A null or empty reply, or a JSON
     * reply with an "error" or "ERROR" key, throws NetworkErrorException with the server's
     * message. A reply that is not JSON is returned unchanged.
     */
    public String postDataToService(PendingActionItem action) throws Exception {
        String response = CitronGoServicesProvider.getInstance().postDataToService(
                action.getURL(), action.getRequestData());
        if (response != null && response.length() > 0) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse != null && jsonResponse.has("error")) {
                    throw new NetworkErrorException(jsonResponse.getString("error"));
                } else if (jsonResponse != null && jsonResponse.has("ERROR")) {
                    throw new NetworkErrorException(jsonResponse.getString("ERROR"));
                }
            } catch (JSONException jsonException) {
                /* the response may not be JSON */
                Timber.d(jsonException, "Could not post data to service");
            }
        } else {
            throw new NetworkErrorException("Network error");
        }

        return response;
    }

    /**
     * These private adapters put the body into the string slot or the map slot and default the
     * appzone flag to false before delegating to the core method.
     */
    private String postDataToService(String webServiceURI, HashMap<String, String> postBody, boolean returnDataElementToCaller, String token) {
        return postDataToService(webServiceURI, null, postBody, returnDataElementToCaller, token, false);
    }

    private String postDataToService(String webServiceURI, String postBody, boolean returnDataElementToCaller, String token) {
        return postDataToService(webServiceURI, postBody, null, returnDataElementToCaller, token, false);
    }

    private String postDataToService(String webServiceURI, HashMap<String, String> postBody, boolean returnDataElementToCaller, String token, boolean appzoneRead) {
        return postDataToService(webServiceURI, null, postBody, returnDataElementToCaller, token, appzoneRead);
    }

    /**
     * The core sender: it rebuilds the standard parameters on each attempt, merges the caller's
     * body, posts, and processes the reply in one of three ways. Most requests get up to three
     * attempts; BOX transfers get one. Only one of postBodyString and postBodyHash is non-null
     * from the adapters, though both are merged if given.
     */
    private String postDataToService(
            String webServiceURI, String postBodyString, HashMap<String, String> postBodyHash,
            final boolean returnDataElementToCaller, String token, boolean parseDataWithAppZoneParser) {
        // The rating counter is incremented once per call, not once per retry attempt.
        RatingHelper.get(GlobalApplicationContext.getGlobalApplicationContext()).increment();

        int attemptsLeft = 3;

        // The URL is split on '&' without decoding. For example,
        // "…/ws/?cgo.m=M&source=BOX%3A1&destination=D" gives parts[1] = "source=BOX%3A1", which
        // matches; a URL with only one '&' has two parts and is never treated as a BOX request.
        String[] urlParts = webServiceURI.split("&");

        // requests that involve a BOX source or destination are not retried
        if (urlParts.length > 2 && ((urlParts[1].startsWith("source=BOX%3A")
                || urlParts[2].startsWith("destination=BOX%3A")))) {
            // With zero, the first decrement below gives -1, so retry is false and exactly one
            // attempt is made.
            attemptsLeft = 0;
        }

        boolean retry;
        do {
            // Starting from 3, the values are 2, 1 and 0, giving retry true, true and false. So at
            // most three attempts are made, and only the last has retry false.
            retry = --attemptsLeft > 0;
            // A fresh connector and a fresh parameter map are built on every attempt, so nothing
            // carries over between tries.
            HttpConnector connection = new HttpConnector();
            connection.useLargeTimeOuts();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cgo.u", SessionData.getInstance().getUserName());
            params.put("cgo.p", SessionData.getInstance().getPassword());
            params.put("cgo.token", SessionData.getInstance().getTokenPassword());
            params.put("cgo.iv", SessionData.getInstance().getIrisVersion());
            params.put("cgo.v", SessionData.getInstance().getClientVersion());
            params.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
            params.put("cgo.tp", "json");
            params.put("cgo.d", SessionData.getInstance().getDeviceType());
            params.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
            params.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
            params.put("cgo.imei", DeviceProperties.getDeviceIMEI());
            params.put("cgo.ct", ConnectivityInfo.getConnectionType());

            params.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
            params.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
            params.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

            if (CompilationConfiguration.isClientAuthenticationSupported()) {
                params.put("cgo.ccs", "1");
            }
            if (CompilationConfiguration.isSecurityPolicySupported()) {
                params.put("cgo.plcs", "1");
            }
            if (CompilationConfiguration.isV2FeaturesSupported()) {
                params.put("cgo.v2", "1");
            }

            // The string body is merged first and the map body second, so on a clash the map wins.
            // Both can replace the defaults above, and both are replaced by the location values
            // added next.
            splitWebServiceParameters(params, postBodyString);
            addWebServiceData(params, postBodyHash);


            // This path never requests compression, unlike most of the other calls in this class.
            if (ConnectivitySelector.useOTADataEncryption()) {
                connection.useDataEncryption(true);
            }

            if (CompilationConfiguration.isLocationTrackingSupported()) {
                params.put("cgo.lat", SessionData.getInstance().getLatitude());
                params.put("cgo.long", SessionData.getInstance().getLongitude());
            }

            String responseString = null;

            Header[] headers = new Header[1];
            headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

            try {
                if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                    Timber.d("postDataToService serviceUrl:" + webServiceURI + " with params:" + params);
                responseString = connection.executePostRequest(webServiceURI, params, headers);

                // A null reply on a non-final attempt is only logged and the loop runs again. On
                // the final attempt a null reply goes into the processing branch below and its
                // result is returned.
                if (responseString == null && retry)
                    Timber.d("Response from webservice is null !!!! Request was: "
                            + webServiceURI);
                else {
                    if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                        Timber.d("postDataToService - response, method " + params.get("cgo.m") + ":" +
                                responseString);
                    // Pure-data callers get the data element, using the appzone extractor if
                    // requested. All other callers get the parseRetrieveRemoteFileResponse result
                    // with the token passed through.
                    if (returnDataElementToCaller) {
                        if (parseDataWithAppZoneParser)
                            responseString = GenericDataProcessor.getDataElementAppzone(responseString);
                        else
                            responseString = GenericDataProcessor.getDataElement(responseString);
                    } else
                        responseString =
                                GenericDataProcessor.parseRetrieveRemoteFileResponse(responseString, token);
                    return responseString;
                }
            } catch (Exception e) {
                // On the final attempt an exception returns null at once; earlier attempts fall
                // through and the loop repeats.
                if (CompilationConfiguration.isLoggingEnabled())
                    e.printStackTrace();
                if (!retry)
                    return null;
            }

            // The map is cleared here because the next attempt builds its own.
            params.clear();
        } while (retry);

        return null;
    }

    /**
     * Uploads a file in Base64 chunks, resuming from however many bytes the server reports it
     * already holds. Returns true when the server's size reaches the file size. A stop request
     * returns false without marking the job failed, while errors and exhausted restarts mark it
     * failed. The server's reply to each post must parse as a long giving its current byte count.
     */
    public boolean uploadFileToService(String webServiceURI, IUploadFileJob uploadFileJob) {
        try {
            // A stop request pending before any work is acknowledged and the method returns before
            // any network call.
            if (uploadFileJob != null && uploadFileJob.shouldStopUploading()) {
                uploadFileJob.acceptStopUploadCommand();
                return false;
            } else {
                long fileSize = uploadFileJob.getFileSize();

                // The chunk is one twentieth of the file, clamped between 64 KB and 256 KB.
                // Examples: a 2,097,152-byte file gives 104,857; a 500,000-byte file gives 25,000,
                // raised to 65,536; a 10,485,760-byte file gives 524,288, lowered to 262,144.
                int uploadChunkSize = (int) (fileSize / 20);
                if (uploadChunkSize < 65536) {
                    // minimum chunk size of 64KB
                    uploadChunkSize = 65536;
                } else if (uploadChunkSize > 262144) {
                    // maximum chunk size is 256KB
                    uploadChunkSize = 262144;
                }
                Timber.d("chunk size for uploading file " + uploadFileJob.getFileName() +
                        " with size " + String.valueOf(uploadFileJob.getFileSize()) +
                        ":" + String.valueOf(uploadChunkSize));

                HttpConnector connection = new HttpConnector();
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("cgo.u", SessionData.getInstance().getUserName());
                params.put("cgo.p", SessionData.getInstance().getPassword());
                params.put("cgo.token", SessionData.getInstance().getTokenPassword());
                params.put("cgo.iv", SessionData.getInstance().getIrisVersion());
                params.put("cgo.v", SessionData.getInstance().getClientVersion());
                params.put("cgo.phv", SessionData.getInstance().getSecurityPolicyHashValue());
                params.put("cgo.tp", "json");
                params.put("cgo.d", SessionData.getInstance().getDeviceType());
                params.put("cgo.width", SessionData.getInstance().getDeviceScreenWidthForServer());
                params.put("cgo.height", SessionData.getInstance().getDeviceScreenHeightForServer());
                params.put("cgo.imei", DeviceProperties.getDeviceIMEI());
                params.put("cgo.ct", ConnectivityInfo.getConnectionType());

                params.put("cgo.ev", CompilationConfiguration.getInstance().getEngineVersion());
                params.put("cgo.ag", CompilationConfiguration.getInstance().getGOAppGUID());
                params.put("cgo.vg", CompilationConfiguration.getInstance().getGOAppVersion());

                if (CompilationConfiguration.isClientAuthenticationSupported()) {
                    params.put("cgo.ccs", "1");
                }
                if (CompilationConfiguration.isSecurityPolicySupported()) {
                    params.put("cgo.plcs", "1");
                }

                if (ConnectivitySelector.useDataCompression()) {
                    params.put("cgo.dc", "1");
                    connection.useCompression(true);
                }

                if (CompilationConfiguration.isV2FeaturesSupported()) {
                    params.put("cgo.v2", "1");
                }

                if (ConnectivitySelector.useOTADataEncryption()) {
                    connection.useDataEncryption(true);
                }

                if (CompilationConfiguration.isLocationTrackingSupported()) {
                    params.put("cgo.lat", SessionData.getInstance().getLatitude());
                    params.put("cgo.long", SessionData.getInstance().getLongitude());
                }

                String responseString = null;

                Header[] headers = new Header[1];
                headers[0] = new BasicHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

                InputStream is = null;
                try {
                    long filesize = uploadFileJob.getFileSize();
                    Timber.d("uploadFileToService - added file:" + uploadFileJob.getFilePath() + ", size "
                            + String.valueOf(filesize));
                    // File metadata is added once and stays in params for every request of this
                    // upload.
                    params.put("cgo.fid", uploadFileJob.getFileId());
                    // Commas in the file name are replaced with '?' before sending.
                    params.put("cgo.flname", uploadFileJob.getFileName().replace(",", "?"));
                    Timber.d("Upload filname:" + params.get("cgo.flname"));
                    // The app id is sent only when it is non-null and not blank after trimming.
                    if (uploadFileJob.getAppId() != null
                            && !uploadFileJob.getAppId().trim().equalsIgnoreCase("")) {
                        params.put("cgo.appid", uploadFileJob.getAppId());
                        Timber.d("Upload appid: " + params.get("cgo.appid"));
                    }
                    // The modification date is sent with a "{dt}" prefix.
                    params.put("cgo.dtcd", "{dt}" + uploadFileJob.getLastModificationDate());
                    params.put("cgo.flsz", String.valueOf(filesize));

                    // The job is marked as started before the first size query, so a job that
                    // fails at once has still been started.
                    if (uploadFileJob != null) {
                        uploadFileJob.startedUploading();
                    }

                    // uploadRestartRequired is set when the server reports zero bytes after a
                    // chunk; it makes the outer loop start a new pass.
                    boolean uploadRestartRequired = false;
                    int retries = 0;
                    // Each outer pass asks the server for its current size and then streams the
                    // remaining chunks. A pass repeats only when a restart was requested, and at
                    // most three passes run in total.
                    do {
                        // Only the first query of a restart pass carries cgo.flrs; it is removed
                        // before the chunk posts below.
                        if (uploadRestartRequired) {
                            //retry sending the file with restart
                            params.put("cgo.flrs", "1");
                            uploadRestartRequired = false;
                        }

                        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                            Timber.d("-- uploadFileToService request - serviceUrl:" + webServiceURI);
                        // This first post of a pass carries no new chunk; its reply tells how many
                        // bytes the server already holds.
                        responseString = connection.executePostRequest(webServiceURI, params, headers);

                        if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                            Timber.d("-- uploadFileToService response" + (responseString != null ? responseString : "null response"));

                        String response = GenericDataProcessor.parseRetrieveRemoteFileResponse(responseString, null);
                        // A reply that is not a number throws NumberFormatException. The catch
                        // below then marks the job failed and returns false.
                        long sizeOnServer = Long.parseLong(response);

                        // A server size equal to or larger than the local size counts as complete:
                        // progress is set to 100 and the job is marked completed without sending
                        // any data.
                        boolean uploadExtraSteps = sizeOnServer < filesize;
                        if (!uploadExtraSteps) {
                            if (uploadFileJob != null) {
                                uploadFileJob.setProgress(100);
                                uploadFileJob.markAsCompleted();
                            }
                            return true;
                        } else {
                            if (uploadFileJob != null && uploadFileJob.shouldStopUploading()) {
                                uploadFileJob.acceptStopUploadCommand();
                                return false;
                            }

                            // The restart flag is removed so that none of the chunk posts that
                            // follow repeat the restart request.
                            params.remove("cgo.flrs");

                            // bytesLeftTouploadWholeFile starts at the gap between the local and
                            // server sizes and shrinks by each chunk the server confirms.
                            long bytesLeftTouploadWholeFile = filesize - sizeOnServer;
                            is = uploadFileJob.getInputStream();
                            // A fresh stream is opened for each pass and positioned at the
                            // server's byte count, so only the missing tail is read. Example: with
                            // 300,000 bytes on the server, the first read starts at byte 300,000.
                            if (sizeOnServer > 0) {
                                is.skip(sizeOnServer);
                            }

                            if (uploadFileJob != null) {
                                // Progress uses long arithmetic before narrowing to int. For
                                // example, 300,000 of 1,200,000 bytes gives 100 × 300,000 /
                                // 1,200,000 = 25.
                                int progress = (int) (100 * sizeOnServer / filesize);
                                uploadFileJob.setProgress(progress);
                                if (uploadFileJob.shouldStopUploading()) {
                                    is.close();
                                    uploadFileJob.acceptStopUploadCommand();
                                    return false;
                                }
                            }

                            // One buffer of the chunk size is reused for every read in this pass.
                            byte[] buffer = new byte[uploadChunkSize];
                            boolean uploadCycle = true;
                            int bytes;
                            String encodedString = null;
                            while (uploadCycle) {
                                if (uploadFileJob != null && uploadFileJob.shouldStopUploading()) {
                                    is.close();
                                    uploadFileJob.acceptStopUploadCommand();
                                    return false;
                                }
                                // A read may return fewer bytes than the buffer holds; only that
                                // count is encoded. A return of -1 ends the cycle.
                                bytes = is.read(buffer);
                                uploadCycle = bytes != -1;
                                if (uploadCycle) {
                                    // Only the bytes just read are encoded, with Android's DEFAULT
                                    // flags, which wrap lines. A full 65,536-byte chunk becomes
                                    // 87,384 Base64 characters plus line breaks.
                                    encodedString = Base64.encodeToString(buffer, 0, bytes, Base64.DEFAULT);
                                    // Each chunk replaces the previous one under cgo.flarr, so
                                    // every post carries exactly one chunk.
                                    params.put("cgo.flarr", encodedString);

                                    if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                                        Timber.d("-- uploadFileToService request - serviceUrl:" + webServiceURI);
                                    responseString = connection.executePostRequest(webServiceURI, params, headers);

                                    if (CompilationConfiguration.isWebServicesRequestsLoggingEnabled())
                                        Timber.d("-- uploadFileToService response" + (responseString != null ? responseString : "null response"));
                                    response = GenericDataProcessor.parseRetrieveRemoteFileResponse(responseString, null);

                                    // The server replies with its new total size; the difference
                                    // from the previous total is what it accepted from this chunk.
                                    long transferedOnServer = Long.parseLong(response);
                                    long bytesSent = transferedOnServer - sizeOnServer;
                                    sizeOnServer = transferedOnServer;
                                    if (uploadFileJob != null) {
                                        int progress = (int) (100 * sizeOnServer / filesize);
                                        uploadFileJob.setProgress(progress);
                                        if (uploadFileJob.shouldStopUploading()) {
                                            is.close();
                                            uploadFileJob.acceptStopUploadCommand();
                                            return false;
                                        }
                                    }

                                    // nothing is received, the server requested the file to be
                                    // uploaded from the beginning
                                    if (sizeOnServer == 0) {
                                        // Leaving with a restart pending makes the outer loop run
                                        // another pass, whose first query carries cgo.flrs,
                                        // provided fewer than three passes have run.
                                        uploadCycle = false;
                                        uploadRestartRequired = true;
                                        break;
                                    } else {
                                        // A mismatch happens when the server stores a different
                                        // amount than was sent. Example: the server holds 131,072
                                        // bytes, 65,536 are sent, and it reports 180,000;
                                        // bytesSent is 48,928, so the stream is reopened and
                                        // repositioned at 180,000. The remaining-bytes counter is
                                        // left unchanged in this case.
                                        if (bytesSent != bytes) {
                                            // something wrong has happened - resume the upload
                                            // on the same place on the server
                                            is.close();
                                            is = uploadFileJob.getInputStream();
                                            // skip the already uploaded part of the file
                                            if (sizeOnServer > 0) {
                                                is.skip(sizeOnServer);
                                            }
                                        } else if (sizeOnServer == filesize) {
                                            // Reaching exactly the local size ends both loops as a
                                            // success and marks the job completed.
                                            Timber.d("uploadFileToService - upload completed :"
                                                    + uploadFileJob.getFilePath() + ", size on server "
                                                    + String.valueOf(sizeOnServer));
                                            uploadCycle = false;
                                            uploadRestartRequired = false;
                                            if (uploadFileJob != null) {
                                                uploadFileJob.markAsCompleted();
                                            }
                                            break;
                                        } else {
                                            // adjust the length for the next cycle
                                            bytesLeftTouploadWholeFile = bytesLeftTouploadWholeFile - bytesSent;
                                            // The cycle continues while bytes remain by this
                                            // count; it also ends when a read hits end of stream.
                                            // Example: 200,000 bytes left and 65,536 accepted
                                            // leaves 134,464, so the cycle goes on.
                                            uploadCycle = bytesLeftTouploadWholeFile > 0;
                                        }
                                    }
                                }
                            }
                            // The stream for this pass is closed before the outer loop decides
                            // whether to run another pass.
                            is.close();
                        }
                        // Every pass is counted, including the first, so a file that is restarted
                        // again and again gets at most three passes.
                        retries++;
                    } while (uploadRestartRequired && retries < 3);

                    // A pass that ends with no restart pending counts as success. Three passes
                    // that each end in a server restart request count as failure and mark the job
                    // failed.
                    boolean uploadSuccess = !uploadRestartRequired;
                    if (uploadFileJob != null && !uploadSuccess) {
                        uploadFileJob.markAsFailed();
                    }
                    return uploadSuccess;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (uploadFileJob != null) {
                        uploadFileJob.markAsFailed();
                    }
                    return false;
                } catch (OutOfMemoryError memoryError) {
                    memoryError.printStackTrace();
                    if (uploadFileJob != null) {
                        uploadFileJob.markAsFailed();
                    }
                    return false;
                } finally {
                    // IOUtils.closeQuietly accepts null and ignores close errors, so every exit
                    // path, including the early stop returns, releases the last stream opened.
                    IOUtils.closeQuietly(is);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Turns a form-encoded body into map entries, URL-decoding names and values as UTF-8 and
     * overwriting any existing key. Example: "a=1&b=x%20y&c" gives a = "1", b = "x y", c = "". A
     * piece that splits into more than two parts on '=' is skipped.
     */
    private void splitWebServiceParameters(HashMap<String, String> params,
                                           String webServiceParameters) {
        if (webServiceParameters != null && webServiceParameters.length() > 0) {
            String[] allParams = StringUtils.split(webServiceParameters, '&');

            for (String oneParam : allParams) {
                String[] nameAndValue = StringUtils.split(oneParam, '=');
                try {
                    if (nameAndValue.length == 2)
                        params.put(
                                URLDecoder.decode(nameAndValue[0], "UTF-8"),
                                URLDecoder.decode(nameAndValue[1], "UTF-8"));
                    else if (nameAndValue.length == 1)
                        params.put(URLDecoder.decode(nameAndValue[0],
                                "UTF-8"), "");
                } catch (UnsupportedEncodingException e) {
                    // not going to happen
                }
            }
        }
    }

    /**
     * Copies every entry of paramData into postData, replacing existing keys; a null or empty map
     * changes nothing.
     */
    private void addWebServiceData(HashMap<String, String> postData,
                                   HashMap<String, String> paramData) {
        if (paramData != null && paramData.size() > 0) {
            for (String key : paramData.keySet()) {
                postData.put(key, paramData.get(key));
            }
        }
    }

    /**
     * Builds each endpoint URL from the current SessionData and build settings at call time; it
     * holds no state of its own.
     */
    private class CitronGoServicesURLProvider {

        public String getServerCapabilitiesDiscoveryURL(boolean useHttps) {
            if (SessionData.getInstance().getRegistrationServerName().equalsIgnoreCase(CompilationConfiguration.getCloudServerDemoUrl() + "/nr")) {
                if (useHttps)
                    return String.format("https://%s/CldReg/sc.aspx", CompilationConfiguration.getCloudServerDemoUrl());
                else
                    return String.format("http://%s/CldReg/sc.aspx", CompilationConfiguration.getCloudServerDemoUrl());
            } else {
                if (useHttps)
                    return String.format("https://%s/sc.aspx", SessionData.getInstance().getRegistrationServerName());
                else
                    return String.format("http://%s/sc.aspx", SessionData.getInstance().getRegistrationServerName());
            }
        }

        public String getAccountConfirmationURL() {
            String registrationServerURL = SessionData.getInstance().getRegistrationServerName();
            if (StringUtils.equalsIgnoreCase(registrationServerURL, "localhost/nr") ||
                    StringUtils.equalsIgnoreCase(registrationServerURL, "127.0.0.1/nr")
                    ) {
                return String.format("http://%s/%s", SessionData.getInstance().getRegistrationServerName(), getConfirmationMethod());
            } else {
                if (!ConnectivitySelector.useSecureHTTPWhenUndefined())
                    return String.format("http://%s/%s", SessionData.getInstance().getRegistrationServerName(), getConfirmationMethod());
                else
                    return String.format("https://%s/%s", SessionData.getInstance().getRegistrationServerName(), getConfirmationMethod());
            }
        }

        /**
         * Company creation and domain validation share this same demo-host CldReg address; the
         * scheme follows the session's HTTPS setting.
         */
        public String getCompanyCreationURL() {
            if (SessionData.getInstance().getUseHTTPSEncryption())
                return String.format("https://%s/CldReg/", CompilationConfiguration.getCloudServerDemoUrl());
            else
                return String.format("http://%s/CldReg/", CompilationConfiguration.getCloudServerDemoUrl());
        }

        public String getDomainValidationURL() {
            if (SessionData.getInstance().getUseHTTPSEncryption())
                return String.format("https://%s/CldReg/", CompilationConfiguration.getCloudServerDemoUrl());
            else
                return String.format("http://%s/CldReg/", CompilationConfiguration.getCloudServerDemoUrl());
        }

        /**
         * The IRIS address is taken as-is from the session, with no scheme or path added.
         */
        public String getRetrieveIRISFileURL() {
            return SessionData.getInstance().getIrisUpdateURL();
        }

        /**
         * Builds that require a user login post to ac.aspx; all other builds post to ag.aspx.
         */
        private String getConfirmationMethod() {
            return CompilationConfiguration.getInstance().applicationRequiresUserLogin() ? "ac.aspx" : "ag.aspx";
        }
    }

    /**
     * Key names for the additional-data map that confirmAccount reads; the map's values are copied
     * into the matching request parameters.
     */
    public class AccountConfirmationData {
        public static final String UserNameField = "username";
        public static final String PasswordField = "password";
        public static final String TokenField = "token";
        public static final String Language = "language";
        public static final String PartnerId = "partnerid";
        public static final String ClientVersion = "clientversion";
        public static final String IrisVersion = "irisversion";
        public static final String NewPassword = "newPassword";
    }

    /**
     * Key names for passing a web-service URI and a transaction-id key between callers as string
     * data.
     */
    public class WebServiceConsumeData {
        public static final String WebServiceURI = "wsuri";
        public static final String TransactionIdKey = "txnidkey";
    }

    /**
     * Reply format choice that callers pass to retrieveIRISFile.
     */
    public enum ResponseFormat {
        JSON, XML
    }


}
