/*
 * Three value kinds a sort column can hold.
 */
package com.gallania.viewer.excel.sort;

/**
 * The kind of values a sorted column holds.
 */
public enum DataType {
    STRING, NUMBER, DATE
}
