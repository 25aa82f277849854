/*
 * Sets an app icon container's background from two facts: whether the app named by the view's tag
 * is running, and whether the icon is pressed.
 */
package com.cymeren.widget;

import android.widget.LinearLayout;

import com.cymeren.ApplicationManager;
import com.cymeren.Container;
import com.cymeren.R;

public class AppIconAdjuster {
	
	
	public static void changeIconBackground(LinearLayout v, boolean down){
		
		ApplicationManager manager = Container.instance().getApplicationManager();
		// The tag must be set; addIcon in AppIconTray sets it to the app name.
		if(manager.isAppRunning(v.getTag().toString())){
			if(down){
				v.setBackgroundResource(R.drawable.ranning_down);				
			}else {								
				v.setBackgroundResource(R.drawable.ranning);
			}	

		} else {			
			if(down){			
				v.setBackgroundResource(R.drawable.not_ranning_down);				
			}else {			
				v.setBackgroundResource(R.drawable.null_icon);
			}
			
			
		}
		
		
	}
	
	
	

}
