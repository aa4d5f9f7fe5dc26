package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.viewer.widgets.webviewwithclientcertificate;

/**
 * A PKCS#12 client certificate: the file path and the password that opens it.
 */
public class ClientCertificate {

	private String mPath;
	private String mPassword;

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
}
