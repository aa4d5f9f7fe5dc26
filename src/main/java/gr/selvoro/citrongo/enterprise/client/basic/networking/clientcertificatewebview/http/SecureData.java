package gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http;

import java.io.InputStream;

import timber.log.Timber;

public class SecureData {
    private InputStream inputStream;
    private String data;
    private String username;
    private String password;
    private String domain;

    public void setInputStream(InputStream is) {
        inputStream = is;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public InputStream getStream() {
        return inputStream;
    }

    public String getData() {
        return data;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    public String getCredentials() {
    	// Example: domain "CORP", username "ann" and password "pw" give "CORP\ann:pw"; with a null
    	// domain the result is "ann:pw".
    	StringBuilder sb=(new StringBuilder()).append(null!=domain?domain+"\\":"").append(username)
    			              .append(":").append(password);
        return sb.toString();
    }

    public void setCredentials(String credentials) {
        if (credentials == null) {
            Timber.d("Got null credentials");
        } else {
            Timber.d("Got credentials");
            // Only the first backslash splits: "CORP\ann:pw" sets domain "CORP" and leaves
            // "ann:pw". Without a backslash the domain keeps whatever value it had before.
            int index = credentials.indexOf("\\");
            if (index != -1) {
                domain = credentials.substring(0, index);
                credentials = credentials.substring(index + 1);
            }

            // A limit of 2 keeps later colons in the password: "ann:p:w" gives username "ann" and
            // password "p:w". Input with no colon sets only the username, and the password keeps
            // its earlier value.
            String[] userandpass = credentials.split(":", 2);

            if (userandpass.length == 2) {
                username = userandpass[0];
                password = userandpass[1];
            } else if (userandpass.length == 1) {
                username = userandpass[0];
            }

            Timber.d("Processed credentials: [%s][%s]", domain, username);
        }
    }
    public boolean hasCredentials(){
    	return null!=domain && null!=username && null!=password;
    }
}
