/*
 * Draws a TextView's text turned a quarter or half turn, as chosen by a baseline value read from
 * XML. onMeasure swaps the width and height specs for sideways baselines. onDraw rotates the
 * canvas about the view's centre and then draws the text layout itself.
 */
package com.solrotix.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solrotix.sharedcomponents.R;

/**
 * Class to render text vertically. Will allow text to face left or right.
 */
public class VerticalTextView extends TextView {

	/**
	 * getAttributes maps the XML integer to values()[index], so the order here fixes the meaning:
	 * 0 is BOTTOM, 1 is LEFT, 2 is TOP and 3 is RIGHT.
	 */
	public static enum Baseline {
		BOTTOM,
		LEFT,
		TOP,
		RIGHT
	}

	private Baseline mBaseline = Baseline.BOTTOM;

	public VerticalTextView(Context context) {
		super(context);
	}

	public VerticalTextView(Context context, AttributeSet attr) {
		super(context, attr);
		getAttributes(context, attr);
	}

	public VerticalTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		getAttributes(context, attr);
	}

	private void getAttributes(Context context, AttributeSet attr) {
		TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.com_solrotix_widgets_VerticalTextView, 0, 0);
		// A missing attribute gives 0, which is BOTTOM; a value outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		mBaseline = Baseline.values()[ta.getInt(R.styleable.com_solrotix_widgets_VerticalTextView_label_baseline, 0)];
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		switch (mBaseline) {
		case LEFT:
		case RIGHT:
			// The text is measured as if it were horizontal, in the space it will fill once
			// turned; a result of 200x40 is then stored as 40x200.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);

			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
			break;
		default:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
			break;
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		// super.onDraw is not called, so the paint's colour and drawable state are set here before
		// layout.draw uses that paint.
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();

		switch (mBaseline) {
		case LEFT:
			canvas.rotate(90, getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f);

			try {
				canvas.translate(-(this.getTotalPaddingBottom() / 2.0f), this.getTotalPaddingBottom() / 2.0f);
			} catch(Exception e) { }
			break;
		case RIGHT:
			canvas.rotate(270, getMeasuredWidth() / 2.0f, getMeasuredHeight() / 2.0f);
			try {
				canvas.translate(-(this.getTotalPaddingBottom() / 2.0f), this.getTotalPaddingBottom() / 2.0f);
			} catch(Exception e) { }
			break;
		case TOP:
			canvas.rotate(180, getWidth() / 2, getHeight() / 2);
			break;
		case BOTTOM:
		default:
			break;
		}

		Layout layout = getLayout();

		if (layout != null) {
			layout.draw(canvas);
			canvas.restore();
		}
	}
}
