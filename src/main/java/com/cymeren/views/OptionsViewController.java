/*
 * Shows the settings screen from the options layout. It loads ten checkboxes and a frequency seek
 * bar from the container's shared preferences and writes them back when the done button is
 * pressed. populateView first finds the widgets; initActions then attaches listeners, fills in the
 * stored values and hides some rows when this is not the pro version. Saving commits the values,
 * returns to the main mouse view and then tells each registered OptionsStatusListener.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableRow;

import com.cymeren.ApplicationProperties;
import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.pref.Options;
import com.cymeren.listeners.OptionsStatusListener;

import java.util.ArrayList;
import java.util.List;

public class OptionsViewController extends AbstractView {
	/**
	 * Listeners are kept in registration order; adding the same one twice makes it notified twice
	 * per save.
	 */
	private List<OptionsStatusListener> listeners = new ArrayList<OptionsStatusListener>();

	private CheckBox checkbox_sound;
	private CheckBox checkbox_force_vertical;
	private CheckBox checkbox_tap_click;
	private CheckBox checkbox_pinch_zoom;
	private CheckBox checkbox_left_handed;
	private CheckBox checkbox_key_buffer;
	private CheckBox checkbox_sleep;
	private CheckBox checkbox_stay_connected;
	private CheckBox checkbox_proximity_sensor;
	private CheckBox checkbox_auto_wake;

	private SeekBar frequency;
	private Button save;

	private LinearLayout configContentView;

	public OptionsViewController(Activity activity) {
		super(activity);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		configContentView = (LinearLayout) inflater.inflate(R.layout.options,
				null);
	}

	public void addListener(OptionsStatusListener statusListener) {
		listeners.add(statusListener);
	}

	@Override
	public View getContentView() {
		return configContentView;
	}

	private final View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Every checkbox is written, including those whose rows are hidden in the free
			// version. Those keep the values they were loaded with.
			SharedPreferences.Editor edit = Container.instance().getOptions().edit();
			edit.putBoolean("checkbox_force_vertical", checkbox_force_vertical
					.isChecked());
			edit.putBoolean("checkbox_sound", checkbox_sound.isChecked());
			edit.putBoolean("checkbox_tap_click", checkbox_tap_click
					.isChecked());
			edit.putBoolean("checkbox_pinch_zoom", checkbox_pinch_zoom
					.isChecked());
			edit.putBoolean("checkbox_left_handed", checkbox_left_handed
					.isChecked());
			edit.putBoolean("checkbox_key_buffer", checkbox_key_buffer
					.isChecked());
			edit.putBoolean("checkbox_sleep", checkbox_sleep.isChecked());
			edit.putBoolean("checkbox_stay_connected", checkbox_stay_connected
					.isChecked());
			edit.putBoolean("checkbox_proximity_sensor",
					checkbox_proximity_sensor.isChecked());
			edit
					.putBoolean("checkbox_auto_wake", checkbox_auto_wake
							.isChecked());
			// The seek bar's progress is stored as an int under the key frequency.
			edit.putInt("frequency", frequency.getProgress());
			// commit writes the preferences synchronously before continuing, so the listeners
			// notified below read the new values.
			edit.commit();
			// Switching views first means this screen gets notifyHide (not overridden here, so a
			// no-op) before the listeners react.
			Container.instance().getViewManager().showMainMouseView();
			optionsUpdated();
		}
	};

	private final View.OnClickListener frequencyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Container.instance().getViewManager().showSupportView();
		}
	};

	@Override
	protected void initActions() {
		save.setOnClickListener(saveClickListener);
		frequency.setOnClickListener(frequencyClickListener);

		// Values are reloaded from preferences each time the view is populated, so unsaved edits
		// are lost after leaving and coming back. Missing keys fall back to the defaults given:
		// true for sound, tap click, proximity sensor and auto wake, false for the rest.
		frequency.setProgress(Container.instance().getOptions().getInt(Options.FREQUENCY, Options.FREQUENCY_DEFAULT));
		checkbox_force_vertical.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_force_vertical", false));
		checkbox_sound.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_sound", true));
		checkbox_tap_click.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_tap_click", true));
		checkbox_pinch_zoom.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_pinch_zoom", false));
		checkbox_left_handed.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_left_handed", false));
		checkbox_key_buffer.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_key_buffer", false));
		checkbox_sleep.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_sleep", false));
		checkbox_stay_connected.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_stay_connected", false));
		checkbox_proximity_sensor.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_proximity_sensor", true));
		checkbox_auto_wake.setChecked(Container.instance().getOptions()
				.getBoolean("checkbox_auto_wake", true));
		
		// Runs after the values are loaded, so the hidden rows still hold the stored settings.
		if (!ApplicationProperties.isProVersion()) {
			freeModeChanges();
		}
	}
	
	/**
	 * GONE removes the six rows from the layout entirely, leaving no gap. Their checkboxes still
	 * exist and are still read on save.
	 */
	private void freeModeChanges() {
		((TableRow)activity.findViewById(R.id.TableRowTapClick)).setVisibility(View.GONE);
		((TableRow)activity.findViewById(R.id.TableRowPinchToZoom)).setVisibility(View.GONE);
		((TableRow)activity.findViewById(R.id.TableRowLeftHanded)).setVisibility(View.GONE);
		((TableRow)activity.findViewById(R.id.TableRowStayConnected)).setVisibility(View.GONE);
		((TableRow)activity.findViewById(R.id.TableRowProximitySensor)).setVisibility(View.GONE);
		((TableRow)activity.findViewById(R.id.TableRowAutoWake)).setVisibility(View.GONE);		
	}

	/**
	 * Runs before initActions, which uses every field set here. All lookups go through the
	 * activity, so this layout must already be the content view.
	 */
	@Override
	protected void initVariables() {
		checkbox_force_vertical = (CheckBox) activity
				.findViewById(R.id.checkbox_force_vertical);
		checkbox_sound = (CheckBox) activity.findViewById(R.id.checkbox_sound);
		checkbox_tap_click = (CheckBox) activity
				.findViewById(R.id.checkbox_tap_click);
		checkbox_pinch_zoom = (CheckBox) activity
				.findViewById(R.id.checkbox_pinch_zoom);
		checkbox_left_handed = (CheckBox) activity
				.findViewById(R.id.checkbox_left_handed);
		frequency = (SeekBar) activity.findViewById(R.id.seekbar_frequency);
		checkbox_key_buffer = (CheckBox) activity
				.findViewById(R.id.checkbox_key_buffer);
		checkbox_sleep = (CheckBox) activity.findViewById(R.id.checkbox_sleep);
		checkbox_stay_connected = (CheckBox) activity
				.findViewById(R.id.checkbox_stay_connected);
		checkbox_proximity_sensor = (CheckBox) activity
				.findViewById(R.id.checkbox_proximity_sensor);
		checkbox_auto_wake = (CheckBox) activity
				.findViewById(R.id.checkbox_auto_wake);
		save = (Button) activity.findViewById(R.id.btn_options_done);
	}

	/**
	 * Walks the listeners by index in registration order; an exception from one stops the later
	 * ones from being told.
	 */
	public void optionsUpdated() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onOptionsChanged();
		}
	}
}
