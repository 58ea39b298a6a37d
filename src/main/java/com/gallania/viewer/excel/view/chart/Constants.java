package com.gallania.viewer.excel.view.chart;

/**
 * Constant values.
 * 
 */
public class Constants {

    /** Resource identifiers of chart types */
    public static final int[] CHART_TYPES_ID = { 2130837509,
            2130837508, 2130837507 };

}
