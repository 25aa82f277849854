/*
 * Drives an on-screen bar of twelve browser buttons. A press sends the matching browser command
 * name as a program key message, highlights the button, and restores its normal image 150 ms
 * later. setView must supply the layout before initActions, show or hide. initActions must run
 * before presses can be told apart, since onTouch matches the touched view against the fields it
 * fills. The search and location buttons also open the web keyboard and focus the key buffer text
 * view.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

public class WebViewController implements View.OnTouchListener {

	/**
	 * Layout holding the buttons. It is null until setView runs, and show, hide and initActions
	 * all depend on it.
	 */
	private LinearLayout myView;

	private ImageView web_back;
	private ImageView web_forward;
	private ImageView web_refresh;
	private ImageView web_stop;
	private ImageView web_home;
	private ImageView web_star;
	private ImageView web_open;
	private ImageView web_newtab;
	private ImageView web_newwindow;
	private ImageView web_plus;
	private ImageView web_minus;
	private ImageView web_search;

	public void setView(LinearLayout myView) {
		this.myView = myView;
	}

	public void show() {
		myView.setVisibility(View.VISIBLE);
	}

	public void hide() {
		myView.setVisibility(View.GONE);
	}

	/**
	 * Looks up each button and registers this object as its touch listener. The order of the
	 * lookups has no effect.
	 */
	public void initActions() {
		web_back = (ImageView) myView.findViewById(R.id.web_back);
		web_back.setOnTouchListener(this);
		web_home = (ImageView) myView.findViewById(R.id.web_home);
		web_home.setOnTouchListener(this);
		web_search = (ImageView) myView.findViewById(R.id.web_search);
		web_search.setOnTouchListener(this);
		web_forward = (ImageView) myView.findViewById(R.id.web_forward);
		web_forward.setOnTouchListener(this);
		web_refresh = (ImageView) myView.findViewById(R.id.web_refresh);
		web_refresh.setOnTouchListener(this);
		web_stop = (ImageView) myView.findViewById(R.id.web_stop);
		web_stop.setOnTouchListener(this);
		web_star = (ImageView) myView.findViewById(R.id.web_star);
		web_star.setOnTouchListener(this);
		web_minus = (ImageView) myView.findViewById(R.id.web_minus);
		web_minus.setOnTouchListener(this);
		web_plus = (ImageView) myView.findViewById(R.id.web_plus);
		web_plus.setOnTouchListener(this);
		web_open = (ImageView) myView.findViewById(R.id.web_open);
		web_open.setOnTouchListener(this);
		web_newtab = (ImageView) myView.findViewById(R.id.web_newtab);
		web_newtab.setOnTouchListener(this);
		web_newwindow = (ImageView) myView.findViewById(R.id.web_newwindow);
		web_newwindow.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the first finger down acts. Other actions are consumed by the return at the end
		// without effect.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// These are locals rather than fields, so each press starts from these defaults and
			// nothing carries over from the previous one.
			int normalResource = -1;
			int touchResource = -1;
			String command = "";

			if (v == web_back) {
				normalResource = R.drawable.web_back;
				touchResource = R.drawable.web_back_selected;
				command = "BROWSERBACK";
			}
			if (v == web_home) {
				normalResource = R.drawable.web_home;
				touchResource = R.drawable.web_home_selected;
				command = "BROWSERHOME";
			}
			if (v == web_search) {
				normalResource = R.drawable.web_search;
				touchResource = R.drawable.web_search_selected;
				command = "BROWSERSEARCH";

				// Besides sending its command, the search button brings up the web keyboard and
				// moves focus to the key buffer text view of the main mouse view. The location
				// button below does the same.
				Container.instance().getAlphabeticKeyboardControllerWeb()
						.showWebKeyboard();
				Container.instance().getViewContainer().getMainMouseView()
						.getKeyBufferTextView().requestFocus();
			}
			if (v == web_forward) {
				normalResource = R.drawable.web_forward;
				touchResource = R.drawable.web_forward_selected;
				command = "BROWSERNEXT";
			}
			if (v == web_refresh) {
				normalResource = R.drawable.web_refresh;
				touchResource = R.drawable.web_refresh_selected;
				command = "BROWSERRELOAD";
			}
			if (v == web_stop) {
				normalResource = R.drawable.web_stop;
				touchResource = R.drawable.web_stop_selected;
				command = "BROWSERSTOP";
			}
			if (v == web_star) {
				normalResource = R.drawable.web_star;
				touchResource = R.drawable.web_star_selected;
				command = "BROWSERBOOKMARKS";
			}
			if (v == web_minus) {
				normalResource = R.drawable.web_minus;
				touchResource = R.drawable.web_minus_selected;
				command = "BROWSERMINUS";
			}
			if (v == web_plus) {
				normalResource = R.drawable.web_plus;
				touchResource = R.drawable.web_plus_selected;
				command = "BROWSERPLUS";
			}
			if (v == web_open) {
				normalResource = R.drawable.web_open;
				touchResource = R.drawable.web_open_selected;
				command = "BROWSERLOCATION";

				Container.instance().getAlphabeticKeyboardControllerWeb()
						.showWebKeyboard();
				Container.instance().getViewContainer().getMainMouseView()
						.getKeyBufferTextView().requestFocus();
			}
			if (v == web_newtab) {
				normalResource = R.drawable.web_newtab;
				touchResource = R.drawable.web_newtab_selected;
				command = "BROWSERNEWTAB";
			}
			if (v == web_newwindow) {
				normalResource = R.drawable.web_newwindow;
				touchResource = R.drawable.web_newwindow_selected;
				command = "BROWSERNEWWINDOW";
			}

			// change resource current "clicked" resource
			// quickly delay change it back
			Container
					.instance()
					.getCommService()
					.sendData(MessageFactory.createProgramKeyMessage(command));
			// The command has already been sent on the touch thread above; only the image restore
			// is deferred.
			final int switchToResource = normalResource;

			// Every view given this listener in initActions is an ImageView, so the cast holds for
			// them.
			final ImageView imageView = (ImageView) v;

			imageView.setImageResource(touchResource);
			// A pool thread waits 150 ms, ignoring interrupts, then posts the restore through the
			// master handler, because Android views may only be changed from the thread that owns
			// them.
			Container.instance().getThreadPoolExecutor()
					.execute(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(150);
							} catch (InterruptedException e) {
							}

							Container.instance().getMasterHandler()
									.post(new Runnable() {
										@Override
										public void run() {
											imageView
													.setImageResource(switchToResource);
										}
									});
						}
					});
		}
		// Returning true claims the whole gesture, so later events for the button keep arriving
		// here.
		return true;
	}
}
