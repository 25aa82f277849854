/*
 * Presents a screen from the facebook layout where the user logs in and shares typed text through
 * the container's FacebookService. populateView fetches the service and widgets, sets the buttons'
 * enabled state from the connection status, and then attaches three listeners that were created
 * along with the instance. The back button returns to the support screen through the view manager.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.support.FacebookService;

public class FacebookView extends AbstractView {

	private FacebookService facebookService;
	
	private EditText facebookText;
	
	private Button backButton;
	private Button loginButton;
	private Button shareButton;
	
	private LinearLayout facebookContentView;
	
	public FacebookView(Activity activity) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		facebookContentView = (LinearLayout) inflater.inflate(
				R.layout.facebook, null);
	}

	@Override
	public View getContentView() {
		return facebookContentView;
	}

	private final View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Container.instance().getViewManager().showSupportView();
		}
	};
	
	private final View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			facebookService.login(activity);			
		}
	};
	
	private final View.OnClickListener shareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The toast is only shown if shareMessage returns normally. Any exception skips it and
			// is logged at debug level under this listener's class name, so a failed share shows
			// the user nothing.
			try {
				facebookService.shareMessage(facebookText.getText().toString());
				Toast toast = Toast.makeText(
						Container.instance().getActivity()
								.getBaseContext(), "Shared on Facebook.",
						Toast.LENGTH_SHORT);
				// Places the toast at the top of the screen, shifted 60 pixels down.
				toast.setGravity(Gravity.TOP, 0, 60);
				toast.show();
			} catch (Exception e) {
				Log.d(getClass().getName(), "Share", e);
			}
		}
	};
	
	@Override
	protected void initVariables() {
		facebookService = Container.instance().getFacebookService();
		
		facebookText = (EditText)activity.findViewById(R.id.facebook_message);
		backButton = (Button)activity.findViewById(R.id.facebook_quit);
		loginButton = (Button)activity.findViewById(R.id.facebook_login);
		shareButton = (Button)activity.findViewById(R.id.facebook_share);
		// Runs last because it reads facebookService and loginButton, which are only set by the
		// lines above.
		updateButtonState();
	}

	@Override
	protected void initActions() {
		backButton.setOnClickListener(backClickListener);
		loginButton.setOnClickListener(loginClickListener);
		shareButton.setOnClickListener(shareClickListener);
	}

	/**
	 * Login and share are mutually exclusive. Each call re-reads isConnected: when connected,
	 * share is enabled and login disabled, and the reverse when not. It needs initVariables to
	 * have run first, since both buttons and the service are null before that.
	 */
	public void updateButtonState() {
		loginButton.setEnabled(!facebookService.isConnected());
		shareButton.setEnabled(facebookService.isConnected());
	}
}
