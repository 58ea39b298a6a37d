/*
 * Stand-in for the CellUtil of the patched POI 3.7 that the app was written against, which is not
 * served (3.7's getFormatProperties is private and it has no setCellStyleProperties). It replaces
 * POI 3.7's class whole, with the members the app and POI's RegionUtil call.
 */
package org.apache.poi.ss.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public final class CellUtil {

	public static final String ALIGNMENT = "alignment";
	public static final String BORDER_BOTTOM = "borderBottom";
	public static final String BORDER_LEFT = "borderLeft";
	public static final String BORDER_RIGHT = "borderRight";
	public static final String BORDER_TOP = "borderTop";
	public static final String BOTTOM_BORDER_COLOR = "bottomBorderColor";
	public static final String DATA_FORMAT = "dataFormat";
	public static final String FILL_BACKGROUND_COLOR = "fillBackgroundColor";
	public static final String FILL_FOREGROUND_COLOR = "fillForegroundColor";
	public static final String FILL_PATTERN = "fillPattern";
	public static final String FONT = "font";
	public static final String HIDDEN = "hidden";
	public static final String INDENTION = "indention";
	public static final String LEFT_BORDER_COLOR = "leftBorderColor";
	public static final String LOCKED = "locked";
	public static final String RIGHT_BORDER_COLOR = "rightBorderColor";
	public static final String ROTATION = "rotation";
	public static final String TOP_BORDER_COLOR = "topBorderColor";
	public static final String VERTICAL_ALIGNMENT = "verticalAlignment";
	public static final String WRAP_TEXT = "wrapText";

	private CellUtil() {
	}

	public static Row getRow(int rowIndex, Sheet sheet) {
		Row row = sheet.getRow(rowIndex);
		return row != null ? row : sheet.createRow(rowIndex);
	}

	public static Cell getCell(Row row, int columnIndex) {
		Cell cell = row.getCell(columnIndex);
		return cell != null ? cell : row.createCell(columnIndex);
	}

	public static void setCellStyleProperty(Cell cell, Workbook workbook, String propertyName, Object propertyValue) {
		Map<String, Object> props = getFormatProperties(cell.getCellStyle());
		props.put(propertyName, propertyValue);
		setCellStyleProperties(cell, workbook, props);
	}

	/**
	 * Gives the cell a style with these properties: an existing one that matches, else a new one.
	 */
	public static void setCellStyleProperties(Cell cell, Workbook workbook, Map<String, Object> properties) {
		for (short i = 0; i < workbook.getNumCellStyles(); i++) {
			CellStyle style = workbook.getCellStyleAt(i);
			if (getFormatProperties(style).equals(properties)) {
				cell.setCellStyle(style);
				return;
			}
		}
		CellStyle style = workbook.createCellStyle();
		style.setAlignment(getShort(properties, ALIGNMENT));
		style.setBorderBottom(getShort(properties, BORDER_BOTTOM));
		style.setBorderLeft(getShort(properties, BORDER_LEFT));
		style.setBorderRight(getShort(properties, BORDER_RIGHT));
		style.setBorderTop(getShort(properties, BORDER_TOP));
		style.setBottomBorderColor(getShort(properties, BOTTOM_BORDER_COLOR));
		style.setDataFormat(getShort(properties, DATA_FORMAT));
		style.setFillPattern(getShort(properties, FILL_PATTERN));
		style.setFillForegroundColor(getShort(properties, FILL_FOREGROUND_COLOR));
		style.setFillBackgroundColor(getShort(properties, FILL_BACKGROUND_COLOR));
		style.setFont(workbook.getFontAt(getShort(properties, FONT)));
		style.setHidden(getBoolean(properties, HIDDEN));
		style.setIndention(getShort(properties, INDENTION));
		style.setLeftBorderColor(getShort(properties, LEFT_BORDER_COLOR));
		style.setLocked(getBoolean(properties, LOCKED));
		style.setRightBorderColor(getShort(properties, RIGHT_BORDER_COLOR));
		style.setRotation(getShort(properties, ROTATION));
		style.setTopBorderColor(getShort(properties, TOP_BORDER_COLOR));
		style.setVerticalAlignment(getShort(properties, VERTICAL_ALIGNMENT));
		style.setWrapText(getBoolean(properties, WRAP_TEXT));
		cell.setCellStyle(style);
	}

	/**
	 * The style's properties under the names above.
	 */
	public static Map<String, Object> getFormatProperties(CellStyle style) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ALIGNMENT, style.getAlignment());
		properties.put(BORDER_BOTTOM, style.getBorderBottom());
		properties.put(BORDER_LEFT, style.getBorderLeft());
		properties.put(BORDER_RIGHT, style.getBorderRight());
		properties.put(BORDER_TOP, style.getBorderTop());
		properties.put(BOTTOM_BORDER_COLOR, style.getBottomBorderColor());
		properties.put(DATA_FORMAT, style.getDataFormat());
		properties.put(FILL_BACKGROUND_COLOR, style.getFillBackgroundColor());
		properties.put(FILL_FOREGROUND_COLOR, style.getFillForegroundColor());
		properties.put(FILL_PATTERN, style.getFillPattern());
		properties.put(FONT, style.getFontIndex());
		properties.put(HIDDEN, style.getHidden());
		properties.put(INDENTION, style.getIndention());
		properties.put(LEFT_BORDER_COLOR, style.getLeftBorderColor());
		properties.put(LOCKED, style.getLocked());
		properties.put(RIGHT_BORDER_COLOR, style.getRightBorderColor());
		properties.put(ROTATION, style.getRotation());
		properties.put(TOP_BORDER_COLOR, style.getTopBorderColor());
		properties.put(VERTICAL_ALIGNMENT, style.getVerticalAlignment());
		properties.put(WRAP_TEXT, style.getWrapText());
		return properties;
	}

	private static short getShort(Map<String, Object> properties, String name) {
		Object value = properties.get(name);
		// Any Number is cut to a short in this stub; POI 3.7 reads only a Short and gives 0
		// otherwise, so an Integer 2 sets 2 here but 0 there.
		return value instanceof Number ? ((Number) value).shortValue() : 0;
	}

	private static boolean getBoolean(Map<String, Object> properties, String name) {
		Object value = properties.get(name);
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}
}
