package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable RadioButton that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableRadioButton extends RadioButton {

	/**
	 * Default Constructor
	 */
	public EspnFontableRadioButton(Context context) {
		// Without attributes, a RadioButton built in code gets no custom font.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The styleable and font index must be the pair generated for this RadioButton, or another
		// widget's attribute is read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableRadioButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableRadioButton_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle reaches only the superclass. Font lookup is unchanged.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableRadioButton, R.styleable.com_solrotix_widgets_fontable_EspnFontableRadioButton_font);
	}
}
