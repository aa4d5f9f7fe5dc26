package gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemOperations;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ntlm.NTLMAuthSchemeProvider;
import gr.selvoro.citrongo.enterprise.client.basic.networking.ssl.SecureSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class ClientCertificateWebViewHttpApi {

    /**
     * Controls the request loop in download. It is cleared by a 200 response, by any other response
     * to stored credentials, by Cancel, by the back press and by terminateThread, and set again
     * when download returns, so a later download on the same instance makes its request.
     */
    volatile Boolean _notOk = true;
    private volatile Object delayToGetCred;
    private SocketFactory sslSocketFactory;
    private int lastResponseCode;
    private String autoFillDomain;
    private String autoFillUsername;
    private String autoFillPassword;
    private static final String NO_AUTHENTICATION_REQUIRED = "noAuth";

    /**
     * Back press behaves like Cancel. _notOk is set inside the same synchronized block as
     * notifyAll, and the woken thread cannot continue until the block exits, so it always sees
     * false.
     */
    private DialogInterface.OnCancelListener defaultBackPressedList = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            synchronized (delayToGetCred) {
                delayToGetCred.notifyAll();
                _notOk = false;
            }
            dialog.dismiss();
        }
    };


    public int getLastResponseCode() {
        return lastResponseCode;
    }

    /**
     * Used to create an ClientCertificateWebViewHttpApi without a client certificate.
     */
    public ClientCertificateWebViewHttpApi() {
        Timber.d("Creating ClientCertificateWebViewHttpApi without certificate.");
    }


    /**
     * Create an ClientCertificateWebViewHttpApi with certificate.
     *
     * @param params Parameters for SSL certificate.
     */
    public ClientCertificateWebViewHttpApi(AuthenticationParameters params) throws Exception {

        // A new instance has no factory yet, so one is always built from the given parameters.
        if (sslSocketFactory == null) {
            sslSocketFactory = new SecureSocketFactory(params);
            ((SSLSocketFactory) sslSocketFactory).setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        }
    }

    /**
     * Returns the SSL Context of the certificate socket factory
     *
     * @return null if no context is available.
     */
    public SSLContext returnContext() {
        // A context is only available when the factory is a SecureSocketFactory; otherwise this
        // returns null.
        SSLContext context = null;

        if (sslSocketFactory == null) {
            Timber.d("Returning null SSL context");
        } else if (sslSocketFactory instanceof SecureSocketFactory) {
            Timber.d("Returning SSL context from SecureSocketFactory");
            context = ((SecureSocketFactory) sslSocketFactory).getSSLContext();

        } else {
            Timber.d("Don't know what SSL context to return any more");
        }

        return context;
    }

    /**
     * Call this function to end the request loop of download. It may be called from another
     * thread, and wakes a download that waits for credentials.
     */
    public void terminateThread() {
        _notOk = false;
        if (delayToGetCred != null) {
            synchronized (delayToGetCred) {
                delayToGetCred.notifyAll();
            }
        }
    }

    /**
     * Used to fill the secure browsing dialog with a domain,
     * username and password
     *
     * @param domain   the domain to be autofilled
     * @param username the username to be autofilled
     * @param password the password to be autofilled
     */
    public void setAutoFillCredentials(String domain, String username, String password) {
        autoFillDomain = domain;
        autoFillUsername = username;
        autoFillPassword = password;

    }

    /**
     * Receives a percentage computed as bytes read * 100 / filelength.
     */
    public interface DownloadProgress {
        public void updateProgress(int prog);
    }

    /**
     * Requests a URL, with SSL support, and downloads it if it points to a file
     *
     * @param url              The URL to download
     * @param proxyURL         The proxy to be used
     * @param proxyPort        The proxy's port
     * @param credentials      The stored credentials, or null
     * @param context          The activity where the download was called
     * @param isDownLoad       If the URL points to a file
     * @param nameOfFile       The name of the file to be saved
     * @param callback         To update the status of the download
     * @param filelength       The length of the file in bytes
     * @param pDialog          Progress dialog dismissed before the credentials dialog is shown
     * @param shouldUseProxy   If the proxy should be used
     * @return the data to be downloaded as secure data
     * @throws Exception if the URL is invalid
     */
    public SecureData download(final String url, String proxyURL, int proxyPort, final String credentials, final Context context,
                               boolean isDownLoad, String nameOfFile, DownloadProgress callback, long filelength, ProgressDialog pDialog, boolean shouldUseProxy) throws Exception {

        // This method executes an HTTP GET request.
        // If there is credentials stored, they are passed in every request
        // If the response is 200, the data returned are passed into the SecureData object
        // Else, if there are no credentials, the credentials dialog is shown
        // If it is cancelled, all finishes, or if confirmed the SecureData has the credentials in it
        // while waiting for the user to input the data, the calling thread remains blocked

        Timber.d("Preparing to download " + url);

        final SecureData theData = new SecureData();
        theData.setCredentials(credentials);

        // A fresh monitor is created per call; the dialog listeners and the wait below all use it.
        delayToGetCred = new Object();


        //Making the client
        final DefaultHttpClient client = new DefaultHttpClient();
        final URI uri = new URI(url);

        //--NTLM & BASIC Authentication & --Proxy
        client.getAuthSchemes().register("NTLM", new NTLMAuthSchemeProvider());
        client.getAuthSchemes().register("BASIC", new BasicSchemeFactory());

        if (sslSocketFactory != null) {
            Timber.d("Registering HTTPS scheme");
            // Replaces the default HTTPS scheme so that port 443 connections use the certificate
            // socket factory.
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslSocketFactory, 443));
        }

        if (shouldUseProxy) {
            Timber.d("Using proxy " + proxyURL + ":" + proxyPort);
            final HttpHost proxy = new HttpHost(proxyURL, proxyPort);
            // This is the parameter key HttpClient reads as the default proxy for every route.
            client.getParams().setParameter("http.route.default-proxy", proxy);
        }


        // Stored credentials are registered twice: as NTLM credentials for this host, and as Basic
        // credentials for Basic on this host, so a redirect to another host or a proxy gets none.
        // A URL without a port gives getPort() == -1, which AuthScope treats as any port.
        if (theData.hasCredentials()) {
            Timber.d("Received non-null secure data.");
            NTCredentials creds = new NTCredentials(theData.getUsername(), theData.getPassword(), null, theData.getDomain());
            client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);

            UsernamePasswordCredentials upCreds = new UsernamePasswordCredentials(theData.getUsername(), theData.getPassword());
            client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, "BASIC"), upCreds);
        }

        final HttpGet get = new HttpGet(uri);
        boolean isAuthenticationRequired = false;
        HttpEntity content;

        try {

            // Repeats the GET until a 200 arrives or the loop is stopped. With non-null
            // credentials, a non-200 response ends the loop.
            while (_notOk) {
                HttpResponse response = null;

                try {
                    Timber.d("Executing GET request");
                    response = client.execute(get);
                    lastResponseCode = response.getStatusLine().getStatusCode();
                } catch (Exception ex) {
                    // Any failure counts as non-200 and goes through the authentication branch
                    // below.
                    lastResponseCode = 888;
                    Timber.e(ex, "Request failed.");
                } finally {
                    // Non-200 responses are drained so the connection can be reused. A 200 keeps
                    // its entity for reading below.
                    if (lastResponseCode != HttpURLConnection.HTTP_OK) {
                        if (response != null) {
                            response.getEntity().consumeContent();
                        }
                    }
                }

                Timber.d("lastResponseCode = " + lastResponseCode);

                if (lastResponseCode == HttpURLConnection.HTTP_OK) {
                    _notOk = false;
                    if (isDownLoad) {
                        content = response.getEntity();

                        // With no name given, one is derived from the URL, so
                        // ".../files/report.pdf" gives "report.pdf". Only in this case is
                        // filelength taken from Content-Length.
                        if (nameOfFile.equals("")) {
                            String baseName = FilenameUtils.getBaseName(url);
                            String extension = FilenameUtils.getExtension(url);
                            nameOfFile = baseName + (extension.isEmpty() ? "" : "." + extension);
                            filelength = content.getContentLength();
                        }

                        // Drops any directory part so the file lands in Downloads, so "../x.txt"
                        // becomes "x.txt".
                        nameOfFile = FilenameUtils.getName(nameOfFile);

                        InputStream toSend = content.getContent();

                        InputStream inStream = new BufferedInputStream(toSend);

                        String destinationFolder = FileSystemLocations.getInternalStoragePath(FileSystemLocations.InternalStoragePath.Downloads);

                        String destinationFilePath = FileSystemLocations.generateNameForFileDownload(new File(destinationFolder, nameOfFile).getAbsolutePath());

                        File outputFile = new File(destinationFilePath);
                        Timber.d("Downloading file " + destinationFilePath);

                        OutputStream output = FileSystemOperations.getOutputStream(outputFile, FileSystemOperations.MODE_AUTO);

                        byte data[] = new byte[4096];
                        long total = 0;
                        int count;
                        while ((count = inStream.read(data)) != -1) {
                            total += count;

                            if (callback != null) {
                                // For example, 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25.
                                callback.updateProgress((int) (total * 100 / filelength));
                            }

                            output.write(data, 0, count);
                        }

                        output.flush();
                        output.close();
                        inStream.close();
                        content.consumeContent();

                        theData.setData(outputFile.getAbsolutePath());
                    } else {
                        // The default is Windows-1253. Charset names ignore case, so "charset=UTF-8"
                        // decodes as utf-8 too.
                        String charset = "Windows-1253";
                        if (response.containsHeader("Content-type") && StringUtils.containsIgnoreCase(response.getFirstHeader("Content-type").getValue(), "utf-8")) {
                            charset = "utf-8";
                        }

                        String theString;
                        // The body is kept only if an earlier attempt in this call was refused. A
                        // 200 on the first try stores NO_AUTHENTICATION_REQUIRED instead.
                        if (isAuthenticationRequired) {
                            StringWriter writer = new StringWriter();
                            IOUtils.copy(response.getEntity().getContent(), writer, charset);
                            theString = writer.toString();
                            theData.setData(theString);

                        } else {
                            theData.setData(NO_AUTHENTICATION_REQUIRED);
                        }

                        if (response != null) {
                            response.getEntity().consumeContent();
                        }

                    }

                } else {
                    isAuthenticationRequired = true;
                    // No dialog is shown when credentials were passed in, and another attempt would
                    // send the same ones again, so the loop ends as on Cancel.
                    if (credentials != null) {
                        Timber.d("Credentials non-null");
                        if (!StringUtils.isEmpty(credentials)) {
                            synchronized (delayToGetCred) {
                                delayToGetCred.notifyAll();
                            }
                        }
                        _notOk = false;
                    } else {
                        // Only an Activity can host the dialog. Otherwise nothing is shown and the
                        // loop ends, since nothing would wake the wait below.
                        if (context instanceof Activity) {
                            Timber.d("Context is Activity");
                            // pDialog must be non-null whenever context is an Activity.
                            pDialog.dismiss();
                            ((Activity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    final Dialog dialog = new Dialog(context);
                                    dialog.setTitle(context.getString(R.string.AUTHENTICATION_REQUIRED));
                                    dialog.setContentView(R.layout.login_screen_secure_browser);

                                    final EditText username = (EditText) dialog.findViewById(R.id.input_username);
                                    final EditText password = (EditText) dialog.findViewById(R.id.input_password);
                                    final EditText domain = (EditText) dialog.findViewById(R.id.input_domain);


                                    // After an earlier entry in this call, the previously typed
                                    // values are shown again; otherwise the autofill values are
                                    // used.
                                    if(theData.hasCredentials()){
                                        domain.setText(theData.getDomain());
                                        username.setText(theData.getUsername());
                                        password.setText(theData.getPassword());
                                    }else{
                                        domain.setText(autoFillDomain);
                                        username.setText(autoFillUsername);
                                        password.setText(autoFillPassword);
                                    }

                                    Button ok = (Button) dialog.findViewById(R.id.btn_ok);
                                    Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);


                                    dialog.show();



                                    dialog.setOnCancelListener(defaultBackPressedList);


                                    ok.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            String userText = username.getText().toString();

                                            String pass = password.getText().toString();
                                            String domainText = domain.getText().toString();

                                            theData.setUsername(userText);
                                            theData.setPassword(pass);
                                            theData.setDomain(domainText);


                                            // NTLM credentials are set only when a domain is
                                            // typed. Basic credentials are always set for Basic
                                            // on this host and replace the earlier ones.
                                            if (!TextUtils.isEmpty(domainText)) {
                                                NTCredentials creds = new NTCredentials(userText, pass, null, domainText);
                                                client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), creds);
                                            }

                                            UsernamePasswordCredentials upCreds = new UsernamePasswordCredentials(userText, pass);
                                            client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, "BASIC"), upCreds);

                                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(username.getWindowToken(), 0);

                                            // notifyAll requires holding the monitor; without it,
                                            // IllegalMonitorStateException is thrown.
                                            synchronized (delayToGetCred) {
                                                delayToGetCred.notifyAll();
                                                dialog.dismiss();
                                            }

                                        }
                                    });

                                    cancel.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            synchronized (delayToGetCred) {
                                                delayToGetCred.notifyAll();
                                                // Set while the monitor is held, so the woken thread
                                                // sees the loop stopped.
                                                _notOk = false;

                                            }
                                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
                                            dialog.dismiss();
                                        }
                                    });

                                }
                            });
                        } else {
                            Timber.d("Context is not activity!");
                            break;
                        }

                        // wait releases the monitor so the UI thread can notify. After waking, the
                        // loop checks _notOk and repeats the request with whatever credentials
                        // were set. A loop already stopped, as by terminateThread during the
                        // request, does not wait.
                        synchronized (delayToGetCred) {
                            if (_notOk) {
                                delayToGetCred.wait();
                            }
                        }
                    }
                }

            }
        } catch (Exception ex) {
            // On failure, the exception message is stored as the data, in place of the body. A
            // file download stores none, so a file cut off or not written is not taken as saved.
            Timber.w(ex, "Download failed");
            theData.setData(isDownLoad ? null : ex.getMessage());


        }
        _notOk = true;
        return theData;

    }

}
