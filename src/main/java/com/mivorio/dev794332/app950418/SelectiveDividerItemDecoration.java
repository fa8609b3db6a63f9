/*
 * Adds spacing around RecyclerView items and draws the theme's list divider before the items that
 * opt in. getItemOffsets reserves divider thickness plus padding before each opted-in item after
 * position 0. It also adds edge padding at the start of the first content item and at the end of
 * the last one. onDraw then paints the divider into that reserved side. Both go through
 * shouldDrawDivider, which asks a view holder implementing Selectable and otherwise uses
 * defaultSelected, so space and drawing stay in step. The orientation decides whether the offsets
 * and lines run along the vertical or the horizontal axis.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;
    private boolean headerEnabled;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only the theme's android:listDivider is read; its intrinsic height or width later sets
        // the divider thickness.
        final int[] attrArray = {android.R.attr.listDivider};
        final TypedArray a = context.obtainStyledAttributes(attrs, attrArray);
        divider = a.getDrawable(0);
        a.recycle();

        // Any other value is rejected up front, since getItemOffsets and onDraw treat everything
        // that is not VERTICAL as HORIZONTAL.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        // With a header, position 0 is the header, so edge padding goes to position 1 instead.
        this.headerEnabled = true;

        // Divider padding and edge padding start out equal, both taken in pixels from the same
        // dimension.
        this.dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgePadding = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int nItems = parent.getAdapter().getItemCount();
        // Example with headerEnabled and 5 items: position 1 gets edgePadding at its start,
        // position 4 gets it at its end, and positions 2 and 3 get none.
        int startPadding = (position == (headerEnabled ? 1 : 0) ? edgePadding : 0);
        // The first item only gets start padding, even if it is also the last one
        int endPadding = (position != (headerEnabled ? 1 : 0)
                && position == parent.getAdapter().getItemCount() - 1 ? edgePadding : 0);


        // Example, vertical, with a 2px divider and 16px for both paddings, for an opted-in
        // position 1 with a header: top = 2 + 16 + 16 = 34 and bottom = 0. Position 0 never gets
        // divider space.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            startPadding += dividerPadding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + startPadding, 0, endPadding);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + startPadding, 0, endPadding, 0);
            }

        } else {
            // Without a divider, only the edge padding applies, along the orientation's axis.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startPadding, 0, endPadding);
            } else {
                outRect.set(startPadding, 0, endPadding, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The line spans the parent's inner width, between its left and right padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dH = divider.getIntrinsicHeight();

            // Position 0 never gets a divider line, as it gets no divider space; a later item that
            // is the first attached child does.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The line starts at the child's top less its top margin, plus its rounded Y
                    // translation, so it moves with items that are being animated.
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    divider.setBounds(left, top, right, top + dH);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dW = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // Same checks as the vertical branch; here the line spans the parent's inner
                // height at the child's left edge.
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    divider.setBounds(left, top, left + dW, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Holders implementing Selectable decide per item; any other holder falls back to
     * defaultSelected, which this class never assigns, so it stays false.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isSelectable();
        } else {
            return defaultSelected;
        }
    }

    /**
     * Implemented by view holders to choose whether a divider is drawn before them.
     */
    public interface Selectable {
        public boolean isSelectable();
    }
}
