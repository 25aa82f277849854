/*
 * Turns touches on a media-remote panel into remote commands. initActions looks up each button in
 * the layout set by setView and registers this controller with it; onTouch then matches the
 * touched view by identity and sends a protocol message through the shared communication service,
 * or a digit through the keyboard controller. Back and forward taps go through a timed detector
 * that tells a single tap from repeated taps. Labels for the eight custom command buttons arrive
 * through onCustomKeysReceived and are applied on the master handler. setView must run first, and
 * initActions must run before labels arrive, because both fill fields the other methods
 * dereference.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.network.CommunicationService;
import com.cymeren.protocol.messages.incoming.CustomMediaKeys;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.widget.ActionButton;
import com.cymeren.widget.ActionTextButton;

import java.util.ArrayList;
import java.util.List;

public class MediaViewController implements View.OnTouchListener, CustomMediaKeyListener
{

	private LinearLayout myView;
	/**
	 * One window used twice: it is how long a detector waits before deciding, and how long
	 * backspace is ignored after the number pad opens.
	 */
	private static final long DOUBLE_TAP_DETECTOR_SLEEPTIME = 500;// in ms
	/**
	 * Counts extra back taps that arrive while a back detector is still waiting. It is read and
	 * reset only under the lock on the class object.
	 */
	int backTapcount = 0;
	int forwardTapCount = 0;
	/**
	 * Non-null while a back detector is scheduled. The detector sets it back to null when it
	 * finishes, so the next tap starts a new one.
	 */
	DoubleTapDetector backDetector = null;
	DoubleTapDetector forwardDetector = null;

	/**
	 * Every other public method dereferences myView, so this must be called before them.
	 */
	public void setView(LinearLayout mediaView)
	{
		this.myView = mediaView;
	}

	public void show()
	{
		myView.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		myView.setVisibility(View.GONE);
	}
	private LinearLayout numbersView;
	private ActionButton media_back;
	private ActionButton media_forward;
	private ActionButton media_plus;
	private ActionButton media_playpause;
	private ActionButton media_minus;
	private ActionTextButton media_command_1;
	private ActionTextButton media_command_2;
	private ActionTextButton media_command_3;
	private ActionTextButton media_command_4;
	private ActionTextButton media_command_5;
	private ActionTextButton media_command_6;
	private ActionTextButton media_command_7;
	private ActionTextButton media_command_8;
	private ActionButton media_mute;
	private ActionButton media_vol_down;
	private ActionButton media_vol_up;
	private ActionButton media_menu;
	private ActionButton media_hash;
	private ActionButton media_eject;
	private ActionButton numkey_1;
	private ActionButton numkey_2;
	private ActionButton numkey_3;
	private ActionButton numkey_4;
	private ActionButton numkey_5;
	private ActionButton numkey_6;
	private ActionButton numkey_7;
	private ActionButton numkey_8;
	private ActionButton numkey_9;
	private ActionButton numkey_0;
	private ActionButton numkey_backspace;
	/**
	 * Time in milliseconds at which the hash button last opened the number pad. Backspace compares
	 * against it.
	 */
	private long showKeyboardTime;

	private void showNumberKeyboard()
	{
		numbersView.setVisibility(View.VISIBLE);
	}

	private void hideNumberKeyboard()
	{
		numbersView.setVisibility(View.GONE);
	}

	/**
	 * The number pad starts hidden. Each cast throws ClassCastException if the layout holds a
	 * different view type under that id.
	 */
	public void initActions()
	{
		numbersView = (LinearLayout) myView.findViewById(R.id.media_view_numbers);
		hideNumberKeyboard();

		numkey_1 = (ActionButton) numbersView.findViewById(R.id.numkey_1);
		numkey_1.setActionListener(this);

		numkey_2 = (ActionButton) numbersView.findViewById(R.id.numkey_2);
		numkey_2.setActionListener(this);

		numkey_3 = (ActionButton) numbersView.findViewById(R.id.numkey_3);
		numkey_3.setActionListener(this);

		numkey_4 = (ActionButton) numbersView.findViewById(R.id.numkey_4);
		numkey_4.setActionListener(this);

		numkey_5 = (ActionButton) numbersView.findViewById(R.id.numkey_5);
		numkey_5.setActionListener(this);

		numkey_6 = (ActionButton) numbersView.findViewById(R.id.numkey_6);
		numkey_6.setActionListener(this);

		numkey_7 = (ActionButton) numbersView.findViewById(R.id.numkey_7);
		numkey_7.setActionListener(this);

		numkey_8 = (ActionButton) numbersView.findViewById(R.id.numkey_8);
		numkey_8.setActionListener(this);

		numkey_9 = (ActionButton) numbersView.findViewById(R.id.numkey_9);
		numkey_9.setActionListener(this);

		numkey_0 = (ActionButton) numbersView.findViewById(R.id.numkey_0);
		numkey_0.setActionListener(this);

		numkey_backspace = (ActionButton) numbersView.findViewById(R.id.numkey_backspace);
		numkey_backspace.setActionListener(this);

		media_command_1 = (ActionTextButton) myView.findViewById(R.id.media_command_1);
		media_command_1.setActionListener(this);

		media_command_2 = (ActionTextButton) myView.findViewById(R.id.media_command_2);
		media_command_2.setActionListener(this);

		media_command_3 = (ActionTextButton) myView.findViewById(R.id.media_command_3);
		media_command_3.setActionListener(this);

		media_command_4 = (ActionTextButton) myView.findViewById(R.id.media_command_4);
		media_command_4.setActionListener(this);

		media_command_5 = (ActionTextButton) myView.findViewById(R.id.media_command_5);
		media_command_5.setActionListener(this);

		media_command_6 = (ActionTextButton) myView.findViewById(R.id.media_command_6);
		media_command_6.setActionListener(this);

		media_command_7 = (ActionTextButton) myView.findViewById(R.id.media_command_7);
		media_command_7.setActionListener(this);

		media_command_8 = (ActionTextButton) myView.findViewById(R.id.media_command_8);
		media_command_8.setActionListener(this);

		// The order here is the mapping used by onCustomKeysReceived: label index i goes to
		// media_command_(i+1).
		customKeysList.add(media_command_1);
		customKeysList.add(media_command_2);
		customKeysList.add(media_command_3);
		customKeysList.add(media_command_4);
		customKeysList.add(media_command_5);
		customKeysList.add(media_command_6);
		customKeysList.add(media_command_7);
		customKeysList.add(media_command_8);

		media_back = (ActionButton) myView.findViewById(R.id.media_back);
		media_back.setActionListener(this);

		media_forward = (ActionButton) myView.findViewById(R.id.media_forward);
		media_forward.setActionListener(this);

		media_plus = (ActionButton) myView.findViewById(R.id.media_plus);
		media_plus.setActionListener(this);

		media_playpause = (ActionButton) myView.findViewById(R.id.media_playpause);
		media_playpause.setActionListener(this);

		media_minus = (ActionButton) myView.findViewById(R.id.media_minus);
		media_minus.setActionListener(this);

		media_mute = (ActionButton) myView.findViewById(R.id.media_mute);
		media_mute.setActionListener(this);

		media_vol_down = (ActionButton) myView.findViewById(R.id.media_vol_down);
		media_vol_down.setActionListener(this);

		media_vol_up = (ActionButton) myView.findViewById(R.id.media_vol_up);
		media_vol_up.setActionListener(this);

		media_menu = (ActionButton) myView.findViewById(R.id.media_menu);
		media_menu.setActionListener(this);

		media_hash = (ActionButton) myView.findViewById(R.id.media_hash);
		media_hash.setActionListener(this);

		media_eject = (ActionButton) myView.findViewById(R.id.media_eject);
		media_eject.setActionListener(this);

	}

	/**
	 * The event's action is not examined, so every event delivered for a view runs its branch. The
	 * checks are independent ifs, but a view matches at most one stored button.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{

		// Fetched once per call and used only by the branches that send protocol messages.
		CommunicationService comm = Container.instance().getCommService();

		if (v == media_command_1)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY1"));
		}

		if (v == media_command_2)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY2"));
		}

		if (v == media_command_3)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY3"));
		}

		if (v == media_command_4)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY4"));
		}

		if (v == media_command_5)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY5"));
		}

		if (v == media_command_6)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY6"));
		}

		if (v == media_command_7)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY7"));
		}

		if (v == media_command_8)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIACUSTOMKEY8"));
		}

		if (v == media_back)
		{
			// The class lock is shared with DoubleTapDetector.run. Example: a tap at t=0 schedules
			// a detector; a tap at t=200 raises backTapcount to 1; at t=500 the detector sends
			// TRACKREWIND. With no second tap it sends TRACKPREV.
			synchronized (MediaViewController.class)
			{
				if (backDetector == null)
				{
					backDetector = new DoubleTapDetector();
					backDetector.forward = false;
					Container.instance().getThreadPoolExecutor().execute(backDetector);
				}
				else
				{
					backTapcount++;
				}
			}
		}

		if (v == media_forward)
		{
			// Mirrors the back logic with its own detector and counter. A second tap within the
			// window yields TRACKFORWARD; a single tap yields TRACKNEXT.
			synchronized (MediaViewController.class)
			{
				if (forwardDetector == null)
				{
					forwardDetector = new DoubleTapDetector();
					forwardDetector.forward = true;
					Container.instance().getThreadPoolExecutor().execute(forwardDetector);
				}
				else
				{
					forwardTapCount++;
				}
			}
		}

		if (v == media_plus)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIAPLUS"));
		}

		if (v == media_playpause)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("PLAYPAUSE"));
		}

		if (v == media_minus)
		{
			comm.sendData(MessageFactory.createProgramKeyMessage("MEDIAMINUS"));
		}

		if (v == media_mute)
		{
			comm.sendData(MessageFactory.createCommonMediaKeyMessage("-1", "VOLMUTE"));
		}

		if (v == media_vol_down)
		{
			comm.sendData(MessageFactory.createCommonMediaKeyMessage("-1", "VOLDOWN"));
		}

		if (v == media_vol_up)
		{
			comm.sendData(MessageFactory.createCommonMediaKeyMessage("-1", "VOLUP"));
		}

		if (v == media_menu)
		{
		}

		// Opens the number pad and stamps the time, which starts the backspace guard.
		if (v == media_hash)
		{
			showNumberKeyboard();
			showKeyboardTime = System.currentTimeMillis();
		}

		if (v == media_eject)
		{
			comm.sendData(MessageFactory.createCommonMediaKeyMessage("-1", "EJECT"));
		}

		// Digits go through the keyboard controller, not through the communication service.
		if (v == numkey_1)
		{
			Container.instance().getKeyboardController().sendKeyEvent("1");
		}

		if (v == numkey_2)
		{
			Container.instance().getKeyboardController().sendKeyEvent("2");
		}

		if (v == numkey_3)
		{
			Container.instance().getKeyboardController().sendKeyEvent("3");
		}

		if (v == numkey_4)
		{
			Container.instance().getKeyboardController().sendKeyEvent("4");
		}

		if (v == numkey_5)
		{
			Container.instance().getKeyboardController().sendKeyEvent("5");
		}

		if (v == numkey_6)
		{
			Container.instance().getKeyboardController().sendKeyEvent("6");
		}

		if (v == numkey_7)
		{
			Container.instance().getKeyboardController().sendKeyEvent("7");
		}

		if (v == numkey_8)
		{
			Container.instance().getKeyboardController().sendKeyEvent("8");
		}

		if (v == numkey_9)
		{
			Container.instance().getKeyboardController().sendKeyEvent("9");
		}

		if (v == numkey_0)
		{
			Container.instance().getKeyboardController().sendKeyEvent("0");
		}

		// Backspace only closes the pad and sends nothing. Example: pad shown at t=1000; backspace
		// at t=1300 gives 300, not above 500, so the pad stays; at t=1600 it gives 600 and the pad
		// closes.
		if (v == numkey_backspace)
		{
			if (System.currentTimeMillis() - showKeyboardTime > DOUBLE_TAP_DETECTOR_SLEEPTIME)
			{
				hideNumberKeyboard();
			}
		}
		// The touch is always reported as consumed, whatever view it came from.
		return true;
	}

	/**
	 * Filled by initActions with the eight custom command buttons in order; it is empty before
	 * that.
	 */
	private List<ActionTextButton> customKeysList = new ArrayList<ActionTextButton>();

	/**
	 * setText is posted to the master handler instead of running on the caller's thread. The loop
	 * is bounded by the label count: fewer than eight labels leave the remaining buttons
	 * unchanged, and more than the list holds makes get throw IndexOutOfBoundsException.
	 */
	@Override
	public void onCustomKeysReceived(final CustomMediaKeys keys)
	{
		Container.instance().getMasterHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				for (int i = 0; i < keys.customKeyLabels.size(); i++)
				{
					customKeysList.get(i).setText(keys.customKeyLabels.get(i));
				}
			}
		});
	}

	/**
	 * One instance runs per tap window on the container's thread pool. It decides after sleeping,
	 * using counters that onTouch keeps raising in the meantime.
	 */
	class DoubleTapDetector implements Runnable
	{
		/**
		 * Selects which counter and which detector field this run reads and clears.
		 */
		boolean forward = false;

		@Override
		public void run()
		{
			try
			{
				// If interrupted, the exception is only printed and the decision below still runs,
				// just earlier than the full window.
				Thread.sleep(DOUBLE_TAP_DETECTOR_SLEEPTIME);
			}
			catch (InterruptedException e)
			{
				if (e.getMessage() != null)
				{
					System.out.println(e.getMessage());
				}
				e.printStackTrace();
			}
			// Holding the same lock as onTouch makes reading and resetting the counter atomic with
			// respect to new taps. A tap that arrives after this block starts a fresh detector.
			synchronized (MediaViewController.class)
			{

				if (!forward)
				{
					// One or more extra taps during the window count as a repeat, so a triple tap
					// also sends TRACKREWIND.
					if (backTapcount >= 1)
					{
						// rewind
						Container.instance().getCommService()
								.sendData(MessageFactory.createProgramKeyMessage("TRACKREWIND"));
					}
					else
					{
						// track prev
						Container.instance().getCommService()
								.sendData(MessageFactory.createProgramKeyMessage("TRACKPREV"));
					}
					// Clearing both counter and field lets the next back tap start a new window
					// from zero.
					backTapcount = 0;
					backDetector = null;
				}

				else
				{
					// Same rule for the forward side: any extra tap in the window selects
					// TRACKFORWARD.
					if (forwardTapCount >= 1)
					{
						// fastforward
						Container.instance().getCommService()
								.sendData(MessageFactory.createProgramKeyMessage("TRACKFORWARD"));
					}
					else
					{
						// track next
						Container.instance().getCommService()
								.sendData(MessageFactory.createProgramKeyMessage("TRACKNEXT"));
					}
					// Resets forward state so the next forward tap schedules a new detector.
					forwardTapCount = 0;
					forwardDetector = null;
				}
			}
		}
	}
}
