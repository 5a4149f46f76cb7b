/*
 * Immutable result of a request, pairing an integer response code with optional response text, the
 * originating DIDRequest and an optional DIDException. Every constructor chains into the
 * four-argument one, filling absent parts with null; the public ones take only a code, request and
 * optional error, while package code can also attach response data.
 */
package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDResponseCode;

public class DIDResponse implements DIDResponseCode {

    private final int responseCode;
    private final String responseData;
    private final DIDRequest request;
    private final DIDException error;

    DIDResponse(int responseCode, String responseData, DIDRequest request, DIDException error) {
        this.responseCode = responseCode;
        this.responseData = responseData;
        this.request = request;
        this.error = error;
    }

    DIDResponse(int responseCode, String responseData, DIDRequest request) {
        this(responseCode, responseData, request, null);
    }

    public DIDResponse(int error, DIDRequest request, DIDException exception) {
        this(error, null,  request, exception);
    }

    public DIDResponse(int error, DIDRequest request) {
        this(error, null,  request, null);
    }

    public final int getResponseCode() {
        return responseCode;
    }

    public final String getResponseData() {
        return responseData;
    }

    public final DIDException getError() {
        return error;
    }

    public DIDRequest getRequest() {
        return request;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{Response:");
        // The request code is shown only when a request is present and error text only when an
        // error is present, both as readable names from DIDWebUtils.
        if (request != null) {
            sb.append(" requestCode: " + DIDWebUtils.getRequestCodeStr(request.getRequestCode()));
        }
        sb.append(" responseCode: " + DIDWebUtils.getResultCodeStr(responseCode));
        if (error != null) {
            sb.append(", error: " + error.getMessage());
            sb.append(", message: " + error.getLocalizedMessage());
        }
        sb.append("}");
        return sb.toString();
    }
}
