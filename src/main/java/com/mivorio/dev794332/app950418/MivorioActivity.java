/*
 * Runs a fixed start-up order for every screen. onCreate sets the subclass's layout, installs its
 * toolbar and schedules onDelayedAdLoad. onPostCreate reads the toolbar colours from the theme and
 * passes them to onToolbarSwatchReady, and onDestroy cancels the pending ad load. Up in the action
 * bar either only finishes the screen or first starts the parent that findParentClass finds.
 * Subclasses steer all this through the boolean hooks and the parent class names, and
 * ParentChecker caches per class whether such a parent exists.
 */
package com.mivorio.dev794332.app950418;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view, installs the Toolbar with Up to the parent
 * screen named in activity_000_classes, hands the toolbar colours to the page and loads the ad
 * again a short time after the start.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** How long after onCreate onDelayedAdLoad runs. */
    private static final long AD_LOAD_DELAY_MILLIS = 2000;

    /**
     * Created on the thread that builds the activity, the main thread, so onDelayedAdLoad runs
     * there.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Calls setContentView(int) with the screen's layout; runs at the start of onCreate. */
    protected abstract void setContentView();

    /** True to install the layout's Toolbar (R.id.toolbar) as the action bar. */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /** True to show Up, which leads to the parent screen. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the candidate parent screens; the first that is an activity other than this one is used. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** A detail screen's Up only finishes it; a top-level screen's Up opens the parent. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True if the screen colours the window itself; false leaves it to the theme. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar colours are known (the theme's colorPrimary and the toolbar theme's
     * text colour). -1 (Color.WHITE) means "none" for either.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Runs a short time after onCreate; pages load their ad again here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, which searches the views this call inflates.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar gets no Toolbar as its action bar and no Up setting.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Runs once, 2000 ms after creation, unless onDestroy removes it first.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the page's onCreate, so the views it inflated can take the colours.
        if (isToolbarEnabled()) {
            // When getThemeResId gives 0 there is no toolbar theme, and -1 is passed as the text
            // colour.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary),
                    theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so that a screen closed within the delay never loads its ad after it is
        // gone.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Ends the menu set-up of a page; addCommonItems true would add base-level items (there are none). */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens skip the parent lookup; for the other screens a null parent also just
            // finishes.
            Class<?> parent = isDetailActivity() ? null : findParentClass();
            if (parent != null) {
                // CLEAR_TOP brings a parent already in the task to the top and closes the screens
                // above it.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Finishes in every Up case, after the optional parent start.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first entry of getParentClassNamesArray() that names an activity other than this one, or null. */
    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            // Skips nulls, empty names and this screen's own name, so a screen is never its own
            // parent.
            if (name == null || name.isEmpty() || name.equals(getClass().getName())) continue;
            try {
                Class<?> c = Class.forName(name);
                // A loadable class that is not an Activity is passed over too. Given the name of a
                // missing class followed by the name of a present activity, the loop skips the
                // first and returns the second.
                if (android.app.Activity.class.isAssignableFrom(c)) return c;
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go Up to; the answer is kept per screen class. */
    public static class ParentChecker {
        /**
         * Keyed by class name and filled on the first ask, so findParentClass runs at most once
         * per class for each checker.
         */
        private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

        public ParentChecker() {
        }

        /** style is the UI style name ("material"); it does not change the answer. */
        public synchronized boolean isReachable(MivorioActivity a, String style) {
            Boolean r = reachable.get(a.getClass().getName());
            if (r == null) {
                r = a.findParentClass() != null;
                reachable.put(a.getClass().getName(), r);
            }
            return r;
        }
    }
}
