/*
 * A five-star rating bar: the last touch x position decides how many stars are lit, and onDraw
 * both draws the stars and records that count as the rating. The row is centred horizontally, with
 * its start recomputed on each measure. The first measure places the touch position on the default
 * rating. After a configuration change, the next measure turns the stored rating back into a
 * position under the new start, so the same stars stay lit.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sybenex.android.mop.utils.ResourceUtils;

public class RatingView extends View {

    private static final String TAG = "RatingView";

    private static final int ORIENTATION_WIDTH = 0;
    private static final int ORIENTATION_HEIGHT = 1;
    private static final int DEFAULT_RATING = 3;
    private static final int RATING_COUNT = 5;

    private Bitmap mRatingOnBitmap;
    private Bitmap mRatingOffBitmap;

    /**
     * Left edge of the first cell, centring five cells in the measured width: width 600 with 100
     * px cells gives (600 - 500) / 2 = 50, and a width narrower than the row makes it negative.
     */
    private int mFirstRatingStartX;

    private int mRatingWidth;
    private int mRatingHeight;
    private int mRatingPadding;
    private int mRatingRealWidth;
    /**
     * Written only by onDraw, so it is 0 until the first draw.
     */
    private int mRatingPoint;

    private float mLastTouchX;
    /**
     * False until the first onMeasure has placed the default rating, then stays true.
     */
    private boolean mIsFirst;
    private boolean mConfigurationChanged;

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        this.mRatingOnBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_ic_star_on");
        this.mRatingOffBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_ic_star_off");
        this.mRatingWidth = mRatingOnBitmap.getWidth();
        this.mRatingHeight = mRatingOnBitmap.getHeight();
        this.mRatingPadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_12.5"));
        this.mRatingRealWidth = mRatingWidth + mRatingPadding + mRatingPadding;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // get view size
        int width = getAdaptedSize(ORIENTATION_WIDTH, widthMeasureSpec);
        int height = getAdaptedSize(ORIENTATION_HEIGHT, heightMeasureSpec);

        mFirstRatingStartX = (width - (mRatingRealWidth * RATING_COUNT)) / 2;

        // Must follow the start x computed just above, so the stored rating maps onto the new
        // layout.
        if (mConfigurationChanged) {
            mLastTouchX = calculateRatingPointToTouchX(mRatingPoint);
            mConfigurationChanged = false;
        }

        // The default rating's touch X needs the start X of this measure.
        if (!mIsFirst) {
            mLastTouchX = calculateRatingPointToTouchX(DEFAULT_RATING); // default rating point
            mIsFirst = true;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * EXACTLY and UNSPECIFIED keep the spec size; AT_MOST returns the content size, five cells
     * wide or the star height plus vertical padding high.
     */
    private int getAdaptedSize(int orientation, int measureSpec) {
        int size = 0;

        // get mode, size
        int mode = MeasureSpec.getMode(measureSpec);
        size = MeasureSpec.getSize(measureSpec);

        switch (mode) {
            case MeasureSpec.EXACTLY:
                // do nothing. it's correct already.
                break;
            case MeasureSpec.AT_MOST:
                switch (orientation) {
                    case ORIENTATION_WIDTH:
                        size = mRatingRealWidth * RATING_COUNT;
                        break;
                    case ORIENTATION_HEIGHT:
                        size = getPaddingTop() + mRatingHeight + getPaddingBottom();
                        break;
                    default:
                        size = 0;
                        break;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                // no constraint, keep the given size
                break;
            default:
                size = 0;
        }

        return size;
    }

    /**
     * Centre of the given star's cell: start 50, cell 100 and point 3 give 50 + 200 + 50 = 300.
     */
    private float calculateRatingPointToTouchX(int point) {
        int startX = mFirstRatingStartX;
        int halfWidth = mRatingRealWidth / 2;
        float pointX = startX + (mRatingRealWidth * (point - 1)) + halfWidth;

        return pointX;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mConfigurationChanged = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action, including moves, updates the position, so dragging relights the
        // stars live; the event is always consumed.
        mLastTouchX = event.getX();
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int rating = 0;

        // A star is lit when the touch lies right of its cell's left edge, and star 0 is lit in
        // both branches, so the rating is never below 1. With start 50, 100 px cells and touch
        // 300, edges 50, 150 and 250 pass, giving 3.
        for (int i = 0; i < RATING_COUNT; i++) {
            // The bitmap is offset by one padding inside its cell.
            int x = mFirstRatingStartX + mRatingRealWidth * i + mRatingPadding;
            float previousX = x - mRatingPadding;
            Bitmap ratingBitmap;

            if (mLastTouchX > previousX ||
                    (i == 0 && mLastTouchX <= previousX)) {
                rating++;
                ratingBitmap = mRatingOnBitmap;
            } else {
                ratingBitmap = mRatingOffBitmap;
            }

            mRatingPoint = rating;
            canvas.drawBitmap(ratingBitmap, x, getPaddingTop(), null);
        }
    }

    public int getRatingPoint() {
        return mRatingPoint;
    }
}
