package com.cymeren;

import android.app.Activity;
import android.os.PowerManager;
import android.os.SystemClock;

import com.cymeren.listeners.OptionsStatusListener;

public class WakeManager implements OptionsStatusListener {


	/**
	 * -1 makes the window follow the system brightness; 0.005 is near the bottom of the 0 to 1
	 * range.
	 */
	private static final int DEFAULT_BRIGHTNESS_LEVEL = -1;
	private static final double SLEEP_BRIGHTNESS_LEVEL = 0.005;
	private Activity activity; //context	
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;
	
	// These variables are used to check if an accel readout needs to wake up the device
	// and if the set time has elapsed, place the device in sleep mode. 
	private boolean proximitySensorEnabled = false;
	private long lastWakeupCall = -1;
	private boolean awake = true;
	
	public WakeManager(Activity context) {
		this.activity = context;
	}

	public boolean isProximitySensorEnabled() {
		return proximitySensorEnabled;
	}

	public void reset() {
		activity.getWindow().getAttributes().screenBrightness = DEFAULT_BRIGHTNESS_LEVEL;
		activity.getWindow().setAttributes(activity.getWindow().getAttributes());
	}

	/**
	 * Brightness is changed on the master handler, but awake is cleared at once on the calling
	 * thread. wakeUp and the sleep timer's check take the same lock, so a wakeup comes either
	 * before the check, which then does not sleep, or after this, and then restores the screen.
	 */
	public synchronized void goToSleep() {
		Container.instance().getMasterHandler().post(new Runnable() {

			@Override
			public void run() {
				System.out.println("SLEEEEEEEEEEP");
				activity.getWindow().getAttributes().screenBrightness = (float) SLEEP_BRIGHTNESS_LEVEL;
				activity.getWindow().setAttributes(activity.getWindow().getAttributes());					
			}
		});		
		awake = false;
	}

	/**
	 * Records the time of the latest activity and restores full brightness if the screen was
	 * dimmed. The first call after initialize starts the sleep timer when the proximity option is
	 * on.
	 */
	public synchronized void wakeUp() {
		if (lastWakeupCall == -1 && proximitySensorEnabled) {
			launchSleepThread();
		}
		lastWakeupCall = System.currentTimeMillis();

		if (!awake) {
			Container.instance().getMasterHandler().post(new Runnable() {

				@Override
				public void run() {	
					System.out.println("WAKE");
					activity.getWindow().getAttributes().screenBrightness = DEFAULT_BRIGHTNESS_LEVEL;
					activity.getWindow().setAttributes(activity.getWindow().getAttributes());
					launchSleepThread();
				}
			}); 
		}
		awake = true;		
	}

	private void launchSleepThread() {

		// After a pause, go to sleep unless a wakeup call came in meanwhile; otherwise check again
		Container.instance().getThreadPoolExecutor().execute(new Runnable() {

			@Override
			public void run() {

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}

				// The check runs 5000 ms after launch and needs more than 4000 ms without a
				// wakeup. A wakeup 500 ms into the wait leaves 4500 ms, so the device sleeps. A
				// wakeup 2000 ms in leaves 3000 ms, so the timer runs again.
				synchronized (WakeManager.this) {
					if (System.currentTimeMillis() - lastWakeupCall > 4000) {			
						if (proximitySensorEnabled) {
							goToSleep();
						}
					}
					else {
						if (proximitySensorEnabled) {					
							launchSleepThread();
						}
					}
				}
			}
		});
	}

	@Override
	public void onOptionsChanged() {
		initialize();	
	}

	/**
	 * Runs again on every options change. Resetting lastWakeupCall to -1 lets the following wakeUp
	 * start a new sleep timer.
	 */
	public void initialize() {
		if (Container.instance().getOptions().getBoolean("checkbox_sleep", false)) {

			disableStayAwake();
		}
		else {

			enableStayAwake();
		}

		lastWakeupCall = -1;
		proximitySensorEnabled = Container.instance().getOptions().getBoolean("checkbox_proximity_sensor", true);
		wakeUp();
	}

	/**
	 * Reports user activity before releasing the lock, so the screen-off timeout restarts from
	 * now.
	 */
	public void disableStayAwake() {
		if (wakeLock != null && wakeLock.isHeld()) {
			powerManager.userActivity(SystemClock.uptimeMillis(), true);
			wakeLock.release();
		}		

	}

	/**
	 * Any held lock is released first, so repeated calls hold at most one lock.
	 */
	public void enableStayAwake() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		powerManager = ((PowerManager) activity.getSystemService(Activity.POWER_SERVICE));
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Mouse");			
		wakeLock.acquire();
	}

}
