package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable EspnFontableCompoundButton that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableCompoundButton extends CompoundButton {

	/**
	 * Default Constructor
	 */
	public EspnFontableCompoundButton(Context context) {
		// Created from code, this button has no attributes, so no custom font is set.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableCompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The styleable and font index passed must be the pair generated for this CompoundButton
		// for the lookup to work.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCompoundButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableCompoundButton_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableCompoundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Font lookup is the same as the two-argument form. defStyle reaches only the superclass.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCompoundButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableCompoundButton_font);
	}
}
