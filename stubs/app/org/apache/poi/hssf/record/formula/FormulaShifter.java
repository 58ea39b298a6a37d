/*
 * Stand-in for the FormulaShifter of the patched POI 3.7 that the app was written against, which is
 * not served. It replaces POI 3.7's class whole: POI calls createForRowShift and adjustFormula, the
 * app also createForColumnShift. References into the moved block follow it; references to cells
 * that the move overwrites become #REF!.
 */
package org.apache.poi.hssf.record.formula;

import org.apache.poi.ss.formula.ExternSheetReferenceToken;

public final class FormulaShifter {

	private final int externSheetIndex;
	private final int firstMovedIndex;
	private final int lastMovedIndex;
	private final int amountToMove;
	private final boolean columns;

	private FormulaShifter(int externSheetIndex, int firstMovedIndex, int lastMovedIndex, int amountToMove, boolean columns) {
		this.externSheetIndex = externSheetIndex;
		this.firstMovedIndex = firstMovedIndex;
		this.lastMovedIndex = lastMovedIndex;
		this.amountToMove = amountToMove;
		this.columns = columns;
	}

	public static FormulaShifter createForRowShift(int externSheetIndex, int firstMovedRowIndex, int lastMovedRowIndex, int numberOfRowsToMove) {
		return new FormulaShifter(externSheetIndex, firstMovedRowIndex, lastMovedRowIndex, numberOfRowsToMove, false);
	}

	public static FormulaShifter createForColumnShift(short externSheetIndex, int firstMovedColIndex, int lastMovedColIndex, int numberOfColsToMove) {
		return new FormulaShifter(externSheetIndex, firstMovedColIndex, lastMovedColIndex, numberOfColsToMove, true);
	}

	/**
	 * @param currentExternSheetIx the sheet the formula stands in, for its references without a
	 *            sheet
	 * @return true when a token was changed
	 */
	public boolean adjustFormula(Ptg[] ptgs, int currentExternSheetIx) {
		boolean changed = false;
		for (int i = 0; i < ptgs.length; i++) {
			Ptg ptg = ptgs[i];
			int sheetIx = ptg instanceof ExternSheetReferenceToken ? ((ExternSheetReferenceToken) ptg).getExternSheetIndex() : currentExternSheetIx;
			if (sheetIx != externSheetIndex) {
				continue;
			}
			Ptg adjusted = null;
			if (ptg instanceof RefPtgBase) {
				adjusted = adjustRef((RefPtgBase) ptg);
			} else if (ptg instanceof AreaPtgBase) {
				adjusted = adjustArea((AreaPtgBase) ptg);
			}
			if (adjusted != null) {
				ptgs[i] = adjusted == ptg ? ptg : adjusted;
				changed = true;
			}
		}
		return changed;
	}

	private boolean isMoved(int idx) {
		return idx >= firstMovedIndex && idx <= lastMovedIndex;
	}

	private boolean isOverwritten(int idx) {
		return !isMoved(idx) && idx >= firstMovedIndex + amountToMove && idx <= lastMovedIndex + amountToMove;
	}

	/** @return the same token once moved, a deleted reference, or null when it is left alone. */
	private Ptg adjustRef(RefPtgBase ref) {
		int idx = columns ? ref.getColumn() : ref.getRow();
		if (isMoved(idx)) {
			if (columns) {
				ref.setColumn(idx + amountToMove);
			} else {
				ref.setRow(idx + amountToMove);
			}
			return ref;
		}
		if (isOverwritten(idx)) {
			return ref instanceof ExternSheetReferenceToken ? new DeletedRef3DPtg(externSheetIndex) : new RefErrorPtg();
		}
		return null;
	}

	private Ptg adjustArea(AreaPtgBase area) {
		int first = columns ? area.getFirstColumn() : area.getFirstRow();
		int last = columns ? area.getLastColumn() : area.getLastRow();
		int newFirst = isMoved(first) ? first + amountToMove : first;
		int newLast = isMoved(last) ? last + amountToMove : last;
		if (isOverwritten(first) && isOverwritten(last)) {
			return area instanceof ExternSheetReferenceToken ? new DeletedArea3DPtg(externSheetIndex) : new AreaErrPtg();
		}
		if (isOverwritten(first) && isMoved(last) && amountToMove < 0) {
			newFirst = Math.min(first, newLast);
		}
		if (isOverwritten(last) && isMoved(first) && amountToMove > 0) {
			newLast = Math.max(last, newFirst);
		}
		if ((newFirst == first && newLast == last) || newFirst > newLast) {
			return null;
		}
		if (columns) {
			area.setFirstColumn(newFirst);
			area.setLastColumn(newLast);
		} else {
			area.setFirstRow(newFirst);
			area.setLastRow(newLast);
		}
		return area;
	}
}
