package com.gallania.viewer.excel.view.clipboard;

/**
 * View helper for Android Clipboard management.
 * 
 */
public class ClipboardViewHelper {

}
