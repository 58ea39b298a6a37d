/*
 * Holds an inclusive rectangular block of sheet rows and columns as two commons-lang IntRange
 * bounds, and derives the row and column counts from them.
 */
package com.dradenia.tags.workbook.model;

import java.io.Serializable;

import org.apache.commons.lang.math.IntRange;

public class SheetArea implements Serializable {

	private static final long serialVersionUID = 1L;

	private IntRange rowLimits;
	private IntRange colLimits;

	/**
	 * IntRange sorts its two arguments, so rowMin 5 with rowMax 2 still gives rows 2 to 5.
	 */
	public SheetArea(int rowMin, int rowMax, int colMin, int colMax) {
		rowLimits = new IntRange(rowMin, rowMax);
		colLimits = new IntRange(colMin, colMax);
	}

	/**
	 * Both ends are counted: columns 3 to 7 give 7 - 3 + 1 = 5.
	 */
	public int getNbCols() {
		return ((colLimits.getMaximumInteger() - colLimits.getMinimumInteger()) + 1);
	}

	public int getNbRows() {
		return ((rowLimits.getMaximumInteger() - rowLimits.getMinimumInteger()) + 1);
	}

	public int getRowMin() {
		return rowLimits.getMinimumInteger();
	}

	public int getRowMax() {
		return rowLimits.getMaximumInteger();
	}

	public int getColMin() {
		return colLimits.getMinimumInteger();
	}

	public int getColMax() {
		return colLimits.getMaximumInteger();
	}
}
