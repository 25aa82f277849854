/*
 * Turns touches on app icon views into highlights, hover notifications and remote commands. A
 * short tap on an icon runs or switches to the app. A long press opens a quick-action menu: a
 * `DownActionTouchManager` task sleeps 800 ms on the shared thread pool, then shows the menu if
 * the touch is still on the same icon. Menu choices become program or system action messages. The
 * last program action is remembered so that a window picked from a received window list is sent
 * with it. `lastTouchedView`, `downImage` and the static flags are shared between `onTouch` and
 * the pool task, and the direct sends need `setCommunicationService` to have been called.
 */
package com.cymeren.controllers;

import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.cymeren.Container;
import com.cymeren.DialogManager;
import com.cymeren.R;
import com.cymeren.network.CommunicationService;
import com.cymeren.protocol.messages.incoming.AppWindowList;
import com.cymeren.protocol.messages.incoming.listeners.AppWindowListListener;
import com.cymeren.protocol.messages.outgoing.MessageFactory;
import com.cymeren.widget.AppIconAdjuster;

public class AppIconTrayController implements AppWindowListListener
{
	
	/**
	 * Last window list received; `onWindowListItemSelected` indexes its entries by dialog
	 * position, so it must be set before any selection arrives.
	 */
	private AppWindowList currentWindowList;
	
	public AppWindowList getCurrentWindowList()
	{
		return this.currentWindowList;
	}
	
	@Override
	public void onWindowListReceived(AppWindowList data)
	{
		this.currentWindowList=data;
		
		// The window-list dialog shown here reports its choice back through
		// `onWindowListItemSelected`, which reads the list stored just above.
		Container.instance().getDialogManager().showDialog(DialogManager.WINDOW_LIST_DIALOG);
	}
	
	/**
	 * Long-press detector run once per accepted ACTION_DOWN. Its constructor raises
	 * `DOWNHANDLER_IN_PROGRESS`, so `onTouch` starts no second detector until `run` clears it.
	 */
	private class DownActionTouchManager implements Runnable
	{
		private boolean abort = false;
		
		private LinearLayout downkeyImage;
		
		public DownActionTouchManager(LinearLayout down)
		{
			DOWNHANDLER_IN_PROGRESS = true;
			downkeyImage = down;
		}
		
		public void setAbort(boolean abort)
		{
			synchronized(Container.lock)
			{
				this.abort = abort;
			}
		}
		
		public void run()
		{
			try
			{
				// An interrupt only ends the wait early; the check below still runs.
				Thread.sleep(DOWN_HANDLER_SLEEP_TIME);
			}
			catch(InterruptedException ine){}
			
			synchronized(Container.lock)
			{
				// The menu opens only if the icon pressed is still the last one touched and no UP
				// or CANCEL has set `abort` during the wait.
				if(downkeyImage == lastTouchedView)
				{
					if(!abort)
					{
						appIconActionMenuInvoked(downImage);
						// While `SHOW_POPUP` is set, `onTouch` leaves the icon highlighted;
						// `onRestoreIconSize` clears it.
						AppIconTrayController.SHOW_POPUP = true;
					}
				}
				
				// Cleared on every path, so the next ACTION_DOWN can start a new detector.
				DOWNHANDLER_IN_PROGRESS = false;
			}
		}
	}

	
	public void onWindowListItemSelected(int position)
	{
		
	// App name comes from the last touched icon's tag, so a touch must have happened before a
	// window is chosen.
	String appName =	lastTouchedView.getTag().toString();
	
    // Repeats the last recorded program action against the chosen window's handle with command
    // type "1"; icon actions use "0".
    sendProgramAction(appName,this.currentWindowList.entries.get(position).windowHandle, this.lastProgramAction, "1");
		
	}
	
	 private void sendProgramAction(String appName, String pid,String action, String commandType)
	 {
			String messageContent =	MessageFactory.createSendProgramActionMessage(action, pid, appName, commandType);
			
			System.out.println("Send: "+messageContent);
			
			this.communicationService.sendData(messageContent);
	 }
	 
	 private void sendSystemAction(String actionName)
	 {
		 
			String messageContent =	MessageFactory.createSystemActionMessage(actionName);
			
			System.out.println("Send: "+messageContent);
			
			this.communicationService.sendData(messageContent);
		 
	 }
	
	/**
	 * Resolves the pid from the app name, sends HIDE, records it for a later window-list choice
	 * and removes the icon highlight.
	 */
	public void onHideAppActionReceived() {
		String appName =	lastTouchedView.getTag().toString();
		
		String pid=Container.instance().getApplicationManager().getAppPid(appName);
		
		sendProgramAction(appName,pid,"HIDE","0");
		this.lastProgramAction="HIDE";
		onRestoreIconSize();
	}
	
	public void onCloseAppActionReceived() {
		
		
		String appName =	lastTouchedView.getTag().toString();
		
		String pid=Container.instance().getApplicationManager().getAppPid(appName);
		
		sendProgramAction(appName,pid,"CLOSE","0");
		this.lastProgramAction="CLOSE";
		onRestoreIconSize();
	}
	
	public void onShutDownActionReceived()
	{
		sendSystemAction("SHUTDOWN");
		this.lastProgramAction="SHUTDOWN";
		onRestoreIconSize();
	}
	
	public void onSleepActionReceived()
	{
		sendSystemAction("SLEEP");
		this.lastProgramAction="SLEEP";
		onRestoreIconSize();
	}
	
	/**
	 * Removes the highlight from the last touched icon and clears `SHOW_POPUP`, so later touches
	 * can un-highlight icons again.
	 */
	public void onRestoreIconSize()
	{
		AppIconAdjuster.changeIconBackground(this.lastTouchedView, false);
		SHOW_POPUP = false;
	}
	
	public void onSwitchAppActionReceived(String appName)
	{
		String pid=Container.instance().getApplicationManager().getAppPid(appName);
		
		sendProgramAction(appName,pid,"SWITCH","0");
		this.lastProgramAction="SWITCH";
	}
	
	public void onRunAppActionReceived()
	{
	  appIconClickReceived(lastTouchedView.getTag().toString());
	}
	
	/**
	 * A running app gets a SWITCH action; otherwise a RUN message is built from the app key the
	 * application manager holds for that name.
	 */
	private void appIconClickReceived(String appName)
	{
		if(Container.instance().getApplicationManager().isAppRunning(appName))
		{
			onSwitchAppActionReceived(appName);
				
		}
		else
		{
			String appId = Container.instance().getApplicationManager().getAppKey(appName);
			
			
			String messageContent =	MessageFactory.createSendProgramActionRun("RUN", appId);

			System.out.println(">>>"+messageContent);
			this.communicationService.sendData(messageContent);
		}
	}
	
	private void appIconActionMenuInvoked(final LinearLayout view)
	{
		// Called from the pool thread, so the dialog work is posted to the UI thread.
		Container.instance().getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				String appName = view.getTag().toString();
				
				String appNameWindows = Container.instance().getActivity().getResources().getString(R.string.app_name_windows);
				String appNameMac = Container.instance().getActivity().getResources().getString(R.string.app_name_mac);
			
				
				// Not running: open menu. Running and named as the Windows or Mac entry from
				// resources: shutdown/sleep menu. Any other running app: close/hide menu.
				if(Container.instance().getApplicationManager().isAppRunning(appName))
				{
					if(!appName.equals(appNameWindows) && !appName.equals(appNameMac))
					{
						Container.instance().getDialogManager().showQuickAction(DialogManager.CLOSE_HIDE_APP_DIALOG, view);
					}
					else
					{
						Container.instance().getDialogManager().showQuickAction(DialogManager.SHUTDOWN_SLEEP_APP_DIALOG, view);
					}
				}
				else
				{
					Container.instance().getDialogManager().showQuickAction(DialogManager.OPEN_APP_DIALOG, view);
				}
			};
		});
	}
	
	
	
	
	private String currentAppNameLabelText;
	
	private String lastNotificationShowAppName;
	
	/**
	 * -1 until the first ACTION_DOWN.
	 */
	private long lastDownActionTime = -1;

	private  LinearLayout downImage = null;
	
	private DownActionTouchManager downActionTouchManager;

	private CommunicationService communicationService;
	
	private LinearLayout lastTouchedView = null;
	
	private static boolean DOWNHANDLER_IN_PROGRESS = false;
	
	private static boolean SHOW_POPUP = false;
	
	private String lastProgramAction = "";
	
	/**
	 * `v` is the icon under the finger, or null when the touch is off every icon.
	 */
	public void onTouch(LinearLayout v, MotionEvent event)
	{
	
	    if(v != null)
	    {
	   
	    	
	    	 if(event.getAction()== MotionEvent.ACTION_DOWN)
	    	 {
	            lastDownActionTime=System.currentTimeMillis();
	            
	            this.downImage=v;
	            
	            // A DOWN that comes during the 800 ms wait starts no new detector. The pending one
	            // then compares against `lastTouchedView`.
	            if(!DOWNHANDLER_IN_PROGRESS)
	            {
		           this.downActionTouchManager = new DownActionTouchManager(this.downImage);
		           
		           Container.instance().getThreadPoolExecutor().execute(downActionTouchManager);
	            }
	            
	    	 }
	    	 if(event.getAction()== MotionEvent.ACTION_UP)
	    	 {
	    		 // Tap rule: the UP must come less than 500 ms after the last DOWN, on the same
	    		 // icon. Down at t=1000 and up at 1400 gives 400 < 500, a click. That UP also
	    		 // aborts the detector, so no menu opens at 1800.
	    		 if(System.currentTimeMillis() - lastDownActionTime < ICON_CLICK_THRESHOLD_LEVEL)
	    		 {
	    			if(downImage == v)
	    			{
	    			 
	    			 appIconClickReceived(v.getTag().toString());
	    			}
	    		 }
	    	 }
				
			// Moving onto another icon un-highlights the previous one, unless the menu is showing.
			if(v != lastTouchedView)
			{
				if(lastTouchedView != null)
				{
					if(!SHOW_POPUP)
					{
					  AppIconAdjuster.changeIconBackground(lastTouchedView,false);
					}
					
				}
					
					this.currentAppNameLabelText="";
			}
			
			
			// Each DOWN and MOVE on an icon re-highlights it and sends a SHOW notification for it.
			if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN )
			{
				AppIconAdjuster.changeIconBackground(v,true);
				this.currentAppNameLabelText=v.getTag().toString();
				
				handleAppNotificationShow(v.getTag().toString());
			}
			else
			{		
				if(!SHOW_POPUP)
				{
					AppIconAdjuster.changeIconBackground(v,false);
				}
				
				this.currentAppNameLabelText="";
			}
			
			this.lastTouchedView = v;
			
	    }
	    
	    // UP or CANCEL aborts the pending long press; on a detector that has already run, this
	    // only sets its flag.
	    if(this.downActionTouchManager != null)
	    {
	    	if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction())
	    	{
	    		this.downActionTouchManager.setAbort(true);
	    	}
	    }
	    
	    // Finger lifted outside all icons: clear the highlight left on the last one.
	    if(v == null && lastTouchedView != null )
    	{
    		if(event.getAction()== MotionEvent.ACTION_UP)
    		{
    			if(!SHOW_POPUP)
    			{
    				AppIconAdjuster.changeIconBackground(lastTouchedView,false);
    			}
    			
    			this.currentAppNameLabelText = "";
    		}
    	}
	    
	    // Any end of gesture sends HIDE for the app last sent a SHOW.
	    if(   (event.getAction() ==  MotionEvent.ACTION_UP)
	    	 ||(event.getAction() ==  MotionEvent.ACTION_CANCEL)
	       	 ||(event.getAction() ==  MotionEvent.ACTION_OUTSIDE)
	    )
	    {
	    	handleAppNotificationHide();
	    }
		
	}
	
	
	private void handleAppNotificationHide()
	{
		 if(lastNotificationShowAppName != null)
			{
			 System.out.println("UUUUUUP "+lastNotificationShowAppName);
			 String messageContent =	MessageFactory.createSendAppNotificationMessage("HIDE", lastNotificationShowAppName, Container.instance().getApplicationManager().getAppKey(lastNotificationShowAppName));
			 Container.instance().getCommService().sendData(messageContent);
			}
	}
	
	
	private void handleAppNotificationShow(String appName)
	{
			lastNotificationShowAppName = appName;
			
			String messageContent = MessageFactory.createSendAppNotificationMessage("SHOW", appName, Container.instance().getApplicationManager().getAppKey(appName));
			 Container.instance().getCommService().sendData(messageContent);
			
		
	}


	/**
	 * Longest DOWN-to-UP time, in ms, still counted as a tap.
	 */
	private static final long ICON_CLICK_THRESHOLD_LEVEL = 500l;

	/**
	 * How long, in ms, a press must last before the quick-action menu opens.
	 */
	private static final long DOWN_HANDLER_SLEEP_TIME = 800l;

	

	/**
	 * Tag of the highlighted icon during DOWN and MOVE, empty otherwise, null before any touch.
	 */
	public String getCurrentAppNameText()
	{
		return this.currentAppNameLabelText;
	}


public CommunicationService getCommunicationService() {
	return communicationService;
}

public void setCommunicationService(CommunicationService communicationService) {
	this.communicationService = communicationService;
}
    
}
