/*
 * A RecyclerView that clears its adapter whenever it is detached from its window; the three
 * constructors only forward to RecyclerView.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true asks RecyclerView to remove and recycle the views it currently shows, not
        // keep them for reuse.
        swapAdapter(null, true);
    }
}
