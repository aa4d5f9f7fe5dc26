package standin.server;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that talk https to the stand-in server: the framework jar holds an older
 * org.apache.http.conn.ssl.SSLSocketFactory that the served httpclient can't use for https (IncompatibleClassChangeError),
 * so org.apache.http is taken from the class path (httpclient comes first there) instead of from the framework jar.
 * It is also the host's part of TLS, in place before the program starts: the JVM trusts the stand-in's certificate
 * (the default TLS context included), and Android's key manager factory name "X509" is provided; the company server
 * name that the client-certificate TLS client accepts resolves to this machine (stubs/standin/server/hosts).
 */
public class StandInTestRunner extends RobolectricTestRunner
{
    static {
        // before the JVM first resolves a name: the names of stubs/standin/server/hosts are this machine
        System.setProperty("jdk.net.hosts.file", new java.io.File("stubs/standin/server/hosts").getAbsolutePath());
        try {
            StandInServer.trustThisJvm();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        gr.selvoro.citrongo.enterprise.client.basic.networking.AndroidX509KeyManagerFactory.install();
    }

    public StandInTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
