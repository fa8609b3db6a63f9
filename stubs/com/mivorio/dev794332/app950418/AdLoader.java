package com.mivorio.dev794332.app950418;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad SDK's banner loader: there are no ads, so the ad slot is hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadBanner(Activity activity, ViewGroup container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
