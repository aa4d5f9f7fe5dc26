/*
 * Picks a provider type from which sources are given: both a storage path and a remote URI give a
 * combined provider, and either one alone gives the matching single-source provider.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers;

public class DataProviderFactory {

    public static DataProvider createProvider(String remoteDataSourceURI, String localStoragePath) {

        boolean hasLocalSource = false;
        boolean hasRemoteSource = false;

        if ((localStoragePath != null) && (localStoragePath.length() > 0)) {
            hasLocalSource = true;
        }

        if ((remoteDataSourceURI != null) && (remoteDataSourceURI.length() > 0)) {
            hasRemoteSource = true;                       
        }

        if ((hasLocalSource == true) && (hasRemoteSource == true)) {
            return new LocalAndRemoteDataProvider(localStoragePath, remoteDataSourceURI);
        } else if (hasLocalSource == true) {
            return new LocalDataProvider(localStoragePath);
        } else if (hasRemoteSource == true) {
            return new RemoteDataProvider(remoteDataSourceURI);
        }

        // Null and empty strings count as absent, so with neither source given there is no
        // provider and null is returned.
        return null;
    }
}
