package com.cymeren.Accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.cymeren.Container;

import java.util.List;

/**
 * This class provides a clean and simple method to use the accelerometer for
 * shake detection.
 */
public class AccelerometerManager {
  private static Context appContext=null;

  /** Accuracy configuration */
  private static final float SHAKE_FORCE_THRESHOLD = 15.0f;
  private static final float SHAKE_DETECTION_MAX_THRESHOLD = .05f;
  private static final int SHAKE_TIME_DIFF_MINIMUM         = 40;

  private static SensorManager sensorMgr = null;
  private static Sensor sensor = null;

  private static boolean shakeInProgress=false;

  private static boolean running = false;

  private static AccelerometerListener listener = null;
  private static Boolean supported;

  /**
   * Tells if the accelerometer listener is running.
   */
  public static boolean isListening() {
    return running;
  }
  
  /**
   * Tells the manager service what the context is so it can get the service
   * @param context - Application context
   */
  public static void setContext(Context context){
	  appContext = context;
  }

  /**
   * Returns true if the device supports the accelerometer.
   */
  public static boolean isSupported() {
    // The result is cached on the first call. A call made before setContext caches false for good.
    if (supported == null) {
      if (appContext != null) {
        sensorMgr = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

        List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        supported = sensors.size() > 0;
      } else {
        supported = Boolean.FALSE;
      }
    }
    return supported;
  }

  /**
   * Registers a listener and start listening
   * @param accelerometerListener
   */
  public static void startListening(
      AccelerometerListener accelerometerListener) {
    // setContext must have been called first. The listener is stored only when an accelerometer
    // exists, and running reflects whether registration succeeded.
    sensorMgr = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
    // Take all sensors in the device
    List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
    if (sensors.size() > 0) {

      sensor = sensors.get(0);
      running = sensorMgr.registerListener(sensorEventListener, sensor,
          SensorManager.SENSOR_DELAY_GAME);

      listener = accelerometerListener;
    }
  }

  /**
   * Unregisters the sensor listener and stops listening
   */
  public static void stopListening() {
    // Cleared before unregistering, so running is false even if unregistering throws.
    running = false;
    try {
      if (sensorMgr != null && sensorEventListener != null) {
        sensorMgr.unregisterListener(sensorEventListener);
      }
    } catch (Exception e) {
    	if (e.getMessage() != null){
    		System.out.println(e.getMessage());
    	}
      e.printStackTrace();
    }
  }

  // To avoid multiple shakes being reported. 
  // Storing when this shake was reported. 
  private static long lastShakeReportedTime = 0;

  private static SensorEventListener sensorEventListener = new SensorEventListener() {
    public void onAccuracyChanged(Sensor sensor, int accuracy){}
    private long lastUpdate = 0;
    private float lastX = 0;
    private float lastY = 0;

    public void onSensorChanged(SensorEvent event) {

      // Sensor timestamps are in nanoseconds; the limits below are in milliseconds.
      long curTime = event.timestamp / 1000000;
      float x = event.values[SensorManager.DATA_X];
      float y = event.values[SensorManager.DATA_Y];
      float z = event.values[SensorManager.DATA_Z];
      // lastUpdate == 0 means no event has been seen yet, so the first event only seeds the
      // previous values.
      if (lastUpdate == 0){
        lastUpdate = curTime;
        lastX = x;
        lastY = y;
      } else {
        float deltaY       = Math.abs(y - lastY);
        float deltaX       = Math.abs(x - lastX);
        long timeDiff      = curTime - lastUpdate;

        // A shake needs a jump above 15 on X or Y, at least 40 ms after the previous event, and
        // a settled Y reading before it.
        if (((deltaY > SHAKE_FORCE_THRESHOLD ) || ( deltaX > SHAKE_FORCE_THRESHOLD))
          && timeDiff >= SHAKE_TIME_DIFF_MINIMUM
          && shakeInProgress) {

          // A shake within 1200 ms of the last reported one is dropped, but it still clears
          // shakeInProgress.
          if (curTime - lastShakeReportedTime > 1200) {
            listener.onShake(deltaY);
            lastShakeReportedTime = curTime; 
          }
          shakeInProgress=false;
        }
        // A new shake can only be detected once the Y axis has settled
        if (deltaY <= SHAKE_DETECTION_MAX_THRESHOLD) {
          shakeInProgress=true;
        }

        proximitySensor(x, y, z);
        lastUpdate = curTime;
        lastX = x;
        lastY = y;
      }
      // Every event reaches onChanged, including the first.
      listener.onChanged(x, y, z);
    }

    // Readings above 0.3 on at least two axes count as activity and wake the screen. For example,
    // (0.5, 0.1, 0.4) qualifies but (0.1, 0.1, 9.8) does not.
    private void proximitySensor(float x, float y, float z) {		
    	if (Container.instance().getWakeManager().isProximitySensorEnabled() && atLeastTwoGreaterThanThreshold(x,y,z)) {
    		Container.instance().getWakeManager().wakeUp();
    	}
    }	

    private static final float THRESHOLD = .3f;
    private boolean atLeastTwoGreaterThanThreshold(float x, float y, float z) {
    	float xAbs = Math.abs(x);
    	float yAbs = Math.abs(y);
    	float zAbs = Math.abs(z);
    	return (xAbs > THRESHOLD && (yAbs > THRESHOLD || zAbs > THRESHOLD)) || (yAbs > THRESHOLD && (xAbs > THRESHOLD || zAbs > THRESHOLD)) ||
    			(zAbs > THRESHOLD && (yAbs > THRESHOLD || xAbs > THRESHOLD));
    }

  };



}
