/*
 * Holds the ACTIONABLE_INPUT error category name as a string constant.
 */
package com.evtetec.id.android.guestcontroller;

public class GuestControllerErrorCategory {
    public static final String ACTIONABLE_INPUT = "ACTIONABLE_INPUT";

    public GuestControllerErrorCategory() {
    }
}
