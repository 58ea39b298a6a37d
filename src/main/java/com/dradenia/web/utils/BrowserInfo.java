/*
 * Holds three browser description strings, filled either through setters or by position from an
 * array, and offers one check for Internet Explorer.
 */
package com.dradenia.web.utils;

public class BrowserInfo {
	private String general;
	private String medium;
	private String detail;

	public BrowserInfo() {
	}

	/**
	 * The array needs at least three elements: index 0 becomes general, 1 medium and 2 detail, and
	 * any extra elements are ignored.
	 */
	public BrowserInfo(String[] infos) {
		this.general = infos[0];
		this.medium = infos[1];
		this.detail = infos[2];
	}

	public boolean isInternetExplorer() {
		return "MSIE".equals(general);
	}

	// getters and setters for general, medium and detail
	public String getGeneral() {
		return general;
	}

	public void setGeneral(String general) {
		this.general = general;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
