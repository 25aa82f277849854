/*
 * Holds one shared instance of each model, controller and view the app uses and wires them
 * together. initialize(activity) creates the singleton, buildObjects() then constructs and
 * connects everything, and the getters hand the objects out; until buildObjects runs, the getters
 * for objects it builds return null. The incoming message handler is given its listeners here, and
 * the options-view and battery listeners are attached once the view container exists. The master
 * handler and the three-thread pool are shared by the rest of the app for posting UI work and
 * background work.
 */
package com.cymeren;

import android.app.Activity;
import android.os.Handler;

import com.cymeren.bonjour.ServiceLocator;
import com.cymeren.controllers.AirMouseController;
import com.cymeren.controllers.AlphabeticKeyboardControllerStandard;
import com.cymeren.controllers.AppIconTrayController;
import com.cymeren.controllers.FunctionKeyboardViewController;
import com.cymeren.controllers.KeyboardController;
import com.cymeren.controllers.MediaViewController;
import com.cymeren.controllers.MouseController;
import com.cymeren.controllers.NumpadViewController;
import com.cymeren.controllers.WebViewController;
import com.cymeren.network.CommunicationService;
import com.cymeren.pref.Options;
import com.cymeren.pref.ServerDAO;
import com.cymeren.protocol.IncomingMessageHandler;
import com.cymeren.sounds.SoundPlayer;
import com.cymeren.support.FacebookService;
import com.cymeren.support.TwitterService;
import com.cymeren.views.MMViewManager;
import com.cymeren.views.ViewContainer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Container {

	/**
	 * Null until initialize runs; instance() returns it as is.
	 */
	private static Container instance;
	public static final Object lock = new Object();
	/**
	 * Thread count for threadPoolExecutor; tasks beyond three wait in the pool's queue.
	 */
	private static final int THREAD_POOL_SIZE = 3;

	private Activity activity;

	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the Container, so
	 * posted Runnables run on that thread; code that posts UI work here relies on that being the
	 * main thread.
	 */
	Handler masterHandler = new Handler(); 
	ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	/*
	 * Models
	 */
	private ApplicationManager applicationManager = null;
	private SoundPlayer soundPlayer = null;
	private Options options = null;
	private ServerDAO serverDAO = null;
	private FacebookService facebookService;
	private TwitterService twitterService;

	/*
	 * Controllers
	 */
	private ServiceLocator locator = null;
	private CommunicationService commService = null;
	private IncomingMessageHandler handler = null;
	private MenuManager menuManager;
	private WakeManager wakeManager;
	private BatteryIndicatorManager batteryManager;

	private DialogManager dialogManager;
	private MouseController mouseController = null;
	private AppIconTrayController appTrayController;
	private NumpadViewController numpadViewController;
	private AirMouseController airmouseController;
	private AlphabeticKeyboardControllerStandard alphabeticKeyboardControllerWeb;
	private FunctionKeyboardViewController functionKeyboardController;
	private AlphabeticKeyboardControllerStandard alphabeticKeyboardControllerStandard;
	private WebViewController webViewController;
	private MediaViewController mediaViewController;
	private OrientationController orientationController;
	

	/*
	 * Keyboard Buffer State
	 */
	public boolean isKeyboardBufferTVOnScreen = false;

	/*
	 * Views
	 */
	private ViewContainer viewContainer;
	private MMViewManager viewManager;
	private KeyboardController keyboardController;

	private Container(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Each call replaces the singleton with a fresh Container whose objects stay null until
	 * buildObjects runs again; nothing from the previous instance is carried over.
	 */
	public static void initialize(Activity mainactivity) {
		instance = new Container(mainactivity);
	}

	public ExecutorService getThreadPoolExecutor(){
		// ApplicationManager runs its connection callback on this pool.
		return threadPoolExecutor;
	}
	
	/**
	 * Must run after initialize; order matters because later objects take earlier ones, e.g. the
	 * keyboard and app tray controllers both need commService.
	 */
	public void buildObjects() {

		/*
		 * Models
		 */
		applicationManager = new ApplicationManager();
		// The activity must be a MainActivity because it is cast to serve as the connection
		// listener; any other Activity throws ClassCastException here.
		applicationManager.setConnectionListener((MainActivity) activity);
		options = new Options();
		options.setActivity(activity);
		serverDAO = new ServerDAO();
		serverDAO.setActivity(activity);

		/*
		 * Controllers
		 */

		// Incoming message handler
		handler = new IncomingMessageHandler();
		// Attach application manager as listeners
		handler.setAppIconListener(applicationManager);
		// One ApplicationManager serves five message types, so the connect, list, icon, hotkey and
		// switch-mode callbacks all act on the same state.
		handler.setAppListListener(applicationManager);
		handler.setConnectListener(applicationManager);
		handler.setSwitchModeListener(applicationManager);
		handler.setHotkeysListener(applicationManager);
		commService = new CommunicationService();
		commService.setHandler(handler);
		mouseController = new MouseController();
		locator = new ServiceLocator();
		dialogManager = new DialogManager(activity);
		menuManager = new MenuManager(activity);

		viewManager = new MMViewManager(activity);

		// Keys and mouse controller.
		keyboardController = new KeyboardController();
		keyboardController.setCommService(commService);

		appTrayController = new AppIconTrayController();
		appTrayController.setCommunicationService(commService);
		// Window-list messages go to the app tray controller rather than to ApplicationManager.
		handler.setWindowListListener(appTrayController);

		numpadViewController = new NumpadViewController();
		functionKeyboardController = new FunctionKeyboardViewController();
		airmouseController = new AirMouseController(activity);
		webViewController = new WebViewController();
		mediaViewController = new MediaViewController();
		// Media key messages go to the media view controller.
		handler.setMediaKeyListener(mediaViewController);
		alphabeticKeyboardControllerStandard = new AlphabeticKeyboardControllerStandard();
		// A second instance of the same class backs the web keyboard, so the web and standard
		// keyboards do not share one object.
		alphabeticKeyboardControllerWeb = new AlphabeticKeyboardControllerStandard();

		// Sound related things
		soundPlayer = new SoundPlayer(activity);
		orientationController = new OrientationController(activity);
		wakeManager = new WakeManager(activity);

		// Battery state notication manager
		batteryManager = new BatteryIndicatorManager();
		
		// Social networking 
		twitterService = new TwitterService();
		// Both social services share the single Options built above.
		twitterService.setOptions(options);
		
		facebookService = new FacebookService();
		facebookService.setOptions(options);


		// Create the view container.
		this.viewContainer = new ViewContainer(activity); // DO last initial
		

		// These lines need viewContainer, which is why it is built after everything else; the four
		// options-view listeners are registered in this order.
		viewContainer.getOptionsView().addListener(orientationController);
		viewContainer.getOptionsView().addListener(wakeManager);
		viewContainer.getOptionsView().addListener(mouseController);
		viewContainer.getOptionsView().addListener(keyboardController);

		// Battery updates go to the main mouse view, which exists only once viewContainer is
		// built.
		batteryManager.setBatteryIndicatorListener(viewContainer.getMainMouseView());

		// Called only after wakeManager has been registered as an options-view listener.
		wakeManager.initialize();

	}

	public static Container instance()
	{
		// Returns null before initialize, so every Container.instance() call elsewhere assumes
		// startup has already run.
		return instance;
	}


	public WakeManager getWakeManager() {
		return wakeManager;
	}

	public BatteryIndicatorManager getBatteryManager() {
		return batteryManager;
	}

	public OrientationController getOrientationController(){
		return orientationController;
	}
	public SoundPlayer getSoundPlayer() {
		return soundPlayer;
	}

	public ServerDAO getServerDAO() {
		return serverDAO;
	}

	public Handler getMasterHandler() {
		// ApplicationManager posts its view work here; see the field for the thread it runs on.
		return masterHandler;
	}
	
	public MenuManager getMenuManager() {
		return menuManager;
	}

	// ********************************************* COMMUNICATION SERVICE *********************************************//

	public CommunicationService getCommService() {
		return commService;
	}

	public IncomingMessageHandler getHandler() {
		return handler;
	}

	public MouseController getMouseController() {
		return mouseController;
	}

	public ServiceLocator getLocator() {
		return locator;
	}

	public ViewContainer getViewContainer() {
		return this.viewContainer;
	}

	public DialogManager getDialogManager() {
		return this.dialogManager;
	}

	public MMViewManager getViewManager() {
		return viewManager;
	}

	public Activity getActivity() {
		return activity;
	}

	public ApplicationManager getApplicationManager() {
		return applicationManager;
	}

	public KeyboardController getKeyboardController() {
		return keyboardController;
	}

	public AppIconTrayController getAppTrayController() {
		return appTrayController;
	}

	public NumpadViewController getNumpadViewController() {
		return numpadViewController;
	}

	public AirMouseController getAirmouseController() {
		return airmouseController;
	}

	public FunctionKeyboardViewController getFunctionKeyboardController() {
		return functionKeyboardController;
	}

	public AlphabeticKeyboardControllerStandard getAlphabeticKeyboardControllerStandard() {
		return alphabeticKeyboardControllerStandard;
	}

	public AlphabeticKeyboardControllerStandard getAlphabeticKeyboardControllerWeb() {
		return alphabeticKeyboardControllerWeb;
	}

	public WebViewController getWebViewController() {
		return webViewController;
	}

	public MediaViewController getMediaViewController() {
		return mediaViewController;
	}
	
	public Options getOptions() {
		return options;
	}

	public void setOptions(Options options) {
		// Replaces only this field; objects built in buildObjects keep the Options they were
		// given.
		this.options = options;
	}

	public TwitterService getTwitterService() {
		return twitterService;
	}

	public FacebookService getFacebookService() {
		return facebookService;
	}

}
