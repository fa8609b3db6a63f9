package com.mivorio.dev794332.app950418;

/**
 * The app's generated resource ids under the names the views read them by.
 */
final class ResourceIds {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
