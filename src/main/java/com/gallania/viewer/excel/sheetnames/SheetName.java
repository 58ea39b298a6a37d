/*
 * Mutable bean for one list entry: a sheet name and its check box state, which is false until set.
 */
package com.gallania.viewer.excel.sheetnames;

/**
 * A sheet name in the list, with its check box state.
 */
public class SheetName {
	private String name;
	private boolean selected;

	public SheetName() {
		super();
	}

	public SheetName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
