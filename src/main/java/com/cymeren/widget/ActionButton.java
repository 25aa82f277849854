/*
 * Image view that swaps to a selected drawable while pressed and back again shortly after. On
 * ACTION_DOWN it shows the selected image and forwards the event to the listener set through
 * setActionListener. It then queues a pool task that waits 250 ms and posts the restore of the
 * unselected image through the master handler.
 */
package com.cymeren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cymeren.Container;
import com.cymeren.R;

public class ActionButton extends ImageView implements View.OnTouchListener {

    protected Drawable selectedImage;
    protected Drawable unSelectedImage;
    protected View.OnTouchListener onTouchlistener;


    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionButton);
        selectedImage = a.getDrawable(R.styleable.ActionButton_srcSelectedImage);
        unSelectedImage = a.getDrawable(R.styleable.ActionButton_srcUnSelectedImage);
        a.recycle();

        // Starts unselected and registers itself as its own touch listener, so the action listener
        // is reached only through onTouch.
        setImageDrawable(unSelectedImage);
        setOnTouchListener(this);
    }

    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setImageDrawable(selectedImage);
            if (onTouchlistener != null) onTouchlistener.onTouch(v, event);
            else System.out.println("No Touch listener!");

            // restore the unselected image shortly after the press
            Container.instance().getThreadPoolExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException iex) {
                    }

                    Container.instance().getMasterHandler().post(new Runnable() {
                        public void run() {
                            setImageDrawable(unSelectedImage);
                        }
                    });
                }
            });
        }
        // Returns false so the event is not consumed; the selected image stays for about 250 ms
        // regardless of when the finger lifts.
        return false;
    }

    public void setActionListener(View.OnTouchListener l) {
        onTouchlistener = l;
    }

}
