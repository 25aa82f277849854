/*
 * Opens and closes the system soft keyboard through InputMethodManager, alongside a layout holding
 * a show-keyboard button. showWebKeyboard shows the layout and then sets a static flag shared by
 * all instances. hideWebKeyboard hides the layout and, only when the flag is set, also hides the
 * soft keyboard and clears the flag. setView must precede show, hide, hideWebKeyboard and
 * initActions.
 */
package com.cymeren.controllers;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.views.AbstractView;
import com.cymeren.widget.ActionTextButton;

public class AlphabeticKeyboardControllerStandard implements View.OnTouchListener {


    private ActionTextButton showKeyboard;
    private LinearLayout myView;
    private Activity activity;
    public static boolean showWebKeyboard = false;

    public void setView(LinearLayout layout, Activity act) {
        this.activity = act;
        this.myView = layout;

    }

    public boolean isWebKeyboardShowing() {
        return showWebKeyboard;
    }

    public void showWebKeyboard() {
        // show clears the flag, so setting it after show returns keeps it true.
        show();
        showWebKeyboard = true;
    }

    public void show() {
        showWebKeyboard = false;
        myView.setVisibility(View.VISIBLE);
        System.out.println("toggleSoftInput");
        showSoftKeyboard();
    }


    public void hideSoftKeyboard(View theView) {
        InputMethodManager inputManager = (InputMethodManager) Container.instance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(theView.getWindowToken(), 0);
    }

    /**
     * Tries the layout's window first, then the current view's content view, which must also have
     * a window token; both need InputMethodManager.
     */
    public void hideSoftKeyboard() {

        System.out.println(">> hideSoftKeyboard");
        InputMethodManager inputManager = (InputMethodManager) Container.instance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            if (myView != null) {
                hideSoftKeyboard(myView);
                System.out.println(">> hideSoftKeyboard AA");
            }
        }

        final AbstractView currView = Container.instance().getViewManager().getCurrentView();
        if (currView != null && currView.getContentView() != null && currView.getContentView().getWindowToken() != null
            && inputManager != null) {
            hideSoftKeyboard(currView.getContentView());
            System.out.println(">> hideSoftKeyboard BB");
        }


    }

    /**
     * Toggles the soft input rather than only opening it; show() and the show button both use
     * this.
     */
    public void showSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) Container.instance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public void hideWebKeyboard() {
        myView.setVisibility(View.GONE);
        if (showWebKeyboard) {
            hide();
            showWebKeyboard = false;
        }
    }

    public void hide() {
        myView.setVisibility(View.GONE);

        hideSoftKeyboard();
    }

    public void initActions() {
        showKeyboard = (ActionTextButton) myView.findViewById(R.id.show_keyboard);
        showKeyboard.setActionListener(this);
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // The action is not checked, so every call for the show button toggles the soft keyboard,
        // and each event is consumed.
        if (view == showKeyboard) {

            showSoftKeyboard();
        }


        return true;
    }
}
