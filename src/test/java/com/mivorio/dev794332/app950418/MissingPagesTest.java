/*
 * Reruns every PagesTest test for four more pages by supplying its own parameter list, so the
 * inherited setUp opens each from the home screen with its remote list served. The added test
 * checks that the last row the page shows is the very item held by the page's own playlist
 * manager.
 */
package com.mivorio.dev794332.app950418;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Pages Audio509696, Audio509749, Audio521211 and Audio521214 (subclasses of Audio521217) put
 * through PagesTest's jobs: each opens from the home screen, shows its tracks, plays the tapped
 * one and looks up an asset's tags through its own helpers; and its list comes through its own
 * playlist manager.
 */
public class MissingPagesTest extends PagesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> pages() {
        // Page names, each used as a resource prefix and to find its manager class.
        return Arrays.asList(new Object[][]{{"Audio509696"}, {"Audio509749"}, {"Audio521211"}, {"Audio521214"}});
    }

    public MissingPagesTest(String name) {
        super(name);
    }

    @Test
    public void itsListComesThroughItsOwnManager() throws Exception {
        // Looks up the static getCurrentPlaylist of the manager class named after the page;
        // setAccessible lets the call work even if it is not public.
        Method current = Class.forName(getClass().getPackage().getName() + "." + name + "_PlaylistManager").getDeclaredMethod("getCurrentPlaylist");
        current.setAccessible(true);
        // The receiver is null because the method is static.
        Playlist expanded = (Playlist) current.invoke(null);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        // The last row is where the served list's single entry lands.
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals("Listed 1", expanded.getItem(last).title);
        // assertSame: the adapter must hold the same object the manager holds, not an equal one.
        assertSame(expanded.getItem(last), ((PlaylistAdapter) list.getAdapter()).getItem(last));
    }
}
