/*
 * Builds the app's alert dialogs and popup action menus from integer ids, and sends every request
 * to show one through a Handler. showDialog and showNotificationDialog pack the id, plus a message
 * for notifications, into a Bundle and post it. handleMessage then hides the progress popup,
 * stores the message in notificationString, drops the activity's cached dialog for that id and
 * shows it again. Dropping it first makes the next build of that id read current state, such as
 * the discovered servers, the window list or the message, instead of reusing an old instance.
 * showQuickAction offers the open, close/hide and shut down/sleep choices as a popup anchored to a
 * view instead of a dialog.
 */
package com.cymeren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.cymeren.bonjour.ServerDescriptor;
import com.cymeren.protocol.messages.incoming.AppWindowList;
import com.cymeren.views.WakeView;
import com.cymeren.widget.popup.ActionItem;
import com.cymeren.widget.popup.MessageAction;
import com.cymeren.widget.popup.QuickAction;

import java.text.MessageFormat;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DialogManager
{
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds the
	 * DialogManager, so removeDialog and showDialog run on that thread even when a request comes
	 * from a pool thread, as the mailing-list failure path does.
	 */
	private Handler dialogHandler;
	
	/**
	 * Bundle keys shared by showDialog, showNotificationDialog and the handler that unpacks their
	 * messages.
	 */
	private static final String KEY_DIALOG_ID = "DialogId";
	protected static final String KEY_MESSAGE = "StringMessage";
	/**
	 * Overwritten on every handled message. It becomes null when the message carried no
	 * KEY_MESSAGE, because Bundle.getString returns null for an absent key.
	 */
	private String notificationString = null;
	
	/**
	 * Dialog ids. Each value selects one branch of create, and the last three popup-style ids also
	 * select a menu in showQuickAction. The values 0 to 18 are all distinct, so a new dialog needs
	 * a fresh value and its own branch.
	 */
	public static final int UNABLE_TO_CONNECT = 0;
	
	public static final int WIFI_NOT_ENABLED_DIALOG = 1;
	
	public static final int SELECT_SERVER_DIALOG = 2;
	
	public static final int CONNECTED_DIALOG = 3;
	
	public static final int LOST_CONNECTION = 4;
	
	public static final int BAD_HOST_SPECIFIED = 5;
	
	public static final int COULD_NOT_ESTABLISH_SERVER_CONNECTION = 6;
	
	public static final int  NOTIFICATION = 7;
	
	public static final int ENTER_PASSWORD = 8;
	
	public static final int WINDOW_LIST_DIALOG = 9;
	
	public static final int WAKE_DIALOG = 10;
	
	public static final int PIN_DIALOG = 11;
	
	public static final int MAILING_LIST_DIALOG = 12;
	
	public static final int OPEN_APP_DIALOG = 13;
	
	public static final int CLOSE_HIDE_APP_DIALOG = 14;
	
	public static final int SHUTDOWN_SLEEP_APP_DIALOG = 15;
	
	public static final int LOST_CONNECTION_TROUBLESHOOTING = 16;
	
	public static final int BAD_PASSWORD_DIALOG = 17;
	
	public static final int APP_EXPIRED = 18;
	
	/**
	 * Replaced each time the password dialog is built. The OK button reads this field when it is
	 * clicked, not when the listener is made.
	 */
	private EditText passwordField;
	
	private Activity activity;
	
	public DialogManager(Activity activity)
	{
		this.activity = activity;
		dialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Hides any pending progress popup before the next dialog appears.
				MessageAction.hideMessageActionWithProgress();
				notificationString = msg.getData().getString(KEY_MESSAGE);
				// Without the removal, the activity would show again the instance it cached
				// earlier, with its old message or list.
				DialogManager.this.activity.removeDialog(msg.getData().getInt(KEY_DIALOG_ID));
				DialogManager.this.activity.showDialog(msg.getData().getInt(KEY_DIALOG_ID));
			}
		};
	}
	
	/**
	 * Returns a new dialog for id, or null for ids with no branch here. Each branch reads only the
	 * state current at creation time.
	 */
	public Dialog create( int id )
	{
		// Stays null when no branch below matches the id.
		AlertDialog dialog = null;
		
		if( id == ENTER_PASSWORD )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.enter_password ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				
				public void onClick( DialogInterface dialog, int id )
				{
					// Reconnects to the last server the comm service connected to, with the text
					// in the password box at the moment of the click.
					Container.instance().getCommService().initializeConnectionWithServer( Container.instance().getCommService().getLastConnectedServer(), passwordField.getText().toString() );
					dialog.dismiss();
				}
			} ).setNegativeButton( R.string.cancel_button_text, new DialogInterface.OnClickListener()
			{
				
				public void onClick( DialogInterface dialog, int which )
				{
					dialog.dismiss();
				}
			} );
			
			passwordField = new EditText( activity );
			// Plain text with suggestions turned off, then masked by the password transformation,
			// so the typed characters are neither shown nor offered back as suggestions.
			passwordField.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS );
			passwordField.setTransformationMethod( PasswordTransformationMethod.getInstance() );
			builder.setView( passwordField );
			dialog = builder.create();
		}
		else if ( id == NOTIFICATION )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			// The handler set notificationString just before this build, so the dialog carries the
			// text given to showNotificationDialog.
			builder.setMessage( notificationString ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
			} );
			
			dialog = builder.create();
		}
		else if ( id == BAD_PASSWORD_DIALOG )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( "Incorrect Password" ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// OK posts the password prompt again through the handler, so a wrong password
					// leads straight to another attempt.
					Container.instance().getDialogManager().showDialog( DialogManager.ENTER_PASSWORD );
				}
				
			} );
			
			dialog = builder.create();
		}
		else if ( id == COULD_NOT_ESTABLISH_SERVER_CONNECTION )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.cannot_connect_to_server ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// do nothing
				}
				
			} );
			
			dialog = builder.create();
		}
		else if ( id == BAD_HOST_SPECIFIED )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.cannot_find_host ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// do nothing
				}
				
			} );
			
			dialog = builder.create();
		}		
		else if ( id == APP_EXPIRED )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( "Application trial has expired." ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// Not cancelable, so OK is the only way out, and it ends the whole process
					// with System.exit.
					System.exit(0);
				}
				
			} );
			
			dialog = builder.create();
		}
		else if ( id == UNABLE_TO_CONNECT )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.cannot_find_a_server ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
				
			} );
			
			dialog = builder.create();
		}
		else if ( id == WIFI_NOT_ENABLED_DIALOG )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.wifi_not_available ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// do nothing
				}
			} );
			
			dialog = builder.create();
		}
		else if ( id == CONNECTED_DIALOG )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.connected_message ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
			} );
			
			dialog = builder.create();
		}
		else if ( id == LOST_CONNECTION )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setMessage( R.string.lost_connection ).setCancelable( false ).setPositiveButton( R.string.ok_button_text, new DialogInterface.OnClickListener()
			{
				
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
			} );
			
			dialog = builder.create();
		}
		else if ( id == LOST_CONNECTION_TROUBLESHOOTING )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( R.string.lost_connection_troubleshooting_title )
				.setMessage( R.string.lost_connection_troubleshooting )
				.setCancelable( false ).setNegativeButton( R.string.no_button_text, new DialogInterface.OnClickListener()
			{
				
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
			} ).setPositiveButton( R.string.yes_button_text, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					// Yes hands a web address to whatever activity handles ACTION_VIEW for it.
					Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.remote-vendor.example/troubleshooting.html"));
					activity.startActivity(browserIntent);
				}
			} );
			
			dialog = builder.create();
		}
		else if ( id == WAKE_DIALOG )
		{
			final CharSequence[] items = {"Wake", "Remove From List"};

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( "" );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Row 0 wakes the server chosen in the wake view. Any other row removes that
					// server.
					if( item == 0 )
					{
						((WakeView)Container.instance().getViewContainer().getWakeView()).wakeServer();
					}
					else
					{
						((WakeView)Container.instance().getViewContainer().getWakeView()).removeServer();
					}
				}
			});
			
			dialog = builder.create();
		}
		else if ( id == SELECT_SERVER_DIALOG )
		{
			// A pick connects with the password stored for that server, as a row of the servers
			// screen does.
			final List<ServerDescriptor> servers = Container.instance().getServerDAO().getBonjourDiscoveredServers();
			// The click handler indexes the same list reference captured here, so row i maps to
			// servers.get(i). An empty list gives a titled dialog with no rows.
			final CharSequence[] items = new CharSequence[servers.size()];
			
			for( int i = 0; i < servers.size(); i++ )
			{
				items[i] = servers.get( i ).serverName;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( R.string.select_server );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					ServerDescriptor server = servers.get( item );
					Container.instance().getCommService().initializeConnectionWithServer( server, Container.instance().getServerDAO().getPassword( server.serverName ) );
				}
			});
			
			dialog = builder.create();
		}
		else if ( id == WINDOW_LIST_DIALOG )
		{
			// Titles come from the window list current at build time. Because the handler rebuilds
			// the dialog on every show, the rows follow the tray controller's latest list.
			AppWindowList list = Container.instance().getAppTrayController().getCurrentWindowList();
			final CharSequence[] items = new CharSequence[list.entries.size()];
			
			for( int i = 0; i < list.entries.size(); i++ )
			{
				items[i] = list.entries.get( i ).windowTitle;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( "Select Window" );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item)
			    {
			    	// Passes the row position as it is, which follows the order of list.entries.
			    	Container.instance().getAppTrayController().onWindowListItemSelected( item );
			    }
			});
			
			dialog = builder.create();
		}
		else if ( id == PIN_DIALOG )
		{
			LayoutInflater factory = LayoutInflater.from( activity );

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View textEntryView = factory.inflate(R.layout.text_dialog, null);
			// The layout is inflated anew for each build. Its dialog_message field holds the typed
			// pin, read when Submit is pressed.
			final EditText pinText = (EditText)textEntryView.findViewById( R.id.dialog_message );
			builder.setTitle( "Pin" ).setView( textEntryView ).setPositiveButton( "Submit", new DialogInterface.OnClickListener()
			{
			    public void onClick( DialogInterface dialog, int whichButton )
			    {
			        String pin = pinText.getText().toString();
			        Log.d( this.getClass().getName(), "pin entered" );
			        try
			        {
			        	// Any exception from the token request is logged and shown as an Error
			        	// notification. The click has already closed the pin dialog either way.
			        	Container.instance().getTwitterService().requestAccessToken( pin );
			        }
			        catch( Exception e )
			        {
			        	Log.d( this.getClass().getCanonicalName(), "Request access token", e );
			        	showNotificationDialog( "Error" );
			        }
			    }
			});
			
			dialog = builder.create();
		}
		else if ( id == MAILING_LIST_DIALOG )
		{
			LayoutInflater factory = LayoutInflater.from( activity );
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			
			final View textEntryView = factory.inflate(R.layout.text_dialog, null);
			final EditText emailText = (EditText)textEntryView.findViewById( R.id.dialog_message );
			
			builder.setMessage( R.string.mailing_list_message ).setView( textEntryView ).setNegativeButton( "No Thanks", new DialogInterface.OnClickListener()
			{
			    public void onClick( DialogInterface dialog, int whichButton )
			    {
			        dialog.dismiss();
			    }
			}).setPositiveButton( "OK", new DialogInterface.OnClickListener()
			{
			    public void onClick( DialogInterface dialog, int whichButton )
			    {
			    	TelephonyManager tManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			    	final String url = MessageFormat.format( "https://remote-vendor.example/serverapp/?MOD=LOG_EMAIL&Product=AIRMOUSE&Email={0}&UID={1}", 
			    			Uri.encode( emailText.getText().toString() ),
			    			tManager.getDeviceId() );
			    	// The request goes out on a pool thread, as the UI thread may not use the network.
			    	Container.instance().getThreadPoolExecutor().execute( new Runnable()
			    	{
			    		public void run()
			    		{
			    			// A new client is made for each request. The finally block shuts its
			    			// connection manager down on both success and failure.
			    			HttpClient client = new DefaultHttpClient();
			    			try
			    			{
			    				HttpGet request = new HttpGet(url);
			    				client.execute(request);
			    			}
			    			catch( Exception e )
			    			{
			    				// A failed request is logged and the user is told. There is no retry.
			    				Log.d("MailingListDialog", "Sending get request", e );
			    				// Runs on the pool thread. The notification only posts a message,
			    				// and the handler shows the dialog on its own thread.
			    				showNotificationDialog( "Could not join the mailing list." );
			    			}
			    			finally
			    			{
			    				client.getConnectionManager().shutdown();
			    			}
			    		}
			    	});
			    }
			});
			
			dialog = builder.create();
		}
		else if ( id == OPEN_APP_DIALOG )
		{
			final CharSequence[] items = {"Open"};

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Dialog form of the open action. showQuickAction offers the same call as a
					// popup item.
					Container.instance().getAppTrayController().onRunAppActionReceived();
				}
			});
		
			dialog = builder.create();
		}
		else if ( id == SHUTDOWN_SLEEP_APP_DIALOG )
		{
			final CharSequence[] items = {"Shut Down...", "Sleep"};

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( "" );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Row 0 shuts down and row 1 sleeps, the same split as the popup menu.
					if( item == 0 )
					{
						Container.instance().getAppTrayController().onShutDownActionReceived();
					}
					else
					{
						Container.instance().getAppTrayController().onSleepActionReceived();
					}
				}
			});
			
			dialog = builder.create();
		}
		else if ( id == CLOSE_HIDE_APP_DIALOG )
		{
			final CharSequence[] items = {"Close", "Hide"};

			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( "" );
			builder.setItems( items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					// Row 0 closes the app and row 1 hides it, the same split as the popup menu.
					if( item == 0 )
					{
						Container.instance().getAppTrayController().onCloseAppActionReceived();
					}
					else
					{
						Container.instance().getAppTrayController().onHideAppActionReceived();
					}
				}
			});
			
			dialog = builder.create();
		}

		
		// Null for any id without a branch above.
		return dialog;
	}

	/**
	 * Posts the id without a message, so the handler resets notificationString to null. The
	 * activity calls happen in the handler on its thread, not in the caller's.
	 */
	public void showDialog( int dialogId )
	{
		Message message = new Message();
		Bundle b = new Bundle();
		b.putInt( KEY_DIALOG_ID, dialogId );
		message.setData( b );
		dialogHandler.sendMessage( message );
	}
	
	/**
	 * Handles only the three popup ids. A null view is just logged. Any other id builds a popup
	 * with a dismiss listener that is never shown.
	 */
	public void showQuickAction( int quickId, View view )
	{
		if( view == null )
		{
			Log.e("DialogManager", "Error - showQuickAction view = " + view );
		}
		else
		{
			final QuickAction qa = new QuickAction( view );
	
			// Restores the tray icon size when the popup is dismissed.
			qa.setOnDismissListener( new PopupWindow.OnDismissListener() {                
				public void onDismiss() {                    
					Container.instance().getAppTrayController().onRestoreIconSize();
				}            
			});  
			
			switch( quickId )
			{
				case OPEN_APP_DIALOG:
				{
					final ActionItem open = new ActionItem();		
					open.setTitle( "Open" );
					open.setOnClickListener( new View.OnClickListener() {                
					public void onClick(View v) {
						Container.instance().getAppTrayController().onRunAppActionReceived();
						// Each item runs its controller action first and then closes the popup.
						// The close/hide and shut down/sleep items below follow the same order.
						qa.dismissPopup();                    
						}            
					});
					qa.addActionItem( open );
					qa.show();
					break;
				}
				case CLOSE_HIDE_APP_DIALOG:
				{
					final ActionItem close = new ActionItem();		
					close.setTitle( "Close" );
					close.setOnClickListener( new View.OnClickListener() {                
						public void onClick( View v ) {
							Container.instance().getAppTrayController().onCloseAppActionReceived();
							qa.dismissPopup();                    
						}            
					});
					
					final ActionItem hide = new ActionItem();		
					hide.setTitle( "Hide" );
					hide.setOnClickListener( new View.OnClickListener() {                
						public void onClick( View v ) {
							Container.instance().getAppTrayController().onHideAppActionReceived();
							qa.dismissPopup();                    
						}            
					});
					
					qa.addActionItem( close );
					qa.addActionItem( hide );
					
					qa.show();
					break;
				}
				case SHUTDOWN_SLEEP_APP_DIALOG:
				{
					final ActionItem shutDown = new ActionItem();		
					shutDown.setTitle( "Shut Down..." );
					shutDown.setOnClickListener( new View.OnClickListener() {                
						public void onClick( View v ) {
							Container.instance().getAppTrayController().onShutDownActionReceived();
							qa.dismissPopup();                    
						}            
					});
					
					final ActionItem sleep = new ActionItem();		
					sleep.setTitle( "Sleep" );
					sleep.setOnClickListener( new View.OnClickListener() {                
						public void onClick( View v ) {
							Container.instance().getAppTrayController().onSleepActionReceived();
							qa.dismissPopup();                    
						}            
					});
					
					qa.addActionItem( shutDown );
					qa.addActionItem( sleep );
					
					qa.show();
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the same path as showDialog but adds the text, which the handler stores in
	 * notificationString before the NOTIFICATION dialog is rebuilt.
	 */
	public void showNotificationDialog( String messageString )
	{
		Message message = new Message();
		Bundle b = new Bundle();
		b.putInt( KEY_DIALOG_ID, NOTIFICATION );
		b.putString( KEY_MESSAGE, messageString );
		message.setData( b );
		dialogHandler.sendMessage( message );
	}
}
