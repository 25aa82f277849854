/*
 * Displays application icons on stacked shelves and routes touches on them to the app tray
 * controller. layoutApplicationIcons clears the tray on the master handler, then builds one icon
 * view per app on a pool thread and wraps each in a Runnable that places it, all run together
 * later in list order. Shelves are rows holding up to MAX_ICONS_PER_ROW icons, with more added
 * when all are full. Touches are matched by screen position against appIcons, the list of placed
 * containers. Decoded bitmaps and their reflections are cached statically by app key across
 * instances.
 */
package com.cymeren.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeren.Container;
import com.cymeren.R;
import com.cymeren.protocol.messages.incoming.AppListEntry;
import com.cymeren.util.UtilsScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppIconTray extends LinearLayout implements View.OnTouchListener {
    public static final Object appIconTrayLock = new Object();
    private TextView appNameTextView;

    /**
     * Placed icon containers in placement order; findImageViewTouched searches it and reset
     * empties it.
     */
    private List<LinearLayout> appIcons = new ArrayList<LinearLayout>();
    /**
     * Shelf rows in the order added as children; each shelf's index decides its background in
     * addShelf.
     */
    private List<LinearLayout> shelfs = new ArrayList<LinearLayout>();

    /**
     * Static and reassigned by each constructor from resources, so all instances share the values
     * of the one built last.
     */
    public static int DEFAULT_SHELFS;
    public static int MAX_ICONS_PER_ROW;
    public static int ICON_SIZE_NORMAL;
    public static int SHELF_HEIGHT;

    /**
     * Entries are never removed in this class, so a key decoded once keeps its bitmap even if its
     * icon data later changes.
     */
    private static Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private static Map<String, Bitmap> bitmapReflectionCache = new HashMap<String, Bitmap>();


    public AppIconTray(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnTouchListener(this);


        //Large screens get five shelfs, others use the configured default
        if (UtilsScreen.SCREEN_LARGE == UtilsScreen.getScreenSize((Activity) context)) {
            DEFAULT_SHELFS = 5;
        } else
            DEFAULT_SHELFS = context.getResources().getInteger(R.integer.DEFAULT_SHELFS);

        MAX_ICONS_PER_ROW = context.getResources().getInteger(R.integer.MAX_ICONS_PER_ROW);
        ICON_SIZE_NORMAL = context.getResources().getInteger(R.integer.ICON_SIZE_NORMAL);
        SHELF_HEIGHT = context.getResources().getInteger(R.integer.SHELF_HEIGHT);

        for (int i = 0; i < DEFAULT_SHELFS; i++) {
            addShelf();
        }
    }


    /**
     * Compares raw screen coordinates with each container's on-screen origin, using
     * ICON_SIZE_NORMAL as the square's side rather than the container's measured size; returns the
     * first match or null.
     */
    private LinearLayout findImageViewTouched(float touchX, float touchY) {

        int[] xy = new int[2];

        for (int i = 0; i < appIcons.size(); i++) {
            appIcons.get(i).getLocationOnScreen(xy);
            if (isBoundedBySquare((int) touchX, (int) touchY, xy[0], xy[1], ICON_SIZE_NORMAL)) {
                return appIcons.get(i);
            }
        }
        return null;
    }

    /**
     * Both edges are inclusive: for a square at (100, 200) with width 64, the point (164, 264) is
     * inside and (165, 200) is not.
     */
    public boolean isBoundedBySquare(int pointX, int pointY, int squareX, int squareY, int squareWidth) {
        return (pointX >= squareX) &&
                (pointX <= squareX + squareWidth) &&
                (pointY >= squareY) &&
                (pointY <= squareY + squareWidth);
    }

    /**
     * A null touchedImage is still passed on, so the controller also sees touches that miss every
     * icon; any throwable from lookup or controller is printed and swallowed.
     */
    public boolean onTouch(View v, MotionEvent event) {

        try {
            LinearLayout touchedImage = findImageViewTouched(event.getRawX(), event.getRawY());
            Container.instance().getAppTrayController().onTouch(touchedImage, event);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Always consumes the event so later move and up events of the same gesture reach this
        // view.
        return true;
    }


    public void layoutApplicationIcons() {
        System.out.println("###############################");
        System.out.println("layoutApplicationIcons");
        System.out.println("###############################");

        // The first reset runs before the worker starts, so the tray shows empty shelves while
        // icons are built.
        Container.instance().getMasterHandler().post(new Runnable() {
            public void run() {
                reset();

                Container.instance().getThreadPoolExecutor().execute(new Runnable() {
                    public void run() {
                        final List<Runnable> uiUpdateRunnables = new ArrayList<Runnable>();

                        // The class lock lets only one build pass run at a time when several calls
                        // overlap.
                        synchronized (AppIconTray.class) {
                            List<AppListEntry> appList = Container.instance().getApplicationManager().getAppList();

                            // loop through all applications in the list
                            for (int index = 0; index < appList.size(); index++) {

                                String appName = appList.get(index).appName;
                                byte[] iconData = Container.instance().getApplicationManager().getIconData(appList.get(index).appKey);
                                if (iconData == null)
                                    continue;

                                ImageView iconImage = createIcon(iconData, appList.get(index).appKey);
                                Runnable r = addIcon(appName, iconImage, Container.instance().getApplicationManager().isAppRunning(appName));
                                uiUpdateRunnables.add(r);
                            }
                            // Posted as one Runnable only after the whole list is built, so icons
                            // are added in app-list order. It clears the shelves first, so a pass
                            // posted after another replaces its icons instead of adding to them.
                            Container.instance().getMasterHandler().post(new Runnable() {
                                public void run() {
                                    reset();
                                    for (Runnable r : uiUpdateRunnables) {
                                        r.run();
                                    }
                                }
                            });
                        }
                    }

                });
            }
        });

    }

    /**
     * Called on the pool thread; the bitmap is decoded only on a cache miss and the reflection is
     * generated from the cached bitmap.
     */
    private ImageView createIcon(byte[] iconData, String key) {
        ImageView iconImage = new ImageView(this.getContext());
        iconImage.setAdjustViewBounds(true);
        Bitmap bitmap = bitmapCache.get(key);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
            bitmapCache.put(key, bitmap);
        }

        Bitmap bitmapReflection = bitmapReflectionCache.get(key);
        if (bitmapReflection == null) {
            bitmapReflection = ReflectionGenerator.getImageWithReflection(bitmap);
            bitmapReflectionCache.put(key, bitmapReflection);
        }

        iconImage.setImageBitmap(bitmapReflection);
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Width is 8 less than height; with ICON_SIZE_NORMAL at 64 the image is 56 by 64.
        iconImage.setLayoutParams(new LinearLayout.LayoutParams(ICON_SIZE_NORMAL - 8, ICON_SIZE_NORMAL));
        iconImage.setPadding(0, 0, 0, 0);
        return iconImage;
    }


    /**
     * Clears both lists and all children, then adds DEFAULT_SHELFS empty shelves, so addShelf
     * picks backgrounds from index 0 again.
     */
    private void reset() {
        // The app name label lives in the activity layout; if it is absent the hide is skipped.
        appNameTextView = (TextView) Container.instance().getActivity().findViewById(R.id.app_icon_tray_appname);
        if (appNameTextView != null)
            appNameTextView.setVisibility(View.GONE);

        for (LinearLayout shelf : shelfs) {
            shelf.removeAllViews();
        }

        appIcons.clear();
        shelfs.clear();
        this.removeAllViews();

        for (int i = 0; i < DEFAULT_SHELFS; i++) {
            addShelf();
        }
        System.gc();
    }

    /**
     * Creates and styles the container on the calling thread but does not attach it; the running
     * flag only chooses its starting background.
     */
    private Runnable addIcon(final String appName, final ImageView iconImage, boolean appIsRunning) {
        final LinearLayout iconContainer = new LinearLayout(Container.instance().getActivity());
        iconContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.setGravity(android.view.Gravity.CENTER);
        iconContainer.addView(iconImage);
        iconContainer.setTag(appName);

        if (appIsRunning)
            iconContainer.setBackgroundResource(R.drawable.ranning);
        else
            iconContainer.setBackgroundResource(R.drawable.null_icon);

        // places the icon on the first shelf with room, adding a shelf if all are full
        return new Runnable() {
            public void run() {
                // Added to appIcons for hit-testing once it is on a shelf.
                appIcons.add(iconContainer);
                int i = 0;
                for (i = 0; i < shelfs.size(); i++) {
                    if (shelfs.get(i).getChildCount() < MAX_ICONS_PER_ROW) {
                        shelfs.get(i).addView(iconContainer);
                        break;
                    }
                }
                // The loop ends with i equal to the shelf count only when no shelf had room; with
                // three full shelves i is 3 and the new shelf becomes index 3.
                if (i == shelfs.size()) {
                    addShelf();
                    shelfs.get(i).addView(iconContainer);
                }
            }
        };
    }

    private void addShelf() {
        LinearLayout shelf = new LinearLayout(this.getContext());
        int drawableId = R.drawable.shelf_1;
        // Index 0 gets shelf_4, 1 gets shelf_3, 2 gets shelf_2, and every later shelf keeps
        // shelf_1.
        switch (shelfs.size()) {
            case 0:
                drawableId = R.drawable.shelf_4;
                break;
            case 1:
                drawableId = R.drawable.shelf_3;
                break;
            case 2:
                drawableId = R.drawable.shelf_2;
                break;
        }
        shelf.setBackgroundResource(drawableId);

        shelf.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, SHELF_HEIGHT));
        shelf.setPadding(0, 2, 0, 0);
        shelf.setGravity(android.view.Gravity.CENTER_VERTICAL);
        shelfs.add(shelf);
        AppIconTray.this.addView(shelf);
    }
}
