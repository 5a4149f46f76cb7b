package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DigitalClock;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable DigitalClock that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableDigitalClock extends DigitalClock {

	/**
	 * Default Constructor
	 */
	public EspnFontableDigitalClock(Context context) {
		// No attributes here, so no custom font is applied.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only two constructors exist, so no defStyle can be given. Styleable and index must be
		// this widget's own pair.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableDigitalClock, R.styleable.com_solrotix_widgets_fontable_EspnFontableDigitalClock_font);
	}
}
