package com.gallania.viewer.excel.view.applyer;

import android.content.SharedPreferences;

import com.dradenia.converter.WorkbookHtmlConverter;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.gallania.viewer.excel.ExcelViewerApplication;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellUtil;

/**
 * Applies the border styles, border colors and background color from the preferences to one cell
 * in a single style update.
 */
public class MultipleCellAttributesChangesApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {

    SharedPreferences pref = app.getPref();

    // The cast gives access to getExcelColorIdx, which turns each preference color below into a
    // workbook color index.
    InMemoryWorkbookBin wkb = (InMemoryWorkbookBin) app.getInMemoryWorkbook();

    // Starting from the cell's current format properties keeps its other settings; only the
    // entries below are overwritten.
    Map<String, Object> fmtProps = CellUtil.getFormatProperties(c.getCellStyle());

    // Apply Border Style Left
    fmtProps.put(CellUtil.BORDER_LEFT, getBorderStyleAsShort(pref.getString("pref_border_style_left", "BORDER_NONE")));
    // Apply Border Style Right
    fmtProps.put(CellUtil.BORDER_RIGHT, getBorderStyleAsShort(pref.getString("pref_border_style_right", "BORDER_NONE")));
    // Apply Border Style Top
    fmtProps.put(CellUtil.BORDER_TOP, getBorderStyleAsShort(pref.getString("pref_border_style_top", "BORDER_NONE")));
    // Apply Border Style Bottom
    fmtProps.put(CellUtil.BORDER_BOTTOM, getBorderStyleAsShort(pref.getString("pref_border_style_bottom", "BORDER_NONE")));

    // Apply Border Color Left
    fmtProps.put(CellUtil.LEFT_BORDER_COLOR, wkb.getExcelColorIdx(app.getColorPref("pref_border_color_left")));

    // Apply Border Color Right
    fmtProps.put(CellUtil.RIGHT_BORDER_COLOR, wkb.getExcelColorIdx(app.getColorPref("pref_border_color_right")));

    // Apply Border Color Top
    fmtProps.put(CellUtil.TOP_BORDER_COLOR, wkb.getExcelColorIdx(app.getColorPref("pref_border_color_top")));

    // Apply Border Color Bottom
    fmtProps.put(CellUtil.BOTTOM_BORDER_COLOR, wkb.getExcelColorIdx(app.getColorPref("pref_border_color_bottom")));

    // Apply Background Color, as a solid fill when it differs from the one the cell shows
    final String background = app.getColorPref("pref_background_color");
    if (!background.equals(new WorkbookHtmlConverter().getBgColorAsHtmlHex(wkb, c))) {
      fmtProps.put(CellUtil.FILL_PATTERN, CellStyle.SOLID_FOREGROUND);
    }
    fmtProps.put(CellUtil.FILL_FOREGROUND_COLOR, wkb.getExcelColorIdx(background));

    // All the changes go through this one call, so the cell ends with one style matching the full
    // property set rather than a series of intermediate styles.
    HSSFCellUtil.setCellStyleProperties((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), fmtProps);

    return returnCss ? computeCssForCell(wkb, c) : null;
  }

  /**
   * Maps a border code from 0 to 13 to its preference name, and any other code to BORDER_NONE.
   * This is the inverse of getBorderStyleAsShort: for example, 9 gives BORDER_DASH_DOT and back.
   */
  public static String getBorderStyleAsString(short borderStyle) {

    String s;
    switch (borderStyle) {
      case 0: s = "BORDER_NONE"; break;
      case 1: s = "BORDER_THIN"; break;
      case 2: s = "BORDER_MEDIUM"; break;
      case 3: s = "BORDER_DASHED"; break;
      case 4: s = "BORDER_HAIR"; break;
      case 5: s = "BORDER_THICK"; break;
      case 6: s = "BORDER_DOUBLE"; break;
      case 7: s = "BORDER_DOTTED"; break;
      case 8: s = "BORDER_MEDIUM_DASHED"; break;
      case 9: s = "BORDER_DASH_DOT"; break;
      case 10: s = "BORDER_MEDIUM_DASH_DOT"; break;
      case 11: s = "BORDER_DASH_DOT_DOT"; break;
      case 12: s = "BORDER_MEDIUM_DASH_DOT_DOT"; break;
      case 13: s = "BORDER_SLANTED_DASH_DOT"; break;
      default: s = "BORDER_NONE";
    }
    return s;
  }

  /**
   * Case-insensitive reverse mapping of preference names. A null, empty or unknown name yields 0,
   * the same code as BORDER_NONE, which is also the preference default.
   */
  public static short getBorderStyleAsShort(String borderStyle) {

    // Stays 0 when no name below matches.
    short s = 0;

  if("BORDER_DASH_DOT".equalsIgnoreCase(borderStyle))
    s= 9;
  else if("BORDER_DASH_DOT_DOT".equalsIgnoreCase(borderStyle))
    s= 11;
  else if("BORDER_DASHED".equalsIgnoreCase(borderStyle))
    s= 3;
  else if("BORDER_DOTTED".equalsIgnoreCase(borderStyle))
    s= 7;
  else if("BORDER_DOUBLE".equalsIgnoreCase(borderStyle))
    s=6;
  else if("BORDER_HAIR".equalsIgnoreCase(borderStyle))
    s=4;
  else if("BORDER_MEDIUM".equalsIgnoreCase(borderStyle))
    s=2;
  else if("BORDER_MEDIUM_DASH_DOT".equalsIgnoreCase(borderStyle))
    s=10;
  else if("BORDER_MEDIUM_DASH_DOT_DOT".equalsIgnoreCase(borderStyle))
    s=12;
  else if("BORDER_MEDIUM_DASHED".equalsIgnoreCase(borderStyle))
    s=8;
  else if("BORDER_NONE".equalsIgnoreCase(borderStyle))
    s= 0;
  else if("BORDER_SLANTED_DASH_DOT".equalsIgnoreCase(borderStyle))
    s= 13;
  else if("BORDER_THICK".equalsIgnoreCase(borderStyle))
    s= 5;
  else if("BORDER_THIN".equalsIgnoreCase(borderStyle))
    s=1;

    return s;
  }
}
