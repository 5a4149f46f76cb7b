package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable Button that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableButton extends Button {

	/**
	 * Default Constructor
	 */
	public EspnFontableButton(Context context) {
		// No attributes are available here, so the Button keeps the font it gets without
		// FontUtils.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Styleable and font index must be this widget's own generated pair for the lookup to read
		// the right attribute.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableButton_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed only to the superclass, not to the font lookup.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableButton_font);
	}
}
