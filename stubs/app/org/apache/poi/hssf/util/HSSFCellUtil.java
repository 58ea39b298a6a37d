/*
 * Stand-in for the HSSFCellUtil of the patched POI 3.7 that the app was written against, which is
 * not served (3.7 has no setCellStyleProperties). It replaces POI 3.7's class whole, with the
 * members the app calls, and hands the work to CellUtil.
 */
package org.apache.poi.hssf.util;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellUtil;

public final class HSSFCellUtil {

	private HSSFCellUtil() {
	}

	public static void setAlignment(HSSFCell cell, HSSFWorkbook workbook, short align) {
		CellUtil.setCellStyleProperty(cell, workbook, CellUtil.ALIGNMENT, align);
	}

	public static void setFont(HSSFCell cell, HSSFWorkbook workbook, HSSFFont font) {
		CellUtil.setCellStyleProperty(cell, workbook, CellUtil.FONT, font.getIndex());
	}

	public static void setCellStyleProperty(HSSFCell cell, HSSFWorkbook workbook, String propertyName, Object propertyValue) {
		CellUtil.setCellStyleProperty(cell, workbook, propertyName, propertyValue);
	}

	public static void setCellStyleProperties(HSSFCell cell, HSSFWorkbook workbook, Map<String, Object> properties) {
		CellUtil.setCellStyleProperties(cell, workbook, properties);
	}
}
