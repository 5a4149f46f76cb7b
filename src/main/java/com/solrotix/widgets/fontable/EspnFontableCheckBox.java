package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable CheckBox that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableCheckBox extends CheckBox {

	/**
	 * Default Constructor
	 */
	public EspnFontableCheckBox(Context context) {
		// No attributes exist when built from code, so no custom font is set.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Styleable and font index must both be this CheckBox's generated pair, or the wrong
		// attribute is read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckBox, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckBox_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The font lookup ignores defStyle. Only the superclass receives it.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckBox, R.styleable.com_solrotix_widgets_fontable_EspnFontableCheckBox_font);
	}
}
