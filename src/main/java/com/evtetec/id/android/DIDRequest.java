/*
 * Both fields are mutable after construction. writeToParcel and CREATOR must keep the same order,
 * the int first and then the string, or a request rebuilt from a parcel will not match the one
 * sent.
 */
package com.evtetec.id.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtetec.id.android.constants.DIDRequestCode;

/**
 * A request to the identity service: a request code and optional JSON data. Parcelable, so it
 * travels in the intents that open the lightbox and the social registration screen.
 */
public class DIDRequest implements DIDRequestCode, Parcelable {

    private int requestCode;
    private String requestData;

    public DIDRequest(int requestCode) {
        this(requestCode, null);
    }

    public DIDRequest(int requestCode, String requestData) {
        this.requestCode = requestCode;
        this.requestData = requestData;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    @Override
    public String toString() {
        // The code is shown by its name from DIDWebUtils, and the data part is left out when no
        // data is set.
        return "{Request: requestCode: " + DIDWebUtils.getRequestCodeStr(requestCode)
                + (requestData != null ? ", data: " + requestData : "") + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel; the data string may be null.
        dest.writeInt(requestCode);
        dest.writeString(requestData);
    }

    public static final Creator<DIDRequest> CREATOR = new Creator<DIDRequest>() {
        @Override
        public DIDRequest createFromParcel(Parcel in) {
            // Reads back in write order; a null data string written by writeString comes back as
            // null.
            return new DIDRequest(in.readInt(), in.readString());
        }

        @Override
        public DIDRequest[] newArray(int size) {
            return new DIDRequest[size];
        }
    };
}
