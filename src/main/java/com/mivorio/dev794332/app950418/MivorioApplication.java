/*
 * Installs MultiDex, then counts started-but-not-stopped activities to report foreground and
 * background transitions through a static listener. The application context and resources are
 * cached in static fields during onCreate, before AppStartup.start and AppServices.init run.
 * notifyForegroundChanged routes a transition to VisibilityTracker.
 */
package com.mivorio.dev794332.app950418;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    public interface ForegroundListener { void onForegroundChanged(boolean isForeground); }

    /**
     * When moving from one activity to another, the new one starts before the old one stops, so
     * the count goes 1→2→1 and no transition fires.
     */
    public int activityCount = 0;

    private static Context appContext;
    private static Resources resources;

    public static ForegroundListener foregroundListener = null;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes in secondary dex files can be loaded before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Counts started activities to detect when the app enters or leaves the foreground
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) {
                activityCount += 1;
                // The equality test fires only on the 0→1 edge. It is skipped when no listener is
                // set.
                if (activityCount == 1 && foregroundListener != null) foregroundListener.onForegroundChanged(true);
            }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) {
                activityCount -= 1;
                if (activityCount == 0 && foregroundListener != null) foregroundListener.onForegroundChanged(false);
            }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });

        // getAppContext returns null until this point in onCreate.
        resources = getResources();
        appContext = getApplicationContext();

        AppStartup.start();
        AppServices.init(this);
    }

    static void notifyForegroundChanged(boolean inForeground) {
        if (inForeground) {
            VisibilityTracker.onForeground();
        } else {
            // appContext is null if this is called before onCreate has run.
            VisibilityTracker.onBackground(appContext);
        }
    }

}
