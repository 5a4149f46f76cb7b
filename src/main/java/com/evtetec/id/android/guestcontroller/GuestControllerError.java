package com.evtetec.id.android.guestcontroller;

import com.android.volley.VolleyError;

/**
 * A failed guest controller call. The message is a localization id (the key error); the answer,
 * when there was one, comes with it.
 */
public class GuestControllerError extends VolleyError {

    private final GuestControllerResponse response;

    public GuestControllerError(String keyError) {
        this(keyError, null);
    }

    GuestControllerError(String keyError, GuestControllerResponse response) {
        super(keyError);
        this.response = response;
    }

    public GuestControllerResponse getResponse() {
        return response;
    }
}
