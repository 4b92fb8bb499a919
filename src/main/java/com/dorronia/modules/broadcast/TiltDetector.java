package com.dorronia.modules.broadcast;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the gyroscope and reports the direction the device is tilted in.
 */
public class TiltDetector implements SensorEventListener
{
	/** Reference the sensor manager system service. */
	private SensorManager sensorManager;

	/** True if this device has a gyroscope. */
	private boolean hasSensor;

	/** Need to know current mode for processing tilt. */
	private int mode;

	/** Gyroscope sensor, if present. */
	private Sensor sensor;

	/** Register tilt events handler. */
	private TiltListener listener;

	/** True while registered for sensor events. */
	private boolean listening;

	/** Last reported tilt direction. */
	private boolean isTiltUp = false;
	private boolean isTiltLeft = false;
	private boolean isTiltRight = false;
	private boolean isTiltDown = false;

	/**
	 * Construct a tilt detector for the given mode.
	 */
	public TiltDetector(Context context, int mode)
	{
		this.mode = mode;
		listening = false;
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		// Without a gyroscope, hasSensor stays false and startListening does nothing, so
		// isListening remains false.
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		if (sensor != null)
			hasSensor = true;
	}

	private void handleTiltPortrait(SensorEvent event)
	{
		// Axis 0 is tested before axis 1, so each event reports at most one direction. Gyroscope
		// values are in rad/s: 0.05 on axis 0 and 0.05 on axis 1 gives RIGHT.
		if (event.values[0] > 0.06f)
			setTiltUp();
		else if (event.values[0] < -0.06f)
			setTiltLeft();
		else if (event.values[1] < -.04f)
			setTiltDown();
		else if (event.values[1] > .04f)
			setTiltRight();
	}

	private void handleTiltLandscape(SensorEvent event)
	{
		if (event.values[0] > .06f)
			setTiltLeft();
		else if (event.values[0] < -.06f)
			setTiltUp();
		else if (event.values[1] < -.04f)
			setTiltRight();
		else if (event.values[1] > .04f)
			setTiltDown();
	}

	private void handleTiltReversePortrait(SensorEvent event)
	{
		// The reverse modes use 0.04 on axis 0 and 0.06 on axis 1, the opposite of the other two
		// modes.
		if (event.values[0] > .04f)
			setTiltRight();
		else if (event.values[0] < -.04f)
			setTiltDown();
		else if (event.values[1] < -.06f)
			setTiltUp();
		else if (event.values[1] > .06f)
			setTiltLeft();
	}

	private void setTiltUp()
	{
		// The listener is called on every event past a threshold, even if the direction is
		// unchanged. It must be set before listening starts.
		isTiltUp = true;
		isTiltLeft = false;
		isTiltRight = false;
		isTiltDown = false;

		if (isTiltUp)
			listener.onTilt(Direction.UP);
	}

	private void handleTiltReverseLandscape(SensorEvent event)
	{
		if (event.values[0] > .04f)
			setTiltDown();
		else if (event.values[0] < -.04f)
			setTiltRight();
		else if (event.values[1] < -.06f)
			setTiltLeft();
		else if (event.values[1] > .06f)
			setTiltUp();
	}

	private void setTiltLeft()
	{
		isTiltUp = false;
		isTiltLeft = true;
		isTiltRight = false;
		isTiltDown = false;

		if (isTiltLeft)
			listener.onTilt(Direction.LEFT);
	}

	private void setTiltRight()
	{
		isTiltUp = false;
		isTiltLeft = false;
		isTiltRight = true;
		isTiltDown = false;

		if (isTiltRight)
			listener.onTilt(Direction.RIGHT);
	}

	private void setTiltDown()
	{
		isTiltUp = false;
		isTiltLeft = false;
		isTiltRight = false;
		isTiltDown = true;

		if (isTiltDown)
			listener.onTilt(Direction.DOWN);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// ignore
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Mode 0 is portrait, 1 reverse portrait, 2 landscape and 3 reverse landscape; events are
		// ignored for any other value. setMode takes effect from the next event.
		switch (mode)
		{
			case 0:
				handleTiltPortrait(event);
				break;
			case 1:
				handleTiltReversePortrait(event);
				break;
			case 2:
				handleTiltLandscape(event);
				break;
			case 3:
				handleTiltReverseLandscape(event);
				break;
		}
	}

	/**
	 * Start listening for tilt events from the system.
	 */
	public void startListening()
	{
		if (hasSensor)
		{
			listening = true;
			// Events arrive at the UI rate until stopListening is called.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	/**
	 * Register a listener for tilt events.
	 */
	public void setListener(TiltListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Use to listen for tilt events.
	 */
	public interface TiltListener
	{
		public void onTilt(int direction);
	}

	/**
	 * Tilt directions passed to the listener; the same positions BroadcastActivity.showDirection
	 * maps to up, down, left and right.
	 */
	public interface Direction
	{
		int UP = 0;
		int DOWN = 1;
		int LEFT = 2;
		int RIGHT = 3;
	}

	/**
	 * Give up weighing in on the tilt events.
	 */
	public void stopListening()
	{
		listening = false;
		// Unregisters this listener from all sensors and clears the flag even if registration
		// never happened.
		sensorManager.unregisterListener(this);
	}

	/**
	 * Returns if the detector is active and listening for changes in the gyroscope sensor.
	 */
	public boolean isListening()
	{
		return listening;
	}
}
