package gr.selvoro.citrongo.enterprise.client.basic.networking.clientcertificatewebview.http;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class DomainAuthenticator extends Authenticator {
    private final String domain;
    private final String username;

    private final String password;

    DomainAuthenticator(final String domain,
                        final String username,
                        final String password) {
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(this.domain + "\\" + this.username,
                this.password.toCharArray());
    }
}
