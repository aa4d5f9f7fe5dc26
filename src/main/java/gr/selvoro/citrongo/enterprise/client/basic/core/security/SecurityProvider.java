package gr.selvoro.citrongo.enterprise.client.basic.core.security;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;

/**
 * The main way to communicate system security functionalities within the
 * application.
 */
public abstract class SecurityProvider {
    /**
     * Read and written only while holding sInstanceLock.
     */
    protected static SecurityProvider sInstance;
    protected static Object sInstanceLock = new Object();

    protected boolean mFipsSupported;

    /**
     * Constructor.
     *
     * @param fipsSupported true if the security provider supports FIPS mode.
     */
    public SecurityProvider(boolean fipsSupported) {
        mFipsSupported = fipsSupported;
    }

    /**
     * Enable/Disable FIPS mode.
     *
     * @param mode true to enable FIPS mode, false to disable FIPS mode.
     * @return true if successful otherwise false.
     */
    public abstract boolean enableFips(boolean mode);

    /**
     * Check whether FIPS mode is launched.
     *
     * @return true if FIPS mode is running. Otherwise false.
     */
    public abstract boolean isFipsEnabled();

    /**
     * Check whether security provider supports FIPS.
     *
     * @return true if FIPS is supported. Otherwise false.
     */
    public boolean isFipsSupported() {
        return mFipsSupported;
    }

    /**
     * @return SecurityProvider instance.
     */
    public static SecurityProvider getInstance() {
        // The lock ensures only one instance is created across threads.
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                try {
                    // Loaded by name, so this class has no compile-time link to the
                    // implementation, which needs a public no-arg constructor. If loading fails,
                    // null is returned and the next call tries again.
                    Class<?> securityProviderImplClass = Class.forName("gr.selvoro.citrongo.enterprise.client.basic.core.security.SecurityProviderImpl");
                    sInstance = (SecurityProvider) securityProviderImplClass.getConstructor().newInstance();
                } catch (Exception e) {
                    if (CompilationConfiguration.isLoggingEnabled()) {
                        e.printStackTrace();
                    }
                }
            }
            return sInstance;
        }
    }
}
