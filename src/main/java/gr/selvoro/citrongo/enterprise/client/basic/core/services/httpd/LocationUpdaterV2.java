/*
 * Registers itself with the system LocationManager for GPS and network updates, for whichever of
 * the two providers exists and is enabled when requestLocationUpdates runs. It passes the latitude
 * and longitude of each fix to the listener given at construction. Callers pair
 * requestLocationUpdates with unregisterLocationUpdates. Provider enable, disable and status
 * callbacks are ignored.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationUpdaterV2 implements LocationListener
{
	private static final int LOCATION_UPDATE_MINIMUM_TIME = 10 * 1000; //millisecond * 1 second * 10 -> 10 seconds
	private static final int LOCATION_UPDATE_MINIMUM_DISTANCE = 5; //Минимальная дистанция перемещения в метрах для обновления

	private Context _context;
	private LocationUpdatesV2Listener _listener;
	private LocationManager _locationManager;

	
	public LocationUpdaterV2(Context context, LocationUpdatesV2Listener listener)
	{
		_context = context;
		_listener = listener;		

		_locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);	
	}
	
	public interface LocationUpdatesV2Listener
	{
		void onlocationUpdate(LocationUpdaterV2 locationUpdater, double latitude, double longitude);
	}
	
	/**
	 * Both providers can be registered at once, so the listener may get interleaved fixes from
	 * each. A provider enabled after this call is not picked up, since onProviderEnabled is empty.
	 */
	public void requestLocationUpdates()
	{
		if (_locationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
		{
			if (_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, this);				
			}
		}
		
		if (_locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
		{
			if (_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			{
				_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_UPDATE_MINIMUM_TIME, LOCATION_UPDATE_MINIMUM_DISTANCE, this);				
			}
		}
	}
	
	public void unregisterLocationUpdates()
	{
		// One call removes this listener from every provider it was registered with.
		_locationManager.removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		// The caller is passed along so that one listener can tell several updaters apart.
		_listener.onlocationUpdate(this, location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onProviderDisabled(String provider)
	{
	}

	@Override
	public void onProviderEnabled(String provider)
	{
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
