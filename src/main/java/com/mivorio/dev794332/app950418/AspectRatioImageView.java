/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, optionally capped
 * by a fraction of a chosen ancestor's size. The constructor reads the styled attributes once into
 * final fields, and onMeasure uses them on every pass. onMeasure starts from the content space the
 * parent offers, tightens it to the ancestor bound, and then forces EXACTLY specs in one or both
 * dimensions before handing off to ImageView.onMeasure. With no drawable, no flag set, or no
 * usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final int parentId;
    private final boolean ratioFromWidth;
    private final boolean ratioFromHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once all reads are done, so every attribute is read
        // before the recycle call below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The ratio flags: bit 1 = from width, bit 2 = from height
        ratioFromWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustFrom, 0) & 1) == 1;
        // Example: adjustFrom 3 sets both flags, 1 sets width only, and 0 sets neither, which
        // leaves onMeasure measuring like a plain ImageView.
        ratioFromHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustFrom, 0) & 2) == 2;

        // The ancestor view id, NO_ID when no ancestor bounds the view; both ratios default to 1.0.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // This is the content space, which is the spec size minus padding. It goes negative when
        // padding exceeds the spec size, for example a size of 0 in UNSPECIFIED mode.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // With both ratios at 1.0 the ancestor is never looked up, even if an id is set.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = (View) this.getParent();

            // Walks the getParent chain until the id matches or a null parent ends the loop. The
            // cast requires every ancestor up to the match to be a View.
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();

                    if (lp != null) {
                        // Example: lp.width 400, widthRatio 0.5, padding 20 gives a bound of 180.
                        // A non-positive lp.width (MATCH_PARENT or WRAP_CONTENT) falls back to the
                        // ancestor's measured width, which is 0 until that ancestor has been
                        // measured.
                        double boundWidth = lp.width > 0 ?
                                (double) lp.width * widthRatio - horizontalPadding :
                                (double) parentView.getMeasuredWidth() * widthRatio - horizontalPadding;
                        double boundHeight = lp.height > 0 ?
                                (double) lp.height * heightRatio - verticalPadding :
                                (double) parentView.getMeasuredHeight() * heightRatio - verticalPadding;

                        // A bound can only shrink the space, never widen it. A zero or negative
                        // bound is ignored.
                        if (boundWidth > 0.0 && maxWidth > boundWidth) maxWidth = boundWidth;
                        if (boundHeight > 0.0 && maxHeight > boundHeight) maxHeight = boundHeight;
                    }
                    // The search stops at the first matching ancestor even when its layout params
                    // are null.
                    break;
                } else {
                    parentView = (View) parentView.getParent();
                }
            }
        }

        Drawable imageDrawable = getDrawable();

        if (imageDrawable != null) {
            if (ratioFromWidth && ratioFromHeight) {
                double intrinsicWidth = imageDrawable.getIntrinsicWidth();
                double intrinsicHeight = imageDrawable.getIntrinsicHeight();

                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    // Taking the smaller scale keeps the image inside both bounds. A 200x100
                    // drawable in 300x300 gives min(1.5, 3) = 1.5, so the box is 300x150 plus
                    // padding, and +0.5 rounds to nearest. An unspecified height (a scrolling
                    // list's) gives no bound, so the width alone sets the scale.
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / intrinsicWidth)
                            : Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
                    // Padding is added back so the EXACTLY spec covers the whole view and not just
                    // the image.
                    int boxWidth = (int) ((intrinsicWidth * scale) + 0.5) + horizontalPadding;
                    int boxHeight = (int) ((intrinsicHeight * scale) + 0.5) + verticalPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(boxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(boxHeight, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (ratioFromWidth) {
                double intrinsicWidth = imageDrawable.getIntrinsicWidth();

                // A drawable reporting no intrinsic width, such as a ColorDrawable returning -1,
                // falls back to the incoming specs.
                if (intrinsicWidth > 0.0) {
                    double intrinsicHeight = imageDrawable.getIntrinsicHeight();

                    // The width spec is kept, and the height is derived as maxWidth × ih / iw.
                    // Example: maxWidth 300 with a 200x100 drawable gives 150 plus vertical
                    // padding. maxWidth may be the ancestor bound and not the spec width.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) ((maxWidth * intrinsicHeight / intrinsicWidth) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else if (ratioFromHeight) {
                double intrinsicHeight = imageDrawable.getIntrinsicHeight();

                if (intrinsicHeight > 0.0) {
                    double intrinsicWidth = imageDrawable.getIntrinsicWidth();

                    // Mirror of the width case: a 200x100 drawable with maxHeight 100 gives a
                    // width of 200 plus horizontal padding, and the height spec is kept.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * intrinsicWidth / intrinsicHeight) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
