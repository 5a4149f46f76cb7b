package com.solrotix.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * {@link AdapterLinearLayout} facilitate's an adapter-like layout:
 * <ol>
 * <li>Call {@link #setAdapter(android.widget.Adapter)} to set the
 * {@link android.widget.Adapter} to be used.</li>
 * <li>Assign a {@link com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener} using
 * {@link #setClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener)} in order to
 * handle click events.</li>
 * <li>Assign a {@link com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener} using
 * {@link #setLongClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener)} in
 * order to handle long click events.</li>
 * <li>Call {@link #setEmptyView(android.view.View)} to have the provided view shown if the
 * {@link android.widget.Adapter} has no data.</li>
 * </ol>
 *
 */
public class AdapterLinearLayout extends LinearLayout {

    /**
     * Interface definition for a callback to be invoked when a view in this {@link AdapterLinearLayout}
     * is clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this {@link AdapterLinearLayout} has been
         * clicked.
         */
        public void onItemClick(AdapterLinearLayout parent, View view, int position);

    }

    /**
     * Interface definition for a callback to be invoked when a view in this {@link AdapterLinearLayout}
     * has been long clicked.
     */
    public interface OnItemLongClickListener {

        /**
         * Callback method to be invoked when an item in this {@link AdapterLinearLayout} has
         * been long clicked.
         */
        public void onItemLongClick(AdapterLinearLayout parent, View view, int position);

    }

    /**
     * Null until setAdapter is called; while it is null the layout holds at most the empty view.
     */
    private Adapter mAdapter;

    /**
     * Adapter observer. Refresh the list when there are changes in the adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {

        // Both callbacks rebuild every row from scratch, so any adapter change, however small,
        // recreates all child views.
        @Override
        public void onChanged() {
            super.onChanged();
            rebuild();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            rebuild();
        }

    };

    /**
     * Read when a click happens rather than captured per row, so setting or clearing a listener
     * also affects rows already built.
     */
    private OnItemClickListener mClickListener;
    private OnItemLongClickListener mLongClickListener;

    /**
     * Must not have another parent when it is shown, because addView on a view that already has a
     * parent throws IllegalStateException.
     */
    private View mEmptyView;

    /**
     * Construct an {@link com.solrotix.widgets.AdapterLinearLayout} with the provided context
     *
     * @param context The application context
     */
    public AdapterLinearLayout(Context context) {
        this(context, null);
    }

    /**
     * Construct an {@link com.solrotix.widgets.AdapterLinearLayout} with the provided context and the
     * {@link android.util.AttributeSet}
     *
     * @param context The application context
     * @param attrs   The set of {@link android.util.AttributeSet} attributes
     */
    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@link #setAdapter(android.widget.Adapter)} is used to set the {@link android.widget.Adapter}
     * to be used
     *
     * @param newAdapter The new {@link android.widget.Adapter} to be used
     */
    public void setAdapter(Adapter newAdapter) {
        // Detach from the old adapter before replacing it; otherwise its later changes would still
        // rebuild this layout. Passing null is allowed and leaves only the empty view after the
        // rebuild.
        unregisterObserver();
        mAdapter = newAdapter;
        registerObserver();
        rebuild();
    }

    /**
     * {@link #registerObserver()} registers the local {@link #mObserver} with the
     * {@link #mAdapter}
     */
    private void registerObserver() {
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
    }

    /**
     * {@link #unregisterObserver()} unregisters the local {@link #mObserver} with the
     * {@link #mAdapter}
     */
    private void unregisterObserver() {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
    }

    /**
     * {@link #getAdapter()} returns the current {@link android.widget.Adapter}
     *
     * @return The current {@link android.widget.Adapter}
     */
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * {@link #getClickListener()} returns the current
     * {@link com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener}
     *
     * @return The current {@link com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener}
     */
    public OnItemClickListener getClickListener() {
        return mClickListener;
    }

    /**
     * {@link #setClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener)} sets the
     * current {@link com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener}
     *
     * @param clickListener The new {@link com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener}
     */
    public void setClickListener(OnItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    /**
     * {@link #getLongClickListener()} returns the current
     * {@link com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener}
     *
     * @return The current {@link com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener}
     */
    public OnItemLongClickListener getLongClickListener() {
        return mLongClickListener;
    }

    /**
     * {@link #setLongClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener)}
     * sets the current {@link com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener}
     *
     * @param longClickListener The new
     *                          {@link com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener}
     */
    public void setLongClickListener(OnItemLongClickListener longClickListener) {
        mLongClickListener = longClickListener;
    }

    /**
     * {@link #setEmptyView(android.view.View)} sets the {@link android.view.View} to be displayed if
     * there is no data for the {@link android.widget.Adapter}
     *
     * @param emptyView The {@link android.view.View} to be displayed in case of no data
     *
     * @see #getEmptyView()
     */
    public void setEmptyView(View emptyView) {
        mEmptyView = emptyView;

        // The view is shown at once only when there are no children. When rows are present, it is
        // attached by the next rebuild that finds no data.
        if (mEmptyView != null && getChildCount() == 0) {
            showEmptyView();
        }
    }

    /**
     * {@link #getEmptyView()} returns the empty view that is displayed if there is no data for the
     * {@link com.solrotix.widgets.AdapterLinearLayout}
     *
     * @return The empty view
     */
    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * {@link #getCount()} returns the amount of data points in the current
     * {@link android.widget.Adapter}
     *
     * @return The amount of data points in the current {@link android.widget.Adapter}, or 0 if
     * there is no current {@link android.widget.Adapter}
     */
    public int getCount() {
        // Counts adapter items, not child views. Rows whose getView returned null are skipped, so
        // this can exceed getChildCount().
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    /**
     * {@link #getItemAtPostition(int)} returns the data point at the provided index for the current
     * {@link android.widget.Adapter}
     *
     * @return The data point at the provided index or null if no {@link android.widget.Adapter} is
     * provided
     */
    public Object getItemAtPostition(int index) {
        // The index is passed to the adapter unchecked, so the adapter's own out-of-range
        // behaviour applies.
        return mAdapter != null ? mAdapter.getItem(index) : null;
    }

    /**
     * {@link #rebuild()} will completely rebuild the views contained within this
     * {@link com.solrotix.widgets.AdapterLinearLayout}. Basically, it blows away all of the currently
     * inflated views, and rebuilds them based on the current data held within the current
     * {@link android.widget.Adapter}.
     */
    private void rebuild() {
        // This also detaches the empty view, so it is added back below only when there is no data.
        removeAllViews();

        if (mAdapter == null) {
            showEmptyView();
            return;
        }

        final int count = mAdapter.getCount();

        if (count <= 0) {
            //If the adapter has no data, lets show the empty view
            showEmptyView();

            return;
        }

        //Hide the empty view should it be showing
        hideEmptyViewIfShowing();

        for (int i = 0; i < count; i++) {
            // convertView is always null. Nothing is recycled, and every row is created anew on
            // each rebuild.
            final View child = mAdapter.getView(i, null, this);

            // A null row is skipped but i still advances, so listeners report the adapter
            // position, not the child index. For example, if position 1 returns null, the rows at
            // child indexes 0 and 1 report positions 0 and 2.
            if (child == null) {
                continue;
            }

            addClickListener(child, i);
            addLongClickListener(child, i);
            addView(child);
        }

    }

    /**
     * {@link #addLongClickListener(android.view.View, int)} sets a long click listener on the
     * provided {@link android.view.View} which forwards long clicks to the listener set with
     * {@link #setLongClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemLongClickListener)},
     * if one is currently provided
     * @param child The {@link android.view.View} that long clicks should be handled for
     * @param position The position of the provided {@link android.view.View} within this
     *                 {@link com.solrotix.widgets.AdapterLinearLayout}. Also, the position of the
     *                 provided {@link android.view.View} with the currently held
     *                 {@link android.widget.Adapter}
     */
    private void addLongClickListener(final View child,  final int position) {
        child.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false when no listener is set leaves the long press unconsumed by this
                // handler.
                boolean handled = false;

                if(mLongClickListener != null) {
                    mLongClickListener.onItemLongClick(AdapterLinearLayout.this, view, position);
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * {@link #addClickListener(android.view.View, int)} sets a click listener on the provided
     * {@link android.view.View} which forwards clicks to the listener set with
     * {@link #setClickListener(com.solrotix.widgets.AdapterLinearLayout.OnItemClickListener)}, if one
     * is currently provided
     * @param child The {@link android.view.View} that clicks should be handled for
     * @param position The position of the provided {@link android.view.View} within this
     *                 {@link com.solrotix.widgets.AdapterLinearLayout}. Also, the position of the
     *                 provided {@link android.view.View} within the currently held
     *                 {@link android.widget.Adapter}
     */
    private void addClickListener(final View child, final int position) {
        // Setting a click listener also makes the child clickable, even while no
        // OnItemClickListener is set.
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mClickListener != null) {
                    mClickListener.onItemClick(AdapterLinearLayout.this, view, position);
                }
            }
        });
    }

    private void showEmptyView() {
        if (mEmptyView != null) {
            addView(mEmptyView);
        }
    }

    private void hideEmptyViewIfShowing() {
        if (mEmptyView != null && mEmptyView.getParent() == this) {
            hideEmptyView();
        }
    }

    private void hideEmptyView() {
        if (mEmptyView != null) {
            removeView(mEmptyView);
        }
    }

}
