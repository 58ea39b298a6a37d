/*
 * Shared base for the cell-change applyers. Each subclass implements the Cell overload of
 * applyChangesToModel, and the id overload here resolves a field id to that cell before
 * delegating. The helpers read a cell's current font into a FontProperties or build one from the
 * shared preferences. They also add a new workbook font from those properties. Finally, they
 * render a cell's style as a one-line CSS string, which the change methods return when the caller
 * asks for it.
 */
package com.gallania.viewer.excel.view.applyer;

import android.content.SharedPreferences;

import com.dradenia.converter.WorkbookHtmlConverter;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.utils.ExceptionAdapter;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.view.applyer.font.FontProperties;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public abstract class AbstractApplyer implements ICellChangeApplyer {
    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, String id, boolean returnCss) {
        // retrieving Cell from Id
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        // The in-memory workbook maps the id to a cell reference and then to the cell itself,
        // which the subclass override receives.
        final CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
        final Cell c = wkb.getCellAt(cellRef);

        return applyChangesToModel(app, c, returnCss);
    }

    // ====================================================================================
    /**
     * return currently selected styling properties, based on the displayed cell style index
     */
    protected FontProperties retrieveFontPropsFromCell(InMemoryWorkbook wkb, Cell c) {
        final Workbook w = wkb.getWorkbook();
        // The font is found through the style's font index, so the copied properties are the ones
        // the cell currently displays.
        final Font oldFont = w.getFontAt(c.getCellStyle().getFontIndex());
        final FontProperties props = new FontProperties();
        props.setBoldweight(oldFont.getBoldweight());
        props.setCharSet(oldFont.getCharSet());
        props.setColor(oldFont.getColor());
        props.setFontHeightInPoints(oldFont.getFontHeightInPoints());
        props.setFontName(oldFont.getFontName());
        props.setItalic(oldFont.getItalic());
        props.setStrikeout(oldFont.getStrikeout());
        props.setTypeOffset(oldFont.getTypeOffset());
        props.setUnderline(oldFont.getUnderline());
        return props;
    }

    // ====================================================================================
    protected String computeCssForCell(InMemoryWorkbook wkb, Cell c) {
        final WorkbookHtmlConverter converter = new WorkbookHtmlConverter();
        try {
            // Braces and newlines in the converter output become spaces and the ends are trimmed,
            // so "{\ncolor:red;\n}" turns into "color:red;".
            final String css = converter.getCssStyleContent(null, wkb, c).replace('{', ' ').replace('}', ' ')
                    .replace('\n', ' ').trim();
            return css;
        } catch (IOException e) {
            // The method declares no checked exception, so the IOException is wrapped and rethrown
            // unchecked.
            throw new ExceptionAdapter(e);
        }
    }

    // ====================================================================================
    protected FontProperties retrieveFontPropsFromPref(ExcelViewerApplication app) {
        final SharedPreferences pref = app.getPref();
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        final FontProperties props = new FontProperties();

        if (pref.getBoolean("pref_font_bold", false))
            props.setBoldweight(Font.BOLDWEIGHT_BOLD);
        else
            props.setBoldweight(Font.BOLDWEIGHT_NORMAL);
        // The size preference is stored as text; a value that is not a valid short makes
        // parseShort throw NumberFormatException.
        props.setFontHeightInPoints(Short.parseShort(pref.getString("pref_font_size", "12")));
        props.setFontName(pref.getString("pref_font_name", "Arial"));
        props.setItalic(pref.getBoolean("pref_font_italic", false));

        final String htmlColorCode = app.getColorPref("pref_foreground_color");
        // The colour preference is converted to a workbook colour index, which requires the
        // workbook to be an InMemoryWorkbookBin.
        final short colorIdx = ((InMemoryWorkbookBin) wkb).getExcelColorIdx(htmlColorCode);
        props.setColor(colorIdx);

        // Strikeout, type offset and underline are always reset here rather than read from
        // preferences.
        props.setStrikeout(false);
        props.setTypeOffset((short) 0);
        props.setUnderline((byte) 0);
        return props;
    }

    // ====================================================================================
    protected Font createFont(ExcelViewerApplication app, FontProperties props) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        // Every call adds a new font to the workbook; the font applyers call findFont first and
        // fall back here only when no match exists.
        final org.apache.poi.ss.usermodel.Font font = wkb.getWorkbook().createFont();
        font.setFontHeightInPoints(props.getFontHeightInPoints());
        font.setFontName(props.getFontName());
        font.setItalic(props.isItalic());
        font.setBoldweight(props.getBoldweight());
        font.setColor(props.getColor());
        font.setStrikeout(props.isStrikeout());
        font.setTypeOffset(props.getTypeOffset());
        font.setUnderline(props.getUnderline());
        return font;
    }

}
