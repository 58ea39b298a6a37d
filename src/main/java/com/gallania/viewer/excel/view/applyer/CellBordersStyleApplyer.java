/*
 * Sets the four border styles of a cell from shared preferences and converts between border style
 * names and their numeric codes. applyChangesToModel reads one preference per side and turns each
 * name into a code with getBorderStyleAsShort. It then merges the codes into the cell's existing
 * format properties and applies them through HSSFCellUtil. getBorderStyleAsString is the reverse
 * mapping, so any code from 0 to 13 turned into a name and back yields the same code.
 */
package com.gallania.viewer.excel.view.applyer;

import android.content.SharedPreferences;

import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.gallania.viewer.excel.ExcelViewerApplication;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellUtil;

public class CellBordersStyleApplyer extends AbstractApplyer {
    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        // A side with no stored preference defaults to BORDER_NONE, which maps to code 0.
        final SharedPreferences pref = app.getPref();
        final InMemoryWorkbookBin wkb = (InMemoryWorkbookBin) app.getInMemoryWorkbook();
        // Starting from the current style's properties keeps fill, font and other formatting; only
        // the four border entries are replaced.
        final Map<String, Object> fmtProps = CellUtil.getFormatProperties(c.getCellStyle());

        // update formatting for specified cell
        fmtProps.put("borderLeft",
                getBorderStyleAsShort(pref.getString("pref_border_style_left", "BORDER_NONE")));
        fmtProps.put("borderRight",
                getBorderStyleAsShort(pref.getString("pref_border_style_right", "BORDER_NONE")));
        fmtProps.put("borderTop",
                getBorderStyleAsShort(pref.getString("pref_border_style_top", "BORDER_NONE")));
        fmtProps.put("borderBottom",
                getBorderStyleAsShort(pref.getString("pref_border_style_bottom", "BORDER_NONE")));
        // The whole map is applied in one call, so all four borders change together on the cell's
        // style.
        HSSFCellUtil.setCellStyleProperties((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), fmtProps);

        // CSS is computed after the style change so it reflects the new borders; null is returned
        // when the caller did not ask for it.
        return returnCss ? computeCssForCell(wkb, c) : null;
    }

    // ====================================================================================
    public static String getBorderStyleAsString(short borderStyle) {
        String s;
        // Codes 0 to 13 each map to one name; for example 5 gives "BORDER_THICK" and 8 gives
        // "BORDER_MEDIUM_DASHED".
        switch (borderStyle) {
            case 0:
                s = "BORDER_NONE";
                break;
            case 1:
                s = "BORDER_THIN";
                break;
            case 2:
                s = "BORDER_MEDIUM";
                break;
            case 3:
                s = "BORDER_DASHED";
                break;
            case 4:
                s = "BORDER_HAIR";
                break;
            case 5:
                s = "BORDER_THICK";
                break;
            case 6:
                s = "BORDER_DOUBLE";
                break;
            case 7:
                s = "BORDER_DOTTED";
                break;
            case 8:
                s = "BORDER_MEDIUM_DASHED";
                break;
            case 9:
                s = "BORDER_DASH_DOT";
                break;
            case 10:
                s = "BORDER_MEDIUM_DASH_DOT";
                break;
            case 11:
                s = "BORDER_DASH_DOT_DOT";
                break;
            case 12:
                s = "BORDER_MEDIUM_DASH_DOT_DOT";
                break;
            case 13:
                s = "BORDER_SLANTED_DASH_DOT";
                break;
            default:
                // A code outside 0 to 13, such as 14 or -1, is reported as BORDER_NONE, the same
                // name as code 0.
                s = "BORDER_NONE";
                break;
        }
        return s;
    }

    // ====================================================================================
    public static short getBorderStyleAsShort(String borderStyle) {
        // Names match regardless of case, so "border_thin" and "BORDER_THIN" both give 1; a null
        // argument matches no branch because equalsIgnoreCase returns false for null.
        if ("BORDER_DASH_DOT".equalsIgnoreCase(borderStyle))
            return (short) 9;
        else if ("BORDER_DASH_DOT_DOT".equalsIgnoreCase(borderStyle))
            return (short) 11;
        else if ("BORDER_DASHED".equalsIgnoreCase(borderStyle))
            return (short) 3;
        else if ("BORDER_DOTTED".equalsIgnoreCase(borderStyle))
            return (short) 7;
        else if ("BORDER_DOUBLE".equalsIgnoreCase(borderStyle))
            return (short) 6;
        else if ("BORDER_HAIR".equalsIgnoreCase(borderStyle))
            return (short) 4;
        else if ("BORDER_MEDIUM".equalsIgnoreCase(borderStyle))
            return (short) 2;
        else if ("BORDER_MEDIUM_DASH_DOT".equalsIgnoreCase(borderStyle))
            return (short) 10;
        else if ("BORDER_MEDIUM_DASH_DOT_DOT".equalsIgnoreCase(borderStyle))
            return (short) 12;
        else if ("BORDER_MEDIUM_DASHED".equalsIgnoreCase(borderStyle))
            return (short) 8;
        else if ("BORDER_NONE".equalsIgnoreCase(borderStyle))
            return (short) 0;
        else if ("BORDER_SLANTED_DASH_DOT".equalsIgnoreCase(borderStyle))
            return (short) 13;
        else if ("BORDER_THICK".equalsIgnoreCase(borderStyle))
            return (short) 5;
        else if ("BORDER_THIN".equalsIgnoreCase(borderStyle))
            return (short) 1;

        // Unknown names fall through to 0, the code for BORDER_NONE, so an unrecognised preference
        // removes that border instead of failing.
        return (short) 0;
    }

}
