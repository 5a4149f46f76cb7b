package com.solrotix.adsdk;

import android.content.res.Configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One AdUnit element: its components (the first is the banner, the rest the expanded pages) and
 * the attributes type (0 image, 1/2 HTML/JS), interactionType, orientation,
 * orientationTrackingURL and animationDirection.
 */
class AdUnit implements Serializable {

    /** Where a resize animation moves the view. */
    enum AnimationDirection { NONE, UP, DOWN, LEFT, RIGHT }

    private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
    private final List<AdComponent> mAdComponents = new ArrayList<AdComponent>();
    private int mCurrentAdComponent;
    private boolean mExpanded;
    private boolean mOrientationTracked;

    void setAttributeMap(HashMap<String, Object> attributes) {
        mAttributes = attributes;
    }

    void addAdComponent(AdComponent component) {
        mAdComponents.add(component);
    }

    List<AdComponent> getAdComponents() {
        return mAdComponents;
    }

    void setCurrentAdComponent(int index) {
        mCurrentAdComponent = index;
    }

    /** The component at the current index, or null when there is none. */
    AdComponent getCurrentAdComponent() {
        return mCurrentAdComponent < mAdComponents.size() ? mAdComponents.get(mCurrentAdComponent) : null;
    }

    AdInteractionType getInteractionType() {
        return AdInteractionType.fromXml(mAttributes.get("interactionType"));
    }

    int getType() {
        Object type = mAttributes.get("type");
        return type == null ? 0 : Integer.parseInt(String.valueOf(type));
    }

    boolean wasExpanded() {
        return mExpanded;
    }

    void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    int getOrientation() {
        Object orientation = mAttributes.get("orientation");
        if ("portrait".equals(orientation)) return Configuration.ORIENTATION_PORTRAIT;
        if ("landscape".equals(orientation)) return Configuration.ORIENTATION_LANDSCAPE;
        return Configuration.ORIENTATION_UNDEFINED;
    }

    String getOrientationTrackingUrl() {
        return (String) mAttributes.get("orientationTrackingURL");
    }

    boolean wasOrientationTracked() {
        return mOrientationTracked;
    }

    void setOrientationTracked() {
        mOrientationTracked = true;
    }

    /** The named direction, else the unit's "animationDirection" attribute, else NONE. */
    AnimationDirection getAnimationDirection(String direction) {
        Object name = direction != null ? direction : mAttributes.get("animationDirection");
        for (AnimationDirection d : AnimationDirection.values()) {
            if (d.name().equalsIgnoreCase(String.valueOf(name))) {
                return d;
            }
        }
        return AnimationDirection.NONE;
    }
}
