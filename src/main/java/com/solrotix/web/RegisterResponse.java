package com.solrotix.web;

/**
 * The JSON a web registration or sign-in page hands back in its URL: {"params": {...}}.
 */
public class RegisterResponse {

    public Params params;

    public static class Params {
        public String link;
        public String BLUE;
        public String blue;
        public String RED;
        public String red;
        public String swid;
        public String username;
        public String espnAuth;
    }
}
