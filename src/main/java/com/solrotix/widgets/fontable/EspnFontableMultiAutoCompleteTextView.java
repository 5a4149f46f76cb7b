package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable EspnFontableMultiAutoCompleteTextView that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableMultiAutoCompleteTextView extends MultiAutoCompleteTextView {

	/**
	 * Default Constructor
	 */
	public EspnFontableMultiAutoCompleteTextView(Context context) {
		// When created in code there are no attributes, so FontUtils is never called.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the XML 'font' attribute. Styleable and index must be this widget's own
		// generated pair, or a different attribute is read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableMultiAutoCompleteTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableMultiAutoCompleteTextView_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Font handling matches the two-argument form. defStyle goes to the superclass alone.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableMultiAutoCompleteTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableMultiAutoCompleteTextView_font);
	}
}
