/*
 * Builds the screen inflated from the free_add layout and wires its two buttons once it is the
 * activity's content. Quit restores the orientation from settings and hands back to the main
 * activity's mouse view. Download opens the address stored under proUrl in the application
 * properties with an ACTION_VIEW intent. After wiring, the soft keyboard is hidden after a delay.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.cymeren.ApplicationProperties;
import com.cymeren.Container;
import com.cymeren.MainActivity;
import com.cymeren.R;

public class AdView extends AbstractView {

	private View adView;

	public AdView(Activity activity) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adView = inflater.inflate(R.layout.free_add, null);
	}

	@Override
	protected void initVariables() {
	}

	@Override
	protected void initActions() {
		// The buttons are looked up through the activity, so they are only found after the
		// inflated layout has been set as the content view, as MMViewManager.setView does before
		// populateView.
		Button quit = (Button) activity.findViewById(R.id.ad_quit);
		Button download = (Button) activity.findViewById(R.id.ad_download);

		quit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Container.instance().getOrientationController()
						.applyOrientationModeFromSettings();
				((MainActivity)activity).prepareMouseViewForDisplay();
			}
		});

		download.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String proDownloadUrl = (String) ApplicationProperties
						.getApplicationProperties().get("proUrl");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(proDownloadUrl));
				activity.startActivity(browserIntent);				
			}
		});
		
		// Posted 500 ms later on the shared handler rather than run now; showAdView posts its own
		// hide at 200 ms, so the keyboard is hidden twice.
		Container.instance().getMasterHandler().postDelayed(new Runnable() {
			public void run() {
				Container.instance().getAlphabeticKeyboardControllerStandard().hideSoftKeyboard();
			}
		}, 500);	
	}

	@Override
	public View getContentView() {
		return adView;
	}
}
