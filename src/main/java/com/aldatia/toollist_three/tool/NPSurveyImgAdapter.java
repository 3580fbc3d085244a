package com.aldatia.toollist_three.tool;

/** Adapter of the banner list layout; the survey fragment only declares it. */
public class NPSurveyImgAdapter {
}
