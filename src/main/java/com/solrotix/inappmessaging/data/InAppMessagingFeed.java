package com.solrotix.inappmessaging.data;

/**
 * The in-app messaging feed: an optional message dialog and optional rating-prompt settings.
 * Field names are the JSON keys.
 */
public class InAppMessagingFeed {

    public Message message;
    public Rating rating;

    public static class Message {
        public String uid;
        public String title;
        public String message;
        public Button[] buttons;
    }

    public static class Rating {
        public String uid;
        public String title;
        public String message;
        public Button[] buttons;
        public int promptAfterCount;
        public int snoozeCount;
    }

    /**
     * linkType is one of cancel, exit, appstore, browser or maybelater.
     */
    public static class Button {
        public String linkType;
        public String buttonText;
        public String link;
    }
}
