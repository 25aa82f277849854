/*
 * Shows the servers read from the server DAO's connected-to list, one inflated row per server
 * showing its name. Touching a row records its position in currentlySelectedItem and opens the
 * wake dialog. wakeServer and removeServer then read that position, so they rely on a row having
 * been touched since the list was last loaded. initVariables looks up the list view and back
 * button and must run before initActions, which loads the servers, sends the back button to the
 * main mouse view and installs the adapter.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeren.Container;
import com.cymeren.DialogManager;
import com.cymeren.R;
import com.cymeren.bonjour.ServerDescriptor;

import java.util.List;

/**
 * Lists the servers previously connected to. Touching a row stores its index and shows the wake dialog.
 * wakeServer and removeServer then act on that stored row.
 */
public class WakeView extends AbstractView {

    private LinearLayout contentView;
    private List<ServerDescriptor> serversPreviouslyConnectedTo = null;
    /**
     * Starts at -1, which is not a valid list index, until a row is touched.
     */
    private int currentlySelectedItem = -1;
    private ListView wakeListView;
    private Button back;


    public WakeView(Activity activity) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so it is not attached to any layout here.
        contentView = (LinearLayout) inflater.inflate(R.layout.wake, null);
    }


    public View getContentView() {
        return contentView;
    }

    protected void initActions() {
        serversPreviouslyConnectedTo = Container.instance().getServerDAO().getConnectedToServers();
        back.setOnClickListener(backClickListener);
        wakeListView.setAdapter(new WakeViewListAdapter());
    }

    protected void initVariables() {
        wakeListView = (ListView) contentView.findViewById(R.id.wakeListView);
        // Found in the activity's layout rather than in contentView.
        back = (Button) activity.findViewById(R.id.support_quit);
    }

    public void wakeServer() {
        ServerDescriptor server = serversPreviouslyConnectedTo.get(currentlySelectedItem);
        Container.instance().getCommService().sendAutoWakeWOL(server, false);

    }

    public void removeServer() {
        ServerDescriptor server = serversPreviouslyConnectedTo.get(currentlySelectedItem);
        Container.instance().getServerDAO().removeServerFromConnectedToList(server);
        serversPreviouslyConnectedTo = Container.instance().getServerDAO().getConnectedToServers();
        // The adapter ignores data-set observers, so after re-reading the list a fresh adapter is
        // set to make the ListView rebuild its rows.
        wakeListView.setAdapter(new WakeViewListAdapter());
    }

    private class WakeViewListAdapter implements ListAdapter, View.OnTouchListener {

        public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public int getCount() {
            return serversPreviouslyConnectedTo.size();
        }

        public Object getItem(int position) {
            return serversPreviouslyConnectedTo.get(position).serverName;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Inflates a new row on every call instead of reusing convertView; the row position is
         * stored as the view's tag so onTouch can recover it.
         */
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.wake_item, null);
            TextView itemText = (TextView) view.findViewById(R.id.wakeItemTextView);
            // getItem returns the server name, hence the String cast.
            itemText.setText((String) getItem(position));
            view.setTag(position);
            view.setOnTouchListener(this);
            return view;

        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEmpty() {
            return false;
        }

        public void registerDataSetObserver(DataSetObserver observer) {

        }

        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        /**
         * Acts on ACTION_DOWN only and returns false, so the touch is not consumed and the row's
         * own touch handling still runs.
         */
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                currentlySelectedItem = (Integer) view.getTag();
                Container.instance().getDialogManager().showDialog(DialogManager.WAKE_DIALOG);

            }
            return false;
        }

    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Container.instance().getViewManager().showMainMouseView();
        }

    };
}
