/*
 * Names cell style parts: the four borders and the foreground and background fills.
 */
package com.dradenia.tags.workbook.model;

public enum EntityEnum {

    BORDER_TOP,

    BORDER_BOTTOM,

    BORDER_LEFT,

    BORDER_RIGHT,

    FILL_FOREGROUND_COLOR,

    FILL_BACKGROUND_COLOR;

}
