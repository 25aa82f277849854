package com.cymeren.views;

import android.app.Activity;

/**
 * Holds all the views. Each view is allocated once here and reused
 * whenever it is shown again.
 */
public class ViewContainer {
    private MainMouseView mainMouseView;
    private OptionsViewController optionsView;
    private SupportView supportView;
    private WakeView wakeView;
    private ServerView serverView;
    private TwitterView twitterView;
    private FacebookView facebookView;
    private AdView adView;

    /**
     * Every view is built eagerly from the same activity. Constructing ServerView here also
     * creates its own Wi-Fi receiver.
     */
    public ViewContainer(Activity activity) {
        mainMouseView = new MainMouseView(activity);
        optionsView = new OptionsViewController(activity);
        supportView = new SupportView(activity);
        wakeView = new WakeView(activity);
        serverView = new ServerView(activity);
        twitterView = new TwitterView(activity);
        facebookView = new FacebookView(activity);
        adView = new AdView(activity);
    }

    public AdView getAdView() {
        return adView;
    }
    
    public MainMouseView getMainMouseView() {
        return mainMouseView;
    }

    public OptionsViewController getOptionsView() {
        return optionsView;
    }

    public SupportView getSupportView() {
        return supportView;
    }

    public AbstractView getWakeView() {
        return wakeView;
    }

    /**
     * The return type is AbstractView, but the instance is always the ServerView created in the
     * constructor.
     */
    public AbstractView getServerView() {
        return serverView;
    }
    
    public TwitterView getTwitterView() {
    	return twitterView;
    }
    
    public FacebookView getFacebookView() {
        return facebookView;
    }

}
