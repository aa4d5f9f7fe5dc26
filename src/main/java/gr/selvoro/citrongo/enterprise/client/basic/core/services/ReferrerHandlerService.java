/*
 * Reports a referrer string to a remote endpoint with one HTTP GET, adding the device's Android ID
 * and first IPv4 address when they are available. The URL is built with query parameters, the
 * request is sent through an Apache DefaultHttpClient, and the result and total handling time are
 * logged. The client's connections are shut down afterwards, whether or not the request succeeds.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class ReferrerHandlerService extends IntentService {

    private static final String TAG = "ReferrerHandlerService";

    /**
     * The host is read once, when the class loads, from the "referrer.server" system property; a
     * built-in host is used when the property is unset.
     */
    private static final String URL = "https://" + System.getProperty("referrer.server", "license.example") + "/LeadBolt/LeadBolt.aspx";

    public ReferrerHandlerService() {
        super(ReferrerHandlerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // nanoTime is used because it measures elapsed time without being affected by wall-clock
        // changes.
        long t0 = System.nanoTime();

        Uri.Builder httpUrlBuilder = Uri.parse(URL).buildUpon();
        httpUrlBuilder.appendQueryParameter("referrer", intent.getStringExtra("referrer"));

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the Android ID or the IP address is unavailable, its parameter is left out rather
        // than sent empty.
        if (android_id != null) {
            httpUrlBuilder.appendQueryParameter("dev_id", android_id);
        }

        String ipAddress = getIPAddress();
        if (ipAddress != null) {
            httpUrlBuilder.appendQueryParameter("dev_ip", ipAddress);
        }

        String httpUrl = httpUrlBuilder.toString();

        // Make request.
        HttpGet request = new HttpGet(httpUrl);
        HttpClient httpClient = new DefaultHttpClient();
        try {
            Timber.d("Making request to " + httpUrl);
            HttpResponse httpresponse = httpClient.execute(request);
            // Only status 200 counts as success; any other status, or a response without a status
            // line, is logged as a failure.
            if (httpresponse != null && httpresponse.getStatusLine() != null && httpresponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                Timber.d("Request for referrer successful!");
            } else {
                Timber.d("Failed to make request for referrer.");
            }
        } catch (IOException e) {
            Timber.d("Error trying to make request for referrer.");
        } finally {
            // Runs on every path, so each intent releases the client it created.
            httpClient.getConnectionManager().shutdown();
        }

        // Total request handling time.
        long dt = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
        Timber.d("Request handling took " + dt + " ms.");
    }

    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * address whose text is IPv4; IPv6 addresses are skipped. It returns null if none is found or
     * if any exception occurs.
     */
    private String getIPAddress() {
        String ipAddress = null;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                List<InetAddress> addrs = Collections.list(networkInterface.getInetAddresses());
                for (InetAddress address : addrs ) {
                    if (!address.isLoopbackAddress()) {
                        String sAddr = address.getHostAddress();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (isIPv4) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.d("Could not get IP address.");
        }
        return ipAddress;
    }
}
