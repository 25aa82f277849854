/*
 * Text view whose background, rather than image, switches to a selected drawable on press and back
 * to the unselected one about 150 ms later. The press is forwarded to the listener given to
 * setActionListener, and the restore runs in a pool task that sleeps and then posts the change
 * through the master handler.
 */
package com.cymeren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cymeren.Container;
import com.cymeren.R;

public class ActionTextButton extends TextView implements View.OnTouchListener {

	
	Handler handler = new Handler();

	private Drawable selectedImage;
	private Drawable unSelectedImage;
	private View.OnTouchListener onTouchlistener;

	public ActionTextButton(Context context, AttributeSet attrs) {

		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ActionButton);
		selectedImage = a.getDrawable(R.styleable.ActionButton_srcSelectedImage);
		unSelectedImage = a.getDrawable(R.styleable.ActionButton_srcUnSelectedImage);
		a.recycle();

		setBackgroundDrawable(unSelectedImage);

		super.setOnTouchListener(this);

	}

	/**
	 * Only stores the drawables; the current background stays until the next press sets the
	 * selected one and its restore sets the new unselected one.
	 */
	public void setSelectedImage(Drawable selectedImage, Drawable unSelectedImage) {
		this.selectedImage = selectedImage;
		this.unSelectedImage = unSelectedImage;
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setBackgroundDrawable(selectedImage);
			if (null != onTouchlistener)
				onTouchlistener.onTouch(v, event);
			else
				System.out.println("No Touch listener!");

			// restore the unselected background shortly after the press
			Container.instance().getThreadPoolExecutor().execute(new Runnable(){

				public void run() {
					try {
						Thread.sleep(150);
					} catch (InterruptedException iex) {
					}
					
					Container.instance().getMasterHandler().post(new Runnable(){
						public void run(){
							setBackgroundDrawable(unSelectedImage);
						
						}
					});	
				}				
			});					
		}
		
	
		// False leaves the event unconsumed, so the view's own touch handling still runs.
		return false;
	}
	
	
	public void setActionListener(View.OnTouchListener l) {
		onTouchlistener = l;

	}

}
