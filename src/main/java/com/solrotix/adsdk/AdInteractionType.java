package com.solrotix.adsdk;

/**
 * How an ad unit reacts to a tap, from the AdUnit attribute "interactionType"; {@link #toString()}
 * is the label sent with analytics events.
 */
public enum AdInteractionType {
    INTERACTION_TYPE_LANDING("landing", "Landing"),
    INTERACTION_TYPE_EXPAND("expand", "Expand"),
    INTERACTION_TYPE_EXPAND_SWIPE("expandSwipe", "Expand Swipe");

    private final String mXmlValue;
    private final String mLabel;

    AdInteractionType(String xmlValue, String label) {
        mXmlValue = xmlValue;
        mLabel = label;
    }

    /** The type named by an XML value; anything else is a landing ad. */
    static AdInteractionType fromXml(Object value) {
        for (AdInteractionType type : values()) {
            if (type.mXmlValue.equalsIgnoreCase(String.valueOf(value))) {
                return type;
            }
        }
        return INTERACTION_TYPE_LANDING;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
