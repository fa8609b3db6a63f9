/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is inflated. Its animation listener hides the panel with GONE once an
 * animation ends. SavedState carries a visibility value through a Parcel after the superclass
 * state.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }

        // GONE rather than INVISIBLE, so the panel stops taking up layout space after the
        // animation ends.
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the attribute is unset.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel source) {
            super(source);
            // Read after the superclass state, in the same order writeToParcel writes it; changing
            // one order without the other corrupts the restored state.
            visibility = source.readInt();
        }

        /**
         * Required by Parcelable so the framework can rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR =
                new Parcelable.Creator<SlidingPanel.SavedState>() {
                    public final SlidingPanel.SavedState createFromParcel(Parcel source) {
                        return new SlidingPanel.SavedState(source);
                    }

                    public final SlidingPanel.SavedState[] newArray(int size) {
                        return new SlidingPanel.SavedState[size];
                    }
                };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }
    }
}
