/*
 * Builds and drives the main touch-mouse screen. getContentView inflates the layout once,
 * initVariables looks up its child views and hands sub-layouts to keyboard, web and media
 * controllers, and initActions wires listeners and then lays the screen out. Layout choices are
 * read from and written to the static MouseScreenState (screen size, view, keyboard and utility
 * state), so each show method records its state before changing visibility, and later calls such
 * as applyState rebuild the screen from that state. Other components are reached through the
 * Container singleton, and battery readings arrive through onBatteryChanged.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cymeren.ApplicationProperties;
import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.controllers.MouseTouchDecoder;
import com.cymeren.listeners.BatteryIndicatorListener;
import com.cymeren.util.UtilsScreen;
import com.cymeren.widget.AppIconTray;
import com.cymeren.widget.KeyBufferTextView;
import com.cymeren.widget.LinearLayoutTouchEffect;

/**
 * The main parent View of the touchmouse window. This can be initialized and
 * dismissed as the need for the view arises.
 */
public class MainMouseView extends AbstractView implements BatteryIndicatorListener{
  /**
   * The parent view element of the window.
   */
  private LinearLayoutTouchEffect parent;
  
  /**
   * Display height for which the alternate background images are used.
   */
  private final int DISPLAY_HEIGHT = 533;
  
  /**
   * The keyboard control button.
   */
  private ImageView keyboardControlButton;
  
  /**
   * The keyboard windows button.
   */
  private ImageView keyboardWindowsButton;
  
  /**
   * The keyboard alt button.
   */
  private ImageView keyboardAltButton;
  
  /**
   * The keyboard shift button.
   */
  private ImageView shiftButton;
  
  /**
   * The "show keyboard" button.
   */
  private ImageView showKeyboardButton;
  
  /**
   * The "hide keyboard" button.
   */
  private ImageView hideKeyboardButton;
  
  /**
   * The battery percent indicator.
   */
  private ImageView batteryPercent;
  
  /**
   * The button selecting the letter keyboard.
   */
  private ImageView buttonLetter;
  
  /**
   * The button selecting the number keyboard.
   */
  private ImageView buttonNumber;
  
  /**
   * The button selecting the function keyboard.
   */
  private ImageView buttonF;
  
  /**
   * The layout of the keyboard.
   */
  private LinearLayout keyboardLayout;
  
  /**
   * The layout of the battery percent indicator.
   */
  private LinearLayout batteryPercentLayout;
  
  /**
   * The layout of the utilities.
   */
  private LinearLayout utilityLayout;
  
  /**
   * The home, web and media buttons share webMediaHomeTouchListener, which tells them apart by
   * reference comparison, so these fields must hold the exact views the listener was set on.
   */
  private ImageView buttonHome;
  private ImageView buttonWeb;
  private ImageView buttonMedia;
  
  /**
   * scrollView and appIconTray are shown only by showAppTrayView and hidden by showMediaView and
   * showWebView.
   */
  private ScrollView scrollView;
  private AppIconTray appIconTray;
  private LinearLayout appIconTrayLayout;
  
  /**
   * Last battery level from onBatteryChanged; initActions re-applies it, so a reading that arrived
   * before batteryPercent was looked up still shows. The initial 0 maps to the battery_20 image.
   */
  private int percent = 0;
  
  /**
   * The text view that displays the buffer.
   */
  private KeyBufferTextView keyBufferTextView;
  
  /**
   * The keyboard buffer layout.
   */
  private LinearLayout keyboardBufferLayout;
    
  /**
   * Listener for clicking on the shift button.
   */
  private final View.OnClickListener shiftClickListener = new View.OnClickListener() {
    // The controller toggles the modifier first, so toggleKeyboardOSButtons reads the new state
    // when it redraws the buttons.
    @Override
    public void onClick(View v) {
      Container.instance().getKeyboardController().shiftClicked();
      toggleKeyboardOSButtons();
    }
  }; 
  
  /**
   * Listener for clicking on the control button.
   */
  private final View.OnClickListener controlClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Same order as for shift: update the controller's control flag, then redraw all modifier
      // images from it.
      Container.instance().getKeyboardController().controlClicked();
      toggleKeyboardOSButtons();
    }
  }; 
  
  /**
   * Listener for clicking on the windows button.
   */
  private final View.OnClickListener windowsClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The windows flag is toggled in the controller before the images are refreshed.
      Container.instance().getKeyboardController().windowsClicked();
      toggleKeyboardOSButtons(); 
    }
  }; 
  
  /**
   * Listener for clicking on the alt button.
   */
  private final View.OnClickListener altClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The alt flag is toggled in the controller before the images are refreshed.
      Container.instance().getKeyboardController().altClicked();
      toggleKeyboardOSButtons();
    }
  }; 
  
  /**
   * Listener for touch of the web, home and media buttons.
   */
  private final View.OnTouchListener webMediaHomeTouchListener = new View.OnTouchListener() {
    /**
     * Amount of time the view should stay in the "selected" state.
     */
    private static final long BUTTON_SELECTED_MAXTIME = 125;
    
    // Every action other than ACTION_DOWN, including move, up and cancel, counts as a release
    // here, so each such event schedules its own image restore.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      boolean downEvent = (event.getAction() == MotionEvent.ACTION_DOWN);
      
      // Each button follows the same pattern: on press, show the selected image and open its view
      // at once; on any later event, restore the plain image after BUTTON_SELECTED_MAXTIME
      // milliseconds.
      if(v == buttonHome) {
        if(downEvent) {
          buttonHome.setImageResource(R.drawable.btn_home_selected);
          // On a free version or in landscape, showAppTrayView does nothing, but the selected
          // image is still shown and later restored.
          showAppTrayView();
        } else {
          // The delay runs on a pool thread so the touch handler is not blocked; the image change
          // is then posted through the master handler instead of touching the view from the pool
          // thread.
          Container.instance().getThreadPoolExecutor().execute(
              new Runnable() {
                public void run() {
                  try {
                    // If the sleep is interrupted, the wait just ends early and the plain image is
                    // still restored.
                    Thread.sleep(BUTTON_SELECTED_MAXTIME);
                  } catch(InterruptedException e) { /* ignored */ }
                  
                  Container.instance().getMasterHandler().post(new Runnable() {
                    public void run() {
                      buttonHome.setImageResource(R.drawable.btn_home);
                    }
                  });
                }
              }
          );
        }
      } else if(v == buttonWeb) {
        // Web button: same press and delayed-restore pattern, opening the web view on press.
        if(downEvent) {
          buttonWeb.setImageResource(R.drawable.btn_inet_selected);
          showWebView();
        } else {
          Container.instance().getThreadPoolExecutor().execute(
              new Runnable() {
                public void run() {
                  try {
                    Thread.sleep(BUTTON_SELECTED_MAXTIME);
                  } catch(InterruptedException e) { /* ignored */ }
                  
                  Container.instance().getMasterHandler().post(new Runnable() {
                    public void run() {
                      buttonWeb.setImageResource(R.drawable.btn_inet);
                    }
                  });
                }
              }
          );
        }
      } else if(v == buttonMedia) {
        // Media button: same pattern, opening the media view on press.
        if(downEvent) {
          buttonMedia.setImageResource(R.drawable.btn_music_selected);
          showMediaView();
        } else {
          Container.instance().getThreadPoolExecutor().execute(
              new Runnable() {
                public void run() {
                  try {
                    Thread.sleep(BUTTON_SELECTED_MAXTIME);
                  } catch(InterruptedException e) { /* ignored */ }
                  
                  Container.instance().getMasterHandler().post(new Runnable() {
                    public void run() {
                      buttonMedia.setImageResource(R.drawable.btn_music);
                    }
                  });
                }
              }
          );
        }
      }
      
      // Every event is reported as consumed, including those from views matching none of the three
      // buttons.
      return true;
    }
  };
  
  /**
   * Set only at the end of initActions; toggleFullScreenView ignores calls until then.
   */
  private boolean viewInitialized = false;
  
  /**
   * Public constructor.
   */
  public MainMouseView(Activity activity) {
    // Views are not touched here; they are looked up in initVariables and wired in initActions.
    super(activity);
  }
  
  /**
   * Needs every field from initVariables to be set, since the listener calls below dereference
   * them without null checks.
   */
  @Override
  protected void initActions() {
    showKeyboardButton.setOnClickListener(showKeyboardClickListener);
    hideKeyboardButton.setOnClickListener(hideKeyboardClickListener);
    keyboardControlButton.setOnClickListener(controlClickListener);
    keyboardWindowsButton.setOnClickListener(windowsClickListener);
    keyboardAltButton.setOnClickListener(altClickListener);
    shiftButton.setOnClickListener(shiftClickListener);
    buttonLetter.setOnClickListener(buttonLetterClickListener);
    buttonNumber.setOnClickListener(buttonNumberClickListener);
    buttonF.setOnClickListener(buttonFClickListener);
    buttonHome.setOnTouchListener(webMediaHomeTouchListener);
    buttonWeb.setOnTouchListener(webMediaHomeTouchListener);
    buttonMedia.setOnTouchListener(webMediaHomeTouchListener);
    
    // The sub-controllers start their actions only after initVariables has given them their views.
    Container.instance().getNumpadViewController().initActions();
    Container.instance().getFunctionKeyboardController().initActions();
    Container.instance().getAlphabeticKeyboardControllerStandard().initActions();
    Container.instance().getAlphabeticKeyboardControllerWeb().initActions();
    Container.instance().getWebViewController().initActions();
    Container.instance().getMediaViewController().initActions();
    
    // applyState builds the layout before the touch listener is chosen, and viewInitialized is set
    // only afterwards, so toggling is blocked until the whole setup has run.
    applyState();
    setupTouchListeners();
    // Re-applies the cached level, because onBatteryChanged may have run while batteryPercent was
    // still null.
    setBatteryPercent(percent);
    viewInitialized = true;
    
    // Apply the layout matching the current orientation.
    if (Container.instance().getOrientationController().isAppInLandscapeViewMode()) {
        enterLandscapeMode();
    } else {
        enterPortraitMode();
    }
  }
  
  @Override
  protected void initVariables() {
    // Views are found through the activity, so the inflated parent must already be in the
    // activity's window; otherwise findViewById returns null and later steps fail.
    keyboardLayout = (LinearLayout)activity.findViewById(R.id.keyboard_control);
    scrollView = (ScrollView) activity.findViewById(R.id.app_icon_tray_scroll);
    
    batteryPercent = (ImageView)activity.findViewById(R.id.battery_percent);
    keyboardBufferLayout = (LinearLayout)activity.findViewById(R.id.keyboard_buffer_textview_layout);
    batteryPercentLayout = (LinearLayout)activity.findViewById(R.id.battery_percent_layout);
    keyboardControlButton = (ImageView)activity.findViewById(R.id.button_1);
    keyboardWindowsButton = (ImageView)activity.findViewById(R.id.button_2);
    keyboardAltButton = (ImageView)activity.findViewById(R.id.button_3);
    shiftButton = (ImageView)activity.findViewById(R.id.button_shift);
    showKeyboardButton = (ImageView)activity.findViewById(R.id.button_show_keyboard);
    hideKeyboardButton = (ImageView)activity.findViewById(R.id.button_hide_keyboard);
    buttonLetter = (ImageView)activity.findViewById(R.id.button_letter);
    buttonNumber = (ImageView)activity.findViewById(R.id.button_number);
    buttonF = (ImageView)activity.findViewById(R.id.button_f);
    // The numeric, function and standard alphabetic keyboard controllers get their layouts here,
    // before initActions calls their initActions.
    Container.instance().getNumpadViewController().setNumKeypadView((LinearLayout)activity.findViewById(R.id.numKeypadView));
    Container.instance().getFunctionKeyboardController().setView((LinearLayout)activity.findViewById(R.id.functionKeyboardView));
    Container.instance().getAlphabeticKeyboardControllerStandard().setView((LinearLayout)activity.findViewById(R.id.alphaKeyboardView), activity);
    
    // Dereferences parent, so getContentView must have inflated it before this method runs.
    parent.setDrawingCacheEnabled(true);
    parent.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    
    utilityLayout = (LinearLayout)activity.findViewById(R.id.main_control);
    buttonHome = (ImageView)activity.findViewById(R.id.button_home);
    buttonWeb = (ImageView)activity.findViewById(R.id.button_inet);
    buttonMedia = (ImageView)activity.findViewById(R.id.button_music);
    Container.instance().getMediaViewController().setView(
        (LinearLayout)activity.findViewById(R.id.media_view));
    Container.instance().getWebViewController().setView(
        (LinearLayout)activity.findViewById(R.id.web_view));
    
    appIconTray =
        (AppIconTray)activity.findViewById(R.id.app_icon_tray);
    appIconTrayLayout = (LinearLayout)activity.findViewById(R.id.app_icon_tray_appname_layout);
    
    // The web alphabetic keyboard is given its layout last, along with the activity, like the
    // standard one.
    Container.instance().getAlphabeticKeyboardControllerWeb().setView((LinearLayout)activity.findViewById(R.id.alphaKeyboardViewWeb), activity);
  }
  
  /**
   * Updates the layout of the view given the current state of the screen.
   */
  public void applyState() {
    // Full or half screen is chosen from the stored screen size. In the free version,
    // enableFreeMode then forces half screen and the letter keyboard, so a stored FULL ends up as
    // HALF.
    MouseScreenState.printState();
    if(MouseScreenState.getScreenSize() == MouseScreenState.ScreenSize.FULL) {
      showFullscreenView();
    } else {
      showHalfscreenView();
    }
    
    if(!ApplicationProperties.isProVersion()) {
      enableFreeMode();
    }
    
    // The keyboard controller is notified after the layout is rebuilt.
    Container.instance().getKeyboardController().onOptionsChanged();
  }
  
  /**
   * @return The touchable area of the app.
   */
  @Override
  public View getContentView() {
    // Inflated once with no root, so repeated calls return the same view and initVariables always
    // works on the instance that was shown.
    if(parent == null) {
      LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      parent = (LinearLayoutTouchEffect)inflater.inflate(R.layout.main, null);
    }
    
    return parent;
  }
  
  /**
   * @return The text view used by the buffer.
   */
  public KeyBufferTextView getKeyBufferTextView() {
    // A null result is not cached, so a call made before the layout is attached is retried on the
    // next call.
    if(keyBufferTextView == null) {
      keyBufferTextView = (KeyBufferTextView)activity.findViewById(R.id.keyboard_buffer_textview);
    }
    
    return keyBufferTextView;
  }
  
  /**
   * Sets the view to use the airmouse view.
   */
  public void enterAirmouseMode() {
    // The mode flag must be set before applyState and setupTouchListeners, because the background
    // choice and the touch listener both read it.
    Container.instance().getAirmouseController().setAirmouseMode(true);
    
    applyState();
    setupTouchListeners();
    
    // Hidden after applyState, whose keyboard layout shows the battery again.
    if(batteryPercentLayout != null) {
      batteryPercentLayout.setVisibility(View.GONE);
    }
  }
  
  /**
   * Sets the view to use the touchmouse view.
   */
  public void enterTouchmouseMode() {
    // The battery is shown before applyState, which can hide it again; for example, a NUMBER
    // keyboard in showKeyboardLayout sets it GONE.
    Container.instance().getAirmouseController().setAirmouseMode(false);
    
    if(batteryPercentLayout != null) {
      batteryPercentLayout.setVisibility(View.VISIBLE);
    }
    
    applyState();
    setupTouchListeners();
  }
  
  /**
   * Call when the orientation of the device has changed to landscape mode
   */
  public void enterLandscapeMode() {
    // Returns early until initVariables has run; getKeyBufferTextView in the guard also caches the
    // buffer view when it is found.
    System.out.println("landscape mode");
    if(keyboardLayout == null || utilityLayout == null || batteryPercent == null || getKeyBufferTextView() == null) {
      return;
    }
    
    // Landscape hides both the keyboard and utility layouts and shows the key buffer instead.
    keyboardLayout.setVisibility(View.GONE);
    utilityLayout.setVisibility(View.GONE);
    
    parent.setBackgroundResource(R.drawable.landscape_mouse);
    // Sets the decoder's LANDSCAPE_MODE, which makes showMediaView, showWebView and
    // showAppTrayView do nothing while in landscape.
    MouseTouchDecoder.enableLandscapeMode();
    
    getKeyBufferTextView().setVisibility(View.VISIBLE);
    keyboardBufferLayout.setVisibility(View.VISIBLE);
    batteryPercent.setVisibility(View.GONE);
    
    getKeyBufferTextView().requestFocus();
    getKeyBufferTextView().setFocusable(true);
    
    // This shared flag follows the buffer view's visibility here, as in every other place that
    // shows or hides it.
    Container.instance().isKeyboardBufferTVOnScreen = true;
    
    // Records whether the screen was half size when landscape was entered.
    MouseScreenState.landscapeKeyboardShowing =
        (MouseScreenState.getScreenSize() == MouseScreenState.ScreenSize.HALF);
  }
  
  /**
   * Call when the orientation of the device has changed to portrait mode
   */
  public void enterPortraitMode() {
    // Returns early until initVariables has run; getKeyBufferTextView is not checked separately.
    if(batteryPercent == null || keyboardBufferLayout == null) {
      return;
    }
    
    batteryPercent.setVisibility(View.VISIBLE);
    // && binds tighter than ||, so this reads "not WEB, or (not APPTRAY and not LETTER)". The
    // buffer is kept only when the utility is WEB and the keyboard is LETTER; for example, APPTRAY
    // with LETTER still hides it.
    if(MouseScreenState.getUtilityState() != MouseScreenState.UtilityState.WEB
        || MouseScreenState.getUtilityState() != MouseScreenState.UtilityState.APPTRAY
        && MouseScreenState.getKeyboardState() != MouseScreenState.KeyboardState.LETTER) {
      getKeyBufferTextView().setVisibility(View.GONE);
      Container.instance().isKeyboardBufferTVOnScreen = false;
      keyboardBufferLayout.setVisibility(View.GONE);  
    }
    // applyState can show the buffer again, e.g. through showKeyboardLayout with a LETTER
    // keyboard.
    applyState();
  }
  
  /**
   * Shows the media view.
   */
  public void showMediaView() {
    // Only in the pro version outside landscape; otherwise the call changes nothing, not even the
    // stored utility state.
    if(ApplicationProperties.isProVersion() && !MouseTouchDecoder.LANDSCAPE_MODE) {
      // Stored so showUtilitiesLayout can reopen the media view later.
      MouseScreenState.setUtilityState(MouseScreenState.UtilityState.MEDIA);
      scrollView.setVisibility(View.GONE);
      appIconTray.setVisibility(View.GONE);
      
      Container.instance().getMediaViewController().show();
      Container.instance().getWebViewController().hide();
      
      Container.instance().getApplicationManager().switchToMediaMode();
      
      // On large screens, the media layouts get fixed heights and paddings; layout param sizes and
      // padding are in pixels.
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity))
      {
        ViewGroup.LayoutParams params = ((LinearLayout) activity.findViewById(R.id.media_view)).getLayoutParams();
        params.height = 250;
        ((LinearLayout) activity.findViewById(R.id.media_view)).setLayoutParams(params);
        
        params = ((LinearLayout) activity.findViewById(R.id.media_button_bar)).getLayoutParams();
        params.height = 94;
        ((LinearLayout) activity.findViewById(R.id.media_button_bar)).setLayoutParams(params);
        
        params = ((LinearLayout) activity.findViewById(R.id.media_top_control)).getLayoutParams();
        params.height = 200;
        ((LinearLayout) activity.findViewById(R.id.media_top_control)).setLayoutParams(params);
        
        activity.findViewById(R.id.media_plus).setPadding(0, 15, 5, 0);
        activity.findViewById(R.id.media_minus).setPadding(0, 15, 5, 0);
        
        params = activity.findViewById(R.id.media_playpause).getLayoutParams();
        params.width = 105;
        params.height = 105;
        activity.findViewById(R.id.media_playpause).setLayoutParams(params);
      }
    }
  }
  
  /**
   * Shows the web view.
   */
  public void showWebView() {
    // Same pro and non-landscape guard as showMediaView.
    if(ApplicationProperties.isProVersion() && !MouseTouchDecoder.LANDSCAPE_MODE) {
      MouseScreenState.setUtilityState(MouseScreenState.UtilityState.WEB);
      scrollView.setVisibility(View.GONE);
      appIconTray.setVisibility(View.GONE);
      
      Container.instance().getMediaViewController().hide();
      Container.instance().getWebViewController().show();
      
      Container.instance().getApplicationManager().switchToWebMode();
      // The web keyboard starts hidden each time the web view is opened.
      Container.instance().getAlphabeticKeyboardControllerWeb().hideWebKeyboard();
      
      // Focus is cleared and then requested again on the buffer of the container's main view, so
      // the buffer ends up focused after the switch.
      Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().clearFocus();
      Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().requestFocus();
      
      // The web view always shows the key buffer and updates the shared flag to match.
      getKeyBufferTextView().setVisibility(View.VISIBLE);
      keyboardBufferLayout.setVisibility(View.VISIBLE);
      Container.instance().isKeyboardBufferTVOnScreen = true;
    
      // On large screens, web_view is resized to 250 px and its top and bottom bars to 119 and 65
      // px; this is skipped if web_view is not found.
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity)) 
      {
        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.web_view);
        if(layout !=null)
        {
          ViewGroup.LayoutParams params = layout.getLayoutParams();
          params.height = 250;
          ((LinearLayout) activity.findViewById(R.id.web_view)).setLayoutParams(params);
          
          params = ((LinearLayout) activity.findViewById(R.id.web_button_top)).getLayoutParams();
           params.height = 119;
          ((LinearLayout) activity.findViewById(R.id.web_button_top)).setLayoutParams(params);
          
          params = ((LinearLayout) activity.findViewById(R.id.web_button_bar)).getLayoutParams();
          params.height = 65;
          ((LinearLayout) activity.findViewById(R.id.web_button_bar)).setLayoutParams(params );
        }
      }
    }
  }
  
  /**
   * Shows the app tray view.
   */
  public void showAppTrayView() {
    // Same pro and non-landscape guard; unlike the other two views, this one has no press-time
    // resizing of its own layouts beyond the large-screen case.
    if(ApplicationProperties.isProVersion() && !MouseTouchDecoder.LANDSCAPE_MODE) {
      MouseScreenState.setUtilityState(MouseScreenState.UtilityState.APPTRAY);
      scrollView.setVisibility(View.VISIBLE);
      appIconTray.setVisibility(View.VISIBLE);
      
      // On large screens, the tray layout and its scroll view are both set to 250 px high.
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity)) 
      {
        ViewGroup.LayoutParams params = appIconTrayLayout.getLayoutParams();
        params.height = 250;
        appIconTrayLayout.setLayoutParams(params);
        params = scrollView.getLayoutParams();
        params.height = 250;
        scrollView.setLayoutParams(params);
      }
      
      // Opening the tray hides the media and web views, so only one utility is visible at a time.
      Container.instance().getMediaViewController().hide();
      Container.instance().getWebViewController().hide();
    }
  }
  
  /**
   * Toggles the screen state.
   */
  public void toggleFullScreenView() {
    // Does nothing before initActions finishes, and the swipe sound plays only when a switch
    // happened.
    if(viewInitialized) {
      if(MouseScreenState.getScreenSize() == MouseScreenState.ScreenSize.FULL) {
        showHalfscreenView();
      } else {
        showFullscreenView();
      }
      
      Container.instance().getSoundPlayer().playSwipe();
    }
  }
  
  /**
   * Removes functionality from the app depending on whether not the user has
   * the pro version installed.
   */
  private void enableFreeMode() {
    // hide the keyboard toggle and keyboard type buttons in free mode
    showKeyboardButton.setVisibility(View.GONE);
    hideKeyboardButton.setVisibility(View.GONE);
    buttonLetter.setVisibility(View.GONE);
    buttonNumber.setVisibility(View.GONE);
    buttonF.setVisibility(View.GONE);
    
    // finally, show the half-screen mouse
    showHalfscreenView();
    // Runs after showHalfscreenView, so the view state becomes KEYBOARD with LETTER even if the
    // half-screen step restored the utilities layout.
    showAlphabeticKeyboard();
  }
  
  /**
   * Only one controller receives the parent's touches; setting a new listener replaces the old
   * one, so this must be called again after each mode change.
   */
  private void setupTouchListeners() {
    if(Container.instance().getAirmouseController().isAirmouseMode()) {
      parent.setOnTouchListener(Container.instance().getAirmouseController());
    } else {
      parent.setOnTouchListener(Container.instance().getMouseController());
    }
  }
  
  /**
   * Listener for clicking the show keyboard button.
   */
  private View.OnClickListener showKeyboardClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Reopens whichever keyboard type is stored in MouseScreenState.
      showKeyboardLayout();
    }
  };
  
  /**
   * Listener for clicking the hide keyboard button.
   */
  private View.OnClickListener hideKeyboardClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The utilities layout is shown first; then every keyboard controller is hidden, the buffer
      // loses focus and the battery is shown.
      showUtilitiesLayout();
      hideKeyboardLayout();
    }
  }; 
  
  /**
   * Listener for clicking the letter keyboard button.
   */
  private final View.OnClickListener buttonLetterClickListener = new View.OnClickListener() {
    public void onClick(View v) {
        // Clicking the keyboard that is already selected is ignored. Otherwise this button gets
        // its selected image and the other two get their plain images.
        if(MouseScreenState.getKeyboardState() != MouseScreenState.KeyboardState.LETTER) {
          buttonNumber.setImageResource(R.drawable.btn_number);
          buttonF.setImageResource(R.drawable.btn_f);
          buttonLetter.setImageResource(R.drawable.btn_letter_selected);
          showAlphabeticKeyboard();
        }

    }
  };
  
  /**
   * Listener for clicking the number keyboard button.
   */
  private final View.OnClickListener buttonNumberClickListener = new View.OnClickListener() {
    // Same pattern as the letter button, for the number keyboard.
    public void onClick(View v) {
      if(MouseScreenState.getKeyboardState() != MouseScreenState.KeyboardState.NUMBER) {
        buttonLetter.setImageResource(R.drawable.btn_letter);
        buttonF.setImageResource(R.drawable.btn_f);
        buttonNumber.setImageResource(R.drawable.btn_number_selected);
        showNumericKeyboard();
      }
    }
  };
  
  /**
   * Listener for clicking the function keyboard button.
   */
  private final View.OnClickListener buttonFClickListener = new View.OnClickListener() {
    // Same pattern as the letter button, for the function keyboard.
    public void onClick(View v) {
      if(MouseScreenState.getKeyboardState() != MouseScreenState.KeyboardState.FUNCTION) {
        buttonNumber.setImageResource(R.drawable.btn_number);
        buttonLetter.setImageResource(R.drawable.btn_letter);
        buttonF.setImageResource(R.drawable.btn_f_selected);
        showFunctionKeyboard();
      }
    }
  };
  
  /**
   * The keyboard state is stored before showKeyboardLayout, which reads it to pick which keyboard
   * to show.
   */
  private void showAlphabeticKeyboard() {
    MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.LETTER);
    showKeyboardLayout();
  }
  
  private void showNumericKeyboard() {
    MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.NUMBER);
    showKeyboardLayout();
  }
  
  private void showFunctionKeyboard() {
    MouseScreenState.setKeyboardState(MouseScreenState.KeyboardState.FUNCTION);
    showKeyboardLayout();
  }
  
  /**
   * Does not change the view state; the caller sets it, for example through showUtilitiesLayout.
   */
  private void hideKeyboardLayout() {
    Container.instance().getAlphabeticKeyboardControllerStandard().hide();
    Container.instance().getNumpadViewController().hide();
    Container.instance().getFunctionKeyboardController().hide();
    Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().clearFocus();
    
    batteryPercentLayout.setVisibility(View.VISIBLE);
  }
  
  /**
   * This method shows the keyboard layout and hides the
   * utilities layout. It may be called when the user is 
   * switching from utilities to keyboard, or when 
   * changing between keyboard types.
   */
  private void showKeyboardLayout() {
    // Storing KEYBOARD lets showHalfscreenView reopen the keyboard instead of the utilities.
    MouseScreenState.setViewState(MouseScreenState.ViewState.KEYBOARD);
    
    keyboardLayout.setVisibility(View.VISIBLE);
    utilityLayout.setVisibility(View.GONE);
    appIconTrayLayout.setVisibility(View.GONE);
    
    // Each keyboard type shows its own controller and hides the other two. LETTER and FUNCTION
    // show the buffer and battery, while NUMBER hides both.
    if(MouseScreenState.getKeyboardState() == MouseScreenState.KeyboardState.LETTER) {
      getKeyBufferTextView().setVisibility(View.VISIBLE);
      Container.instance().isKeyboardBufferTVOnScreen = true;
      keyboardBufferLayout.setVisibility(View.VISIBLE);
      batteryPercentLayout.setVisibility(View.VISIBLE);
      
      Container.instance().getAlphabeticKeyboardControllerStandard().show();
      Container.instance().getNumpadViewController().hide();
      Container.instance().getFunctionKeyboardController().hide();
      
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity)) 
      { 
        // On large screens, letter and function keyboards fix the keyboard layout at 280 px, and
        // the numeric keyboard resets it to WRAP_CONTENT.
        ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
        params.height = 280;
        keyboardLayout.setLayoutParams(params);
      }
    } else if(MouseScreenState.getKeyboardState() == MouseScreenState.KeyboardState.NUMBER) {
      getKeyBufferTextView().setVisibility(View.GONE);
      Container.instance().isKeyboardBufferTVOnScreen = false;
      keyboardBufferLayout.setVisibility(View.GONE); 
      batteryPercentLayout.setVisibility(View.GONE);
      
      Container.instance().getNumpadViewController().show();
      Container.instance().getFunctionKeyboardController().hide();
      Container.instance().getAlphabeticKeyboardControllerStandard().hide();
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity))
      {
        ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        keyboardLayout.setLayoutParams(params);
      }
    } else if(MouseScreenState.getKeyboardState() == MouseScreenState.KeyboardState.FUNCTION) {
      getKeyBufferTextView().setVisibility(View.VISIBLE);
      Container.instance().isKeyboardBufferTVOnScreen = true;
      keyboardBufferLayout.setVisibility(View.VISIBLE);
      batteryPercentLayout.setVisibility(View.VISIBLE);
      
      Container.instance().getNumpadViewController().hide();
      Container.instance().getAlphabeticKeyboardControllerStandard().hide();
      Container.instance().getFunctionKeyboardController().show();
      if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity))
      {
        ViewGroup.LayoutParams params = keyboardLayout.getLayoutParams();
        params.height = 280;
        keyboardLayout.setLayoutParams(params);
        // The function keyboard also resizes its own view to 250 px and its f_panel to 65 px.
        LinearLayout linearLayout =(LinearLayout) activity.findViewById(R.id.functionKeyboardView);
        params = linearLayout.getLayoutParams();
        params.height = 250;
        linearLayout.setLayoutParams(params);
        LinearLayout functionPanel =(LinearLayout)linearLayout.findViewById(R.id.f_panel);
        params = functionPanel.getLayoutParams();
        params.height = 65;
        functionPanel.setLayoutParams(params);
      }
    }
    
    // Focus is requested on the buffer for every keyboard type, including NUMBER, where the buffer
    // was just set GONE.
    Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().requestFocus();
  }
  
  /**
   * This method shows the utilities layout and hides the
   * keyboard layout. It may be called when the user is 
   * switching from keyboard to utilities.
   */
  private void showUtilitiesLayout() {
    // Storing UTILITIES lets showHalfscreenView come back to this layout.
    MouseScreenState.setViewState(MouseScreenState.ViewState.UTILITIES);
    
    keyboardLayout.setVisibility(View.GONE);
    utilityLayout.setVisibility(View.VISIBLE);
    
    // Reopens the last stored utility; if the state matches none of the three, no utility view is
    // changed.
    if(MouseScreenState.getUtilityState() == MouseScreenState.UtilityState.APPTRAY) {
      showAppTrayView();
    } else if(MouseScreenState.getUtilityState() == MouseScreenState.UtilityState.MEDIA) {
      showMediaView();
    } else if(MouseScreenState.getUtilityState() == MouseScreenState.UtilityState.WEB) {
      showWebView();
    }
    // On large screens, the utility layout is fixed at 280 px high.
    if(UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize(activity)) 
    {    ViewGroup.LayoutParams params = utilityLayout.getLayoutParams();
      params.height = 280;
      utilityLayout.setLayoutParams(params);
      }
  }
  
  /**
   * Shows the half-screen view of the touchmouse
   * window.
   */
  private void showHalfscreenView() {
    // Half screen first restores whichever layout, keyboard or utilities, the stored view state
    // names.
    if(MouseScreenState.getViewState() == MouseScreenState.ViewState.UTILITIES) {
      showUtilitiesLayout();
    } else {
      showKeyboardLayout();
    }
    
    // Display height in pixels; only an exact match with DISPLAY_HEIGHT (533) picks the _2
    // backgrounds. For example, a height of 534 gets the default image.
    int height = activity.getWindowManager().getDefaultDisplay().getHeight();
    if(Container.instance().getAirmouseController().isAirmouseMode()) {
      if(height == DISPLAY_HEIGHT) {
        parent.setBackgroundResource(R.drawable.airmouse_full_2);
      } else {
        parent.setBackgroundResource(R.drawable.airmouse_full);
      }
    } else {
      if(height == DISPLAY_HEIGHT) {
        parent.setBackgroundResource(R.drawable.halfscreen_touchmouse_2);
      } else {
        parent.setBackgroundResource(R.drawable.halfscreen_touchmouse);
      }
    }
    
    // Dither and filtering apply to the drawable just set, so these lines must follow
    // setBackgroundResource.
    parent.getBackground().setDither(true);
    parent.getBackground().setFilterBitmap(true);
    
    // The decoder mode and the stored HALF size are set after the views change.
    MouseTouchDecoder.enableHalfScreenVerticalMode();
    MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.HALF);
  }
  
  /**
   * Shows the fullscreen view of the touchmouse
   * window.
   */
  private void showFullscreenView() {
    // Before initVariables, keyboardLayout is null and only the stored size is set, so a later
    // applyState can draw the full screen.
    if(keyboardLayout != null) {
      keyboardLayout.setVisibility(View.GONE);
      utilityLayout.setVisibility(View.GONE);
      
      // Only the letter keyboard controller is hidden here; the numeric and function controllers
      // are left as they are.
      if(MouseScreenState.getKeyboardState() == MouseScreenState.KeyboardState.LETTER) {
        Container.instance().getAlphabeticKeyboardControllerStandard().hide();
      }
      
      int height = activity.getWindowManager().getDefaultDisplay().getHeight();
      if(Container.instance().getAirmouseController().isAirmouseMode()) {
        if(height == DISPLAY_HEIGHT) {
          parent.setBackgroundResource(R.drawable.airmouse_full_2);
        } else {
          parent.setBackgroundResource(R.drawable.airmouse_full);
        }
      } else {
        if(height == DISPLAY_HEIGHT) {
          parent.setBackgroundResource(R.drawable.fullscreen_touchmouse_2);
        } else {
          parent.setBackgroundResource(R.drawable.fullscreen_touchmouse);
        }
      }
      
      parent.getBackground().setDither(true);
      parent.getBackground().setFilterBitmap(true);
      
      MouseTouchDecoder.enableFullScreenVerticalMode();
    }
    
    // Set whether or not the views were ready.
    MouseScreenState.setScreenSize(MouseScreenState.ScreenSize.FULL);
  }
  
  /**
   * The Windows or Mac image set is chosen by the application manager. Each modifier image shows
   * its controller flag, and the shift state is also passed to the numpad controller's
   * updateActions.
   */
  private void toggleKeyboardOSButtons() {
    int button1;
    int button2;
    int button3;
    if(Container.instance().getApplicationManager().isWindows()) {
      button1 = (Container.instance().getKeyboardController().isControlClicked())
          ? R.drawable.btn_1_win_selected : R.drawable.btn_1_win_unselected;
      button2 = (Container.instance().getKeyboardController().isWindowsClicked())
          ? R.drawable.btn_2_win_selected : R.drawable.btn_2_win_unselected;
      button3 = (Container.instance().getKeyboardController().isAltClicked())
          ? R.drawable.btn_3_win_selected : R.drawable.btn_3_win_unselected;
    } else {
      button1 = (Container.instance().getKeyboardController().isControlClicked())
          ? R.drawable.btn_1_mac_selected : R.drawable.btn_1_mac_unselected;
      button2 = (Container.instance().getKeyboardController().isWindowsClicked())
          ? R.drawable.btn_2_mac_selected : R.drawable.btn_2_mac_unselected;
      button3 = (Container.instance().getKeyboardController().isAltClicked())
          ? R.drawable.btn_3_mac_selected : R.drawable.btn_3_mac_unselected;
    }
    
    if(Container.instance().getKeyboardController().isShiftClicked()) {
      shiftButton.setImageResource(R.drawable.shift_button_selected);
      Container.instance().getNumpadViewController().updateActions(true);
    } else {
      shiftButton.setImageResource(R.drawable.shift_button_unselected);
      Container.instance().getNumpadViewController().updateActions(false);
    }
    
    keyboardControlButton.setImageResource(button1);
    keyboardWindowsButton.setImageResource(button2);
    keyboardAltButton.setImageResource(button3);
  }
  
  /**
   * The redraw is posted through the master handler instead of being run on the calling thread.
   */
  public void operatingSystemTypeDetected() {
    Container.instance().getMasterHandler().post(new Runnable() {
      @Override
      public void run() {
        toggleKeyboardOSButtons();
      }
    });
  }
  
  /**
   * Icons are laid out on a pool thread; before initVariables, appIconTray is null and the job
   * does nothing.
   */
  public void onAppIconsChanged() {
    Container.instance().getThreadPoolExecutor().execute(new Runnable() {
      public void run() {
        if(appIconTray != null) {
          appIconTray.layoutApplicationIcons();
        }
      }
    });
  }
  
  @Override
  public void notifyHide() {
    // No work of its own beyond the superclass.
    super.notifyHide();
  }
  
  /**
   * Maps the level to five images by 20-point bands with the upper bound included: 85 gives
   * battery_100, 80 gives battery_80, 41 gives battery_40, and 20 or less (including negatives)
   * gives battery_20. Values above 100 get battery_100. Does nothing while batteryPercent is null.
   */
  private void setBatteryPercent(int percent) {
    if(batteryPercent != null) {
      if(percent > 80) {
        batteryPercent.setBackgroundResource(R.drawable.battery_100);
      } else if(percent > 60 && percent <= 80) {
        batteryPercent.setBackgroundResource(R.drawable.battery_80);
      } else if(percent > 40 && percent <= 60) {
        batteryPercent.setBackgroundResource(R.drawable.battery_60);
      } else if(percent > 20 && percent <= 40) {
        batteryPercent.setBackgroundResource(R.drawable.battery_40);
      } else if(percent <= 20) {
        batteryPercent.setBackgroundResource(R.drawable.battery_20);
      }
    }
  }
  
  @Override
  public void onBatteryChanged(int percent) {
    // Cached so initActions can re-apply it once the indicator view exists.
    this.percent = percent;
    setBatteryPercent(percent);
  }
  
}
