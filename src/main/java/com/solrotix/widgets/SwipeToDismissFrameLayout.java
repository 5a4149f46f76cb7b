/*
 * Lays out its children like a frame, each placed by gravity and margins inside the padding, and
 * lets the user fling the whole layout sideways to dismiss it. onInterceptTouchEvent watches each
 * gesture and takes it over once the finger has moved past the slop mostly horizontally;
 * onTouchEvent then shifts the layout with the finger through setContentX. On release, a fast
 * horizontal fling animates it off to the side it moved toward, and a slow one animates it back. A
 * Scroller and a runnable reposted every animation frame drive both animations, all sharing
 * mState, mRestLeft and the touch fields. A finished dismiss hides the layout, removes it from its
 * parent and calls the listener.
 */
package com.solrotix.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link com.solrotix.widgets.SwipeToDismissFrameLayout} allows a {@link android.view.View} to be
 * swiped to dismiss.
 */
public class SwipeToDismissFrameLayout extends ViewGroup {

    private static final String TAG = SwipeToDismissFrameLayout.class.getSimpleName();

    /**
     * Used by onLayout for any child whose gravity is -1, so such a child sits at the top left of
     * the padded area.
     */
    private static final int DEFAULT_CHILD_GRAVITY = Gravity.TOP | Gravity.LEFT;

    /**
     * How long the animation runs for, in ms
     */
    private static final int ANIMATION_TIME = 256;

    /**
     * The possible states of this {@link com.solrotix.widgets.SwipeToDismissFrameLayout}
     */
    private static enum State {
        /**
         * The default state
         */
        IDLE,
        /**
         * The content is animating back to its resting position
         */
        ANIMATING_RESTORE,
        /**
         * The content is animating off screen to be dismissed
         */
        ANIMATING_DISMISS,
        /**
         * The content is being dragged around
         */
        DRAGGING,
        /**
         * The view has been dismissed
         */
        DISMISSED
    }

    /**
     * Scratch list refilled on every onMeasure pass with the visible children that match their
     * parent in width or height, gathered only when this view's own size was not exact; they are
     * measured again once that size is known.
     */
    private final List<View> mMatchParentChildren = new ArrayList<>();

    /**
     * Gives the x offset from the resting place for each frame of a restore or dismiss animation;
     * the runnable reads it frame by frame.
     */
    private final Scroller mScroller;
    /**
     * A single instance is reused, and each animate method and each running frame posts it again.
     */
    private final UpdateContentPositionRunnable mRunnable;

    /**
     * Raw screen coordinates are used because this view itself moves under the finger during a
     * drag, so view-local positions would shift with it. They are set on the down event and reset
     * to -1 by cleanUpTouchEvent.
     */
    private float mTouchStartX;
    private float mTouchStartY;

    /**
     * X from the previous move, so that each move while dragging shifts the content by only the
     * distance since the last event.
     */
    private float mTouchLastX;
    private float mTouchCurrX;
    private float mTouchCurrY;

    /**
     * Distance in pixels the finger must travel before a drag is recognised.
     */
    private final int mTouchSlop;
    /**
     * Pixels per second; the maximum caps the computed velocity and so keeps velocityRatio between
     * 0 and 1, and the minimum separates a dismiss fling from a release that restores.
     */
    private final int mMaximumVelocity;
    private final int mMinimumVelocity;

    /**
     * Obtained lazily on the first tracked event of a gesture, then recycled and nulled in
     * cleanUpTouchEvent, so every gesture starts with a fresh tracker.
     */
    private VelocityTracker mVelTracker;

    private OnDismissListener mDismissListener;

    /**
     * The current state of this
     */
    private State mState;
    /**
     * Where the content is currently located, from where it rests
      */
    private float mContentX;
    /**
     * The left edge this view was laid out at, where the content rests
     */
    private int mRestLeft;

    /**
     * Called by dismiss after the layout has been removed from its parent.
     */
    public interface OnDismissListener {
        public void onViewDismissed(final SwipeToDismissFrameLayout view);
    }

    public SwipeToDismissFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeToDismissFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so the scroller, runnable, touch thresholds and IDLE
     * state are always set up.
     */
    public SwipeToDismissFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mScroller = new Scroller(context, new DecelerateInterpolator());
        mRunnable = new UpdateContentPositionRunnable();

        final ViewConfiguration vc = ViewConfiguration.get(context);

        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(vc);
        mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        mMinimumVelocity = vc.getScaledMinimumFlingVelocity();

        mState = State.IDLE;
    }

    /**
     * Returns the currently set {@link com.solrotix.widgets.SwipeToDismissFrameLayout.OnDismissListener}
     *
     * @return The currently set {@link com.solrotix.widgets.SwipeToDismissFrameLayout.OnDismissListener}
     */
    public OnDismissListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * Set the current {@link com.solrotix.widgets.SwipeToDismissFrameLayout.OnDismissListener} to be
     * used
     *
     * @param dismissListener The new {@link com.solrotix.widgets.SwipeToDismissFrameLayout.OnDismissListener}
     *
     * @see com.solrotix.widgets.SwipeToDismissFrameLayout.OnDismissListener
     */
    public void setDismissListener(OnDismissListener dismissListener) {
        this.mDismissListener = dismissListener;
    }

    /**
     * Measures like a frame: the layout is as large as its largest visible child plus margins and
     * padding, clamped to the minimums and the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // When either dimension is not exact, this view's size depends on its children, so a
        // match-parent child can only get its true size after this view has been measured.
        boolean measureMatchParentChildren =
                MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
                        MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
        mMatchParentChildren.clear();

        int maxHeight = 0;
        int maxWidth = 0;

        // Find out how big everyone wants to be
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // No space is counted as used, because children overlap instead of being placed
                // side by side.
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                // Children carry FrameLayout.LayoutParams, made by the generateLayoutParams below.
                final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);


                if (measureMatchParentChildren && (lp.width == LayoutParams.MATCH_PARENT || lp.height == LayoutParams.MATCH_PARENT)) {
                    mMatchParentChildren.add(child);
                }
            }
        }

        // Account for padding too
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));

        count = mMatchParentChildren.size();
        // The second pass runs only when more than one such child exists; a lone one keeps its
        // first measurement.
        if (count > 1) {
            for (int i = 0; i < count; i++) {
                final View child = mMatchParentChildren.get(i);
                final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childWidthMeasureSpec;
                int childHeightMeasureSpec;

                if (lp.width == LayoutParams.MATCH_PARENT) {
                    // Exact spec of the measured width less padding and margins; for example,
                    // width 400, padding 10 and 10, margins 5 and 5 give 370.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() -
                            getPaddingLeft() - getPaddingRight() - lp.leftMargin - lp.rightMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                            getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                            lp.width);
                }

                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() -
                            getPaddingTop() - getPaddingBottom() - lp.topMargin - lp.bottomMargin,
                            MeasureSpec.EXACTLY);
                } else {
                    childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                            getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                            lp.height);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();
        // The left edge handed down by the parent is the resting place; every later offset is
        // computed as getLeft() minus this value.
        mRestLeft = left;

        final int parentLeft = getPaddingLeft();
        final int parentRight = right - left - getPaddingRight();

        final int parentTop = getPaddingTop();
        final int parentBottom = bottom - top - getPaddingBottom();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) child.getLayoutParams();

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                int childLeft;
                int childTop;
                int gravity = lp.gravity;
                if (gravity == -1) {
                    gravity = DEFAULT_CHILD_GRAVITY;
                }

                final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        // Centres within the padded width, nudged by the margins; for example,
                        // parentLeft 0, parentRight 300, width 100 and no margins give childLeft
                        // 100.
                        childLeft = parentLeft + (parentRight - parentLeft - width) / 2 +
                                lp.leftMargin - lp.rightMargin;
                        break;
                    case Gravity.RIGHT:
                        childLeft = parentRight - width - lp.rightMargin;
                        break;
                    case Gravity.LEFT:
                    default:
                        childLeft = parentLeft + lp.leftMargin;
                }

                switch (verticalGravity) {
                    case Gravity.CENTER_VERTICAL:
                        childTop = parentTop + (parentBottom - parentTop - height) / 2 +
                                lp.topMargin - lp.bottomMargin;
                        break;
                    case Gravity.BOTTOM:
                        childTop = parentBottom - height - lp.bottomMargin;
                        break;
                    case Gravity.TOP:
                    default:
                        childTop = parentTop + lp.topMargin;
                }

                child.layout(childLeft, childTop, childLeft + width, childTop + height);
            }
        }
    }

    /**
     * All four layout-param methods make sure every child carries FrameLayout.LayoutParams, which
     * the casts in onMeasure and onLayout rely on.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FrameLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Returning false for other params makes the framework convert them through
        // generateLayoutParams(LayoutParams).
        return p instanceof FrameLayout.LayoutParams;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new FrameLayout.LayoutParams(p);
    }

    /**
     * The down event is only recorded and never intercepted, so children still get taps; the first
     * move that counts as a drag switches to DRAGGING and returns true, so the rest of the gesture
     * goes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean handledEvents = false;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                initTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                updateTouchEvent(ev);

                if (isDragging()) {
                    mState = State.DRAGGING;
                    handledEvents = true;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cleanUpTouchEvent();

                break;

            default:
                break;
        }

        return handledEvents;
    }

    /**
     * Only the start point is recorded here; the current x and y keep their values from the last
     * cleanup or gesture until the first move.
     */
    private void initTouchEvent(MotionEvent ev) {
        mTouchStartX = ev.getRawX();
        mTouchStartY = ev.getRawY();

        getVelTracker().addMovement(ev);
    }

    private void updateTouchEvent(MotionEvent ev) {
        // The current x becomes the last one before the new value is read, which is what the drag
        // delta in onTouchEvent needs.
        mTouchLastX = mTouchCurrX;
        mTouchCurrX = ev.getRawX();
        mTouchCurrY = ev.getRawY();

        getVelTracker().addMovement(ev);
    }

    /**
     * Lazy loads the {@link android.view.VelocityTracker}
     *
     * @return The {@link android.view.VelocityTracker} to be used
     */
    private VelocityTracker getVelTracker() {
        if (mVelTracker == null) {
            mVelTracker = VelocityTracker.obtain();
            mVelTracker.clear();
        }

        return mVelTracker;
    }

    /**
     * Determines whether or not the user is dragging the
     * {@link com.solrotix.widgets.SwipeToDismissFrameLayout} based on the current and start touch
     * points
     *
     * @return True if the user was determined to be dragging the {@link com.solrotix.widgets.SwipeToDismissFrameLayout},
     * False otherwise
     */
    private boolean isDragging() {
        // Needs both enough distance and a mostly horizontal direction; for example, dx 30, dy 10
        // and slop 16 give a hypotenuse of about 31.6, and 30 beats 10, so this is a drag. A
        // mostly vertical move never starts one.
        return Math.hypot(mTouchCurrX - mTouchStartX, mTouchCurrY - mTouchStartY) > mTouchSlop
                && Math.abs(mTouchCurrX - mTouchStartX) > Math.abs(mTouchCurrY - mTouchStartY);
    }

    private void cleanUpTouchEvent() {
        // -1 marks the positions as unset between gestures.
        mTouchLastX = -1.0f;

        mTouchStartX = -1.0f;
        mTouchStartY = -1.0f;

        mTouchCurrX = -1.0f;
        mTouchCurrY = -1.0f;

        if (mVelTracker != null) {
            mVelTracker.recycle();
            mVelTracker = null;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // Starts as true, so drag moves and release handling consume the event; the branches that
        // pass the event to super take its result.
        boolean handedEvent = true;

        // Runs for every action, including up and down, so the release branch compares the final
        // position with the start.
        updateTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The down is kept even when no child takes it, so the moves of a swipe follow.
                super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                switch (mState) {
                    case DRAGGING:
                        VelocityTracker vt = getVelTracker();
                        // Velocity in pixels per second, capped at mMaximumVelocity.
                        vt.computeCurrentVelocity(1000, mMaximumVelocity);
                        float currXVel = getVelTracker().getXVelocity();
                        float absVel = Math.abs(currXVel);

                        if (absVel > mMinimumVelocity) {
                            // For example, 4000 px/s against a maximum of 8000 gives 0.5, which
                            // halves the 256 ms dismiss to 128 ms.
                            float velocityRatio = absVel / mMaximumVelocity;

                            // The side comes from the net finger travel since the start; the sign
                            // of the velocity is used only when the finger ends where it began.
                            if (mTouchStartX < mTouchCurrX) {
                                animateDismissViewRight(velocityRatio);
                            } else if (mTouchStartX > mTouchCurrX) {
                                animateDismissViewLeft(velocityRatio);
                            } else {
                                if (currXVel > 0) {
                                    animateDismissViewRight(velocityRatio);
                                } else {
                                    animateDismissViewLeft(velocityRatio);
                                }
                            }
                        } else {
                            animateRestoreView();
                        }

                        // Runs after the velocity has been read, because cleanup recycles the
                        // tracker.
                        cleanUpTouchEvent();
                        break;

                    default:
                        cleanUpTouchEvent();
                        handedEvent = super.onTouchEvent(ev);
                        break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                switch (mState) {
                    case IDLE:
                    case ANIMATING_RESTORE:
                        // A drag may start while resting or during a restore; switching to
                        // DRAGGING makes the running restore animation stop at its next frame.
                        if (isDragging()) {
                            mState = State.DRAGGING;
                        } else {
                            handedEvent = super.onTouchEvent(ev);
                        }
                        break;


                    case DRAGGING:

                        // For example, last 100 and current 110 give dX of -10, so the content
                        // moves 10 pixels right with the finger.
                        float dX = mTouchLastX - mTouchCurrX;
                        float contentX = mContentX - dX;

                        setContentX(contentX);
                        break;

                    // While a dismiss animation runs or after dismissal, moves go to super and
                    // cannot grab the content.
                    default:
                        handedEvent = super.onTouchEvent(ev);
                        break;
                }
                break;


            default:
                // Cancels and any other actions send the content back to rest and end the gesture.
                animateRestoreView();
                cleanUpTouchEvent();

                handedEvent = super.onTouchEvent(ev);
                break;
        }

        return handedEvent;
    }

    public void animateRestoreView() {
        mState = State.ANIMATING_RESTORE;

        // Current offset from rest; for example, left 150 with rest 100 animates from 50 to 0 over
        // 256 ms.
        int currX = getLeft() - mRestLeft;
        // Animates from the current offset back to 0.
        mScroller.startScroll(currX, 0, -currX, 0, ANIMATION_TIME);

        ViewCompat.postOnAnimation(this, mRunnable);
    }

    /**
     * The public form uses a ratio of 0, so the slide takes the full 256 ms.
     */
    public void animateDismissViewLeft() {
        animateDismissViewLeft(0.0f);
    }

    private void animateDismissViewLeft(final float velocityRatio) {
        mState = State.ANIMATING_DISMISS;

        // For example, an offset of 50 with width 300 gives a delta of -350, ending at -300; a
        // ratio of 1 makes the duration 0.
        int currX = getLeft() - mRestLeft;
        // Ends at minus the width, a width left of its resting place.
        mScroller.startScroll(currX, 0, -currX - getWidth(), 0, (int) (ANIMATION_TIME * (1.0f - velocityRatio)));

        ViewCompat.postOnAnimation(this, mRunnable);
    }

    public void animateDismissViewRight() {
        animateDismissViewRight(0.0f);
    }

    private void animateDismissViewRight(final float velocityRatio) {
        mState = State.ANIMATING_DISMISS;

        // For example, an offset of 50 with width 300 gives a delta of 250, ending at 300.
        int currX = getLeft() - mRestLeft;
        // Ends at the width, a width right of its resting place.
        mScroller.startScroll(currX, 0, getWidth() - currX, 0, (int) (ANIMATION_TIME * (1.0f - velocityRatio)));

        ViewCompat.postOnAnimation(this, mRunnable);
    }


    /**
     * Moves this whole layout within its parent, not its children, and keeps mContentX as the
     * offset the drag math builds on.
     */
    private void setContentX(final float contentX) {
        mContentX = contentX;

        // Moves the view so its left edge sits contentX, less half a pixel and truncated toward
        // zero, from where it was laid out. For example, contentX 10.7 with left 4 and rest 0
        // offsets by 6.
        offsetLeftAndRight(mRestLeft + (int)(contentX - 0.5f) - getLeft());

        // Fraction of the width the content is moved away from rest; any non-zero value turns on a
        // hardware layer.
        float openness = Math.abs(contentX) / getWidth();
        manageLayers(openness);

        // The view's position in its parent changed, so the parent is redrawn when there is one.
        if (getParent() != null && getParent() instanceof View) {
            ViewCompat.postInvalidateOnAnimation((View) getParent());
        } else {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void manageLayers(float percentOpen) {
        // A hardware layer is kept only while the content is off its resting place and dropped at
        // 0.
        final int layerType = percentOpen > 0.0f ? ViewCompat.LAYER_TYPE_HARDWARE : ViewCompat.LAYER_TYPE_NONE;

        if (ViewCompat.getLayerType(this) != layerType) {
            ViewCompat.setLayerType(this, layerType, null);
        }
    }


    private class UpdateContentPositionRunnable implements Runnable {

        @Override
        public void run() {
            // Reposted each frame until the scroller finishes; then the final state is applied
            // once. A new drag takes the content over and ends the animation.
            if (mState == State.DRAGGING) {
                return;
            }
            if (mScroller.computeScrollOffset()) {
                setContentX(mScroller.getCurrX());

                ViewCompat.postOnAnimation(SwipeToDismissFrameLayout.this, this);
            } else {
                switch (mState) {
                    case ANIMATING_DISMISS:
                        // Hidden before removal, so the layout does not appear in its resting spot
                        // in between.
                        hide();
                        dismiss();
                        break;

                    case ANIMATING_RESTORE:
                    default:
                        // Visibility is restored and the content snapped to exactly 0 before IDLE,
                        // which clears any remainder left by the frames.
                        show();
                        setContentX(0.0f);

                        mState = State.IDLE;
                        break;
                }
            }
        }

    }

    private void hide() {
        setVisibility(GONE);
    }

    /**
     * Public, so a dismiss can happen without animation; the listener fires even when there is no
     * ViewGroup parent to remove the layout from.
     */
    public void dismiss() {
        ViewParent parent = getParent();

        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup)parent).removeView(this);
        }

        fireDismissListener();
    }

    private void fireDismissListener() {
        if (mDismissListener != null) {
            mDismissListener.onViewDismissed(this);
        }
    }

    private void show() {
        setVisibility(VISIBLE);
    }

}
