/*
 * Binds the support screen's back button and six rows, found through the activity. One shared
 * touch listener then sends each row's finger-lift to that row's action: a dialog, a Twitter or
 * Facebook view, a share intent, or the store. initActions uses the fields set by initVariables,
 * so it must run after it.
 */
package com.cymeren.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.cymeren.Container;
import com.cymeren.DialogManager;
import com.cymeren.R;

/**
 * Support screen. Each row opens a mailing-list dialog, a Twitter or Facebook view, a share
 * intent or the store page. Back returns to the main mouse view.
 */
public class SupportView extends AbstractView {

    private Button back;
    private TableRow support_join_mail_list;
    private TableRow support_follow_on_twitter;
    private TableRow support_tweet_about_us;
    private TableRow support_post_on_facebook;
    private TableRow support_tell_a_friend;
    private TableRow support_leave_a_review;

    private LinearLayout configContentView;

    /**
     * Inflates the layout once. The rows are looked up later through the activity, so this layout
     * must be attached to the activity by the time initVariables runs.
     */
    public SupportView(Activity activity) {
        super(activity);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        configContentView = (LinearLayout) layoutInflater.inflate(R.layout.support, null);

    }

    @Override
    public View getContentView() {
        return configContentView;
    }

    @Override
    protected void initActions() {
        // Back is a normal click listener, while the six rows use the touch listener below.
        back.setOnClickListener(backClickListener);

        support_join_mail_list.setOnTouchListener(supportTouchListener);
        support_follow_on_twitter.setOnTouchListener(supportTouchListener);
        support_tweet_about_us.setOnTouchListener(supportTouchListener);
        support_post_on_facebook.setOnTouchListener(supportTouchListener);
        support_tell_a_friend.setOnTouchListener(supportTouchListener);
        support_leave_a_review.setOnTouchListener(supportTouchListener);

    }

    @Override
    protected void initVariables() {
        back = (Button) activity.findViewById(R.id.support_quit);
        support_join_mail_list = (TableRow) activity.findViewById(R.id.support_join_mail_list);
        support_follow_on_twitter = (TableRow) activity.findViewById(R.id.support_follow_on_twitter);
        support_tweet_about_us = (TableRow) activity.findViewById(R.id.support_tweet_about_us);
        support_post_on_facebook = (TableRow) activity.findViewById(R.id.support_post_on_facebook);
        support_tell_a_friend = (TableRow) activity.findViewById(R.id.support_tell_a_friend);
        support_leave_a_review = (TableRow) activity.findViewById(R.id.support_leave_a_review);
    }

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Container.instance().getViewManager().showMainMouseView();
        }
    };

    /**
     * One listener serves every row and identifies the row by reference comparison. Only the row
     * that was touched triggers its action, once, when the finger lifts; a scroll cancels it.
     */
    private final View.OnTouchListener supportTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and move events return false at once, so only a lift reaches the row
            // comparisons.
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            // The checks are separate ifs, but v equals at most one row, so at most one action
            // runs per lift.
            if (support_join_mail_list == v) {
                Container.instance().getDialogManager().showDialog(DialogManager.MAILING_LIST_DIALOG);
            }
            if (support_follow_on_twitter == v) {
                Container.instance().getViewManager().showTwitterView(TwitterView.FOLLOW_MODE);
            }
            if (support_tweet_about_us == v) {
                Container.instance().getViewManager().showTwitterView(TwitterView.TWEET_MODE);
            }
            if (support_post_on_facebook == v) {
                Container.instance().getViewManager().showFacebookView();
            }
            if (support_tell_a_friend == v) {
                // A plain-text share intent whose subject and body come from string resources;
                // startActivity throws ActivityNotFoundException if no installed app accepts it.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        Container.instance().getActivity().getResources().getString(R.string.email_subject));
                i.putExtra(android.content.Intent.EXTRA_TEXT,
                        Container.instance().getActivity().getResources().getString(R.string.airmouse_message));
                activity.startActivity(i);
            }
            if (support_leave_a_review == v) {
                // Opens the app's page in the store.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
                // The market: scheme needs an app that handles it; if none is installed,
                // startActivity throws ActivityNotFoundException.
                activity.startActivity(i);
            }
            // Returning false leaves the event unconsumed, so the row keeps its default touch
            // handling (the layout makes each row clickable, so the lift reaches it).
            return false;
        }
    };

}
