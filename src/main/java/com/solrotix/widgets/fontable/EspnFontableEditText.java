package com.solrotix.widgets.fontable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable EditText that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableEditText extends EditText {

	/**
	 * Default Constructor
	 */
	public EspnFontableEditText(Context context) {
		// Built from code, no attributes are read and FontUtils is skipped.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Styleable and font index must be this EditText's generated pair, or the wrong attribute
		// is read.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableEditText, R.styleable.com_solrotix_widgets_fontable_EspnFontableEditText_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// defStyle is passed to the superclass only, not to the font lookup.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableEditText, R.styleable.com_solrotix_widgets_fontable_EspnFontableEditText_font);
	}
}
