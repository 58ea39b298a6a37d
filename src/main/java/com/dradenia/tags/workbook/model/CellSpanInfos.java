/*
 * Immutable pair of spans for a merged region's top left cell; both values count that cell itself,
 * so an unmerged cell would be 1 and 1.
 */
package com.dradenia.tags.workbook.model;

/**
 * How many columns and rows a merged cell spans.
 */
public class CellSpanInfos {

	private final int colspan;
	private final int rowspan;

	public CellSpanInfos(final int colspan, final int rowspan) {
		this.colspan = colspan;
		this.rowspan = rowspan;
	}

	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}
}
