package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable ToggleButton that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableToggleButton extends ToggleButton {

	/**
	 * Default Constructor
	 */
	public EspnFontableToggleButton(Context context) {
		// A ToggleButton created in code has no attributes, so no custom font is set.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the 'font' attribute. The styleable and index must both be this widget's
		// generated pair, or the lookup reads another widget's.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableToggleButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableToggleButton_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same font lookup as above. defStyle is given only to the superclass.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableToggleButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableToggleButton_font);
	}
}
