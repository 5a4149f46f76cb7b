package com.solrotix.widgets.fontable;

import android.content.Context;
import android.inputmethodservice.ExtractEditText;
import android.util.AttributeSet;

import com.solrotix.sharedcomponents.R;
import com.solrotix.widgets.utilities.FontUtils;

/**
 * Custom Fontable EspnFontableExtractEditText that will read 'font' attribute from XML, and apply
 * the custom font.
 * 
 * To use, it's necessary to re-name your TextView element to Package.EspnFontable[element]
 * 
 * Example:
 * android.widget.TextView --> com.solrotix.widgets.fontable.EspnFontableTextView
 */
public class EspnFontableExtractEditText extends ExtractEditText {

	/**
	 * Default Constructor
	 */
	public EspnFontableExtractEditText(Context context) {
		// A code-built instance has no attributes, so no custom font is applied.
		super(context);
	}

	/**
	 * Secondary Constructor
	 */
	public EspnFontableExtractEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies the 'font' attribute. The styleable and index passed must both be the ones
		// generated for this widget.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableExtractEditText, R.styleable.com_solrotix_widgets_fontable_EspnFontableExtractEditText_font);
	}

	/**
	 * Third Constructor
	 */
	public EspnFontableExtractEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Same font lookup as the two-argument form. defStyle is handed only to the superclass.
		FontUtils.setCustomFont(this, context, attrs, R.styleable.com_solrotix_widgets_fontable_EspnFontableExtractEditText, R.styleable.com_solrotix_widgets_fontable_EspnFontableExtractEditText_font);
	}
}
