/*
 * Draws one dot per page in a centered row, with the current page's dot in a lighter color; size
 * and spacing scale with screen density. setPageCount changes the measured width, so it requests a
 * new layout, while setCurrentPage only redraws.
 */
package com.zenvevex.android.commons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the current page's dot filled.
 */
public class GoPageIndicator extends View {

    private static final int COLOR_CURRENT = 0xFFFFFFFF;
    private static final int COLOR_OTHER = 0xFF777777;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private int mPageCount;
    private int mCurrentPage;

    public GoPageIndicator(Context context) {
        this(context, null);
    }

    public GoPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // A radius of 3dp and a gap of 6dp; at density 2 that is 6px and 12px.
        mRadius = 3 * density;
        mGap = 6 * density;
        mPaint.setStyle(Paint.Style.FILL);
    }

    /** Number of dots; negative counts as 0. The current page is kept within range. */
    public void setPageCount(int count) {
        mPageCount = Math.max(0, count);
        // Shrinking below the current page moves the selection to the last dot; with 0 pages it
        // resets to 0.
        if (mCurrentPage >= mPageCount) {
            mCurrentPage = Math.max(0, mPageCount - 1);
        }
        requestLayout();
        invalidate();
    }

    /** Selects a dot; out-of-range values are ignored. */
    public void setCurrentPage(int page) {
        if (page < 0 || page >= mPageCount || page == mCurrentPage) {
            return;
        }
        mCurrentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2 with 3 pages: 3 * 12 + 2 * 12 = 60px wide and 12px tall, plus
        // padding, then limited by resolveSize to what the parent allows.
        int width = getPaddingLeft() + getPaddingRight() + Math.round(contentWidth());
        int height = getPaddingTop() + getPaddingBottom() + Math.round(2 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount <= 0) {
            return;
        }
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // x starts at the center of the first dot, with the row centered in the padded area; if
        // the view is narrower than the row, the dots overflow equally on both sides.
        float x = getPaddingLeft() + (innerWidth - contentWidth()) / 2f + mRadius;
        float y = getPaddingTop() + innerHeight / 2f;
        for (int i = 0; i < mPageCount; i++) {
            mPaint.setColor(i == mCurrentPage ? COLOR_CURRENT : COLOR_OTHER);
            canvas.drawCircle(x, y, mRadius, mPaint);
            // Each step moves one diameter plus the gap to the next center.
            x += 2 * mRadius + mGap;
        }
    }

    private float contentWidth() {
        if (mPageCount <= 0) {
            return 0;
        }
        return mPageCount * 2 * mRadius + (mPageCount - 1) * mGap;
    }
}
