/*
 * Supplies Apache HttpClient with NTLM authentication, building each NTLMScheme on a new
 * NTLMAuthEngine and ignoring the given params.
 */
package gr.selvoro.citrongo.enterprise.client.basic.networking.ntlm;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NTLMAuthSchemeProvider implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme(new NTLMAuthEngine());
    }

}
