/*
 * Runs the app's single screen. onCreate builds the shared container and hooks this activity up as
 * the communication delegate. Each onResume then either waits for a license check, whose callback
 * starts the app, or starts it at once, depending on the build type. Starting shows a splash on
 * the first run and the main view otherwise. The main view sets off networking on a pool thread,
 * which waits briefly for Wi-Fi, starts discovery, may rebuild JmDNS and then connects. The
 * service reports back through the callbacks below, which set ConnectionState and update the
 * on-screen indicator on the UI thread.
 */
package com.cymeren;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.cymeren.config.MMConfig;
import com.cymeren.network.CommunicationServiceDelegate;
import com.cymeren.network.DiscoveryJob;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.util.CustomExceptionHandler;
import com.cymeren.views.MouseScreenState;
import com.cymeren.widget.LinearLayoutTouchEffect;
import com.cymeren.widget.popup.MessageAction;

import java.io.IOException;

public class MainActivity extends Activity implements CommunicationServiceDelegate, ConnectionListener {

	/**
	 * Dialog ids built here in onCreateDialog; any other id passed to showDialog is built by the
	 * dialog manager.
	 */
	protected static final int ERROR_LICENSE_CHECKER_DIALOG = 9029;

	protected static final int BUY_APP_DIALOG = 9030;
	
	/**
	 * Used twice: as the number of one-second Wi-Fi polls in initNetworking, and, times 60000, as
	 * the background time after which JmDNS is rebuilt (5 minutes is 300000 ms).
	 */
	private static final int RECREATE_JMDNS_MINUTE_THRESHOLD = 5;
	
	/**
	 * Created on the first initNetworking run and reused afterwards; onPause and onDestroy only
	 * mark it inactive and do not discard it.
	 */
	private DiscoveryJob discoveryJob  = null;
	/**
	 * Guards unregisterReceiver in onPause, which also runs when runApplication never registered
	 * the receiver, such as an expired build or a license answer still pending.
	 */
	private boolean batteryReceiverRegistered = false;

	/**
	 * Reads the "expires" property as epoch milliseconds, and -1 turns expiry off. Example:
	 * expires=1000 with a current time of 2000 gives true. A non-numeric value makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private boolean isExpired() {
		String dateStr = (String) ApplicationProperties.getApplicationProperties().get("expires");
		long expiryDateMs = Long.parseLong(dateStr);
		if (expiryDateMs != -1) {
			if (System.currentTimeMillis() > expiryDateMs) {
				return true;
			}
		}
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("********************************************");
		System.out.println(" onCreate");
		System.out.println("********************************************");


		// Fixed device identity written into MessageFactory's static fields; setVersion below adds
		// the version.
		MessageFactory.SCREEN_TYPE = "0";
		MessageFactory.DEVICE_ID = "Android";
		MessageFactory.DEVICE_NAME = "Android";
		
		// Order matters: properties must be loaded before the container is built and before
		// setVersion reads "version", and the container must exist before getCommService is
		// called.
		ApplicationProperties.loadProperties();
		Container.initialize(this);
		Container.instance().buildObjects();	

		setVersion();
		// Sends communication-service events to this activity's delegate methods
		// (onConnectionEstablished, onNoServersDetected and the rest).
		Container.instance().getCommService().setDelegate(this);
		
		// Installed last; it covers uncaught exceptions on every thread of the process, including
		// the pool and discovery threads.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this)); 
	}
	
	/**
	 * Created during construction on the main thread, so runnables posted through it run on the UI
	 * thread; the license callbacks rely on this.
	 */
	private Handler handler = new Handler();

	/**
	 * We need to call this on a repeated basis now due to lisence checker which
	 * gets called from onResume instead of onCreate
	 */
	private void runApplication() {

		// WIFI_SLEEP_POLICY_NEVER keeps Wi-Fi up while the screen is off. Writing it needs the
		// WRITE_SETTINGS permission.
		Settings.System.putInt(this.getContentResolver(),
				android.provider.Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);

		// Runs on every resume, called either from onResume or from the license allow callback.
		// onPause undoes the wake state, the running flag, air mouse listening and the battery
		// receiver.
		Container.instance().getWakeManager().reset();
		Container.instance().getApplicationManager().setAppIsRunning();

		// An expired build shows only the dialog manager's dialog and skips the views, air mouse
		// listening and the battery receiver.
		if (isExpired()) {
			Container.instance().getDialogManager().showDialog(18);
		} else {
			// preconditions are met, start up the display
			if (RunState.FIRST_RUN) {
				// The splash sequence calls doShowMainView itself once splashTime has passed.
				doShowSplashSequence();
			} else {
				doShowMainView();
			}

			Container.instance().getAirmouseController().startListening();
			registerReceiver(Container.instance().getBatteryManager(), BatteryIndicatorManager.getBatterychangedfilter());
			batteryReceiverRegistered = true;

			// On later runs in full-screen mode, the soft keyboard is hidden one second after
			// start, and only on API levels above 7.
			if (!RunState.FIRST_RUN) {
				if (MouseScreenState.getScreenSize() == MouseScreenState.ScreenSize.FULL) {
					if (Build.VERSION.SDK_INT > 7) {
						Container.instance().getMasterHandler().postDelayed(new Runnable() {
							public void run() {
								Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
							}
						}, 1000);
					}
				}
			}
		}
		// Cleared even in the expired case, so onConfigurationChanged still checks isAppRunning.
		RunState.APP_IN_BACKGROUND = false;

	}

	@Override
	protected void onResume() {
		super.onResume();

		System.out.println("********************************************");
		System.out.println(" onResume: ");
		System.out.println("********************************************");

		// Store builds start the app only when checkAccess answers through
		// CymerenLicenseCheckerCallback. Development builds start at once. A new LicenseChecker is
		// made on each resume.
		switch (MMConfig.BUILD_TYPE) {
		case STORE_LICENSE:

			String deviceId = Settings.Secure.getString(getContentResolver(),
					Settings.Secure.ANDROID_ID);

			checker = new LicenseChecker(
					this,
					new ServerManagedPolicy(this, new AESObfuscator(
							MMConfig.SALT, getPackageName(), deviceId)),
							"YOUR_LICENSE_PUBLIC_KEY");

			checker.checkAccess(new CymerenLicenseCheckerCallback());
			break;

		case DEVELOPMENT_MODE:
			runApplication();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		closeOptionsMenu();

		System.out.println("********************************************");
		System.out.println(" onConfigurationChanged");
		System.out.println("********************************************");

		// Orientation is forwarded only while in the foreground and marked running, that is, after
		// runApplication and before onPause.
		if (!RunState.APP_IN_BACKGROUND && Container.instance().getApplicationManager().isAppRunning()) {
			Container.instance().getOrientationController().onOrientationConfigurationChanged(newConfig.orientation);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		System.out.println("********************************************");
		System.out.println(" onPause");
		System.out.println("********************************************");

		// Undoes runApplication's setup; the receiver is unregistered only if it was registered,
		// since unregistering an unknown receiver throws.
		Container.instance().getWakeManager().disableStayAwake();
		Container.instance().getApplicationManager().setAppNotRunning();
		Container.instance().getAirmouseController().stopListening();
		if (batteryReceiverRegistered) {
			unregisterReceiver(Container.instance().getBatteryManager());
			batteryReceiverRegistered = false;
		}

		// The connection is kept through the pause only when the "checkbox_stay_connected"
		// preference is true; it defaults to false.
		if (!Container.instance().getOptions().getBoolean("checkbox_stay_connected", false)) {
			Container.instance().getCommService().shutDown();
		}
		
		if (discoveryJob != null) {
			discoveryJob.setActive(false);
		}

		// The background timestamp drives the JmDNS staleness check in initNetworking. Clearing
		// FIRST_RUN makes later resumes skip the splash and reconnect to the last server instead
		// of running full initialization.
		RunState.APP_IN_BACKGROUND = true;
		RunState.appEnteredBackgroundTime = System.currentTimeMillis();
		RunState.MENU_READY = false;
		RunState.FIRST_RUN = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		// Stops discovery, releases the multicast lock and tears down JmDNS; an IOException from
		// the teardown is only logged.
		if (discoveryJob != null) {
			discoveryJob.setActive(false);
		}
		Container.instance().getCommService().releaseMulticastLock();
		try {
			Container.instance().getLocator().destroyJMDNS();
		} catch (IOException e) {
			if (e.getMessage() != null) {
				System.out.println(e.getMessage());
			}
			e.printStackTrace();
		}

	}

	private void doShowMainView() {

		// Pro versions go straight to the mouse view; other versions show the ad view.
		if (ApplicationProperties.isProVersion()) {
			prepareMouseViewForDisplay();
		} else {
			showAdView();
		}

	}

	public void prepareMouseViewForDisplay() {

		// The whole setup runs as one runnable on the master handler, so it can be called from the
		// splash pool thread.
		Container.instance().getMasterHandler().post(new Runnable() {
			public void run() {
				Container.instance().getViewManager().showMainMouseView();
				MessageAction.hideMessageActionWithProgress();

				final View view = Container.instance().getViewContainer().getMainMouseView().getContentView();

				// Posted again so that "Searching..." appears after this runnable finishes, and
				// after the hide call above.
				Container.instance().getMasterHandler().post(new Runnable() {
					public void run() {
						System.out.println("Searching...");
						MessageAction.showMessageActionWithProgress(view, "Searching...");
					}
				});

				// Returns at once; the networking work runs on the thread pool.
				initNetworking();

				Container.instance().getOrientationController().onOrientationConfigurationChanged(
						Container.instance().getOrientationController().getOrientationFromDisplay());

				// Lets prepareMenu show menu items; onPause clears it again.
				RunState.MENU_READY = true;
			}
		});
	}

	protected void showAdView() {

		Container.instance().getMasterHandler().post(new Runnable() {
			public void run() {
				Container.instance().getViewManager().showAdView();
			}
		});

	}

	private void initNetworking() {

		// Runs on the pool because it sleeps while waiting for Wi-Fi and starts blocking
		// connection work.
		Container.instance().getThreadPoolExecutor().execute(new Runnable() {

			@Override
			public void run() {
				checkNetworkConnection();

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				// At most 5 polls one second apart, about 5 seconds; after that it goes on whether
				// or not Wi-Fi is connected.
				int waitForWifiCount = 0;
				while (!wifi.isConnected() && waitForWifiCount < RECREATE_JMDNS_MINUTE_THRESHOLD) {
					System.out.println("!wifi.isConnected() && waitForWifiCount < 5 --> waitForWifiCount=" + waitForWifiCount);
					waitForWifiCount++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						
					}
					// NetworkInfo is a snapshot, so fetch the current state again
					wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				}
				// Only one discovery thread is started for the activity; later runs just
				// reactivate the existing job.
				if (discoveryJob == null) {
					discoveryJob = new DiscoveryJob();
					Thread t = new Thread(discoveryJob, "DiscoveryJob");
					t.start();
				}
				discoveryJob.setActive(true);
				// -1 skips the rebuild. Example: 6 minutes in the background is 360000 ms, more
				// than 300000, so JmDNS is rebuilt on a separate pool task while connecting goes
				// on here.
				if (RunState.appEnteredBackgroundTime != -1
						&& System.currentTimeMillis()
								- RunState.appEnteredBackgroundTime > (RECREATE_JMDNS_MINUTE_THRESHOLD * 60000)) {

					Container.instance().getThreadPoolExecutor().execute(new Runnable() {
						public void run() {
							try {
								System.out.println("JMDNS is stale. Recreating JMDNS.");
								Container.instance().getLocator().destroyJMDNS();
								Container.instance().getLocator().createJMDNS();
							} catch (IOException e) {
								if (e.getMessage() != null) {
									System.out.println(e.getMessage());
								}
								e.printStackTrace();
							}
						}
					});
				} else {
					System.out
							.println("JMDNS not stale, keeping it since sleeptime was less than 5 minutes.");
				}

				// Nothing is done if already connected, as with a stay-connected pause. The first
				// run calls initializeConnections(false); later runs reconnect to the last server.
				if (!Container.instance().getCommService().isConnected()) {
					if (!RunState.FIRST_RUN) {
						Container.instance().getCommService().connectToLastConnectedServer();
					} else {
						Container.instance().getCommService().initializeConnections(false);
					}
				}
			}

		});
	}

	/**
	 * Only logs the current Wi-Fi state; it changes nothing.
	 */
	private void checkNetworkConnection() {
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		System.out.println("****** Network Info");

		System.out.println("wifi.isConnected(): " + wifi.isConnected());

		System.out.println("wifi.getDetailedState(): " + wifi.getDetailedState());

		System.out.println("wifi.getTypeName(): " + wifi.getTypeName());
		System.out.println("wifi.isAvailable(): " + wifi.isAvailable());
		System.out.println("wifi.isConnectedOrConnecting(): " + wifi.isConnectedOrConnecting());
	}

	private void doShowSplashSequence() {

		// splashTime is read in milliseconds. Portrait is forced during the splash, and the
		// orientation from the settings is applied once the sleep ends.
		final long splashTime = Long.parseLong((String) ApplicationProperties.getApplicationProperties().get("splashTime"));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		Container.instance().getOrientationController().forcePortraitMode();

		View splashView;
		if (ApplicationProperties.isProVersion()) {
			splashView = inflater.inflate(R.layout.splash_pro, null);
		} else {
			splashView = inflater.inflate(R.layout.splash_free, null);
		}

		setContentView(splashView);
		final View theView = splashView;
		// Hides the soft keyboard for the splash view 300 ms after it is shown.
		Container.instance().getMasterHandler().postDelayed(new Runnable() {
			public void run() {
				Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard(theView);
			}
		}, 300);

		Container.instance().getThreadPoolExecutor().execute(new Runnable() {
			public void run() {
				try {
					Thread.sleep(splashTime);
				} catch (Exception e) {
					if (e.getMessage() != null) {
						System.out.println(e.getMessage());
					}
					e.printStackTrace();
				}

				Container.instance().getMasterHandler().post(new Runnable() {
					public void run() {
						Container.instance().getOrientationController().applyOrientationModeFromSettings();
					}
				});
				// Called from the pool thread; doShowMainView posts its UI work to the master
				// handler.
				doShowMainView();
			}
		});
	}

	/**
	 * Each outcome is posted through the main-thread handler, since the checker may call back on
	 * another thread.
	 */
	private class CymerenLicenseCheckerCallback implements
	LicenseCheckerCallback {

		@Override
		public void allow() {
			Log.d("AndroidMedievalActivity", "Allow access");
			// Should allow user access.
			handler.post(new Runnable() {
				public void run() {
					runApplication();
				}
			});

		}

		@Override
		public void dontAllow() {
			Log.d("AndroidMedievalActivity", "Don not allow access");
			handler.post(new Runnable() {
				public void run() {
					showDialog(BUY_APP_DIALOG);
				}
			});
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			Log.d("AndroidMedievalActivity", "License error : " + errorCode);

			handler.post(new Runnable() {
				public void run() {
					showDialog(ERROR_LICENSE_CHECKER_DIALOG);
				}
			});

		}
	}

	private LicenseChecker checker;

	/**
	 * Both license dialogs exit the process from their button. The license error dialog can be
	 * cancelled; the unlicensed dialog cannot.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ERROR_LICENSE_CHECKER_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.error_license_checker_title)
			.setMessage(R.string.error_license_checker_body)
			.setCancelable(true)

			.setNegativeButton(R.string.button_exit,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					exit();
				}
			});

			dialog = builder.create();
			break;

		case BUY_APP_DIALOG:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
			.setTitle(R.string.unlicensed_dialog_title)
			.setMessage(R.string.unlicensed_dialog_body)
			.setCancelable(false)

			.setNegativeButton(R.string.button_exit,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					exit();
				}
			});

			dialog = dialogBuilder.create();
			break;

		default:
			// Every other id, such as DialogManager's constants or 18 from runApplication, is
			// built by the dialog manager.
			dialog = Container.instance().getDialogManager().create(id);
			break;
		}
		return dialog;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning true lets the menu be shown; visibility is settled later in prepareMenu.
		Container.instance().getMenuManager().createMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		Container.instance().getMenuManager().prepareMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is reported as handled, even ids the menu manager does not match.
		Container.instance().getMenuManager().handleMenuSelection(item);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, and kept from the platform, whose handling would finish the
		// activity when the key comes up. Other keys go to the keyboard controller.
		boolean consumeEvent = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			consumeEvent = true;
		} else {
			// super's result is ignored, so keys other than Back still return false and the
			// platform handles them further.
			super.onKeyDown(keyCode, event);
			Container.instance().getKeyboardController().onKeyDown(keyCode, event);
		}

		return consumeEvent;
	}

	private void setVersion() {
		// Set after loadProperties in onCreate, from the "version" property.
		MessageFactory.VERSION = ApplicationProperties
				.getApplicationProperties().getProperty("version");
	}

	@Override
	public void onConnectionLost() {

		// The app tray is reset on every loss. Reconnecting happens only while in the foreground
		// and not already marked connected.
		Container.instance().getApplicationManager().resetAppTray();

		if (!RunState.APP_IN_BACKGROUND && ConnectionState.state != ConnectionState.CONNECTED) {
			System.out.println("********************************************");
			System.out.println(" LOST CONNECTION!!");
			System.out.println("********************************************");

			// Two separate posts run in order: first hide the progress and show offline, then show
			// "Connecting...".
			runOnUiThread(new Runnable() {
				public void run() {
					MessageAction.hideMessageActionWithProgress();
					LinearLayoutTouchEffect.setOnlineIndicator(Container.instance().getViewContainer().getMainMouseView().getContentView(), R.drawable.offline);
				}
			});
			runOnUiThread(new Runnable() {
				public void run() {
					MessageAction.showMessageActionWithProgress(Container.instance().getViewContainer().getMainMouseView().getContentView(), "Connecting...");
				}
			});

			// The state is set before the reconnect call so that callbacks arising from it see the
			// attempt in progress.
			ConnectionState.state = ConnectionState.ATTEMPT_RECONNECT_TO_LAST_SERVER;
			Container.instance().getCommService().connectToLastConnectedServer();
		}
	}

	@Override
	public void onMultipleServersDetected() {
		// Lets the user pick a server through the dialog manager.
		Container.instance().getDialogManager().showDialog(DialogManager.SELECT_SERVER_DIALOG);
	}

	@Override
	public void onNoServersDetected() {

		System.out.println("********************************************");
		System.out.println(" NO SERVERS DETECTED !!");
		System.out.println("********************************************");

		// Set on the calling thread before the UI update, so the state is already NOT_CONNECTED
		// when the dialog appears.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;

		runOnUiThread(new Runnable() {
			public void run() {
				MessageAction.hideMessageActionWithProgress();
				Container.instance().getDialogManager().showDialog(DialogManager.LOST_CONNECTION_TROUBLESHOOTING);
			}
		});

	}

	@Override
	public void onErrorInitializingServerConnection() {

		System.out.println("********************************************");
		System.out.println(" ERROR INITIALIZING CONNECTION TO SERVER!!");
		System.out.println("********************************************");

		// Shows offline and "Searching..." again, then retries discovery on the pool after a
		// pause.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
		runOnUiThread(new Runnable() {
			public void run() {
				View view = Container.instance().getViewContainer().getMainMouseView().getContentView();
				LinearLayoutTouchEffect.setOnlineIndicator(view, R.drawable.offline);
				MessageAction.hideMessageActionWithProgress();
				MessageAction.showMessageActionWithProgress(view, "Searching...");
			}
		});

		Container.instance().getThreadPoolExecutor().execute(new Runnable() {

			@Override
			public void run() {

				try {
					// when a connection fails immediately we want to wait one
					// second before sending the discovery messages to avoid an
					// infinite loop
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					if (e.getMessage() != null) {
						System.out.println(e.getMessage());
					}
					e.printStackTrace();
				}
				// Restarts initialization with true, unlike the first-run call in initNetworking,
				// which passes false.
				Container.instance().getCommService().initializeConnections(true);
			}

		});
	}
	

	@Override
	public void onConnectionEstablished() {

		System.out.println("********************************************");
		System.out.println(" CONNECTION ESTABLISHED ");
		System.out.println("********************************************");

		// The watchdog is started only after a connection exists; onConnectionLost checks this
		// CONNECTED state.
		ConnectionState.state = ConnectionState.CONNECTED;
		Container.instance().getCommService().startConnectionWatchdog();
		runOnUiThread(new Runnable() {
			public void run() {
				// everything is fine and dandy, now connected to the server
				View view = Container.instance().getViewContainer().getMainMouseView().getContentView();
				System.out.println("Hide Searching...");
				MessageAction.hideMessageActionWithProgress();
				MessageAction.showMessageAction(view, "Connected!");
				LinearLayoutTouchEffect.setOnlineIndicator(view, R.drawable.online);
			}
		});

	}

	@Override
	public void onCantConnectToUserSpecifiedServer() {
		System.out.println("********************************************");
		System.out.println(" Can't connect to user specified system. ");
		System.out.println("********************************************");

		// Unlike onErrorInitializingServerConnection, nothing is retried here; the user is shown
		// the unable-to-connect dialog.
		ConnectionState.state = ConnectionState.NOT_CONNECTED;
		runOnUiThread(new Runnable() {
			public void run() {
				View view = Container.instance().getViewContainer().getMainMouseView().getContentView();
				MessageAction.hideMessageActionWithProgress();
				LinearLayoutTouchEffect.setOnlineIndicator(view, R.drawable.offline);
				Container.instance().getDialogManager().showDialog(DialogManager.UNABLE_TO_CONNECT);
			}
		});

	}

	/**
	 * Ends the whole process, not just the activity; used by both license dialogs.
	 */
	private void exit() {
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

}
