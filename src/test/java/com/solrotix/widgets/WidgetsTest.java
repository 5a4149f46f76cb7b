/*
 * Checks several custom views on their own inside one Robolectric activity: the fontable text
 * widgets, the rotated VerticalTextView, the swipe-to-dismiss frame and the adapter-backed linear
 * layout. Views are built directly from Robolectric attribute sets. Where layout or touch matters,
 * they are added to a root FrameLayout and driven by measure, layout, onDraw or synthetic touch
 * events. Tests that depend on layout or animation wait with Await.until or by advancing the main
 * looper before asserting.
 */
package com.solrotix.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrotix.Await;
import com.solrotix.sharedcomponents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetsTest {

    /**
     * Each test gets a new activity, since JUnit builds a new instance of this class for each test
     * method.
     */
    private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void fontableViewsApplyTheFontTheirAttributeNames() throws Exception {
        // Every widget gets the same font attribute pointing at a string resource. The family name
        // checked below is the asset path that resource must resolve to.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.font, "@string/font_benton_sans_bold").build();
        String[] kinds = {"AutoCompleteTextView", "Button", "CheckBox", "CheckedTextView", "Chronometer",
                "CompoundButton", "DigitalClock", "EditText", "ExtractEditText", "MultiAutoCompleteTextView",
                "RadioButton", "TextView", "ToggleButton"};
        for (String kind : kinds) {
            // Classes are looked up by name and built with their (Context, AttributeSet)
            // constructor, so a renamed class or a missing constructor fails with a reflection
            // exception. The kind is the assertion message, so a font failure names the widget.
            TextView view = (TextView) Class.forName("com.solrotix.widgets.fontable.EspnFontable" + kind)
                    .getConstructor(android.content.Context.class, AttributeSet.class).newInstance(mActivity, attrs);
            Typeface font = view.getTypeface();
            assertEquals(kind, "fonts/BentonSans-Bold.ttf",
                    ((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
        }
    }

    @Test
    public void verticalTextViewMeasuresAndDrawsItsTextTurned() {
        // flat has no label_baseline; turned has it set to left, and only turned draws rotated
        // below.
        VerticalTextView flat = new VerticalTextView(mActivity, Robolectric.buildAttributeSet().build());
        VerticalTextView turned = new VerticalTextView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.label_baseline, "left").build());
        for (TextView view : new TextView[]{flat, turned}) {
            view.setText("Power play goals");
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Turning swaps the measured sides, so each view's width equals the other's height.
        assertEquals(flat.getMeasuredWidth(), turned.getMeasuredHeight());
        assertEquals(flat.getMeasuredHeight(), turned.getMeasuredWidth());

        List<Float> turns = new ArrayList<>();
        // Records every rotate call. The flat view must draw with none, and the turned view with
        // exactly one rotation of 90 degrees.
        Canvas canvas = new Canvas() {
            @Override
            public void rotate(float degrees) {
                turns.add(degrees);
                super.rotate(degrees);
            }
        };
        flat.onDraw(canvas);
        assertTrue(turns.isEmpty());
        turned.onDraw(canvas);
        assertEquals(List.of(90f), turns);
    }

    @Test
    public void swipeToDismissLayoutDismissesOnASwipeAndTellsItsListener() throws Exception {
        FrameLayout root = new FrameLayout(mActivity);
        SwipeToDismissFrameLayout card = new SwipeToDismissFrameLayout(mActivity);
        card.addView(new TextView(mActivity));
        root.addView(card, new FrameLayout.LayoutParams(400, 200));
        mActivity.setContentView(root);
        // Waits for layout so the card is 400 px wide before any touch is sent.
        Await.until(() -> card.getWidth() == 400);
        List<SwipeToDismissFrameLayout> dismissed = new ArrayList<>();
        card.setDismissListener(dismissed::add);

        // Through the parent, as a touch arrives: the card's text takes no down event.
        gesture(root, MotionEvent.ACTION_UP, 10, 60, 120, 200, 280);
        // The points go 10, 60, 120, 200 and up at 280, 20 ms apart: 270 px right in 80 ms.
        // Dismissal finishes after the gesture, leaving the card out of its parent and GONE, so it
        // is awaited.
        Await.until(() -> !dismissed.isEmpty());
        assertSame(card, dismissed.get(0));
        assertNull(card.getParent());
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void swipeToDismissLayoutDragsFromAndRestoresToItsLaidOutPlace() throws Exception {
        FrameLayout root = new FrameLayout(mActivity);
        root.setPadding(30, 0, 0, 0);
        SwipeToDismissFrameLayout card = new SwipeToDismissFrameLayout(mActivity);
        card.addView(new TextView(mActivity));
        root.addView(card, new FrameLayout.LayoutParams(400, 200));
        mActivity.setContentView(root);
        Await.until(() -> card.getWidth() == 400);
        // The root's left padding puts the card's laid-out left at 30, the place it must return
        // to.
        assertEquals(30, card.getLeft());

        // The last two points share x 160, so the cancel comes with no further movement.
        gesture(root, MotionEvent.ACTION_CANCEL, 50, 100, 160, 160);
        assertEquals(30 + 59, card.getLeft()); // moved 60 px, less the half pixel it rounds by
        // The card is checked again only after the main looper advances one second, so the return
        // to 30 need not be immediate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(30, card.getLeft());
    }

    /** A down at the first x, moves, and the last action at the last x, sent to the view. */
    private static void gesture(View view, int lastAction, int... xs) {
        long start = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? lastAction : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20L, action, xs[i], 100, 0));
        }
    }

    @Test
    public void adapterLinearLayoutLaysOutItsAdaptersViews() {
        AdapterLinearLayout list = new AdapterLinearLayout(mActivity);
        TextView empty = new TextView(mActivity);
        list.setEmptyView(empty);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1,
                new ArrayList<>(List.of("Ovechkin", "Crosby")));
        list.setAdapter(adapter);
        assertEquals(2, list.getChildCount());
        assertEquals("Crosby", ((TextView) list.getChildAt(1)).getText().toString());

        int[] clicked = {-1};
        list.setClickListener((parent, view, position) -> clicked[0] = position);
        list.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);

        adapter.add("McDavid");
        assertEquals(3, list.getChildCount());
        adapter.clear();
        assertEquals(1, list.getChildCount());
        assertSame(empty, list.getChildAt(0));
    }
}
