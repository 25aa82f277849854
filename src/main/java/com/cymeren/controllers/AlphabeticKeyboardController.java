/*
 * Drives an on-screen 26-key keyboard whose letter keys switch between lowercase, uppercase and
 * symbol labels, sending each key press to the keyboard controller as text. setView must come
 * first; initActions then looks up each key in that layout, registers this class as its listener
 * and shows lowercase. onTouch reads a pressed letter key's current label, so what is sent follows
 * the active layout; shift and the symbols key only change labels and send nothing. shiftSticking
 * holds the shift state and showSymbols whether symbols show, and both are read whenever labels
 * are reloaded.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.widget.ActionTextButton;

public class AlphabeticKeyboardController implements View.OnTouchListener {


    /**
     * Layout codes passed to loadABC.
     */
    private final int UPPERCASE = 1;
    private final int LOWERCASE = 2;
    private final int SYMBOLS = 3;

    /**
     * Each label array holds 26 entries in the same order as abc: indices 0-9 are the top row Q to
     * P, 10-18 A to L and 19-25 Z to M, so loadABC copies index for index.
     */
    private String[] AlphabeticUpperCase = {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P",
        "A", "S", "D", "F", "G", "H", "J", "K", "L",
        "Z", "X", "C", "V", "B", "N", "M"};

    private String[] AlphabeticLowerCase = {"q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
        "a", "s", "d", "f", "g", "h", "j", "k", "l",
        "z", "x", "c", "v", "b", "n", "m"};

    /**
     * Also 26 entries; symbol i replaces the letter on key i.
     */
    private String[] AlphabeticSymbols = {"[", "]", "{", "}", "#", "%", "^", "*", "+", "-", "=", "\\", "/", ":",
        ";", "(", ")", "$", "&", "@", "\"", "|", "_", "?", "!", "'"};

    /**
     * Key buttons indexed like the label arrays; filled by initActions.
     */
    private ActionTextButton[] abc = new ActionTextButton[26];
    private ActionTextButton shift;
    private ActionTextButton backspace;
    private ActionTextButton otherkey;
    private ActionTextButton space;
    private ActionTextButton comma;
    private ActionTextButton dot;
    private ActionTextButton enter;
    private LinearLayout myView;

    private int shiftSticking = 0; // 0 - NOTHING; 1 - one click shift; 2 - double click shift

    /**
     * Must be called before initActions, show or hide, which all use this layout.
     */
    public void setView(LinearLayout layout) {
        this.myView = layout;
    }

    public void show() {
        myView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        myView.setVisibility(View.GONE);
    }

    /**
     * Each key is found by id and gets this class as its action listener; the array slot chosen
     * here fixes which label index each key shows.
     */
    public void initActions() {
        abc[0] = (ActionTextButton) myView.findViewById(R.id.q);
        abc[0].setActionListener(this);

        abc[1] = (ActionTextButton) myView.findViewById(R.id.w);
        abc[1].setActionListener(this);

        abc[2] = (ActionTextButton) myView.findViewById(R.id.e);
        abc[2].setActionListener(this);

        abc[3] = (ActionTextButton) myView.findViewById(R.id.r);
        abc[3].setActionListener(this);

        abc[4] = (ActionTextButton) myView.findViewById(R.id.t);
        abc[4].setActionListener(this);

        abc[5] = (ActionTextButton) myView.findViewById(R.id.y);
        abc[5].setActionListener(this);

        abc[6] = (ActionTextButton) myView.findViewById(R.id.u);
        abc[6].setActionListener(this);

        abc[7] = (ActionTextButton) myView.findViewById(R.id.i);
        abc[7].setActionListener(this);

        abc[8] = (ActionTextButton) myView.findViewById(R.id.o);
        abc[8].setActionListener(this);

        abc[9] = (ActionTextButton) myView.findViewById(R.id.p);
        abc[9].setActionListener(this);

        abc[10] = (ActionTextButton) myView.findViewById(R.id.a);
        abc[10].setActionListener(this);

        abc[11] = (ActionTextButton) myView.findViewById(R.id.s);
        abc[11].setActionListener(this);

        abc[12] = (ActionTextButton) myView.findViewById(R.id.d);
        abc[12].setActionListener(this);

        abc[13] = (ActionTextButton) myView.findViewById(R.id.f);
        abc[13].setActionListener(this);

        abc[14] = (ActionTextButton) myView.findViewById(R.id.g);
        abc[14].setActionListener(this);

        abc[15] = (ActionTextButton) myView.findViewById(R.id.h);
        abc[15].setActionListener(this);

        abc[16] = (ActionTextButton) myView.findViewById(R.id.j);
        abc[16].setActionListener(this);

        abc[17] = (ActionTextButton) myView.findViewById(R.id.k);
        abc[17].setActionListener(this);

        abc[18] = (ActionTextButton) myView.findViewById(R.id.l);
        abc[18].setActionListener(this);

        abc[19] = (ActionTextButton) myView.findViewById(R.id.z);
        abc[19].setActionListener(this);

        abc[20] = (ActionTextButton) myView.findViewById(R.id.x);
        abc[20].setActionListener(this);

        abc[21] = (ActionTextButton) myView.findViewById(R.id.c);
        abc[21].setActionListener(this);

        abc[22] = (ActionTextButton) myView.findViewById(R.id.v);
        abc[22].setActionListener(this);

        abc[23] = (ActionTextButton) myView.findViewById(R.id.b);
        abc[23].setActionListener(this);

        abc[24] = (ActionTextButton) myView.findViewById(R.id.n);
        abc[24].setActionListener(this);

        abc[25] = (ActionTextButton) myView.findViewById(R.id.m);
        abc[25].setActionListener(this);

        shift = (ActionTextButton) myView.findViewById(R.id.shift);
        shift.setActionListener(this);

        backspace = (ActionTextButton) myView.findViewById(R.id.backspace);
        backspace.setActionListener(this);

        otherkey = (ActionTextButton) myView.findViewById(R.id.otherkey);
        otherkey.setActionListener(this);

        comma = (ActionTextButton) myView.findViewById(R.id.koma);
        comma.setActionListener(this);

        space = (ActionTextButton) myView.findViewById(R.id.space);
        space.setActionListener(this);

        dot = (ActionTextButton) myView.findViewById(R.id.dot);
        dot.setActionListener(this);

        enter = (ActionTextButton) myView.findViewById(R.id.enter);
        enter.setActionListener(this);

        // Labels are set only after all 26 keys exist, since loadABC writes to every slot.
        loadABC(LOWERCASE);
    }

    /**
     * Any type other than the three codes leaves all labels unchanged.
     */
    private void loadABC(int type) {
        for (int i = 0; i < abc.length; i++)
            switch (type) {
            case LOWERCASE: abc[i].setText(AlphabeticLowerCase[i]); break;

            case UPPERCASE: abc[i].setText(AlphabeticUpperCase[i]); break;

            case SYMBOLS: abc[i].setText(AlphabeticSymbols[i]); break;
        }
    }

    /**
     * True while keys show symbols; toggled only by otherkey.
     */
    private boolean showSymbols = false;

    /**
     * The event's action is never read, so every call is handled as one key press and returns
     * true. A letter key's label is read before any reload below, so a one-shot shift still sends
     * the uppercase letter: tap shift, then the key labelled A, and A is sent while the keys
     * return to lowercase.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Stays empty unless one of the 26 letter keys was touched; the one-shot reset below uses
        // that to tell letter keys from the rest.
        String keyCode = "";
        // Each test reads the touched key's label as it shows now.
        if (view == abc[0]) {
            keyCode = abc[0].getText().toString();
        }
        if (view == abc[1]) {
            keyCode = abc[1].getText().toString();
        }
        if (view == abc[2]) {
            keyCode = abc[2].getText().toString();
        }
        if (view == abc[3]) {
            keyCode = abc[3].getText().toString();
        }
        if (view == abc[4]) {
            keyCode = abc[4].getText().toString();
        }
        if (view == abc[5]) {
            keyCode = abc[5].getText().toString();
        }
        if (view == abc[6]) {
            keyCode = abc[6].getText().toString();
        }
        if (view == abc[7]) {
            keyCode = abc[7].getText().toString();
        }
        if (view == abc[8]) {
            keyCode = abc[8].getText().toString();
        }
        if (view == abc[9]) {
            keyCode = abc[9].getText().toString();
        }

        if (view == abc[10]) {
            keyCode = abc[10].getText().toString();
        }
        if (view == abc[11]) {
            keyCode = abc[11].getText().toString();
        }
        if (view == abc[12]) {
            keyCode = abc[12].getText().toString();
        }
        if (view == abc[13]) {
            keyCode = abc[13].getText().toString();
        }
        if (view == abc[14]) {
            keyCode = abc[14].getText().toString();
        }
        if (view == abc[15]) {
            keyCode = abc[15].getText().toString();
        }
        if (view == abc[16]) {
            keyCode = abc[16].getText().toString();
        }
        if (view == abc[17]) {
            keyCode = abc[17].getText().toString();
        }
        if (view == abc[18]) {
            keyCode = abc[18].getText().toString();
        }

        if (view == abc[19]) {
            keyCode = abc[19].getText().toString();
        }
        if (view == abc[20]) {
            keyCode = abc[20].getText().toString();
        }
        if (view == abc[21]) {
            keyCode = abc[21].getText().toString();
        }
        if (view == abc[22]) {
            keyCode = abc[22].getText().toString();
        }
        if (view == abc[23]) {
            keyCode = abc[23].getText().toString();
        }
        if (view == abc[24]) {
            keyCode = abc[24].getText().toString();
        }
        if (view == abc[25]) {
            keyCode = abc[25].getText().toString();
        }

        // One-shot shift ends after any letter-area key, so the next key is lowercase again, or
        // still a symbol while symbols show.
        if (shiftSticking == 1 && !keyCode.equals("")) {
            shift.setSelectedImage(myView.getResources().getDrawable(R.drawable.shift_key_1_selected), myView.getResources().getDrawable(R.drawable.shift_key_1));
            loadABC(showSymbols ? SYMBOLS : LOWERCASE);

            shiftSticking = 0;
        }


        // Shift cycles shiftSticking from 0 to 1 (one-shot, uppercase) to 2 (locked, uppercase)
        // and back to 0 (lowercase), with a different key image at each step; while symbols show
        // it does nothing.
        if (view == shift) {

            if (!showSymbols) {

                if (shiftSticking == 2) {
                    shift.setSelectedImage(myView.getResources().getDrawable(R.drawable.shift_key_1_selected), myView.getResources().getDrawable(R.drawable.shift_key_1));
                    loadABC(LOWERCASE);
                    shiftSticking = 0;

                } else {
                    shift.setSelectedImage(myView.getResources().getDrawable(R.drawable.shift_key_2_selected), myView.getResources().getDrawable(R.drawable.shift_key_2));
                    loadABC(UPPERCASE);
                    // From 0 this gives 1 and the key_2 image; from 1 it gives 2, and the image
                    // below replaces it with key_3.
                    shiftSticking++;

                    if (shiftSticking == 2) {
                        shift.setSelectedImage(myView.getResources().getDrawable(R.drawable.shift_key_3_selected), myView.getResources().getDrawable(R.drawable.shift_key_3));
                    }
                }
            }
            return true;

        } else if (view == backspace) {
            // Backspace and enter are sent as the words BACKSPACE and ENTER rather than
            // characters; none of the keys from here on ends a one-shot shift, since their keyCode
            // is set after the reset.
            keyCode = "BACKSPACE";

        } else if (view == otherkey) {
            // Leaving symbols restores uppercase only when shift is locked; with shiftSticking at
            // 0 or 1 the letters come back lowercase.
            if (!showSymbols) {
                loadABC(SYMBOLS);
            } else {
                if (shiftSticking == 2) {
                    loadABC(UPPERCASE);
                } else {
                    loadABC(LOWERCASE);
                }
            }
            showSymbols = !showSymbols;
            return true;
        } else if (view == comma) {
            keyCode = ",";
        } else if (view == space) {
            keyCode = " ";
        } else if (view == dot) {
            keyCode = ".";
        } else if (view == enter) {
            keyCode = "ENTER";
        }

        // Reached by letter keys and by backspace, comma, space, dot and enter; a view matching
        // none of the tests also arrives here with keyCode still empty.
        Container.instance().getKeyboardController().sendKeyEvent(keyCode);
        return true;
    }
}
