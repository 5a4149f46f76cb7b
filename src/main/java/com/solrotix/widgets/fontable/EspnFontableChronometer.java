package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Chronometer;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable Chronometer that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableChronometer extends Chronometer {

	/**
	 * Default Constructor
	 */
	public EspnFontableChronometer(Context context) {
		// With no attributes, no custom font is applied to a Chronometer created in code.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableChronometer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Styleable and font index must belong to this Chronometer, or another widget's attribute
		// is looked up.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableChronometer, R.styleable.com_solrotix_widgets_fontable_EspnFontableChronometer_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableChronometer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is given to the superclass only. Font selection matches the two-argument form.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableChronometer, R.styleable.com_solrotix_widgets_fontable_EspnFontableChronometer_font);
	}
}
