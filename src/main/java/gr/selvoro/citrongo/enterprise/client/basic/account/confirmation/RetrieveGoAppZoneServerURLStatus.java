/*
 * A result holder for retrieving a server URL: the result, the URL and an error message. Unlike
 * the other status classes here, all three fields start null, so getStatus returns null, not
 * RetrieveNotPerformed, until setStatus is called.
 */
package gr.selvoro.citrongo.enterprise.client.basic.account.confirmation;

public class RetrieveGoAppZoneServerURLStatus {
    /**
     * Null until setStatus runs; a switch on getStatus() before then throws NullPointerException.
     */
    private RetrieveResult result;
    private String serverURL;
    private String error;

    public void setStatus(RetrieveResult result) {
        this.result = result;
    }

    public RetrieveResult getStatus() {
        return result;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setErrorMessage(String message) {
        this.error = message;
    }

    public String getErrorMessage() {
        return error;
    }

    public enum RetrieveResult {
        RetrieveNotPerformed,
        RetrieveSuccesfull,
        RetrieveFailed,
        ServerError,
        AuthenticationError,
        NetworkError
    }
}
