/*
 * Tells whether the app, or the process calling into it, holds the location permissions needed
 * before location updates are requested.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.util;

import android.content.Context;
import android.content.pm.PackageManager;

import timber.log.Timber;

public class PermissionsHelper {

    private PermissionsHelper() {
    }

    public static boolean hasPermissionsForLocationUpdates(Context context) {
        boolean locationPermissionsGranted;

        try {
            String fineLocation = "android.permission.ACCESS_FINE_LOCATION";
            String coarseLocation = "android.permission.ACCESS_COARSE_LOCATION";
            int fineLocationPermissionRes = context.checkCallingOrSelfPermission(fineLocation);
            int coarseLocationPermissionRes = context.checkCallingOrSelfPermission(coarseLocation);

            // Both fine and coarse location must be granted. If either one is denied, or if a
            // check throws, the result is false.
            locationPermissionsGranted = (fineLocationPermissionRes == PackageManager.PERMISSION_GRANTED && coarseLocationPermissionRes == PackageManager.PERMISSION_GRANTED);

        } catch (Exception e) {
            Timber.d(e.getMessage(), e);
            locationPermissionsGranted = false;
        }

        return locationPermissionsGranted;
    }
}
