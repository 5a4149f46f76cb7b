package com.solrotix.web;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A command a page sends through linklanguage.sendJSONMessage(json).
 */
public class LinkLanguageMessage {

    public String commandName;
    public ObjectNode params;
    /** Name of the page's JavaScript function to call back, if any. */
    public String callBack;
}
