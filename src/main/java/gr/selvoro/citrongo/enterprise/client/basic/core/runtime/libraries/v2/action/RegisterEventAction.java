/*
 * Registers listeners that let script pages receive device, system and application events through
 * named callbacks. execute reads the event type, a JSON parameter string and an application-event
 * flag from extras. registerForEvents then records the callback under an event name in the
 * caller's RegisterEventHolder and dispatches on the type to a branch that builds a broadcast
 * receiver, sensor or location listener, or state manager. Each listener formats its data as a
 * JSON string and passes it with the callback name to ActionManager for the caller scope. Listener
 * objects are stored through registerEvent, whose target depends on the mIsApplicationEvent field
 * set by execute, so execute must run before any helper; mMagneticHeading is shared between the
 * heading listener that writes it and the geolocation listener that reads it.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.ApplicationV2Context;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.js_engine.RegisterEventHolder;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.v2.data.Response;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.pages.HTMLHostPage;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.ApplicationStateManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.BackEventManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.GeoLocationUpdaterV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.services.httpd.LocationUpdaterV2;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware.DeviceEventsManager;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.PermissionsHelper;
import gr.selvoro.citrongo.enterprise.client.basic.core.util.StringUtils;
import gr.selvoro.citrongo.enterprise.client.basic.updaters.BackgroundUpdater;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Each execute call overwrites the two boolean fields, so they describe only the call in progress.
 * The listeners built here capture the caller scope and callback as final locals rather than
 * reading fields; mMagneticHeading is the one field they share.
 */
public class RegisterEventAction extends Action {

	/**
	 * Set from isOnApplicationContext(callerID) on every execute, then forced to true by
	 * applicationStart and applicationExit.
	 */
	private boolean mShouldExecuteOnApplicationContext;
	/**
	 * True only when extras carry ExtrasIsApplicationEvent parsed as true; it sends both the
	 * callback info and the listener objects to the holder's app-event methods instead of the
	 * page-level ones.
	 */
	private boolean mIsApplicationEvent;
	/**
	 * Last azimuth written by the heading listener that updateHeading starts; -1 means no reading
	 * yet, and the geolocation listener then leaves trueHeading and headingAccuracy at -1 as well.
	 */
	private float mMagneticHeading = -1;

	public RegisterEventAction(String name) {
		super(name);
	}

	@Override
	protected Response execute(Properties params, String callerID, Properties extras) throws Exception {
		mShouldExecuteOnApplicationContext = isOnApplicationContext(callerID);
		String type = params.getProperty("type");
		String registerEventParams = params.getProperty("params");
		// Reset before extras are read so an earlier application-event call does not carry over.
		// Boolean.valueOf is true only for "true" in any letter case, so "1" or "yes" leave it
		// false.
		mIsApplicationEvent = false;
		if (extras != null){
			String isAppEventStr = extras.getProperty("ExtrasIsApplicationEvent");
			if (isAppEventStr != null){
				mIsApplicationEvent = Boolean.valueOf(isAppEventStr);
			}
		}
		return registerForEvents(type, registerEventParams, callerID);
	}

	/**
	 * Returns a failure Response for unparsable JSON, a failed callback registration, or an
	 * exception inside a branch. A type that matches no branch, and CustomEvent, returns success
	 * without creating a listener. Types are compared ignoring case, so "batterylow" selects the
	 * BatteryLow branch.
	 */
	private Response registerForEvents(String type, String registerEventsParams, final String callerScope) {
		JSONObject eventParameters;
		try {
			// A null or malformed params string makes the constructor throw, and its message
			// becomes the error text.
			eventParameters = new JSONObject(registerEventsParams);
		} catch (Exception e) {
			return composeResponse(false, e.getLocalizedMessage());
		}
		// Runs before any branch, so every type needs a "callback" key, DataChange also needs
		// "table" and CustomEvent needs "name". Without them the call fails here, even for
		// branches that later read the callback with optString.
		if (!registerEventInfoWithCallback(type, eventParameters, callerScope))
		{
			return composeResponse(false, "Error register EventInfo to web page");
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_DATA_CHANGE)) {
			try {
				String table = eventParameters.getString("table");
				final String callback = eventParameters.getString("callback");
				// Storage path of the table in the local storage
				final String localStoragePath = "db:DBCgo/" + table;

				// register the receiver for local storage modifications
				IntentFilter filter = new IntentFilter();
				filter.addAction("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION");
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// Both the action and the storage-path extra must match: with table
						// "orders", only broadcasts whose STORAGE_PATH_EXTRA equals
						// "db:DBCgo/orders" fire, so receivers for different tables ignore each
						// other's broadcasts.
						if ("gr.selvoro.citrongo.enterprise.client.PUSH_RECEIVED_ACTION".equals(intent.getAction())) {
							if (localStoragePath.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.STORAGE_PATH_EXTRA"))) {
								Timber.d("registerForEvents:data modified on table" + localStoragePath);
								// The callback is triggered by name only, without result data.
								ActionManager.triggerCallback(callerScope, callback);
							}
						}
					}
				};

				Timber.d("registerForEvents:page " + callerScope + " registering datachange listener on storage path " + localStoragePath);
				// The action is the app's own, so it goes through registerAppReceiver and its
				// export flag.
				registerAppReceiver(VirtualMachine.getVMExecutionContext().getContext(), receiver, filter);

				// The holder may be null; registerEvent then stores nothing and returns false,
				// while the receiver stays registered with the context.
				final RegisterEventHolder eventHolder = ActionManager.getRegisterEventHolder(callerScope);
				// Registered non-unique under "DataChange_" + table, so listeners for several tables
				// coexist; a later one for the same table replaces the earlier one.
				registerEvent(eventHolder, "DataChange_" + table, receiver, false);
			} catch (Exception e) {
				Timber.d(e, "Error registering event data change");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_PAGE_REACTIVATE)) {
			try {
				final String callback = eventParameters.getString("callback");

				IntentFilter filter = new IntentFilter();
				filter.addAction("gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT");
				BroadcastReceiver receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if ("gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT".equals(intent.getAction())) {
							// Only broadcasts whose page-name extra equals this caller scope fire,
							// so each page can hold its own reactivate receiver on the same
							// action.
							if (callerScope.equals(intent.getStringExtra("gr.selvoro.citrongo.enterprise.client.VM_ON_RETURN_TO_PAGE_EVENT_PAGE_NAME"))) {
								Timber.d("registerForEvents:page " + callerScope + " reactivated");
								ActionManager.triggerCallback(callerScope, callback);
							}
						}
					}
				};

				// This receiver is kept on the HTMLHostPage itself, not in the
				// RegisterEventHolder. When the page lookup returns null, nothing is registered
				// and the branch still reports success.
				HTMLHostPage webPage = ActionManager.getCallerPage(callerScope);
				if (webPage != null) {
					boolean addResult = webPage.addRegisteredListenerUnique(EVENT_PAGE_REACTIVATE, receiver);
					Timber.d("registerForEvents:page " + callerScope
							+ " registering page-reactivate listener");
					registerAppReceiver(VirtualMachine.getVMExecutionContext().getContext(), receiver, filter);
					if (addResult){
						Timber.d("WARNING! There is already a registered page reactivate event, the current event will not register.");
					}
				}
			} catch (Exception e) {
				Timber.d(e, "Error executing event PageReactivate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_LOCATION_UPDATE)) {
			try {
				// Checked before any parameter is read, so a page without location permission gets
				// "No required permissions found" whatever it passed.
				if (!PermissionsHelper.hasPermissionsForLocationUpdates(VirtualMachine.getVMExecutionContext().getContext())) {
					Timber.d("RegisterEvent: LocationUpdates has not required permissions to run");
					return composeResponse(false, "No required permissions found");
				}

				final String callback = eventParameters.getString("callback");
				// repeated is required: "1" or "true" in any case keep updates running, and any
				// other value makes the listener stop after its first fix.
				String repeatedStr = eventParameters.getString("repeated");
				final boolean repeated;
				if ((repeatedStr.equalsIgnoreCase("1")) || (repeatedStr.equalsIgnoreCase("true"))) {
					repeated = true;
				} else {
					repeated = false;
				}

				// context location listener object
				LocationUpdaterV2.LocationUpdatesV2Listener locationUpdatesV2Listener = new LocationUpdaterV2.LocationUpdatesV2Listener() {
					@Override
					public void onlocationUpdate(
							LocationUpdaterV2 locationUpdaterV2,
							double latitude, double longitude) {

						// A one-shot listener unregisters on its first fix, before the result is
						// formatted and sent.
						if (!repeated) {
							locationUpdaterV2.unregisterLocationUpdates();
						}
						Timber.d("registerForEvents('LocationUpdate'):page " + callerScope + " fired. Longitude: " + longitude + " Latitude: " + latitude);
						try {
							// For longitude 23.7 and latitude 37.9, results.locationdata holds
							// "longitude":"23.7" and "latitude":"37.9", both as JSON strings under
							// a success status.
							String resultData = String.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"locationdata\":{\"longitude\":\"%s\",\"latitude\":\"%s\"}}}",
									String.valueOf(longitude),
									String.valueOf(latitude));
							ActionManager.triggerCallback(callerScope,
									ActionManager.createCallback(callback,
											resultData));

						} catch (Exception e) {
							Timber.d("Error parsing response. Exception -> " + e.getMessage());
						}

					}
				};

				// initialize the location updates
				final LocationUpdaterV2 locationUpdaterV2 = new LocationUpdaterV2(VirtualMachine.getVMExecutionContext().getContext(),locationUpdatesV2Listener);
				// When no holder exists for the scope, the updater is built but never stored or
				// started, and the branch still falls through to success.
				RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
				if (registerEventHolder != null) {
					// Stored under the fixed key LocationUpdate, not a per-call one, through the
					// unique variant unless this is an application event.
					boolean addResult = registerEvent(registerEventHolder, "LocationUpdate", locationUpdaterV2, true);
					// The VM context must be an Activity. Otherwise the cast throws
					// ClassCastException, and the catch turns it into a failure Response.
					Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
					// requestLocationUpdates is posted to the UI thread, so it may run after this
					// method has already returned.
					hostActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							locationUpdaterV2.requestLocationUpdates();
						}
					});
					if (addResult){
						Timber.d("WARNING! There is already a registered location update event, the previous event will unregister.");
					}
				}
			} catch (Exception e) {
				Timber.d(e, "Error executing event LocationUpdate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.endsWithIgnoreCase(type, EVENT_GEOLOCATION_UPDATE)) {
			try {
				final String callback = eventParameters.getString("callback");
				// All four keys (callback, repeated, desiredAccuracy, filterType) are read with
				// getString, so a missing one throws and fails the branch.
				String repeatedValue = eventParameters.getString("repeated");
				String desiredAccuracy = eventParameters.getString("desiredAccuracy");
				String filterType = eventParameters.getString("filterType");

				float minDistance = 0;
				long updateInterval = 0;

				// filterType "distance" fills minDistance and "interval" fills updateInterval from
				// the same filterValue; any other filterType leaves both 0. For example,
				// "distance" with filterValue "25" gives minDistance 25.0 and updateInterval 0,
				// and a non-numeric filterValue throws NumberFormatException and fails the branch.
				if (filterType.equals("distance")){
					minDistance = Float.parseFloat(eventParameters.getString("filterValue"));
				} else if (filterType.equals("interval")) {
					updateInterval = Long.parseLong(eventParameters.getString("filterValue"));
				}

				final boolean repeated;

				if ((repeatedValue.equalsIgnoreCase("1")) || (repeatedValue.equalsIgnoreCase("true")))
					repeated = true;
				else
					repeated = false;

				// Starts the orientation listener that fills mMagneticHeading before the location
				// listener exists, so later fixes can carry a heading. The long updateInterval is
				// widened into the float interval parameter.
				updateHeading(callerScope, updateInterval, repeated);

				Criteria criteria = new Criteria();
				int resultCriteria = getAccuracyCriteria(desiredAccuracy);
				// Criteria.setAccuracy accepts only ACCURACY_FINE or ACCURACY_COARSE and throws
				// IllegalArgumentException for other values, so ACCURACY_HIGH is applied through
				// the horizontal and vertical setters instead.
				if (resultCriteria == Criteria.ACCURACY_HIGH){
					criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
					criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
				} else {
					criteria.setAccuracy(resultCriteria);
				}
				
				GeoLocationUpdaterV2.GeoLocationUpdatesV2Listener geoLocationUpdatesV2Listener = new GeoLocationUpdaterV2.GeoLocationUpdatesV2Listener() {
					@Override
					public void onGeoLocationUpdate(GeoLocationUpdaterV2 locationUpdaterV2, double latitude,
							double longitude, float accuracy, double altitude,
							float speed, long time) {

						if (!repeated) {
							locationUpdaterV2.unregisterGeoLocationUpdates();
						}
						Timber.d("registerForEvents('GeoLocationUpdate'):page " + callerScope + " fired. Longitude: " + longitude + " Latitude: " + latitude + " accuracy: " + accuracy + " altitude: " + altitude +
								" speed: " + speed + " time: " + time);
						// Values left at -1 stand for not available in the result JSON.
						float trueHeading = -1, headingAccuracy = -1, altitudeAccuracy = -1;
						try {
							// A heading is converted only after updateHeading has produced a
							// reading. The declination for the fix's position and the current time
							// turns the magnetic heading into a true heading.
							if(mMagneticHeading != -1) {
								long currentTime = System.currentTimeMillis();
								GeomagneticField geoMagField = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, currentTime);
								// Adding 360 before the modulo keeps the result non-negative when
								// the declination is negative. Magnetic 5 with declination -10
								// gives (5 - 10 + 360) % 360 = 355, and magnetic 350 with
								// declination 15 gives 725 % 360 = 5.
								trueHeading = (mMagneticHeading + geoMagField.getDeclination() + 360) % 360;
								headingAccuracy = geoMagField.getDeclination();
							}
							// Every value, numbers included, is written as a JSON string.
							// magneticHeading is the raw field, so it reads "-1.0" until a heading
							// arrives.
							String resultData = String.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"geolocationdata\":{\"longitude\":\"%s\",\"latitude\":\"%s\",\"accuracy\":\"%s\",\"altitude\":\"%s\",\"altitudeAccuracy\":\"%s\",\"magneticHeading\":\"%s\",\"trueHeading\":\"%s\",\"headingAccuracy\":\"%s\",\"speed\":\"%s\",\"timestamp\":\"%s\"}}}",
									String.valueOf(longitude), String.valueOf(latitude), String.valueOf(accuracy),
									String.valueOf(altitude), String.valueOf(altitudeAccuracy), String.valueOf(mMagneticHeading),
									String.valueOf(trueHeading), String.valueOf(headingAccuracy), String.valueOf(speed), String.valueOf(time));
							ActionManager.triggerCallback(callerScope,
									ActionManager.createCallback(callback,
											resultData));
						} catch (Exception e) {
							Timber.d("Error parsing response. Exception -> " + e.getMessage());
						}
					}
				};

				// minDistance, updateInterval and criteria are fixed at construction, so a later
				// call with different filters builds a new updater.
				final GeoLocationUpdaterV2 geolocationUpdaterV2 = new GeoLocationUpdaterV2(VirtualMachine.getVMExecutionContext().getContext(), geoLocationUpdatesV2Listener, minDistance, updateInterval, criteria);
				RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
				if (registerEventHolder != null) {
					// Stored under GeolocationUpdate, separately from the GeolocationHeadingUpdate
					// entry that updateHeading may have added.
					boolean addResult = registerEvent(registerEventHolder, "GeolocationUpdate", geolocationUpdaterV2, true);
					Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
					hostActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							geolocationUpdaterV2.requestGeoLocationUpdates();
						}
					});
					if (addResult){
						Timber.d("WARNING! There is already a registered geolocation update event, the previous event will unregister.");
					}
				}
			} catch (Exception e) {
				Timber.d(e, "Error executing event GeolocationUpdate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_ACCELERATION_UPDATE)) {
			try {
				// interval is parsed as a float from a string, so "0.2" is accepted, while a
				// missing or non-numeric value throws and fails the branch.
				float interval = Float.parseFloat(eventParameters
						.getString("interval"));
				final String callbackCode = eventParameters.getString("callback");

				if (interval < 0) {
					return composeResponse(
							false,
							"Interval for method go.getAcceleration has an invalid value. Interval should have a non negative integer as value to be valid.");
				}
				if (interval < 0) {
					return composeResponse(
							false,
							String.format(
									"Interval could not be less than %f seconds.",
									0.0f));
				}
				return getAcceleration(interval, callbackCode, callerScope);
			} catch (Exception e) {
				Timber.d(e, "Error executing event AccelerationUpdate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_HEADING_UPDATE)) {
			try {
				final String callback = eventParameters.getString("callback");
				// The repeated value is trimmed before comparison, so " true " also counts as
				// continuous here, unlike in the location branches.
				String continuous = eventParameters.getString("repeated");

				// The heading interval is fixed at 0.5, so the page cannot choose it.
				return getHeading(0.5f, callback, (continuous.trim()
						.equalsIgnoreCase("1") || continuous.trim()
						.equalsIgnoreCase("true")), callerScope);
			} catch (Exception e) {
				Timber.d(e, "Error executing event HeadingUpdate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} else if (StringUtils.equalsIgnoreCase(type, EVENT_NETWORK_STATUS_CHANGED)) {
			try {
				final String callback = eventParameters.getString("callback");

				return networkStatusChanged(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event NetworkStatusChanged");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_BATTERY_LOW)) {
			try {
				final String callback = eventParameters.getString("callback");

				return batteryLow(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event BatteryLow");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_BATTERY_LEVEL_UPDATE)) {
			try {
				final String callback = eventParameters.getString("callback");

				return batteryStatus(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event BatteryLevelUpdate");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_BATTERY_CRITICAL)) {
			try {
				final String callback = eventParameters.getString("callback");

				return batteryCritical(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event BatteryCritical");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_APPLICATION_RESUMED)) {
			try {
				final String callback = eventParameters.getString("callback");

				return applicationResumed(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event ApplicationResumed");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_APPLICATION_PAUSED)) {
			try {
				final String callback = eventParameters.getString("callback");

				return applicationPaused(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event ApplicationPaused");
				return composeResponse(false, e.getLocalizedMessage());
			}
		} 
		else if (StringUtils.equalsIgnoreCase(type, EVENT_APPLICATION_START)) {
			try {
				final String callback = eventParameters.getString("callback");

				return applicationStart(callback);

			} catch (Exception e) {
				Timber.d(e, "Error executing event ApplicationStart");
				return composeResponse(false, e.getLocalizedMessage());
			}
		}
		else if (StringUtils.equalsIgnoreCase(type, EVENT_APPLICATION_EXIT)) {
			try {
				final String callback = eventParameters.getString("callback");

				return applicationExit(callback);

			} catch (Exception e) {
				Timber.d(e, "Error executing event ApplicationExit");
				return composeResponse(false, e.getLocalizedMessage());
			}
		}
		else if (StringUtils.equalsIgnoreCase(type, EVENT_BACK_EVENT)) {
			try {
				final String callback = eventParameters.getString("callback");

				return backEvent(callback, callerScope);

			} catch (Exception e) {
				Timber.d(e, "Error executing event BackEvent");
				return composeResponse(false, e.getLocalizedMessage());
			}
		}
		else if (StringUtils.equalsIgnoreCase(type, EVENT_HANDLE_REDIRECT)){
			try
			{
				// optString yields an empty string when the key is absent, but
				// registerEventInfoWithCallback has already required the key.
				final String callbackCode = eventParameters.optString("callback");
				return handleRedirect(callbackCode,callerScope);
			}
			catch (Exception e){
				Timber.d(e,"Error executing event HandleRedirect");
				return composeResponse(false, e.getLocalizedMessage());
			}
		}
		else if (StringUtils.equalsIgnoreCase(type,EVENT_IRIS_UPDATE)){
			try
			{
				final String callbackCode = eventParameters.optString("callback");
				return irisUpdate(callbackCode,callerScope);
			}
			catch (Exception e){
				Timber.d(e,"Handle redirect error");
				return composeResponse(false, e.getLocalizedMessage());
			}
		}
		else if (StringUtils.equalsIgnoreCase(type, EVENT_CUSTOM)){
			// Only the callback recorded by registerEventInfoWithCallback under CustomEvent_<name>
			// is kept; no listener is created.
			return composeResponse(true,null);
		}
		else if (StringUtils.equalsIgnoreCase(type, EVENT_ORIENTATION_CHANGED)){
			// This branch needs no try block: optString does not throw for a missing key, and
			// onOrientationChanged catches its own exceptions.
			final String callbackCode = eventParameters.optString("callback");
			
			return onOrientationChanged(callbackCode,callerScope);
		}
		
		// PageLoaded is tested after the else-if chain ends. A JSONException there is printed, and
		// the method still returns success.
		if (StringUtils.equalsIgnoreCase(type,EVENT_PAGE_LOADED)){
			try {
			    final String callback = eventParameters.getString("callback");
			    return onPageLoaded(callback,callerScope);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reached after the DataChange, PageReactivate, LocationUpdate and GeolocationUpdate
		// branches succeed, and for any type that matches no branch.
		return composeResponse(true,null);
	}

	/**
	 * Maps the desiredAccuracy word to a Criteria constant. Switch on String is case-sensitive, so
	 * an unlisted or differently cased word such as "Best" falls to ACCURACY_COARSE.
	 */
	private int getAccuracyCriteria(String desiredAccuracy) {
		switch(desiredAccuracy){
			case "best": return Criteria.ACCURACY_HIGH;
			case "fine": return Criteria.ACCURACY_FINE;
			case "high": return Criteria.ACCURACY_COARSE;
			case "medium": return Criteria.ACCURACY_FINE;
			case "low": return Criteria.ACCURACY_COARSE;
			default: return Criteria.ACCURACY_COARSE;
		}
	}

	/**
	 * Builds the event name from the type as passed, appending "_" plus the table for DataChange
	 * or the name for CustomEvent; type DataChange with table "orders" gives "DataChange_orders".
	 * A missing key, a null holder or any exception yields false instead of propagating.
	 */
	private boolean registerEventInfoWithCallback(String type, JSONObject eventParameters, String callerScope) {
		boolean success = true;
		try {
			String callback = eventParameters.getString("callback");
			String eventName = type;
			if (StringUtils.equalsIgnoreCase(type, EVENT_DATA_CHANGE)) {
				String table = eventParameters.getString("table");
				eventName+= "_" + table;
			}
			else if(StringUtils.equalsIgnoreCase(type, EVENT_CUSTOM)){
				String name = eventParameters.getString("name");
				eventName += "_"+name;
			}

			RegisterEventHolder eventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (eventHolder != null) {
				if (mIsApplicationEvent){
					eventHolder.addRegisteredAppEvent(eventName, callback);
				} else {
					eventHolder.addEventInfoWithCallback(eventName, callback);
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			Timber.d(e,"registerEventInfoWithCallback error");
			success = false;
		}
		return success;
	}

	/**
	 * The manager is stored in the holder before acceleration events are requested. The error text
	 * returned by registerForAccelerationEvents decides success: empty or whitespace means
	 * success, anything else is sent back as the message.
	 */
	private Response getAcceleration(float interval, final String callback,
			final String callerScope) {
		String error_msg = "";

		Activity hostActivity = (Activity) VirtualMachine
				.getVMExecutionContext().getContext();
		final DeviceEventsManager deviceEventsManager = new DeviceEventsManager(
				hostActivity, callerScope);

		DeviceEventsManager.AccelerometerListener accelerationListener = new DeviceEventsManager.AccelerometerListener() {

			@Override
			public void onSensorChanged(DeviceEventsManager deviceEventsManager,
					long timeStamp, float acc_x, float acc_y, float acc_z) {

				// Readings are divided by 9.81 and negated, giving units of g with the sign
				// flipped: a device lying flat and reporting z = 9.81 yields "z":"-1.0".
				float G = 9.81f;
				String resultData = String
						.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"accelerationdata\":{\"x\":\"%s\",\"y\":\"%s\",\"z\":\"%s\"}}}",
								String.valueOf(-1 * (acc_x / G)),
								String.valueOf(-1 * (acc_y / G)),
								String.valueOf(-1 * (acc_z / G)));
				ActionManager.triggerCallback(callerScope, ActionManager
						.createCallback(callback, resultData));
			}
		};
		RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
		if (registerEventHolder != null) {
			boolean addResult = registerEvent(registerEventHolder, "AccelerationUpdate", deviceEventsManager, true);
			error_msg = deviceEventsManager.registerForAccelerationEvents(accelerationListener, interval);
			if (addResult){
				Timber.d("WARNING! There is already a registered acceleration update event, the previous event will unregister.");
			}
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Feeds mMagneticHeading for the geolocation branch instead of calling back to the page. The
	 * manager is stored under GeolocationHeadingUpdate only when continuous; a one-shot listener
	 * unregisters itself on its first reading and is not stored. Sensor registration happens here
	 * before the holder entry, and its returned error text is not checked.
	 */
	private void updateHeading(final String callerScope, float interval, final boolean continuous){
		DeviceEventsManager.OrientationListener orientationListener = new DeviceEventsManager.OrientationListener() {
			@Override
			public void onSensorChanged(DeviceEventsManager deviceEventsManager, long timeStamp, float azimuth, float pitch, float roll) {
				if (!continuous) {
					deviceEventsManager.unregister();
				}
				mMagneticHeading = azimuth;
			}
		};

		Activity hostActivity = (Activity) VirtualMachine
				.getVMExecutionContext().getContext();
		DeviceEventsManager eventsManager = new DeviceEventsManager(
				hostActivity, callerScope);
		eventsManager
				.registerForOrientationEvents(orientationListener, interval);
		if (continuous){
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder,"GeolocationHeadingUpdate", eventsManager, true);
				if (addResult){
					Timber.d("WARNING! There is already a registered heading update event, the previous event will unregister.");
				}
			}
		}
	}

	/**
	 * Unlike updateHeading, the holder entry is made before the sensor is registered, and only for
	 * continuous requests. The error text from registerForOrientationEvents becomes the Response,
	 * with empty meaning success, and each reading is sent as results.headingdata.magnetic in
	 * string form.
	 */
	private Response getHeading(float interval, final String callback,
			final boolean continuous, final String callerScope) {
		
		Activity hostActivity = (Activity) VirtualMachine.getVMExecutionContext().getContext();
		final DeviceEventsManager eventsManager = new DeviceEventsManager(hostActivity, callerScope);
		
		DeviceEventsManager.OrientationListener orientationListener = new DeviceEventsManager.OrientationListener() {

			@Override
			public void onSensorChanged(DeviceEventsManager deviceEventsManager, long timeStamp, float azimuth, float pitch, float roll) {
				if (!continuous) {
					deviceEventsManager.unregister();
				}
				Timber.d("Device events. Heading -> " + azimuth);
				String resultData = String.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"headingdata\":{\"magnetic\":\"%s\"}}}",String.valueOf(azimuth));
				ActionManager.triggerCallback(callerScope,ActionManager.createCallback(callback, resultData));
			}
		};
		if (continuous){
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder,"HeadingUpdate", eventsManager, true);
				if (addResult){
					Timber.d("WARNING! There is already a registered heading update event, the previous event will unregister.");
				}
			}
		}
		String error_msg = eventsManager.registerForOrientationEvents(orientationListener, interval);
		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);

	}

	/**
	 * Reads the active network from ConnectivityManager at each CONNECTIVITY_ACTION broadcast
	 * rather than from the intent extras.
	 */
	private Response networkStatusChanged(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Timber.d("Network status changed. Broadcoast receiver for CONNECTIVITY_ACTION intent was triggered.");

					if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						ConnectivityManager connManager = (ConnectivityManager) VirtualMachine
								.getVMExecutionContext().getContext()
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connManager
								.getActiveNetworkInfo();

						// Connected Wi-Fi gives "wifi" and connected mobile gives "cell". No
						// active network, a disconnected one, or any other type such as Ethernet
						// leaves "disconnect".
						String netStatus = "disconnect";
						if (networkInfo != null
								&& networkInfo.isConnected()
								&& (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo
										.getType() == ConnectivityManager.TYPE_MOBILE)) {
							if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
								netStatus = "wifi";
							else if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE))
								netStatus = "cell";
						}

						Timber.d("Network status changed. Network status: " + netStatus);

						String resultData = String
								.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"networkdata\":{\"status\":\"%s\"}}}",
										netStatus);
						ActionManager.triggerCallback(callerScope,
								ActionManager.createCallback(callback,
										resultData));
					}
				}
			};

			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "NetworkStatusChanged", networkStateReceiver, true);
				Timber.d("registerForEvents:page " + callerScope + " registering network status listener");
				// System broadcasts like this one are registered directly on the context, without
				// the export flag that registerAppReceiver adds, and only after the receiver has
				// been stored in the holder.
				VirtualMachine.getVMExecutionContext().getContext().registerReceiver(networkStateReceiver, filter);
				if (addResult){
					Timber.d("WARNING! There is already a registered network status changed event, the previous event will unregister.");
				}
			}
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	private Response batteryLow(final String callback,
			final  String callerScope) {

		String error_msg = "";
		try {

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_LOW);
			BroadcastReceiver batteryLowReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Timber.d("Battery low event triggered.");

					if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
						// ACTION_BATTERY_LOW carries no level, so the receiver reads the sticky
						// ACTION_BATTERY_CHANGED intent. registerReceiver with a null receiver
						// returns that intent without registering anything.
						Intent batteryIntent = VirtualMachine
								.getVMExecutionContext()
								.getContext()
								.registerReceiver(
										null,
										new IntentFilter(
												Intent.ACTION_BATTERY_CHANGED));

						// Determine if the battery is charging or not
						int level = batteryIntent.getIntExtra("level", -1);
						int scale = batteryIntent.getIntExtra("scale", -1);
						int plugged = batteryIntent
								.getIntExtra("plugged", -1);
						int status = batteryIntent.getIntExtra(
								BatteryManager.EXTRA_STATUS, -1);
						String batteryLevel = "Unknown";
						String batteryStatus = "Unknown";
						// Status is decided in layers. It is Plugged or Unplugged when the plugged
						// extra is present, then overwritten by Charging, and Full overrides
						// Charging; with neither extra it stays Unknown. Only AC and USB count as
						// plugged, so any other plugged value reports Unplugged unless the status
						// says charging.
						boolean isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);

						if (plugged != -1) {
							if (isPlugged) {
								batteryStatus = "Plugged";
							} else {
								batteryStatus = "Unplugged";
							}
						}

						boolean isCharging = (status != -1)
								&& (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
						if (isCharging) {
							batteryStatus = "Charging";
							if (status == BatteryManager.BATTERY_STATUS_FULL) {
								batteryStatus = "Full";
							}
						}

						// The percentage is level/scale rounded, then written as a float. Level 45
						// of scale 100 gives Math.round(45.0) = 45 and the string "45.0"; level 3
						// of scale 7 gives round(42.86) = 43, shown as "43.0".
						if ((level != -1) && (scale != -1)) {
							batteryLevel = String.valueOf((float) Math
									.round((float) level / scale * 100));
						}

						Timber.d("Battery low event triggered. Battery level: " + batteryLevel + ". Status: " + batteryStatus);

						String resultData = String
								.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"batterydata\":{\"status\":\"%s\",\"level\":\"%s\"}}}",
										batteryStatus, batteryLevel);
						ActionManager.triggerCallback(callerScope,
								ActionManager.createCallback(callback,
										resultData));
					}
				}
			};

			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "BatteryLow", batteryLowReceiver, true);
				Timber.d("registerForEvents:page " + callerScope + " registering battery low listener");
				VirtualMachine.getVMExecutionContext().getContext().registerReceiver(batteryLowReceiver, filter);
				if (addResult){
					Timber.d("WARNING! There is already a registered battery low event, the previous event will unregister.");
				}
			}
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * ACTION_BATTERY_CHANGED can arrive repeatedly with unchanged values, so this receiver fires
	 * the callback only when the rounded level or the status string differs from the last one it
	 * reported.
	 */
	private Response batteryStatus(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			BroadcastReceiver batteryStatusReceiver = new BroadcastReceiver() {
				// State of the last fired callback. The empty status can never equal a computed
				// status, so the first broadcast always fires.
				private int previousBatteryLevel = -1;
				private String previousBatteryStatus = "";

				@Override
				public void onReceive(Context context, Intent intent) {
					Timber.d("Battery status event triggered.");

					if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

						// Determine if the battery is charging or not
						int level = intent.getIntExtra("level", -1);
						int scale = intent.getIntExtra("scale", -1);
						int plugged = intent.getIntExtra("plugged", -1);
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						String batteryLevel = "Unknown";
						String batteryStatus = "Unknown";
						boolean isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);

						if (plugged != -1) {
							if (isPlugged) {
								batteryStatus = "Plugged";
							} else {
								batteryStatus = "Unplugged";
							}
						}

						boolean isCharging = (status != -1) && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
						if (isCharging) {
							batteryStatus = "Charging";
							if (status == BatteryManager.BATTERY_STATUS_FULL) {
								batteryStatus = "Full";
							}
						}

						int batteryLevelInt = -1;
						if ((level != -1) && (scale != -1)) {
							batteryLevelInt = Math.round((float) level / scale * 100);
							batteryLevel = String.valueOf((float) batteryLevelInt);
						}

						// For example, 80 Charging followed by 80 Charging is skipped, 80 then 79
						// fires, and 80 Charging then 80 Full fires.
						if ((previousBatteryLevel == batteryLevelInt) && (previousBatteryStatus.equalsIgnoreCase(batteryStatus))) {
							Timber.d("Battery status event triggered. Battery level is the same so the call will not fire. Battery level: " + batteryLevel);
						} else {
							previousBatteryLevel = batteryLevelInt;
							previousBatteryStatus = batteryStatus;

							Timber.d("Battery status event triggered. Battery level: " + batteryLevel + ". Status: " + batteryStatus);

							String resultData = String
									.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"batterydata\":{\"status\":\"%s\",\"level\":\"%s\"}}}",
											batteryStatus, batteryLevel);
							ActionManager.triggerCallback(callerScope,
									ActionManager.createCallback(callback,
											resultData));
						}
					}
				}
			};

			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "BatteryLevelUpdate", batteryStatusReceiver, true);
				Timber.d("registerForEvents:page " + callerScope + " registering battery status listener");
				// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers
				// the current state right away, giving the page an initial callback.
				VirtualMachine.getVMExecutionContext().getContext().registerReceiver(batteryStatusReceiver, filter);
				if (addResult){
					Timber.d("WARNING! There is already a registered battery level update event, the previous event will unregister.");
				}
			}
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	private Response batteryCritical(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			BroadcastReceiver batteryCriticalReceiver = new BroadcastReceiver() {
				// Levels at or below this percentage count as critical; the receiver filters
				// ACTION_BATTERY_CHANGED against it rather than using a separate system broadcast.
				private final int BATTERY_CRITICAL_LEVEL_THRESHOLD = 5;
				private int previousBatteryLevel = -1;

				@Override
				public void onReceive(Context context, Intent intent) {
					Timber.d("Battery critical event triggered.");

					if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {

						// Determine if the battery is charging or not
						int level = intent.getIntExtra("level", -1);
						int scale = intent.getIntExtra("scale", -1);
						int plugged = intent.getIntExtra("plugged", -1);
						int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
						String batteryLevel = "Unknown";
						String batteryStatus = "Unknown";
						boolean isPlugged = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB);

						if (plugged != -1) {
							if (isPlugged) {
								batteryStatus = "Plugged";
							} else {
								batteryStatus = "Unplugged";
							}
						}

						boolean isCharging = (status != -1) && (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
						if (isCharging) {
							batteryStatus = "Charging";
							if (status == BatteryManager.BATTERY_STATUS_FULL) {
								batteryStatus = "Full";
							}
						}

						int batteryLevelInt = -1;
						if ((level != -1) && (scale != -1)) {
							batteryLevelInt = Math.round((float) level / scale * 100);
							// The level is written as a plain integer here, for example "4",
							// whereas the other battery events send "4.0".
							batteryLevel = String.valueOf(batteryLevelInt);
						}

						// Fires once per distinct level at or below 5: 6 to 5 fires, 5 to 5 does
						// not, 5 to 4 fires, and 4 to 6 does not. previousBatteryLevel is updated
						// in both branches, so rising above the threshold and falling back to 5
						// fires again.
						if ((previousBatteryLevel != batteryLevelInt) && (batteryLevelInt <= BATTERY_CRITICAL_LEVEL_THRESHOLD)) {
							previousBatteryLevel = batteryLevelInt;

							Timber.d("Battery critical event triggered. Battery level: " + batteryLevel + ". Plugged: " + batteryStatus);

							String resultData = String
									.format("{\"status\":{\"complete\":\"success\",\"error\":\"\"},\"results\":{\"batterydata\":{\"status\":\"%s\",\"level\":\"%s\"}}}",
											batteryStatus, batteryLevel);
							ActionManager.triggerCallback(callerScope,
									ActionManager.createCallback(callback,
											resultData));
						} else {
							previousBatteryLevel = batteryLevelInt;
							Timber.d("Battery critical event triggered. Battery level is the same or not in critical level so the callback will not fire. Battery level: " + batteryLevel);
						}
					}
				}
			};

			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "BatteryCritical", batteryCriticalReceiver, true);
				Timber.d("registerForEvents:page " + callerScope + " registering battery critical listener");
				VirtualMachine.getVMExecutionContext().getContext().registerReceiver(batteryCriticalReceiver, filter);
				if (addResult){
					Timber.d("WARNING! There is already a registered battery critical event, the previous event will unregister.");
				}
			}
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Stores the ApplicationStateManager in the holder before handing it the callback. When the
	 * holder is missing, nothing is stored or registered.
	 */
	private Response applicationResumed(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			Timber.d("Setting callback for application resumed event");
			ApplicationStateManager application_state_manager = new ApplicationStateManager();
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "ApplicationResumed", application_state_manager, true);
				application_state_manager
						.registerApplicationResumeCallback(callback);
				if (addResult){
					Timber.d("WARNING! There is already a registered application resumed event, the previous event will unregister.");
				}
			}

		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Here the callback is set before the manager is stored, and the holder is not null-checked:
	 * registerEvent then stores nothing and returns false, which is not read, so the Response is
	 * still success.
	 */
	private Response onOrientationChanged(String callback, String callerScope){
		String error_msg = "";
		try {
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			ApplicationStateManager applicationStateManager = new ApplicationStateManager();
			applicationStateManager.registerApplicationOrientationChange(callback);
			registerEvent(registerEventHolder, "OrientationChanged", applicationStateManager, true);
		} catch (Exception ex){
			error_msg = ex.getLocalizedMessage();
			Timber.d(ex, ex.getMessage());
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	private Response applicationPaused(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			Timber.d("Setting callback for application paused event");
			ApplicationStateManager applicationStateManager = new ApplicationStateManager();
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "ApplicationPaused", applicationStateManager, true);
				applicationStateManager
						.registerApplicationPauseCallback(callback);
				if (addResult){
					Timber.d("WARNING! There is already a registered application paused event, the previous event will unregister.");
				}
			}

		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Start and exit callbacks are kept on the ApplicationV2Context singleton under a fixed name
	 * rather than in a caller's holder, so the caller scope and mIsApplicationEvent play no part.
	 * A second call stores another manager under the same name.
	 */
	private Response applicationStart(final String callback) {

		String error_msg = "";
		this.mShouldExecuteOnApplicationContext = true;
		try {

			Timber.d("Setting callback for application start event");
			ApplicationStateManager applicationStateManager = new ApplicationStateManager();
			ApplicationV2Context.getInstance().addRegisteredAppEvent("ApplicationStart", applicationStateManager);
			applicationStateManager.registerApplicationStartCallback(callback);
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Same flow as applicationStart, stored under ApplicationExit.
	 */
	private Response applicationExit(final String callback) {

		String error_msg = "";
		this.mShouldExecuteOnApplicationContext = true;
		try {

			Timber.d("Setting callback for application exit event");
			ApplicationStateManager applicationStateManager = new ApplicationStateManager();
			ApplicationV2Context.getInstance().addRegisteredAppEvent("ApplicationExit", applicationStateManager);
			applicationStateManager.registerApplicationExitCallback(callback);
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * The callback is given to BackEventManager at construction, and the manager is stored under
	 * backEvent. No receiver or sensor is started here.
	 */
	private Response backEvent(final String callback,
			final String callerScope) {

		String error_msg = "";
		try {

			Timber.d("Setting callback for back pressed event");
			BackEventManager back_event_manager = new BackEventManager(callback);
			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "backEvent", back_event_manager, true);
				if (addResult){
					Timber.d("WARNING! There is already a registered back pressed event, the previous event will unregister.");
				}
			}

		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * Stores the callback on the caller's HTMLHostPage, then reports failure with a fixed
	 * not-supported message. A null page throws NullPointerException, which is caught, and its
	 * message becomes the error instead.
	 */
	private Response handleRedirect(final String callback,final String pageScope)
	{
		Response response;
		try {
			HTMLHostPage htmlPage = ActionManager.getCallerPage(pageScope);
			htmlPage.setRedirectCallback(callback);
			response = composeResponse(false, "Office functionality is not supported in this application.");
		} catch (Exception e) {
			Timber.d(e, "Handle redirect failed");
			response = composeResponse(false, e.getMessage());
		}
		return response;
	}

	private Response irisUpdate(final String callback,String callerScope)
	{
		String error_msg = "";
		
		// A page registering for iris updates suppresses the automatic updates
		BackgroundUpdater.getInstance().setShouldSupressIrisUpdatee(true);
		// The intent action comes from a string resource, and the receiver compares against the
		// same resource, so both ends follow any change to it.
		try {
			IntentFilter filter = new IntentFilter();
			String irisUpdateInitRequestIntentAction = VirtualMachine.getVMExecutionContext().getContext().getString(R.string.intent_iris_update_execute_intent);
			filter.addAction(irisUpdateInitRequestIntentAction);
			BroadcastReceiver irisUpdateRequestReceiver = new BroadcastReceiver() {
				// Holds the caller scope for the triggerCallback call made when the broadcast
				// arrives.
				private final String callerID = callerScope;
				@Override
				public void onReceive(Context context, Intent intent) {
					Timber.d("Iris Update event triggered.");
					if (intent.getAction().equals(
							context.getString(R.string.intent_iris_update_execute_intent))) {
						// updateisImportant true gives "force", and false or absent gives
						// "optional". The JSON sent holds results.irisdata.status with that word
						// and status.complete "success".
						boolean status = intent.getExtras().getBoolean("updateisImportant");
						String irisDataStatusText;
						if (status)
						{
							irisDataStatusText = "force";
						}
						else
						{
							irisDataStatusText = "optional";
						}
						JSONObject irisDataStatus = new JSONObject();
						try {
							irisDataStatus.put("status", irisDataStatusText);
							JSONObject irisData = new JSONObject();
							irisData.put("irisdata", irisDataStatus);
							JSONObject outerStatus = new JSONObject();
							outerStatus.put("complete", "success");
							JSONObject irisInfo = new JSONObject();
							irisInfo.put("results", irisData);
							irisInfo.put("status",outerStatus);
							Timber.d("Iris Update event triggered.  Status: " + irisDataStatusText);
							ActionManager.triggerCallback(
									callerID, 
									ActionManager.createCallback(callback, irisInfo.toString())
									);
						} catch (JSONException e) {
							Timber.e(e,e.getMessage());
						}
					}
				}
			};

			RegisterEventHolder registerEventHolder = ActionManager.getRegisterEventHolder(callerScope);
			if (registerEventHolder != null) {
				boolean addResult = registerEvent(registerEventHolder, "IrisUpdate", irisUpdateRequestReceiver, true);
				Timber.d("registerForEvents:page " + callerScope + " registering battery status listener");
				// The action is the app's own, so it goes through registerAppReceiver.
				registerAppReceiver(VirtualMachine.getVMExecutionContext().getContext(), irisUpdateRequestReceiver, filter);
				if (addResult){
					Timber.d("WARNING! There is already a registered battery level update event, the previous event will unregister.");
				}
			}

		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}
	
	/**
	 * Sets the callback on the caller's page only; nothing goes into the holder. A missing page is
	 * skipped and still reported as success.
	 */
	private Response onPageLoaded(final String callback, final String callerScope){
		String error_msg = "";
		try {
			HTMLHostPage webPage = ActionManager.getCallerPage(callerScope);
			if (webPage != null) {
				webPage.setPageLoadedCallback(callback);
			}
		} catch (Exception e) {
			error_msg = e.getLocalizedMessage();
		}

		boolean success = error_msg.trim().equalsIgnoreCase("");
		return composeResponse(success, error_msg);
	}

	/**
	 * From Android 13 (TIRAMISU), context registration takes an export flag. RECEIVER_NOT_EXPORTED
	 * limits delivery to broadcasts from this app, and older versions use the two-argument call.
	 * It is used for the app's own action strings, while system broadcasts are registered
	 * directly.
	 */
	private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Chooses one of three holder methods: addRegisteredAppEvent whenever mIsApplicationEvent is
	 * set, whatever isUnique says; otherwise addRegisteredListener for non-unique names or
	 * addRegisteredListenerUnique. Returns true only when the holder exists and the chosen call
	 * did not throw; exceptions are logged, not rethrown.
	 */
	private boolean registerEvent(RegisterEventHolder eventHolder, String eventName, Object receiver, boolean isUnique) {
		boolean success = false;
		if (eventHolder != null) {
			try {
				if (mIsApplicationEvent) {
					eventHolder.addRegisteredAppEvent(eventName, receiver);
				} else if (!isUnique) {
					eventHolder.addRegisteredListener(eventName, receiver);
				} else {
					eventHolder.addRegisteredListenerUnique(eventName, receiver);
				}
				success = true;
			} catch (Exception e) {
				Timber.d(e, e.getMessage());
			}
		}
		return success;
	}

	/**
	 * Values of the "type" parameter, matched ignoring case in registerForEvents. The holder keys
	 * used in the helpers are the same words written as literals, so renaming a constant does not
	 * rename its key.
	 */
	public static final String EVENT_APPLICATION_RESUMED = "ApplicationResumed";
	public static final String EVENT_APPLICATION_PAUSED = "ApplicationPaused";
	public static final String EVENT_APPLICATION_START = "ApplicationStart";
	public static final String EVENT_APPLICATION_EXIT = "ApplicationExit";
	public static final String EVENT_HANDLE_REDIRECT = "HandleRedirect";
	public static final String EVENT_IRIS_UPDATE = "IrisUpdate";
	public static final String EVENT_PAGE_LOADED = "PageLoaded";

	public static final String EVENT_NETWORK_STATUS_CHANGED = "NetworkStatusChanged";
	public static final String EVENT_BATTERY_LOW = "BatteryLow";
	public static final String EVENT_BATTERY_LEVEL_UPDATE = "BatteryLevelUpdate";
	public static final String EVENT_BATTERY_CRITICAL = "BatteryCritical";
	public static final String EVENT_ACCELERATION_UPDATE = "AccelerationUpdate";
	public static final String EVENT_HEADING_UPDATE = "HeadingUpdate";
	public static final String EVENT_LOCATION_UPDATE = "LocationUpdate";
	public static final String EVENT_GEOLOCATION_UPDATE = "GeolocationUpdate";
	public static final String EVENT_DATA_CHANGE = "DataChange";
	public static final String EVENT_PAGE_REACTIVATE = "PageReactivate";
	public static final String EVENT_BACK_EVENT = "backEvent";
	public static final String EVENT_CUSTOM = "CustomEvent";
	public static final String EVENT_ORIENTATION_CHANGED = "OrientationChanged";
	/**
	 * Matches the literal holder key used by updateHeading; no branch of registerForEvents
	 * compares the type against it.
	 */
	public static final String EVENT_GEOLOCATION_HEADING_UPDATE = "GeolocationHeadingUpdate";
}
