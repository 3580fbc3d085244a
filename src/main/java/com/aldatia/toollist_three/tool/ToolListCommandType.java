/*
 * Each constant holds the path that ToolListHttpClient appends to the server address, and the
 * constant's ordinal is the type number passed to the listeners.
 */
package com.aldatia.toollist_three.tool;

/** Requests to the tool-list server. */
public enum ToolListCommandType {
    SURVEY_BANNER("/ToolList/SurveyBanner"),
    PRE_REGISTRATION("/ToolList/PreRegistration");

    final String path;

    ToolListCommandType(String path) {
        this.path = path;
    }
}
