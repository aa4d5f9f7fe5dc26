package gr.selvoro.citrongo.enterprise.client.basic.networking;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;

public class CitronGoServicesURLProvider {

    public static String getServerCapabilitiesDiscoveryURL(boolean useHttps) {
        if (SessionData.getInstance().getRegistrationServerName().equalsIgnoreCase(CompilationConfiguration.getCloudServerDemoUrl() + "/nr"))
        {
            String redirectUrl = "%s/CldReg/sc.aspx";
            return String.format((useHttps
                    ? "https://" + redirectUrl
                    : "http://" + redirectUrl), CompilationConfiguration.getCloudServerDemoUrl());
        }

        String requestUrl = "%s/sc.aspx";
        return String.format((useHttps
                ? "https://" + requestUrl
                : "http://" + requestUrl), SessionData.getInstance().getRegistrationServerName());
    }

    public static String getAccountConfirmationURL() {
        String messageUrl = "%s/%s";
        String serverName = SessionData.getInstance().getRegistrationServerName();

        String result = "";
        if (!StringUtils.equalsIgnoreCase(serverName, "localhost/nr")
                && !StringUtils.equalsIgnoreCase(serverName, "127.0.0.1/nr")) {
            result = String.format(
                    (SessionData.getInstance().getUseHTTPSEncryption()
                            ? "https://" + messageUrl
                            : "http://" + messageUrl), serverName,
                    getConfirmationMethod());
        } else {
            result = String.format(
                    "http://" + messageUrl, serverName,
                    getConfirmationMethod());
        }

        return result;
    }

    /**
     * Produces exactly the same URL as getDomainValidationURL: the CldReg path on the demo host,
     * with only the scheme taken from the session.
     */
    public static String getCompanyCreationURL() {
        return String.format(
                (SessionData.getInstance().getUseHTTPSEncryption()
                        ? "https://" + "%s/CldReg/"
                        : "http://" + "%s/CldReg/"), CompilationConfiguration.getCloudServerDemoUrl());
    }
    public static String getDomainValidationURL()
    {
        return String.format(
                (SessionData.getInstance().getUseHTTPSEncryption()
                        ? "https://" + "%s/CldReg/"
                        : "http://" + "%s/CldReg/"), CompilationConfiguration.getCloudServerDemoUrl());
    }

    public static String getRetrieveIRISFileURL()
    {
        return SessionData.getInstance().getIrisUpdateURL();
    }

    private static String getConfirmationMethod()
    {
        // Picks the last path segment of getAccountConfirmationURL: ac.aspx when the build
        // requires user login, ag.aspx otherwise.
        return CompilationConfiguration.getInstance().applicationRequiresUserLogin() ? "ac.aspx" : "ag.aspx";
    }

}
