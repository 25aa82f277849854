/*
 * Shows the network's Bonjour-discovered servers in a list, alongside fields for a manually
 * entered IP and port and a Wi-Fi status line. initVariables looks up the widgets and initActions
 * wires them, so initActions must run after initVariables. initActions loads the server list,
 * registers the Wi-Fi receiver and starts a refresher thread; notifyHide undoes the receiver and
 * the on-screen flag. discoveredServers is shared: the adapter reads it on the UI thread, and
 * every reload replaces it through the main handler. Tapping a row or pressing Done with both
 * fields filled starts a connection on the thread pool and moves to the main mouse view.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeren.ApplicationProperties;
import com.cymeren.Container;
import com.cymeren.DialogManager;
import com.cymeren.R;
import com.cymeren.RunState;
import com.cymeren.bonjour.ServerDescriptor;

import java.util.List;

/**
 * Controller for the servers layout. When the view is shown a ListView is
 * populated with all the servers discovered by bonjour. If a server is
 * selected from the list this class will attempt a connection. If the user
 * enters a server not discovered on the network, then that user specified
 * server is stored and a connection to it is attempted.
 * 
 * We also refresh the ListView after a 5 sec sleep in case new servers are
 * discovered on the network
 * 
 */
public class ServerView extends AbstractView {
    /**
     * Replaced by a fresh list from the server DAO in initActions and by each refresh. The adapter
     * reads this field directly, so it must be non-null before the list view gets the adapter.
     */
    private List<ServerDescriptor> discoveredServers;
    private ImageView wifiIcon;
    private TextView wifiLabel;
    /**
     * Each ServerView has its own, which updates that view's widgets. It is registered in
     * initActions and unregistered in notifyHide, so those two calls must stay paired.
     */
    private BroadcastReceiver wifiStateReceiver;
    private EditText portEditText;
    private EditText ipEditText;
    private Button doneButton;
    private Button serverClearButton;
    private ListView serverListView;
    private ServerListViewAdapter serverListViewAdapter;
    /**
     * Volatile because the refresher thread reads it while the UI thread writes it. It is true
     * from the end of initActions until notifyHide.
     */
    private volatile boolean serverViewOnScreen = false;
    /**
     * The refresher thread started by the latest initActions; an older one stops at its next
     * check.
     */
    private volatile Thread refresher;
    private LinearLayout contentView;
    private Context context;

    /**
     * Inflates the servers layout once per view. Widget lookups wait for initVariables, and
     * context is kept for registering the receiver and for reaching the Wi-Fi service.
     */
    public ServerView(Activity activity) {
        super(activity);
        this.context = activity;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = (LinearLayout) layoutInflater.inflate(R.layout.servers, null);
        if (wifiStateReceiver == null) {
            // One receiver instance per view, so every show/hide cycle registers and unregisters
            // the same object.
            wifiStateReceiver = new WifiStateReceiver();
        }
        serverListViewAdapter = new ServerListViewAdapter();
    }

    class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's contents are ignored; each network-state change triggers a fresh
            // Wi-Fi check.
            updateWifiStateView();
        }
    }

    @Override
    public View getContentView() {
        return contentView;
    }

    @Override
    protected void initVariables() {
        // These two buttons are found through the activity rather than contentView, so the layout
        // must already be part of the activity's view hierarchy when this runs.
        doneButton = (Button) this.activity.findViewById(R.id.servers_quit);
        serverClearButton = (Button) this.activity.findViewById(R.id.server_clear);
        serverListView = (ListView) contentView.findViewById(R.id.serverListView);
        ipEditText = (EditText) contentView.findViewById(R.id.ipEditText);
        portEditText = (EditText) contentView.findViewById(R.id.portEditText);
        wifiIcon = (ImageView) contentView.findViewById(R.id.wifi_icon);
        wifiLabel = (TextView) contentView.findViewById(R.id.wifi_label);

        TextView version = (TextView) contentView.findViewById(R.id.versionLabel);
        version.setText(ApplicationProperties.getApplicationProperties().get("displayVersion").toString());

        // Fills the connected-address label once, when the widgets are bound; a later successful
        // row tap refreshes it again.
        setIPAddressOnScreen();
    }

    @Override
    protected void initActions() {
        // Loaded before setAdapter further down, so getCount has a list to read.
        discoveredServers = Container.instance().getServerDAO().getBonjourDiscoveredServers();
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so text made only of spaces counts as empty.
                String ip = ipEditText.getText().toString().trim();
                String port = portEditText.getText().toString().trim();

                // Three cases. Both fields filled stores the server and connects. Exactly one
                // filled shows a toast. Both empty just leaves the view.
                if (ip.length() > 0 && port.length() > 0) {
                    try {
                        // The typed text serves as both name and address. parseInt throws for
                        // non-digits or values beyond int range, such as "99999999999"; in that
                        // case nothing is stored and the view does not change.
                        ServerDescriptor userSpecifiedServer = new ServerDescriptor(ip, ip,
                                Integer.parseInt(port));
                        // Stored before the connect task is queued, because the connect call
                        // receives no descriptor as an argument.
                        Container.instance().getServerDAO().storeUserDefinedServer(userSpecifiedServer);
                        Container.instance().getViewManager().showMainMouseView();
                        // The connection runs on the thread pool so the UI thread is not blocked;
                        // the view has already switched by then.
                        Container.instance().getThreadPoolExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                Container.instance().getCommService().connectToUserSpecifiedServer();
                            }
                        });
                    } catch (NumberFormatException e) {
                        Toast toast = Toast.makeText(Container.instance().getActivity().getBaseContext(),
                                "Invalid Port", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP, 0, 60);
                        toast.show();
                    }
                } else if ((ip.length() > 0 && port.length() == 0) || (ip.length() == 0 && port.length() > 0)) {
                    Toast toast = Toast.makeText(Container.instance().getActivity().getBaseContext(),
                            "You must enter an IP address and Port", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 60);
                    toast.show();
                } else {
                    // Both fields empty: the stored server is left untouched and no connection is
                    // attempted.
                    Container.instance().getViewManager().showMainMouseView();
                }
            }
        });

        serverClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                portEditText.setText("");
                ipEditText.setText("");
                // Storing null clears the saved server, so the next initActions leaves the fields
                // blank and hides this button.
                Container.instance().getServerDAO().storeUserDefinedServer(null);
            }
        });

        // One watcher serves both fields. It shows the clear button whenever either field has text
        // and hides it once both are empty.
        TextWatcher tw = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (portEditText.getText().length() == 0 && ipEditText.getText().length() == 0) {
                    serverClearButton.setVisibility(View.GONE);
                } else {
                    serverClearButton.setVisibility(View.VISIBLE);
                }
            }
        };
        portEditText.addTextChangedListener(tw);
        ipEditText.addTextChangedListener(tw);

        ipEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
        portEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The watcher is attached before this prefill, so the setText calls fire afterTextChanged
        // and make the clear button visible.
        ServerDescriptor userSpecifiedServer = Container.instance().getServerDAO().getUserDefinedServer();
        if (userSpecifiedServer != null) {
            ipEditText.setText(userSpecifiedServer.inetAddress);
            portEditText.setText(Integer.toString(userSpecifiedServer.port));
        } else {
            // No stored server means no text change happens, so the button is hidden explicitly
            // here.
            serverClearButton.setVisibility(View.GONE);
        }

        serverListView.setAdapter(serverListViewAdapter);

        // An immediate check, so the label is correct before any network broadcast arrives.
        updateWifiStateView();

        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, filter);

        serverViewOnScreen = true;

        // Each pass checks three things: the view is shown, this thread is still the latest
        // refresher, and the app is in the foreground. The sleep comes before the post, so the
        // first reload lands about 5 s after the view is shown, and one more reload can be posted
        // after the view is hidden.
        refresher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (serverViewOnScreen && refresher == Thread.currentThread() && !RunState.APP_IN_BACKGROUND) {
                    // refresh the ListView every 5 secs
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }

                    // Posted to the main handler, so the list swap and notifyDataSetChanged happen
                    // on the UI thread where the adapter reads discoveredServers.
                    Container.instance().getMasterHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            discoveredServers = Container.instance().getServerDAO().getBonjourDiscoveredServers();
                            serverListViewAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }, "ServerViewRefresher");
        refresher.start();
    }

    @Override
    public void notifyHide() {
        context.unregisterReceiver(wifiStateReceiver);
        // Clearing the flag makes the refresher exit at its next check, after its current sleep
        // ends.
        serverViewOnScreen = false;
    }

    /**
     * Shows the address only when the comm service reports a connection and the address is
     * non-null; otherwise the label is blanked.
     */
    private void setIPAddressOnScreen() {
        String ipAddress = Container.instance().getCommService().getCurrentlyConnectedIPAddress();
        TextView currentlyConnectedToIP = (TextView) contentView.findViewById(R.id.currentlyConnectedIP);
        if (ipAddress != null && Container.instance().getCommService().isConnected()) {
            currentlyConnectedToIP.setText(ipAddress);
        } else {
            currentlyConnectedToIP.setText("");
        }
    }

    private void updateWifiStateView() {
        // The Wi-Fi check runs on the thread pool and only the widget update is posted back to the
        // main handler. The null checks let this run even if initVariables has not bound the
        // widgets yet.
        Container.instance().getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                final boolean wifiConnected = Container.instance().getCommService()
                        .isWifiConnected((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
                Container.instance().getMasterHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (wifiLabel != null)
                            wifiLabel.setText(wifiConnected ? R.string.active_wifi_connection
                                    : R.string.no_active_wifi_connection);
                        if (wifiIcon != null)
                            wifiIcon.setImageResource(wifiConnected ? R.drawable.wifi_on : R.drawable.wifi_off);

                        // Prints the milliseconds from the start of the check to the widget
                        // update.
                        System.out.println("## updateWifiStateView: " + (System.currentTimeMillis() - start));
                    }
                });
            }
        });
    }

    /**
     * Reads discoveredServers live on every call, uses a single row type, and treats every row as
     * clickable.
     */
    private class ServerListViewAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ServerListViewAdapter() {
            inflater = (LayoutInflater) ServerView.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getCount() {
            return discoveredServers.size();
        }

        @Override
        public Object getItem(int position) {
            return discoveredServers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The descriptor's hashCode serves as the row id.
            return getItem(position).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not used.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.server_item, null);
            TextView itemText = (TextView) item.findViewById(R.id.serverItemTextView);
            ImageView itemImage = (ImageView) item.findViewById(R.id.serverItemCheckmark);
            // The checkmark appears when the row's address equals the currently connected address.
            // If the comm service returns null, equals gives false and no row is checked.
            if (((ServerDescriptor) getItem(position)).inetAddress.equals(Container.instance().getCommService()
                    .getCurrentlyConnectedIPAddress())) {
                itemImage.setVisibility(View.VISIBLE);
            } else {
                itemImage.setVisibility(View.GONE);
            }
            itemText.setText(((ServerDescriptor) getItem(position)).serverName);
            // The position is stored in the tag. On click it is read back and looked up in the
            // list current at that moment, which a refresh may have replaced since the row was
            // drawn.
            item.setTag(position);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentlySelectedItem = ((Integer) v.getTag()).intValue();
                    final ServerDescriptor descriptor = discoveredServers.get(currentlySelectedItem);

                    // The connection is made off the UI thread, with the password looked up by the
                    // server's name.
                    Container.instance().getThreadPoolExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Container
                                        .instance()
                                        .getCommService()
                                        .initializeConnectionWithServerThrowsException(
                                                descriptor,
                                                Container.instance().getServerDAO()
                                                        .getPassword(descriptor.serverName));

                                // On success, control returns to the UI thread to refresh the
                                // address label and then switch to the main mouse view.
                                Container.instance().getMasterHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setIPAddressOnScreen();
                                        Container.instance().getViewManager().showMainMouseView();
                                    }
                                });
                            } catch (Exception e) {
                                // Any failure, including one from the password lookup, shows
                                // UNABLE_TO_CONNECT and stays on this view.
                                Container.instance().getDialogManager().showDialog(DialogManager.UNABLE_TO_CONNECT);
                                if (e.getMessage() != null)
                                    System.out.println(e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            return item;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return discoveredServers.size() == 0;
        }
    }
}
