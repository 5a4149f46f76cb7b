package com.solrotix.adsdk;

import android.content.res.Configuration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed ad (the MobileCreative element): its ad units, one per orientation or one for all.
 */
class MobileCreative implements Serializable {

    private HashMap<String, Object> mAttributes = new HashMap<String, Object>();
    private final List<AdUnit> mAdUnits = new ArrayList<AdUnit>();
    private String mCreativeID;
    private String mAdvertiserName;
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    void setAttributeMap(HashMap<String, Object> attributes) {
        mAttributes = attributes;
    }

    /** The "version" attribute; a creative without one counts as version 0. */
    double getVersion() {
        Object version = mAttributes.get("version");
        return version == null ? 0 : Double.parseDouble(String.valueOf(version));
    }

    String getCreativeID() {
        return mCreativeID;
    }

    void setCreativeID(String creativeID) {
        mCreativeID = creativeID;
    }

    String getAdvertiserName() {
        return mAdvertiserName;
    }

    void setAdvertiserName(String advertiserName) {
        mAdvertiserName = advertiserName;
    }

    void addAdUnit(AdUnit unit) {
        mAdUnits.add(unit);
    }

    List<AdUnit> getAdUnits() {
        return mAdUnits;
    }

    void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    /** The unit for the current orientation, else the first unit. */
    AdUnit getCurrentAdUnit() {
        for (AdUnit unit : mAdUnits) {
            if (unit.getOrientation() == mOrientation) {
                return unit;
            }
        }
        return mAdUnits.isEmpty() ? null : mAdUnits.get(0);
    }

    /** The current unit's orientation tracking URL; asking for it marks the unit as tracked. */
    String getOrientationTrackingUrl() {
        AdUnit unit = getCurrentAdUnit();
        unit.setOrientationTracked();
        return unit.getOrientationTrackingUrl();
    }
}
