/*
 * Stacks a scrollable strip of text labels above a FrameLayout that fills the remaining height,
 * and keeps one Tab record per tab holding its label, factory and cached content. Clicking a label
 * or calling setCurrentTab goes through select. select restyles the old and new labels, hides the
 * old content, builds the new tab's content on first use and scrolls the strip to the label. Tabs
 * can only be added, so each index is the tab's order of addition.
 */
package com.zenvevex.android.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontally scrolling strip of tabs above a content area. Each tab's content view is made
 * by its {@link TabContentFactory} the first time the tab is selected and kept afterwards. The
 * first tab added is selected at once, without notifying the listener.
 */
public class GoTabHost extends LinearLayout {

    /** Told when the user or {@link #setCurrentTab} selects another tab. */
    public interface OnTabSelectionChanged {
        void onTabSelectionChanged(int tabIndex);
    }

    /** Makes the content view of a tab. */
    public interface TabContentFactory {
        View createTabContent(String tag);
    }

    private static final int COLOR_SELECTED_BACKGROUND = 0xFF333333;
    private static final int COLOR_SELECTED_TEXT = Color.WHITE;
    private static final int COLOR_TEXT = 0xFFAAAAAA;

    private final HorizontalScrollView mStripScroller;
    private final LinearLayout mStrip;
    private final FrameLayout mContent;
    private final List<Tab> mTabs = new ArrayList<Tab>();
    /**
     * Stays -1 until the first tab is added, and from then on is always a valid index into mTabs.
     */
    private int mCurrentTab = -1;
    private OnTabSelectionChanged mListener;

    private static final class Tab {
        final String mTag;
        final TabContentFactory mFactory;
        final TextView mIndicator;
        /**
         * Null until the tab is first selected, and stays null if the factory returns null.
         */
        View mContentView;

        Tab(String tag, TabContentFactory factory, TextView indicator) {
            mTag = tag;
            mFactory = factory;
            mIndicator = indicator;
        }
    }

    public GoTabHost(Context context) {
        this(context, null);
    }

    public GoTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mStripScroller = new HorizontalScrollView(context);
        mStripScroller.setHorizontalScrollBarEnabled(false);
        mStrip = new LinearLayout(context);
        mStrip.setOrientation(HORIZONTAL);
        mStripScroller.addView(mStrip, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(mStripScroller, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mContent = new FrameLayout(context);
        // Zero height with weight 1 lets the content take whatever height the strip leaves.
        addView(mContent, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /** Adds a tab labelled title. The tag is handed to the factory. */
    public void addTab(String title, String tag, TabContentFactory factory) {
        TextView indicator = new TextView(getContext());
        indicator.setText(title);
        indicator.setGravity(Gravity.CENTER);
        indicator.setSingleLine(true);
        int h = dp(12);
        int v = dp(8);
        indicator.setPadding(h, v, h, v);
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The index is captured when the tab is added; it still matches the tab's position in
        // mTabs because tabs are never removed.
        final int index = mTabs.size();
        indicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCurrentTab(index);
            }
        });
        mStrip.addView(indicator, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTabs.add(new Tab(tag, factory, indicator));
        // Every label starts unselected; for the first tab, select restyles it right after.
        styleIndicator(indicator, false);
        if (mCurrentTab < 0) {
            // The first tab is chosen through select rather than setCurrentTab, so the listener is
            // not called.
            select(0);
        }
    }

    public void setOnTabSelectionListener(OnTabSelectionChanged listener) {
        mListener = listener;
    }

    /** Selects a tab and notifies the listener. Out-of-range or already selected: nothing. */
    public void setCurrentTab(int index) {
        if (index < 0 || index >= mTabs.size() || index == mCurrentTab) {
            return;
        }
        select(index);
        if (mListener != null) {
            mListener.onTabSelectionChanged(index);
        }
    }

    /** Index of the selected tab, or -1 when there are no tabs. */
    public int getCurrentTab() {
        return mCurrentTab;
    }

    /** Content view of the selected tab, or null when there are no tabs. */
    public View getCurrentView() {
        return mCurrentTab < 0 ? null : mTabs.get(mCurrentTab).mContentView;
    }

    private void select(int index) {
        if (mCurrentTab >= 0) {
            Tab previous = mTabs.get(mCurrentTab);
            styleIndicator(previous.mIndicator, false);
            if (previous.mContentView != null) {
                // GONE takes the old content out of the frame's layout while it stays attached,
                // keeping its state.
                previous.mContentView.setVisibility(GONE);
            }
        }
        mCurrentTab = index;
        Tab tab = mTabs.get(index);
        if (tab.mContentView == null) {
            // Content is created once; later selections only toggle visibility, so each tab's
            // views keep their state.
            tab.mContentView = tab.mFactory.createTabContent(tab.mTag);
            if (tab.mContentView != null) {
                mContent.addView(tab.mContentView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (tab.mContentView != null) {
            tab.mContentView.setVisibility(VISIBLE);
        }
        styleIndicator(tab.mIndicator, true);
        final TextView indicator = tab.mIndicator;
        // Posting defers reading the label's bounds, giving layout a chance to place a label that
        // was only just added.
        mStripScroller.post(new Runnable() {
            @Override
            public void run() {
                // The rectangle is in mStrip's coordinates, where the label sits, and false asks
                // for a smooth scroll rather than a jump.
                mStripScroller.requestChildRectangleOnScreen(mStrip, new Rect(indicator.getLeft(),
                        0, indicator.getRight(), indicator.getHeight()), false);
            }
        });
    }

    private void styleIndicator(TextView indicator, boolean selected) {
        indicator.setSelected(selected);
        indicator.setBackgroundColor(selected ? COLOR_SELECTED_BACKGROUND : Color.TRANSPARENT);
        indicator.setTextColor(selected ? COLOR_SELECTED_TEXT : COLOR_TEXT);
        // Selection is shown by background, text color and weight together, and setSelected also
        // exposes it as the view's selected state.
        indicator.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounding to the nearest; 12dp at density
        // 1.5 is 18px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
