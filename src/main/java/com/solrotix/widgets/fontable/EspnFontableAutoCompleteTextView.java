package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable AutoCompleteTextView that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableAutoCompleteTextView extends AutoCompleteTextView {

	/**
	 * Default Constructor
	 */
	public EspnFontableAutoCompleteTextView(Context context) {
		// Built from code, no attributes exist, so no custom font is applied here.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Reads the 'font' attribute. The styleable and index must be this widget's generated
		// pair, or another widget's attribute is read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableAutoCompleteTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableAutoCompleteTextView_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same font lookup as the two-argument form. defStyle reaches only the superclass.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableAutoCompleteTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableAutoCompleteTextView_font);
	}
}
