package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable CheckedTextView that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableCheckedTextView extends CheckedTextView {

	/**
	 * Default Constructor
	 */
	public EspnFontableCheckedTextView(Context context) {
		// Built from code, there are no attributes to read, so FontUtils is not called.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the XML 'font' attribute. The styleable and index passed must be this widget's
		// own generated pair.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckedTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckedTextView_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Identical font lookup to the two-argument form. defStyle goes only to the superclass.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckedTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckedTextView_font);
	}
}
