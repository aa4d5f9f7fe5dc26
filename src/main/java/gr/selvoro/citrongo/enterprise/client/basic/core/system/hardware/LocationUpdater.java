/*
 * Keeps one shared Android location tracker that puts a listener on the GPS and network providers.
 * Each incoming fix is checked against the stored ones by age and accuracy, and accepted fixes and
 * provider status changes are pushed to registered LocationUpdatesListener clients. Provider
 * callbacks go through PositionUpdateListener into updateCurrentLocation or detectProvidersStatus,
 * and then notifyListeners passes them to every client under the instance lock. The enable/disable
 * calls, the register paths and the callbacks share the use flags, the registered flags and the
 * current/previous Location pair. Nothing is requested from the system until
 * registerLocationServiceListeners or one of the enable methods is called.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.application.SessionData;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.notifications.ActiveNotificationsCache;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.constants.NotificationIdentifiersPool;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.DataToolProvider;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class LocationUpdater {
	/**
	 * Passed to requestLocationUpdates for both providers as the minimum time in milliseconds and
	 * the minimum distance in meters between reports.
	 */
	private static final int LOCATION_UPDATE_MINIMUM_TIME = 10000;
	private static final int LOCATION_UPDATE_MINIMUM_DISTANCE = 5;

    private static LocationUpdater _instance;

	public interface LocationUpdatesListener {
		/**
		 * Only Unavailable, Disabled and Available are assigned in this class. The field starts at
		 * NotInitialised, but the constructor overwrites it at once, and OutOfService is never set
		 * here.
		 */
		public static enum UpdateStatus { Disabled, Available, Unavailable, OutOfService,
            NotInitialised }
		
		public void locationUpdate(String latitude, String longitude);
		public void statusUpdate(UpdateStatus updatedStatus);
	}
	
	/**
	 * A new instance is created for each provider registration. Every callback either feeds a fix
	 * into updateCurrentLocation or re-reads both providers and broadcasts the resulting status.
	 */
	private class PositionUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			Timber.d("onLocationChanged");
			updateCurrentLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Timber.d("onProviderDisabled: " + provider);
			detectProvidersStatus();
			notifyListeners(ListenerNotify.StatusUpdate);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Timber.d("onProviderEnabled: " + provider);
			detectProvidersStatus();
			notifyListeners(ListenerNotify.StatusUpdate);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Timber.d("onStatusChanged: " + provider);
			detectProvidersStatus();
			notifyListeners(ListenerNotify.StatusUpdate);
		}
	}
	
	private LocationManager _locationManager = null;
	/**
	 * "Available" means the provider exists on the device (getProvider is non-null), and "enabled"
	 * means it is switched on. Only detectProvidersStatus refreshes these four flags.
	 */
	private boolean _gpsProviderAvailableOnDevice = false;
	private boolean _gpsProviderEnabledOnDevice   = false;
	private boolean _networkProviderAvailableOnDevice = false;
	private boolean _networkProviderEnabledOnDevice = false;
	
	/**
	 * Caller preferences checked by the register paths, which skip a provider whose flag is false.
	 * The constructor sets both to true.
	 */
	private boolean _useGpsProvider = false;
	private boolean _useNetworkProvider = false;
	
	/**
	 * Ensures requestLocationUpdates is issued at most once per provider until the matching
	 * unregister clears the flag.
	 */
	private boolean _gpsListenerRegistered = false;
	private boolean _networkListenerRegistered = false;

	private PositionUpdateListener _networkLocationUpdateListener = null;
	private PositionUpdateListener _gpsLocationUpdateListener = null;

	private LocationUpdatesListener.UpdateStatus _currentStatus = LocationUpdatesListener.UpdateStatus.NotInitialised;
	/**
	 * The latest accepted fix and the one accepted before it. saveLocation shifts the pair, and
	 * isBetterLocation compares new fixes against _previousLocation.
	 */
	private Location _currentLocation;
	private Location _previousLocation;
		
	private ArrayList<LocationUpdatesListener> _registeredListeners; 
	
	/**
	 * Reads provider state once so _currentStatus is set right away, but registers no provider
	 * listener.
	 */
	private LocationUpdater() {
		_locationManager = (LocationManager) GlobalApplicationContext.
                getGlobalApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		
		detectProvidersStatus();
		_registeredListeners = new ArrayList<LocationUpdatesListener>();
		_useGpsProvider = true;
		_useNetworkProvider = true;
		_previousLocation = null;
	}
	
	private enum ListenerNotify
	{
		LocationUpdate,
		StatusUpdate
	}
	
	private void detectProvidersStatus() {
		Timber.d("checking location provider status...");
		
		// check gps provider
		_gpsProviderAvailableOnDevice = true;
		
		if(_locationManager.getProvider(LocationManager.GPS_PROVIDER) == null) {
			_gpsProviderAvailableOnDevice = false;
			Timber.d("LocationManager.GPS_PROVIDER is not available on this device");
		}
		
		_gpsProviderEnabledOnDevice = _locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		Timber.d("LocationManager.GPS_PROVIDER is enabled ?" + String.valueOf(_gpsProviderEnabledOnDevice));		
		
		// check network provider
		_networkProviderAvailableOnDevice = true;
		
		if(_locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null) {
			Timber.d("LocationManager.NETWORK_PROVIDER is not available on this device");
			_networkProviderAvailableOnDevice = false;
		}
		
		_networkProviderEnabledOnDevice = _locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Timber.d("LocationManager.NETWORK_PROVIDER is enabled ?" + String.valueOf(_networkProviderEnabledOnDevice));		
		
		// calculate status
		
		if(!isDeviceLocationProvidersAvailable()) {
			// Status precedence: Unavailable when neither provider exists, otherwise Disabled when
			// no existing provider is switched on, otherwise Available. For example, GPS present
			// but off and network absent gives Disabled.
			_currentStatus = LocationUpdatesListener.UpdateStatus.Unavailable;
		}
		else if(!isDeviceLocationProvidersEnabled()) {
			_currentStatus = LocationUpdatesListener.UpdateStatus.Disabled;
		}
		else { // available and enabled 
			_currentStatus = LocationUpdatesListener.UpdateStatus.Available;
		}
	}
	
	// currently we just need a single instance
	public static LocationUpdater getInstance(){
		// Created lazily on the first call, which also reads provider status through the
		// constructor.
		if (_instance == null)
            _instance = new LocationUpdater();
		return _instance;
	}//getInstance

    public static void terminate(){
        // Only drops the static reference, so the old instance's provider listeners stay
        // registered unless unRegisterLocationServiceListeners is called first. The next
        // getInstance builds a new instance with freshly read provider state.
        _instance = null;
    }

	public boolean isDeviceLocationProvidersAvailable() {
		return (_gpsProviderAvailableOnDevice || _networkProviderAvailableOnDevice);
	}
	
	public boolean isDeviceLocationProvidersEnabled() {
		return (_gpsProviderEnabledOnDevice|| _networkProviderEnabledOnDevice);
	}
	
	public boolean isGPSProviderAvailable() {
		return _gpsProviderAvailableOnDevice;
	}

	public boolean isGPSProviderEnabled() {
		return _gpsProviderEnabledOnDevice;
	}

	public boolean isNetworkProviderAvailable() {
		return _networkProviderAvailableOnDevice;
	}
	
	public boolean isNetworkProviderEnabled() {
		return _networkProviderEnabledOnDevice;
	}
	
	// client managment
	public synchronized void registerListener(LocationUpdatesListener listener) {
		// Membership uses equals, so registering the same listener twice keeps a single entry.
		if(!_registeredListeners.contains(listener)) {
			_registeredListeners.add(listener);
		}
	}
	
	public synchronized void unregisterListener(LocationUpdatesListener listener) {
		if(_registeredListeners.contains(listener)) {
			_registeredListeners.remove(listener);
		}
	}
	
	// position provider control
	public void enableNetworkPosition() {
		// The flag is set first because registerNetworkListener checks it. Enabling also pushes
		// the provider's last known fix if the provider is switched on.
		_useNetworkProvider = true;
		registerNetworkListener(_locationManager); // start now
	}
	
	public void disableNetworkPosition() {
		// Clearing the flag also makes later registerLocationServiceListeners calls skip this
		// provider.
		_useNetworkProvider = false;
		unRegisterNetworkListener(_locationManager); // stop now
	}
	
	public void enableGPSPosition() {
		_useGpsProvider = true;
		registerGPSListener(_locationManager); // start now
	}
	
	public void disableGPSPosition() {
		_useGpsProvider = false;
		unRegisterGPSListener(_locationManager); // stop now
	}
	
	// position updates control
	public void registerLocationServiceListeners() {
		Timber.d("registering listeners on location providers");
		
		// Repeated calls do not re-register, thanks to the registered flags. They still re-read
		// the last known fix of each enabled provider and may notify clients.
		registerGPSListener(_locationManager);
		registerNetworkListener(_locationManager);
	}
	
	public void unRegisterLocationServiceListeners() {
		Timber.d("unregistering listeners from location providers");
		
		unRegisterGPSListener(_locationManager);
		unRegisterNetworkListener(_locationManager);
	}
	
	private void registerNetworkListener(LocationManager locationManager) {
		try {
			// Device availability is the cached value from detectProvidersStatus and is not
			// queried again here.
			if(_useNetworkProvider && _networkProviderAvailableOnDevice) {
				if(!_networkListenerRegistered) {
					Timber.d("registerNetworkListener:registered listener on network provider");
					_networkLocationUpdateListener = new PositionUpdateListener();
					
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, _networkLocationUpdateListener);
					// Set only after the request returns, so if it throws, the flag stays false
					// and a later call tries again.
					_networkListenerRegistered = true;
				}
				
				// Runs on every call, registered or not. getLastKnownLocation may return null,
				// which saveBestLocation rejects without notifying anyone.
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					Timber.d("registerNetworkListener: enabled");
					Location lastKnownNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					updateCurrentLocation(lastKnownNetworkLocation);
				}
			}		
		} catch(Exception e) {
			// Any exception here, such as a SecurityException when location permission is not
			// granted, is printed and swallowed.
			e.printStackTrace();
		}
	}
	
	private void unRegisterNetworkListener(LocationManager locationManager) {
		if(_networkListenerRegistered) {
			locationManager.removeUpdates(_networkLocationUpdateListener);
			_networkLocationUpdateListener = null;
			_networkListenerRegistered = false;
		}
	}
	
	private void registerGPSListener(LocationManager locationManager) {
		try {
			if(_useGpsProvider && _gpsProviderAvailableOnDevice) {
				Timber.d("registerGPSListener:use gps provider ");
				
				if(!_gpsListenerRegistered) {						
					Timber.d("registerGPSListener:registered listener on gps provider");
					_gpsLocationUpdateListener = new PositionUpdateListener();
					
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, _gpsLocationUpdateListener);
					_gpsListenerRegistered = true;
				}
				
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					Timber.d("registerGPSListener: enabled");
					Location lastKnownGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					updateCurrentLocation(lastKnownGpsLocation);
				}
			}
			} catch(Exception e) {
				e.printStackTrace();
		}
	}
	
	private void unRegisterGPSListener(LocationManager locationManager) {
		if(_gpsListenerRegistered) {
			// Unless the security.locationtrackingenabled preference in the AppData store is true,
			// stopping GPS also clears the latitude and longitude held in SessionData.
			boolean isLocationTrackingRequired = DataToolProvider.getSharedPreferences(GlobalApplicationContext.getGlobalApplicationContext(),"AppData", Context.MODE_PRIVATE).getBoolean("security.locationtrackingenabled", false);
			if (!isLocationTrackingRequired) {
				SessionData.getInstance().setLatitude(null);
				SessionData.getInstance().setLongitude(null);
			}
			
			locationManager.removeUpdates(_gpsLocationUpdateListener);
			_gpsLocationUpdateListener = null;
			_gpsListenerRegistered = false;

			// Stopping GPS also removes the location-update notification, both from the status bar
			// and from ActiveNotificationsCache. The network path does neither.
			NotificationManager nm = (NotificationManager) GlobalApplicationContext.
                    getGlobalApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(NotificationIdentifiersPool.LocationUpdateNotificationId);
			ActiveNotificationsCache.getInstance().removeNotification(NotificationIdentifiersPool.LocationUpdateNotificationId);
		}
	}
		
	private synchronized void notifyListeners(ListenerNotify notificationType) {
		// Callbacks run while this instance's lock is held and the list is being iterated. A
		// listener that registers or unregisters from inside its callback therefore makes the
		// for-each throw ConcurrentModificationException.
		for(LocationUpdatesListener listener : _registeredListeners) {
			if(notificationType == ListenerNotify.LocationUpdate) {
				sendLocationNotification(listener);
			}
			else if(notificationType == ListenerNotify.StatusUpdate) {
				sendStatusNotification(listener);
			}
		}
	}
	
	/**
	 * Decimal degrees as Location.FORMAT_DEGREES gives them, always with a point whatever the
	 * device locale, e.g. 37.98381 becomes "37.98381". This is only reached after
	 * saveBestLocation stored a fix, so _currentLocation is set.
	 */
	private void sendLocationNotification(LocationUpdatesListener listener) {
		DecimalFormat degrees = new DecimalFormat("###.#####", DecimalFormatSymbols.getInstance(Locale.US));
		listener.locationUpdate(degrees.format(_currentLocation.getLatitude()), 
								degrees.format(_currentLocation.getLongitude()));
	}
	
	private void sendStatusNotification(LocationUpdatesListener listener) {
		// Sends the status last computed by detectProvidersStatus.
		listener.statusUpdate(_currentStatus);
	}

	private synchronized void updateCurrentLocation(Location newLocation) {
		boolean haveUpdatedLocation = saveBestLocation(newLocation);
		
		if(haveUpdatedLocation) {
			notifyListeners(ListenerNotify.LocationUpdate);
		}
	}
	
	// use logic to find better location
	private boolean saveBestLocation(Location newLocation) {
		
		// Returns true only when a fix was stored. On the first non-null fix, _previousLocation is
		// set, but saveLocation then moves the still-null _currentLocation into it, so the second
		// fix also takes this branch without comparison. From then on, _previousLocation holds the
		// fix before the current one.
		boolean haveUpdatedLocation = true;
		
		if(newLocation != null) {
			
			if(_previousLocation == null) {
				_previousLocation = newLocation;
				saveLocation(newLocation);
			}
			else {
				if (isBetterLocation(newLocation)) {
					saveLocation(newLocation);
				}
				else {
					// no luck today...we have old data
					haveUpdatedLocation = false;
				}
			}
		}
		else {
			// no luck today...we have no data
			haveUpdatedLocation = false;
		}
		
		return haveUpdatedLocation;
	}
	
	/** Determines whether one Location reading is better than the previous Location fix
	  * @param newLocation  The new Location that you want to evaluate
	  */
	private boolean isBetterLocation(Location newLocation) {
	    long TimeToAssumedOld = 30000;
	    
	    // Timestamp difference in milliseconds, positive when the new fix is later. A fix 45000 ms
	    // newer is accepted outright, one 40000 ms older is rejected outright, and anything within
	    // ±30000 ms goes on to the accuracy checks.
	    long timeDelta = newLocation.getTime() - _previousLocation.getTime();
	    boolean isNewLocationSignificantlyNewer = timeDelta > TimeToAssumedOld;
	    boolean isNewLocationSignificantlyOlder = timeDelta < -TimeToAssumedOld;
	    boolean isNewer = timeDelta > 0;

	    // newer test
	    if (isNewLocationSignificantlyNewer) {
	        return true;
	    } else if (isNewLocationSignificantlyOlder) {
	        return false;
	    }
	    
	    // accuracy test - keep the most accurate of the rest
	    int accuracyDelta = (int) (newLocation.getAccuracy() - _previousLocation.getAccuracy());
	    // Accuracy is a radius in meters, where larger is worse. The difference is truncated to
	    // int, so 12.7 against 12.2 gives 0 and counts as neither more nor less accurate.
	    boolean isNewLocationLessAccurate = accuracyDelta > 0;
	    boolean isNewLocationMoreAccurate = accuracyDelta < 0;
	    boolean isNewLocationSignificantlyLessAccurate = accuracyDelta > 200;

	    // accept newer only if it counts or if same provider
	    boolean isLocationFromSameProvider = isSameProvider(newLocation.getProvider(), _previousLocation.getProvider());
	    // A strictly more accurate fix wins even if it is slightly older. Otherwise the fix must
	    // be newer and either no less accurate, or at most 200 m worse and from the same provider.
	    // Example: against a 20 m fix, a 150 m fix that is 10 s newer is accepted if both came
	    // from gps and rejected if it came from network, and a 250 m fix is rejected either way.
	    return isNewLocationMoreAccurate ? true : ( isNewer && !isNewLocationLessAccurate ? true : (isNewer && !isNewLocationSignificantlyLessAccurate && isLocationFromSameProvider));
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
	
	private void saveLocation(Location location){
		// The current fix becomes the previous one. A null argument leaves both unchanged.
		if(location != null){
			_previousLocation = _currentLocation;
			_currentLocation = location;
		}
	}	
}
