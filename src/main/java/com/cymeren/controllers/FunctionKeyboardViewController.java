/*
 * Presents a panel of function, navigation and hotkey buttons and forwards each press to the
 * remote side as a message. setView supplies the layout that show, hide and initActions all act
 * on, so it must be called first. initActions then looks up every button by id and registers this
 * object as each one's action listener, and setHotkeyLabels needs those lookups done. When onTouch
 * receives one of the buttons, it pops up a short label over the main mouse view. It then sends
 * either a hotkey message numbered 1 to 4 or a key message with a key name through the shared
 * communication service.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.widget.ActionButton;
import com.cymeren.widget.ActionTextButton;
import com.cymeren.widget.popup.MessageAction;

public class FunctionKeyboardViewController implements View.OnTouchListener {

    /**
     * Layout holding every button; it is null until setView is called.
     */
    private LinearLayout myView;

    /**
     * Filled by initActions. onTouch matches an incoming view against these by reference, so each
     * must point to the exact button object from the layout.
     */
    ActionButton f_escape, f_1, f_2, f_3, f_4, f_5, f_6, f_7, f_8, f_9, f_10, f_11, f_12, f_del, f_enter, f_home, f_left, f_up, f_down, f_right,
        f_pagedown, f_pageup;
    /**
     * Hotkey buttons whose current text is both shown in the popup and replaced through
     * setHotkeyLabels.
     */
    ActionTextButton f_hotkey1, f_hotkey2, f_hotkey3, f_hotkey4;

    public void setView(LinearLayout view) {
        this.myView = view;
    }

    public void show() {
        myView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE rather than INVISIBLE, so the panel takes no space in the layout while hidden.
        myView.setVisibility(View.GONE);
    }

    /**
     * Each cast must match the widget type declared for that id in the layout, or a
     * ClassCastException is thrown. A missing id makes findViewById return null, and the following
     * setActionListener call then throws.
     */
    public void initActions() {
        f_hotkey1 = (ActionTextButton) myView.findViewById(R.id.f_hotkey1);
        f_hotkey1.setActionListener(this);

        f_hotkey2 = (ActionTextButton) myView.findViewById(R.id.f_hotkey2);
        f_hotkey2.setActionListener(this);

        f_hotkey3 = (ActionTextButton) myView.findViewById(R.id.f_hotkey3);
        f_hotkey3.setActionListener(this);

        f_hotkey4 = (ActionTextButton) myView.findViewById(R.id.f_hotkey4);
        f_hotkey4.setActionListener(this);

        f_escape = (ActionButton) myView.findViewById(R.id.f_escape);
        f_escape.setActionListener(this);

        f_1 = (ActionButton) myView.findViewById(R.id.f_1);
        f_1.setActionListener(this);

        f_2 = (ActionButton) myView.findViewById(R.id.f_2);
        f_2.setActionListener(this);

        f_3 = (ActionButton) myView.findViewById(R.id.f_3);
        f_3.setActionListener(this);

        f_4 = (ActionButton) myView.findViewById(R.id.f_4);
        f_4.setActionListener(this);

        f_5 = (ActionButton) myView.findViewById(R.id.f_5);
        f_5.setActionListener(this);

        f_6 = (ActionButton) myView.findViewById(R.id.f_6);
        f_6.setActionListener(this);

        f_7 = (ActionButton) myView.findViewById(R.id.f_7);
        f_7.setActionListener(this);

        f_8 = (ActionButton) myView.findViewById(R.id.f_8);
        f_8.setActionListener(this);

        f_9 = (ActionButton) myView.findViewById(R.id.f_9);
        f_9.setActionListener(this);

        f_10 = (ActionButton) myView.findViewById(R.id.f_10);
        f_10.setActionListener(this);

        f_11 = (ActionButton) myView.findViewById(R.id.f_11);
        f_11.setActionListener(this);

        f_12 = (ActionButton) myView.findViewById(R.id.f_12);
        f_12.setActionListener(this);

        f_del = (ActionButton) myView.findViewById(R.id.f_del);
        f_del.setActionListener(this);

        f_home = (ActionButton) myView.findViewById(R.id.f_home);
        f_home.setActionListener(this);

        f_enter = (ActionButton) myView.findViewById(R.id.f_enter);
        f_enter.setActionListener(this);

        f_left = (ActionButton) myView.findViewById(R.id.f_left);
        f_left.setActionListener(this);

        f_up = (ActionButton) myView.findViewById(R.id.f_up);
        f_up.setActionListener(this);

        f_down = (ActionButton) myView.findViewById(R.id.f_down);
        f_down.setActionListener(this);

        f_right = (ActionButton) myView.findViewById(R.id.f_right);
        f_right.setActionListener(this);

        f_pageup = (ActionButton) myView.findViewById(R.id.f_pageup);
        f_pageup.setActionListener(this);

        f_pagedown = (ActionButton) myView.findViewById(R.id.f_pagedown);
        f_pagedown.setActionListener(this);
    }

    /**
     * Compares v by identity with each button in separate if statements; a view matching none of
     * them sends nothing. The event's action is never read, so every call for a matching button
     * sends one message. Returns true for every view.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v == f_hotkey1) {
            // The popup shows the button's current text, which is whatever setHotkeyLabels last
            // set, while the message carries only the hotkey number.
            showOnScreen(f_hotkey1.getText().toString());
            Container.instance().getCommService().sendData(MessageFactory.createHotkeyMessage(1));
        }
        if (v == f_hotkey2) {
            showOnScreen(f_hotkey2.getText().toString());
            Container.instance().getCommService().sendData(MessageFactory.createHotkeyMessage(2));
        }
        if (v == f_hotkey3) {
            showOnScreen(f_hotkey3.getText().toString());
            Container.instance().getCommService().sendData(MessageFactory.createHotkeyMessage(3));
        }
        if (v == f_hotkey4) {
            showOnScreen(f_hotkey4.getText().toString());
            Container.instance().getCommService().sendData(MessageFactory.createHotkeyMessage(4));
        }
        if (v == f_escape) {
            showOnScreen("Esc");
            // The popup label and the key name sent differ: "Esc" is displayed but "ESCAPE" is
            // sent, and likewise Del/DELETE, Pgup/PGUP and Pgdown/PGDN. Every key message uses
            // "-1" as its first argument.
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "ESCAPE"));
        }
        if (v == f_1) {
            showOnScreen("F1");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F1"));
        }
        if (v == f_2) {
            showOnScreen("F2");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F2"));
        }
        if (v == f_3) {
            showOnScreen("F3");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F3"));
        }
        if (v == f_4) {
            showOnScreen("F4");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F4"));
        }
        if (v == f_5) {
            showOnScreen("F5");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F5"));
        }
        if (v == f_6) {
            showOnScreen("F6");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F6"));
        }
        if (v == f_7) {
            showOnScreen("F7");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F7"));
        }
        if (v == f_8) {
            showOnScreen("F8");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F8"));
        }
        if (v == f_9) {
            showOnScreen("F9");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F9"));
        }
        if (v == f_10) {
            showOnScreen("F10");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F10"));
        }
        if (v == f_11) {
            showOnScreen("F11");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F11"));
        }
        if (v == f_12) {
            showOnScreen("F12");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "F12"));
        }
        if (v == f_del) {
            showOnScreen("Del");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "DELETE"));
        }
        if (v == f_home) {
            showOnScreen("Home");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "HOME"));
        }
        if (v == f_enter) {
            showOnScreen("Enter");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "ENTER"));
        }
        if (v == f_left) {
            showOnScreen("Left");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "LEFT"));
        }
        if (v == f_up) {
            showOnScreen("Up");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "UP"));
        }
        if (v == f_down) {
            showOnScreen("Down");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "DOWN"));
        }
        if (v == f_right) {
            showOnScreen("Right");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "RIGHT"));
        }
        if (v == f_pageup) {
            showOnScreen("Pgup");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "PGUP"));
        }
        if (v == f_pagedown) {
            showOnScreen("Pgdown");
            Container.instance().getCommService().sendData(MessageFactory.createKeyMessage("-1", "PGDN"));
        }

        return true;
    }

    /**
     * Shows the message as a popup on the content view of the main mouse view, reached through the
     * Container singleton.
     */
    private void showOnScreen(String message) {
        MessageAction.showMessageAction(Container.instance().getViewContainer().getMainMouseView().getContentView(), message);
    }

    /**
     * Requires initActions to have run, since the hotkey fields are null before it. The labels set
     * here are what onTouch later shows for these buttons.
     */
    public void setHotkeyLabels(String s1, String s2, String s3, String s4) {
        f_hotkey1.setText(s1);
        f_hotkey2.setText(s2);
        f_hotkey3.setText(s3);
        f_hotkey4.setText(s4);

    }
}
