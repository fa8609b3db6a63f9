/*
 * Checks that VisibilityTracker reports the app in the foreground while any activity is started:
 * it must stay true across the overlap when a second activity starts before the first stops, and
 * turn false only once the last one has stopped.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivorioApplicationTest {
    @Test
    public void reportsForegroundOnlyWhileAnActivityIsStarted() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(VisibilityTracker.isInForeground());

        // Switching activities starts the next one before stopping the previous one.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        // The second activity is still started, so the app stays in the foreground.
        assertTrue(VisibilityTracker.isInForeground());

        second.pause().stop();
        // No started activity remains.
        assertFalse(VisibilityTracker.isInForeground());
    }
}
