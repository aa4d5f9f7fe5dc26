/*
 * Delivers either accelerometer readings or compass orientation to one listener per instance,
 * throttled to an interval the caller gives in seconds. Each register method refuses while the
 * other kind of listener is set. On failure it clears the listener, interval and timestamp and
 * returns a message; an empty string means success. onSensorChanged drops events that come sooner
 * than the interval after the last delivered one. For orientation it combines the latest
 * accelerometer and magnetic field readings into azimuth, pitch and roll. unregister stops sensor
 * delivery and clears both listeners.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.system.hardware;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import timber.log.Timber;

public class DeviceEventsManager implements SensorEventListener
{
	
	public static interface AccelerometerListener
	{
		void onSensorChanged(DeviceEventsManager sender, long timestamp, float x, float y, float z);
	}

	public static interface OrientationListener
	{
		void onSensorChanged(DeviceEventsManager sender, long timestamp, float azimuth, float pitch, float roll);
	}
	
	public static final float MIN_CALLBACK_TIME_IN_SECONDS = 0.0f;
	public static final float HEADING_INTERVAL_DEFAULT = 0.5f;
	
	/**
	 * Converts seconds to nanoseconds, the unit of SensorEvent timestamps.
	 */
	private final int CALLBACK_MEASUREMENT_UNIT = 1000000000; // interval unit of measurement in nanoseconds
	private final int MIN_CALLBACK_TIME = 0; // min callback time in nanoseconds
	
	private Activity _context = null;
	private SensorManager _sensorManager = null;
	private AccelerometerListener _accelerometerListener = null;
	private OrientationListener _orientationListener = null;
	private long _previousReadingTimeStamp = -1;
	private int _interval = 0;
	private String _pageScope = null;

	private float[] _gravity;
	private float[] _geomagnetic;
	
	public DeviceEventsManager(Activity context, String pageScope)
	{
		this._context = context;
		this._pageScope = pageScope;
	}
	
	public String getPageScope()
	{
		return this._pageScope;
	}
	
	public String registerForAccelerationEvents(AccelerometerListener accelerationListener, float interval)
	{
		String errorMessage = "";
		
		if (this._orientationListener != null)
		{
			errorMessage = "Cannot register for acceleration events.";
		}
		else
		{
			this._accelerometerListener = accelerationListener;

			// For example, 0.5 seconds becomes 500,000,000 ns. Math.round on a float returns an
			// int, so intervals above about 2.147 seconds saturate at Integer.MAX_VALUE
			// nanoseconds.
			this._interval = Math.round(interval * CALLBACK_MEASUREMENT_UNIT);
			// A negative interval becomes 0, which disables throttling.
			if (this._interval < MIN_CALLBACK_TIME)
			{
				this._interval = MIN_CALLBACK_TIME;
			}

			// Resetting the timestamp to -1 lets the first event after registration through,
			// whatever the interval.
			this._previousReadingTimeStamp = -1;

			this._sensorManager = (SensorManager) this._context.getSystemService(Context.SENSOR_SERVICE);
			if (this._sensorManager == null)
			{
				this._accelerometerListener = null;
				this._interval = 0;
				this._previousReadingTimeStamp = -1;

				errorMessage = "Could not register for acceleration events";
			}
			else
			{
				Sensor acc_sensor = this._sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if(acc_sensor == null)
				{				
					this._accelerometerListener = null;
					this._interval = 0;
					this._previousReadingTimeStamp = -1;

					errorMessage = "Could not register for acceleration events. Please make sure the device has a working accelerometer sensor.";
				}
				else
				{
					// registerListener takes its sampling period in microseconds, so the
					// nanosecond interval is divided by 1000; for example, 500,000,000 ns becomes
					// 500,000 µs.
					if(!this._sensorManager.registerListener(this, acc_sensor, this._interval / 1000))
					{
						this._accelerometerListener = null;
						this._interval = 0;
						this._previousReadingTimeStamp = -1;

						errorMessage = "Could not register for acceleration events. Please make sure the device has a working accelerometer sensor.";
					}
				}
			}
		}
		
		return errorMessage;
	}
	
	public String registerForOrientationEvents(OrientationListener orientationListener, float interval)
	{
		String errorMessage = "";
		
		if (this._accelerometerListener != null)
		{
			errorMessage = "Cannot register for orientation events.";
		}
		else
		{
			this._orientationListener = orientationListener;

			this._interval = Math.round(interval * CALLBACK_MEASUREMENT_UNIT);
			if (this._interval < MIN_CALLBACK_TIME)
			{
				this._interval = MIN_CALLBACK_TIME;
			}

			this._previousReadingTimeStamp = -1;

			this._sensorManager = (SensorManager) this._context.getSystemService(Context.SENSOR_SERVICE);
			if (this._sensorManager == null)
			{
				this._orientationListener = null;
				this._interval = 0;
				this._previousReadingTimeStamp = -1;

				errorMessage = "Cannot register for orientation events.";
			}
			else
			{
				// An orientation fix needs both gravity from the accelerometer and the magnetic
				// field, so both sensors must exist.
				Sensor acc_sensor = this._sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if(acc_sensor == null)
				{
					this._orientationListener = null;
					this._interval = 0;
					this._previousReadingTimeStamp = -1;

					errorMessage = "Cannot register for orientation events. Please make sure the device has an accelerometer sensor. A working accelerometer sensor is needed for compass heading readings.";
				}
				else
				{
					Sensor magn_sensor = this._sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

					if(magn_sensor == null)
					{
						this._orientationListener = null;
						this._interval = 0;
						this._previousReadingTimeStamp = -1;

						errorMessage = "Cannot register for orientation events. Please make sure the device has a magnetic field sensor. A working magnetic field sensor is needed for compass heading readings.";
					}
					else
					{
						// If the first registration fails, the second is not attempted. If either
						// fails, unregisterListener removes whichever one did succeed.
						if(!this._sensorManager.registerListener(this, acc_sensor, this._interval / 1000) || !this._sensorManager.registerListener(this, magn_sensor, _interval / 1000))
						{
							this._sensorManager.unregisterListener(this);
							this._orientationListener = null;
							this._interval = 0;
							this._previousReadingTimeStamp = -1;

							errorMessage = "Cannot register for orientation events.";
						}
					}
				}
			}			
		}
		
		return errorMessage;
	}
	
	/**
	 * Does nothing if no sensor manager was obtained.
	 */
	public void unregister()
	{
		if (this._sensorManager != null)
		{
			this._sensorManager.unregisterListener(this);
			this._sensorManager = null;

			this._previousReadingTimeStamp = -1;

			if(this._accelerometerListener != null)
			{
				this._accelerometerListener = null;
			}

			if(this._orientationListener != null)
			{
				this._orientationListener = null;
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// No need to handle this event
	}
	
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		long timediff = -1;
		
		// A timestamp of -1 means nothing has been delivered yet, so there is no difference to
		// measure.
		if (this._previousReadingTimeStamp != -1)
		{
			timediff = event.timestamp - this._previousReadingTimeStamp;
		}
		
		Timber.d("Sensor event triggered. timediff - > " + timediff);
		
		boolean isCallbackInIntervalTreshold = false;
		// For example, with an interval of 500,000,000 ns and the last delivery at 1,000,000,000,
		// an event at 1,300,000,000 has a difference of 300,000,000 and is dropped.
		if(this._previousReadingTimeStamp != -1 && timediff < this._interval)
		{
			isCallbackInIntervalTreshold = true;
		}
		
		if (this._accelerometerListener != null)
		{
			float[] acc_values = event.values;

			if (!isCallbackInIntervalTreshold)
			{
				// The timestamp advances only when an event is delivered, so the interval is
				// measured from the last delivery, not from the last event received.
				this._previousReadingTimeStamp = event.timestamp;

				this._accelerometerListener.onSensorChanged(this, event.timestamp, acc_values[0], acc_values[1], acc_values[2]);
			}
		}
		
		if (this._orientationListener != null)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			{
				// The arrays are copied because the framework pools and reuses SensorEvent
				// objects.
				this._gravity = event.values.clone();
				
				Timber.d("Sensor event triggered. Heading - > accelerometer reading. [_gravity > x: " + this._gravity[0] + " y: " + this._gravity[1] + " z: " + this._gravity[2] + "] [event.values > x: " + event.values[0] + " y: " + event.values[1] + " z: " + event.values[2]);
			}
			
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				this._geomagnetic = event.values.clone();
				
				Timber.d("Sensor event triggered. Heading - > geomagnetic reading. [_geomagnetic > x: " + this._geomagnetic[0] + "y: " + this._geomagnetic[1] + "z: " + this._geomagnetic[2] + "] [event.values > x: " + event.values[0] + " y: " + event.values[1] + " z: " + event.values[2]);
			}
			
			// No orientation is computed until each of the two sensors has reported at least once.
			if (this._gravity == null || this._geomagnetic == null)
			{
				return;
			}
			
			float R[] = new float[9];
			float I[] = new float[9];
			
			// When getRotationMatrix returns false, nothing is delivered and the timestamp stays
			// unchanged.
			boolean success = SensorManager.getRotationMatrix(R, I, this._gravity, this._geomagnetic);
			if (success)
			{
				float orientation[] = new float[3];
				
				SensorManager.getOrientation(R, orientation);
				
				float azimuthInRadians = orientation[0];
				// The azimuth comes in radians in -π..π and is turned into degrees in 0..360; for
				// example, -90° becomes 270. Pitch and roll stay in radians.
				float azimuth = (float)(Math.toDegrees(azimuthInRadians)+360)%360;
				float pitch = orientation[1];
				float roll = orientation[2];
				
				// Accelerometer and magnetic events share one timestamp, so the throttle covers
				// both streams together.
				if (!isCallbackInIntervalTreshold)
				{
					this._previousReadingTimeStamp = event.timestamp;

					this._orientationListener.onSensorChanged(this, event.timestamp, azimuth, pitch, roll);
				}
			}
		}
	}
}
