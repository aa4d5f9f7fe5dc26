package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import gr.selvoro.citrongo.enterprise.client.basic.crypto.provider.CCMFIPSProvider;
import gr.selvoro.citrongo.enterprise.client.basic.crypto.ssl.NativeCrypto;

import java.security.Provider;
import java.security.Security;

/**
 * Implementation class of SecurityProvider.
 */
public class SecurityProviderImpl extends SecurityProvider {

    public SecurityProviderImpl() {
        super(true);

        // make sure our provider is the first in the provider list
        Provider[] providers = Security.getProviders();

        // Inserted at position 1, the highest priority, unless it is already first. Lookups that
        // name no provider therefore reach it first.
        if (providers != null && !providers[0].getClass().equals(CCMFIPSProvider.class)) {
            Security.insertProviderAt(CCMFIPSProvider.getInstance(), 1);
        }

        // turn off the native crypto logger
        NativeCrypto.setLoggerEnabled(false);
    }

    @Override
    public boolean enableFips(boolean mode) {
        // The native call takes 1 to enable and 0 to disable.
        return NativeCrypto.enableFIPS(mode ? 1 : 0);
    }

    @Override
    public boolean isFipsEnabled() {
        return NativeCrypto.checkFIPS();
    }
}
