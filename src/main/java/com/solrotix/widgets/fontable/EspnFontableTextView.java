package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable TextView that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableTextView extends TextView {

	/**
	 * Default Constructor
	 */
	public EspnFontableTextView(Context context) {
		// Built from code, no attributes exist, so no custom font is applied.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Styleable and font index must be this TextView's own generated pair for the right
		// attribute to be read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableTextView_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed only to the superclass, not to FontUtils.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableTextView, R.styleable.com_solrotix_widgets_fontable_EspnFontableTextView_font);
	}
}
