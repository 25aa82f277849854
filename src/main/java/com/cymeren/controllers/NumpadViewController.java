/*
 * Drives an on-screen numeric keypad built from image buttons. A press briefly swaps the key to
 * its highlighted image, sends a key name through the keyboard controller, and restores the normal
 * image 150 ms later. setNumKeypadView must supply the layout before initActions looks up the keys
 * and registers this object as their touch listener. updateActions then toggles shift mode, which
 * relabels the digit, delete and dot keys with navigation images and changes the names they send.
 * onTouch writes the images and key name into shared fields, then hands the sending and the timed
 * restore to the container's thread pool.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;

public class NumpadViewController implements View.OnTouchListener {

	/**
	 * Layout holding every key. It is set through setNumKeypadView and read by initActions, show
	 * and hide, so it must be set before any of them runs.
	 */
	private LinearLayout numKeypadView;

	// num keys
	private ImageView button_num0;
	private ImageView button_num1;
	private ImageView button_num2;
	private ImageView button_num3;
	private ImageView button_num4;
	private ImageView button_num5;
	private ImageView button_num6;
	private ImageView button_num7;
	private ImageView button_num8;
	private ImageView button_num9;
	private ImageView button_numdelete;
	private ImageView button_numdivide;
	private ImageView button_numstar;
	private ImageView button_numminus;
	private ImageView button_numplus;
	private ImageView button_numequals;
	private ImageView button_numdot;
	private ImageView button_numenter;

	/**
	 * Current keypad mode. Only updateActions writes it, and each key press reads it to choose
	 * between numpadClickedShift and numpadReleasedShift.
	 */
	private boolean shift = false;

	/**
	 * Scratch values filled in by the lookup for the pressed key: the image to restore after the
	 * press and the highlighted image shown during it. Each later press overwrites them, so
	 * onTouch copies them into finals before the delayed work runs.
	 */
	private int normalResource = -1;
	private int touchResource = -1;
	/**
	 * Key name handed to the keyboard controller for the pressed key. The middle key in shift mode
	 * sets it to an empty string.
	 */
	private String keyAction = "";

	/**
	 * Resolves all eighteen keys from the layout and routes their touches to onTouch. The key
	 * fields stay null until this runs, and both updateActions and onTouch use them.
	 */
	public void initActions() {
		button_num0 = (ImageView) numKeypadView.findViewById(R.id.button_num0);
		button_num0.setOnTouchListener(this);
		button_num1 = (ImageView) numKeypadView.findViewById(R.id.button_num1);
		button_num1.setOnTouchListener(this);
		button_num2 = (ImageView) numKeypadView.findViewById(R.id.button_num2);
		button_num2.setOnTouchListener(this);
		button_num3 = (ImageView) numKeypadView.findViewById(R.id.button_num3);
		button_num3.setOnTouchListener(this);
		button_num4 = (ImageView) numKeypadView.findViewById(R.id.button_num4);
		button_num4.setOnTouchListener(this);
		button_num5 = (ImageView) numKeypadView.findViewById(R.id.button_num5);
		button_num5.setOnTouchListener(this);
		button_num6 = (ImageView) numKeypadView.findViewById(R.id.button_num6);
		button_num6.setOnTouchListener(this);
		button_num7 = (ImageView) numKeypadView.findViewById(R.id.button_num7);
		button_num7.setOnTouchListener(this);
		button_num8 = (ImageView) numKeypadView.findViewById(R.id.button_num8);
		button_num8.setOnTouchListener(this);
		button_num9 = (ImageView) numKeypadView.findViewById(R.id.button_num9);
		button_num9.setOnTouchListener(this);
		button_numdelete = (ImageView) numKeypadView.findViewById(R.id.button_numdelete);
		button_numdelete.setOnTouchListener(this);
		button_numdivide = (ImageView) numKeypadView.findViewById(R.id.button_numdivide);
		button_numdivide.setOnTouchListener(this);
		button_numstar = (ImageView) numKeypadView.findViewById(R.id.button_numstar);
		button_numstar.setOnTouchListener(this);
		button_numminus = (ImageView) numKeypadView.findViewById(R.id.button_numminus);
		button_numminus.setOnTouchListener(this);
		button_numplus = (ImageView) numKeypadView.findViewById(R.id.button_numplus);
		button_numplus.setOnTouchListener(this);
		button_numequals = (ImageView) numKeypadView.findViewById(R.id.button_numequals);
		button_numequals.setOnTouchListener(this);
		button_numenter = (ImageView) numKeypadView.findViewById(R.id.button_numenter);
		button_numenter.setOnTouchListener(this);
		button_numdot = (ImageView) numKeypadView.findViewById(R.id.button_numdot);
		button_numdot.setOnTouchListener(this);
	}

	/**
	 * Stores the mode and redraws only the twelve keys whose meaning changes. The divide, star,
	 * minus, plus, equals and enter keys keep one image in both modes. initActions must run first,
	 * since this draws on the key fields.
	 */
	public void updateActions(boolean shift) {
		this.shift = shift;
		if (shift) {
			button_num0.setImageResource(R.drawable.num_ins);
			button_num1.setImageResource(R.drawable.num_end);
			button_num2.setImageResource(R.drawable.num_down);
			button_num3.setImageResource(R.drawable.num_pgdn);
			button_num4.setImageResource(R.drawable.num_left);
			button_num5.setImageResource(R.drawable.num_empty);
			button_num6.setImageResource(R.drawable.num_right);
			button_num7.setImageResource(R.drawable.num_home);
			button_num8.setImageResource(R.drawable.num_up);
			button_num9.setImageResource(R.drawable.num_pgup);
			button_numdelete.setImageResource(R.drawable.num_m);
			button_numdot.setImageResource(R.drawable.num_r);
		} else {
			button_num0.setImageResource(R.drawable.num0);
			button_num1.setImageResource(R.drawable.num1);
			button_num2.setImageResource(R.drawable.num2);
			button_num3.setImageResource(R.drawable.num3);
			button_num4.setImageResource(R.drawable.num4);
			button_num5.setImageResource(R.drawable.num5);
			button_num6.setImageResource(R.drawable.num6);
			button_num7.setImageResource(R.drawable.num7);
			button_num8.setImageResource(R.drawable.num8);
			button_num9.setImageResource(R.drawable.num9);
			button_numdelete.setImageResource(R.drawable.numdelete);
			button_numdot.setImageResource(R.drawable.numdot);
		}
	}

	public void hide() {
		numKeypadView.setVisibility(View.GONE);
	}

	public void show() {
		numKeypadView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shift-mode lookup: the digit keys become navigation keys (for example 8 sends UP and 3 sends
	 * PGDN), delete sends BACKSPACE and dot sends DELETE. The middle key gets an empty name. Views
	 * not listed here leave the shared fields as they were, and onTouch then sets them for the
	 * operator keys.
	 */
	private void numpadClickedShift(View v) {
		if (v == button_num0) {
			normalResource = R.drawable.num_ins;
			touchResource = R.drawable.num_ins_selected;
			keyAction = "INSERT";
		}
		if (v == button_num1) {
			normalResource = R.drawable.num_end;
			touchResource = R.drawable.num_end_selected;
			keyAction = "END";
		}
		if (v == button_num2) {
			normalResource = R.drawable.num_down;
			touchResource = R.drawable.num_down_selected;
			keyAction = "DOWN";
		}
		if (v == button_num3) {
			normalResource = R.drawable.num_pgdn;
			touchResource = R.drawable.num_pgdn_selected;
			keyAction = "PGDN";
		}
		if (v == button_num4) {
			normalResource = R.drawable.num_left;
			touchResource = R.drawable.num_left_selected;
			keyAction = "LEFT";
		}
		if (v == button_num5) {
			normalResource = R.drawable.num_empty;
			touchResource = R.drawable.num_empty_selected;
			keyAction = "";
		}
		if (v == button_num6) {
			normalResource = R.drawable.num_right;
			touchResource = R.drawable.num_right_selected;
			keyAction = "RIGHT";
		}
		if (v == button_num7) {
			normalResource = R.drawable.num_home;
			touchResource = R.drawable.num_home_selected;
			keyAction = "HOME";
		}
		if (v == button_num8) {
			normalResource = R.drawable.num_up;
			touchResource = R.drawable.num_up_selected;
			keyAction = "UP";
		}
		if (v == button_num9) {
			normalResource = R.drawable.num_pgup;
			touchResource = R.drawable.num_pgup_selected;
			keyAction = "PGUP";
		}
		if (v == button_numdelete) {
			normalResource = R.drawable.num_m;
			touchResource = R.drawable.num_m_selected;
			keyAction = "BACKSPACE";
		}
		if (v == button_numdot) {
			normalResource = R.drawable.num_r;
			touchResource = R.drawable.num_r_selected;
			keyAction = "DELETE";
		}
	}

	/**
	 * Normal-mode lookup for the same twelve keys: digits send their own character, delete sends
	 * BACKSPACE and dot sends a period. It runs on the press, not on release; onTouch calls it in
	 * place of the shift lookup when shift is off.
	 */
	private void numpadReleasedShift(View v) {
		if (v == button_num0) {
			normalResource = R.drawable.num0;
			touchResource = R.drawable.num0_selected;
			keyAction = "0";
		}
		if (v == button_num1) {
			normalResource = R.drawable.num1;
			touchResource = R.drawable.num1_selected;
			keyAction = "1";
		}
		if (v == button_num2) {
			normalResource = R.drawable.num2;
			touchResource = R.drawable.num2_selected;
			keyAction = "2";
		}
		if (v == button_num3) {
			normalResource = R.drawable.num3;
			touchResource = R.drawable.num3_selected;
			keyAction = "3";
		}
		if (v == button_num4) {
			normalResource = R.drawable.num4;
			touchResource = R.drawable.num4_selected;
			keyAction = "4";
		}
		if (v == button_num5) {
			normalResource = R.drawable.num5;
			touchResource = R.drawable.num5_selected;
			keyAction = "5";
		}
		if (v == button_num6) {
			normalResource = R.drawable.num6;
			touchResource = R.drawable.num6_selected;
			keyAction = "6";
		}
		if (v == button_num7) {
			normalResource = R.drawable.num7;
			touchResource = R.drawable.num7_selected;
			keyAction = "7";
		}
		if (v == button_num8) {
			normalResource = R.drawable.num8;
			touchResource = R.drawable.num8_selected;
			keyAction = "8";
		}
		if (v == button_num9) {
			normalResource = R.drawable.num9;
			touchResource = R.drawable.num9_selected;
			keyAction = "9";
		}
		if (v == button_numdelete) {
			normalResource = R.drawable.numdelete;
			touchResource = R.drawable.numdelete_selected;
			keyAction = "BACKSPACE";
		}
		if (v == button_numdot) {
			normalResource = R.drawable.numdot;
			touchResource = R.drawable.numdot_selected;
			keyAction = ".";
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the first finger down triggers a key. Moves and lifts fall through and are simply
		// consumed by the return below.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (shift) {
				numpadClickedShift(v);
			} else {
				numpadReleasedShift(v);
			}

			// Operator keys are matched after the mode lookup because they send the same names in
			// both modes.
			if (v == button_numdivide) {
				normalResource = R.drawable.numdivide;
				touchResource = R.drawable.numdivide_selected;
				keyAction = "/";
			}
			if (v == button_numstar) {
				normalResource = R.drawable.numstar;
				touchResource = R.drawable.numstar_selected;
				keyAction = "*";
			}
			if (v == button_numminus) {
				normalResource = R.drawable.numminus;
				touchResource = R.drawable.numminus_selected;
				keyAction = "-";
			}
			if (v == button_numplus) {
				normalResource = R.drawable.numplus;
				touchResource = R.drawable.numplus_selected;
				keyAction = "+";
			}
			if (v == button_numequals) {
				normalResource = R.drawable.numequals;
				touchResource = R.drawable.numequals_selected;
				keyAction = "=";
			}
			if (v == button_numenter) {
				normalResource = R.drawable.numenter;
				touchResource = R.drawable.numenter_selected;
				keyAction = "ENTER";
			}

			// change resource current "clicked" resource
			// quickly delay change it back
			final int switchToResource = normalResource;
			// Copy the shared fields into finals so the background task keeps this press's image
			// and key name, even if another press overwrites the fields first.
			final String keyCode = keyAction;

			// Every view given this listener in initActions is an ImageView, so the cast holds for
			// them.
			final ImageView imageView = (ImageView) v;

			// Shows the highlighted image straight away, on the thread delivering the touch.
			imageView.setImageResource(touchResource);
			Container.instance().getThreadPoolExecutor().execute(new Runnable() {
				@Override
				public void run() {
					// The key event goes out from the pool thread, before the pause, so the touch
					// thread does not wait on it.
					Container.instance().getKeyboardController().sendKeyEvent(keyCode);

					try {
						// Keeps the highlighted image visible for 150 ms. An interrupt just cuts
						// the pause short, and the restore still happens.
						Thread.sleep(150);
					} catch (InterruptedException e) {

					}

					// Android views may only be changed on the thread that owns them, so the
					// restore is posted through the master handler instead of being run on the
					// pool thread.
					Container.instance().getMasterHandler().post(new Runnable() {
						@Override
						public void run() {
							imageView.setImageResource(switchToResource);
						}
					});
				}
			});
		}
		// Returning true claims every touch event for these keys, including the ignored ones, so
		// later events of the same gesture keep arriving here.
		return true;
	}

	public LinearLayout getNumKeypadView() {
		return numKeypadView;
	}

	/**
	 * Must be called before initActions, show or hide.
	 */
	public void setNumKeypadView(LinearLayout numKeypadView) {
		this.numKeypadView = numKeypadView;
	}

}
