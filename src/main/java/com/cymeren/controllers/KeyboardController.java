/*
 * Turns Android key events into key messages and sends them through a communication service, and
 * keeps four modifier toggles with a derived text form. setCommService must be called before any
 * key is sent, because sendKeyEvent uses the stored service directly. Each toggle method flips one
 * flag and rebuilds modifiersString, which getModifiers returns. onOptionsChanged posts work to
 * the master handler that reads the key buffer option and applies it to the key buffer view.
 */
package com.cymeren.controllers;

import android.view.KeyEvent;

import com.cymeren.Container;
import com.cymeren.listeners.OptionsStatusListener;
import com.cymeren.network.CommunicationService;
import com.cymeren.protocol.messages.outgoing.MessageFactory;

import java.util.ArrayList;
import java.util.List;

public class KeyboardController implements OptionsStatusListener {

    public static final String BACKSPACE = "BACKSPACE";
    public static final String ENTER = "ENTER";

    /**
     * Each flag starts off, flips on every matching toggle call, and stays as it is until toggled
     * again.
     */
    private boolean control = false, windows = false, alt = false, shift = false;

    private CommunicationService commService;
    private String modifiersString;
    private boolean keyBufferMode = false;

    /**
     * Backspace is dropped when the key buffer view reports doNotSendBackspace; every other code
     * is sent unchanged with "-1" as the first argument.
     */
    public void sendKeyEvent(String code) {
        System.out.println("sendKeyEvent: " + code);

        if (code.equals(BACKSPACE)) {
            if (!Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().doNotSendBackspace()) {
                commService.sendData(MessageFactory.createKeyMessage("-1", code));
            }
        } else {
            commService.sendData(MessageFactory.createKeyMessage("-1", code));
        }
    }

    /**
     * The keyCode parameter is not used; the key is taken from event.getKeyCode and
     * event.getUnicodeChar.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {

        String key;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            key = BACKSPACE;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            key = ENTER;
        } else {
            // Keys with no character make getUnicodeChar return 0, so the key is a one-character
            // string holding U+0000, which is not sent.
            key = "" + (char) (event.getUnicodeChar());
        }

        // The menu key is never sent, nor a key with no character.
        if (event.getKeyCode() != KeyEvent.KEYCODE_MENU && !key.equals("" + (char) 0)) {
            // Before Enter is sent, the web keyboard is hidden if it is showing.
            if (key.equals(ENTER) && Container.instance().getAlphabeticKeyboardControllerWeb().isWebKeyboardShowing()) {
                Container.instance().getAlphabeticKeyboardControllerWeb().hide();
            }
            sendKeyEvent(key);
        }
    }

    /**
     * Joins the set flags with "+" in the fixed order CTRL, ALT, OPT, SHIFT, regardless of toggle
     * order. For example, control and shift on gives "CTRL+SHIFT", and none on gives "".
     */
    private void generateModifiersString() {
        List<String> modifiers = new ArrayList<String>();
        StringBuffer modifiersBuf = new StringBuffer();

        if (control) {
            modifiers.add("CTRL");
        }

        if (alt) {
            modifiers.add("ALT");
        }

        // The windows flag is written as "OPT".
        if (windows) {
            modifiers.add("OPT");
        }

        if (shift) {
            modifiers.add("SHIFT");
        }

        for (int i = 0; i < modifiers.size(); i++) {
            modifiersBuf.append(modifiers.get(i));
            if (i != modifiers.size() - 1) {
                modifiersBuf.append("+");
            }
        }

        modifiersString = modifiersBuf.toString();
        System.out.println("Modifiers: " + modifiersString);
    }
    
    /**
     * Returns "" until the first toggle, since modifiersString is only assigned in
     * generateModifiersString.
     */
    public String getModifiers() {        
        return modifiersString == null ? "" : this.modifiersString;
    }

    public void shiftClicked() {
        shift = !shift;
        generateModifiersString();
    }

    public void controlClicked() {
        control = !control;
        generateModifiersString();
    }

    public void windowsClicked() {
        windows = !windows;
        generateModifiersString();
    }

    public void altClicked() {
        alt = !alt;
        generateModifiersString();
    }

    public boolean isShiftClicked() {
        return shift;
    }

    public boolean isControlClicked() {
        return control;
    }

    public boolean isWindowsClicked() {
        return windows;
    }

    public boolean isAltClicked() {
        return alt;
    }

    public CommunicationService getCommService() {
        return commService;
    }

    public void setCommService(CommunicationService commService) {
        this.commService = commService;
    }

    /**
     * The work is posted to the master handler rather than done on the calling thread. It reads
     * checkbox_key_buffer, defaulting to false, and passes the value to the key buffer view.
     */
    @Override
    public void onOptionsChanged() {
        Container.instance().getMasterHandler().post(new Runnable() {

            @Override
            public void run() {
                keyBufferMode = Container.instance().getOptions().getBoolean("checkbox_key_buffer", false);
                Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().setKeyBufferMode(keyBufferMode);

                // Clearing and then requesting focus makes the key buffer view take focus again
                // after its mode changes.
                Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().clearFocus();
                Container.instance().getViewContainer().getMainMouseView().getKeyBufferTextView().requestFocus();
            }
        });

    }
}
