package gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http;

import java.io.File;

/**
 * What a secure connection authenticates with: the PKCS12 client certificate and its password,
 * and a PEM CA certificate (empty: the system's trusted CAs).
 */
public class AuthenticationParameters {

    private File clientCertificate = null;
    private String clientCertificatePassword = null;
    private String caCertificate = null;

    public File getClientCertificate() {
        return clientCertificate;
    }

    public void setClientCertificate(File clientCertificate) {
        this.clientCertificate = clientCertificate;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public void setClientCertificatePassword(String clientCertificatePassword) {
        this.clientCertificatePassword = clientCertificatePassword;
    }

    public String getCaCertificate() {
        return caCertificate;
    }

    public void setCaCertificate(String caCertificate) {
        this.caCertificate = caCertificate;
    }
}
