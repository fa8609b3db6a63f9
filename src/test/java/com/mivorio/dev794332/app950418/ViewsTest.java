/*
 * Measures and lays out the custom views inside a plain Activity. The tests cover
 * AspectRatioImageView's height derived from its width under adjustFrom, SlidingPanel going GONE
 * when its animation ends, and SelectiveDividerItemDecoration spacing only the holders that say
 * they are selectable. They also check that DetachingRecyclerView drops its adapter when removed
 * from its parent.
 */
package com.mivorio.dev794332.app950418;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * One set-up Activity per test instance supplies the context, theme and resources.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewTakesItsHeightFromTheWidth() {
        // adjustFrom "1": the width is fixed at 300 and the 400×200 bitmap is 2:1, so the height
        // is 300 × 200 / 400 = 150, within the 1000 allowed.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFrom, "1").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithBothFlagsFitsTheWidthInAScrollingList() {
        // adjustFrom "3" sets both flags; with an UNSPECIFIED height the width still sets it: 300
        // × 200 / 400 = 150.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustFrom, "3").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void slidingPanelIsGoneOnceItsAnimationEnds() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        // The listener is called directly with a null animation, so no animation actually runs.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View v) {
            super(v);
        }

        @Override
        public boolean isSelectable() {
            // Position 2 is the only item that is not selectable.
            return getAdapterPosition() != 2;
        }
    }

    private RecyclerView listOfThree(RecyclerView list) {
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int type) {
                View v = new View(activity);
                // Rows are 50 px high, so all three fit in the 800 px list and all become
                // children.
                v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new Holder(v);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The list is attached and then measured and laid out at 400×800 by hand, so getChildAt
        // has laid-out rows.
        activity.setContentView(list, new FrameLayout.LayoutParams(400, 800));
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void dividerDecorationSpacesOnlySelectableItems() {
        RecyclerView list = listOfThree(new RecyclerView(activity));
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The expected sizes come from resources: the padding dimension and the intrinsic height
        // of the theme's list divider.
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        Rect offsets = new Rect();

        decoration.getItemOffsets(offsets, list.getChildAt(1), list, new RecyclerView.State());
        // A selectable row gets a top offset of divider + 2 × padding.
        assertEquals(divider + 2 * padding, offsets.top);
        decoration.getItemOffsets(offsets, list.getChildAt(2), list, new RecyclerView.State());
        // The same Rect is reused, so the whole Rect is compared; the non-selectable row has only
        // padding at the bottom.
        assertEquals(new Rect(0, 0, 0, padding), offsets);
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        RecyclerView list = listOfThree(new DetachingRecyclerView(activity));
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
