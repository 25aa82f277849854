/*
 * Drives a Twitter screen offering sign-in, PIN entry, tweeting and following. mode decides the
 * label and listener of the custom button. initVariables and initActions each read mode once, so
 * setMode must come before both for the choice to take effect. Sign-in opens the authorization URL
 * in an external viewer and the PIN button opens a dialog. Tweet and follow calls run in the click
 * handler; a TwitterException becomes a message chosen by its status code, and an
 * IllegalStateException is reported as not being signed in.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymeren.Container;
import com.cymeren.DialogManager;
import com.cymeren.R;
import com.cymeren.support.TwitterService;

import twitter4j.TwitterException;

public class TwitterView extends AbstractView {

	/**
	 * Both mode checks below test only for FOLLOW_MODE. Any other value, including TWEET_MODE,
	 * takes the tweet branch.
	 */
	public static final int FOLLOW_MODE = 0;
	public static final int TWEET_MODE  = 1;
	
	private Button backButton;
	private Button loginButton;
	private Button pinButton;
	private Button tweetAndFollowButton;
	private Button customButton;    // can be either 'follow only' or 'tweet only'
	private EditText tweetText;
	
	private TwitterService twitterService;
	private DialogManager dialogManager;
	
	private LinearLayout twitterContentView;
	/**
	 * Defaults to 0, which is FOLLOW_MODE, if setMode is never called.
	 */
	private int mode;

	/**
	 * Only inflates the layout; the widgets and services are bound in initVariables.
	 */
	public TwitterView(Activity activity) {
		super(activity);

		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        twitterContentView = (LinearLayout) layoutInflater.inflate(R.layout.twitter, null);
	}

	@Override
	public View getContentView() {
		return twitterContentView;
	}

	@Override
	protected void initVariables() {
		backButton         = (Button)   this.activity.findViewById(R.id.twitter_quit);
		loginButton        = (Button)   this.activity.findViewById(R.id.twitter_login);
		pinButton          = (Button)   this.activity.findViewById(R.id.twitter_pin);
		tweetAndFollowButton = (Button) this.activity.findViewById(R.id.twitter_tweet_follow);
		customButton        = (Button)  this.activity.findViewById(R.id.twitter_custom);
		tweetText          = (EditText) this.activity.findViewById(R.id.twitter_message);
		
		// Set the label for customButton. Should change depending whether follow or tweet mode.
		if (mode == FOLLOW_MODE) {
			// The label is chosen once per initVariables, so a mode change takes effect only when
			// initVariables runs again.
			customButton.setText("Follow Only");
		}
		else {
			customButton.setText("Tweet Only");
		}
		
		// Both services are fetched from the Container each time the widgets are bound.
		twitterService = Container.instance().getTwitterService();
		dialogManager = Container.instance().getDialogManager();
	}
	
    @Override
    protected void initActions() {
        backButton.setOnClickListener(backClickListener);
        loginButton.setOnClickListener(loginClickListener);
        pinButton.setOnClickListener(pinClickListener);
        tweetAndFollowButton.setOnClickListener(tweetAndFollowClickListener);
        
        // This repeats the mode check from initVariables; if mode changed in between, the button's
        // label and action would disagree.
        if (mode == FOLLOW_MODE) {
        	customButton.setOnClickListener(followClickListener);
        }
        else {
        	customButton.setOnClickListener(tweetClickListener);
        }
    }
    
    /**
     * Package-private. A value of 5, for example, fails the FOLLOW_MODE checks and behaves like
     * TWEET_MODE.
     */
    void setMode(int mode) {
    	this.mode = mode;
    }
	
    
	// Private local variables and helper methods below
	
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
        	// Back leads to the support view, not the main mouse view.
        	Container.instance().getViewManager().showSupportView();
		}
    };
    
    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				// The authorization URL opens in an external viewer. A failure is logged and
				// shown.
				String authUrl = twitterService.getAuthorizationURL();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
				activity.startActivity(i);
			}
			catch(Exception e) {
				Log.d(getClass().getName(), "Get authorization url", e);
				dialogManager.showNotificationDialog("Could not get the Twitter sign-in page.");
			}
		}
	};
	
	private final View.OnClickListener pinClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			// PIN entry is left entirely to the dialog manager.
			dialogManager.showDialog(DialogManager.PIN_DIALOG);
			
		}
	};
	
	private final View.OnClickListener tweetAndFollowClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				// The tweet goes first. If it throws, the follow is never attempted; if the follow
				// throws after a successful tweet, the tweet stands but the error dialog still
				// appears.
				twitterService.tweet(tweetText.getText().toString());
				// The follow target is a fixed account name, not taken from any input.
				twitterService.follow("mobile_mouse");
				
                Toast toast = Toast.makeText(Container.instance().getActivity().getBaseContext(),
                        "Tweeted and now following mobile_mouse!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 60);
                toast.show();
			} catch (TwitterException e) {
				Log.d(getClass().getName(), "Tweet & Follow", e);
				// The status code picks the message through getErrorMessage.
				dialogManager.showNotificationDialog(getErrorMessage(e.getStatusCode()));
			} catch (IllegalStateException ex) {
				// IllegalStateException is treated as meaning no sign-in has completed.
				Container.instance().getDialogManager().showNotificationDialog("You must be authenticated.");

				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
		}
	};

	private final View.OnClickListener followClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				// Follows the same fixed account as the combined action, with the same two error
				// paths.
				twitterService.follow("mobile_mouse");
                Toast toast = Toast.makeText(Container.instance().getActivity().getBaseContext(),
                       "Following mobile mouse!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 60);
                toast.show();
			} catch (TwitterException e) {
				Log.d(getClass().getName(), "Follow", e);
				dialogManager.showNotificationDialog(getErrorMessage(e.getStatusCode()));
			} catch (IllegalStateException ex) {
				Container.instance().getDialogManager().showNotificationDialog("You must be authenticated.");

				ex.printStackTrace();
			}
		}
	};
	
	private final View.OnClickListener tweetClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                // The field's text is sent as is, so an empty field sends an empty string.
                twitterService.tweet(tweetText.getText().toString());
                Toast toast = Toast.makeText(Container.instance().getActivity().getBaseContext(),
                        "Tweet submitted!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 60);
                toast.show();
            } catch (TwitterException e) {
            	Log.d(getClass().getName(), "Tweet", e);
            	dialogManager.showNotificationDialog(getErrorMessage(e.getStatusCode()));
            } catch (IllegalStateException ex) {
                Container.instance().getDialogManager().showNotificationDialog("You must be authenticated.");
                ex.printStackTrace();
            }
        }
    };	
	
    /**
     * Only 403 gets its own message. Every other code, for example 401, 500 or 0, gets the 401
     * message.
     */
    private String getErrorMessage(int errorCode) {
        String message = null;

        if (errorCode == 403) {
            message = this.activity.getString(R.string.twitter_error_403);
        }
        else {
            message = this.activity.getString(R.string.twitter_error_401);
        }

        return message;
    }
}
