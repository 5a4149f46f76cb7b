package com.solrotix.articleviewer;

import android.widget.ImageView;

import java.io.Serializable;

/**
 * Serializable so a whole article can be passed around as one object. Every field is a String,
 * Integer or enum, which keeps it serializable. Java serialization only reads stored copies whose
 * serialVersionUID matches.
 */
public class EspnArticleContent implements Serializable {

	public static final String DEFAULT_STYLE = "default_style";

	/**
	 * Text-decoration values, spelled as in CSS.
	 */
	public static final String STYLE_UNDERLINE = "underline";
	public static final String STYLE_STRIKE_THROUGH = "line-through";

	public static final String STYLE_NONE = "none";

	/**
	 * Font file names, used as given to find the font files.
	 */
	public static final String FONT_BENTON_REGUlAR = "BentonSans-Regular.ttf";
	public static final String FONT_BENTON_BOLD = "BentonSans-Bold.ttf";

	public static final String FONT_GEORGIA = "Georgia.ttf";
	public static final String FONT_GEORGIA_BOLD = "Georgia-Bold.ttf";

	public static final String FONT_GEORGIA_ITALIC = "Georgia-Italic.ttf";
	public static final String FONT_GEORGIA_BOLD_ITALIC = "Georgia-BoldItalic.ttf";

	/**
	 * The unique identifier
	 * 
	 */
	private static final long serialVersionUID = 7658178458899429350L;

	/**
	 * The source from which the article is retrieved
	 */
	public String source;

	/**
	 * The identifier of the article
	 */
	public String articleId;

	/**
	 * The headline for this article
	 */
	public String headline;

	/**
	 * The author(s) name(s)
	 */
	public String authoredBy;

	/**
	 * The photo caption or alternate headline
	 */
	public String photoCaption;

	/**
	 * The photo credit for the image
	 */
	public String photoCredit;

	/**
	 * An url where the story can be seen in full form (in a web page)
	 */
	public String storyDeepLinkUrl;

	/**
	 * The actual story's text, containing html formatting
	 */
	public String storyHtml;

	/**
	 * The url of the story's image
	 */
	public String storyImageUrl;

	/**
	 * The url of the video story
	 */
	public String storyVideoUrl;

	/**
	 * The ratio between width and height for the image - used when layout'ing
	 * the image
	 */
	public Integer widthRatio;
	/**
	 * Goes with widthRatio. Either may be null because both are Integer.
	 */
	public Integer heightRatio;
	/**
	 * An enum, so it serializes along with the other fields.
	 */
	public ImageView.ScaleType scaleType;

	/**
	 * The background description for the column
	 */
	public Integer pageBackground;

	/**
	 * The last updated timestamp
	 */
	public String lastUpdated;

	/**
	 * The custom html template to add html and css styling to the text. Use
	 * this to start the template. Use template_end to close off the template
	 */
	public String storyHtmlTemplateStart;

	/**
	 * Use this to end the template started in template_start
	 */
	public String stortHtmlTemplateEnd;
}
