/*
 * Tests formatting in the editor. Each test selects a cell with cellClicked or a range with
 * selectRange, then presses the panel's format buttons or runs the font, border or colour screen
 * through answer. It then saves and rereads the file with POI. Screens driven by preferences get
 * their values written into default shared preferences before OK or Cancel is pressed, so the file
 * shows whether those values were applied. Choices made in dialogs are picked by list index
 * through pick.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.gallania.colorpicker.ExcelColorPickerActivity;
import com.gallania.viewer.excel.R;

/** Formatting the selected cell or range in the editor; each change is read back from the saved file. */
public class FormattingTest extends EditorSession {

    /**
     * Looks the font up in the workbook's font table by the style's font index, so the cell must
     * come from the reread workbook for index and table to match.
     */
    private Font font(Cell cell) {
        return cell.getSheet().getWorkbook().getFontAt(cell.getCellStyle().getFontIndex());
    }

    @Test
    public void boldToggles() throws Exception {
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_mode_font_bold).performClick();
        // Bold is checked on a fresh read after the first press; the second press below must then
        // clear it.
        assertEquals(Font.BOLDWEIGHT_BOLD, font(saveAndRead().getRow(1).getCell(0)).getBoldweight());
        eva.findViewById(R.id.btn_edit_mode_font_bold).performClick();
        eva.findViewById(R.id.btn_edit_mode_font_italic).performClick();
        Font font = font(saveAndRead().getRow(1).getCell(0));
        assertEquals(Font.BOLDWEIGHT_NORMAL, font.getBoldweight());
        assertTrue(font.getItalic());
    }

    @Test
    public void theFontScreenAppliesOnOkOnly() throws Exception {
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_mode_font).performClick();
        // The preferences are written while the font screen is pending and before OK, so the
        // screen applies them to A2.
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_font_name", "Courier New").putString("pref_font_size", "14").commit();
        answer(OkCancelPreferences.class, R.id.ok);
        eva.cellClicked("0_A_3");
        eva.findViewById(R.id.btn_edit_mode_font).performClick();
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_font_name", "Verdana").commit();
        // Cancel after changing the name leaves A3 in Arial, the font it already had.
        answer(OkCancelPreferences.class, R.id.cancel);
        Sheet sheet = saveAndRead();
        assertEquals("Courier New", font(sheet.getRow(1).getCell(0)).getFontName());
        assertEquals(14, font(sheet.getRow(1).getCell(0)).getFontHeightInPoints());
        assertEquals("Arial", font(sheet.getRow(2).getCell(0)).getFontName());
    }

    @Test
    public void colourAndFillComeFromThePalette() throws Exception {
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_mode_font_color).performClick();
        // Palette button excel_color_10 gives font colour index 10; excel_color_13 then gives fill
        // index 13 with a solid pattern.
        answer(ExcelColorPickerActivity.class, R.id.excel_color_10);
        eva.findViewById(R.id.btn_edit_mode_cell_fill_color).performClick();
        answer(ExcelColorPickerActivity.class, R.id.excel_color_13);
        Cell cell = saveAndRead().getRow(1).getCell(0);
        assertEquals(10, font(cell).getColor());
        assertEquals(13, cell.getCellStyle().getFillForegroundColor());
        assertEquals(CellStyle.SOLID_FOREGROUND, cell.getCellStyle().getFillPattern());
    }

    @Test
    public void theBordersScreenFillsOnlyAChangedBackground() throws Exception {
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_mode_borders).performClick();
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_border_style_top", "BORDER_THICK").commit();
        answer(OkCancelPreferences.class, R.id.ok);
        eva.cellClicked("0_A_3");
        eva.findViewById(R.id.btn_edit_mode_borders).performClick();
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_background_color", "FF0000").commit();
        answer(OkCancelPreferences.class, R.id.ok);
        Sheet sheet = saveAndRead();
        assertEquals(CellStyle.BORDER_THICK, sheet.getRow(1).getCell(0).getCellStyle().getBorderTop());
        // Only the top border of A2 changed, so its fill stays NO_FILL, while A3, given a
        // background, is filled solid.
        assertEquals(CellStyle.NO_FILL, sheet.getRow(1).getCell(0).getCellStyle().getFillPattern());
        assertEquals(CellStyle.SOLID_FOREGROUND, sheet.getRow(2).getCell(0).getCellStyle().getFillPattern());
        assertEquals(10, sheet.getRow(2).getCell(0).getCellStyle().getFillForegroundColor());
    }

    @Test
    public void bordersAlignmentWrapAndMergeOnARange() throws Exception {
        // The style is checked on B3, the far corner of A2:B3, so each change must reach the whole
        // range and not only its start.
        selectRange("A2", "B3");
        eva.findViewById(R.id.btn_edit_range_mode_border_style).performClick();
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_border_style_top", "BORDER_THICK").commit();
        answer(OkCancelPreferences.class, R.id.ok);
        eva.findViewById(R.id.btn_edit_range_mode_align_center).performClick();
        eva.findViewById(R.id.btn_edit_range_word_wrap).performClick();
        eva.findViewById(R.id.btn_edit_range_merge_unmerge).performClick();
        // Gives the merge's posted work time to finish before saving.
        idle(100);
        Sheet sheet = saveAndRead();
        CellStyle style = sheet.getRow(2).getCell(1).getCellStyle();
        assertEquals(CellStyle.BORDER_THICK, style.getBorderTop());
        assertEquals(CellStyle.ALIGN_CENTER, style.getAlignment());
        assertTrue(style.getWrapText());
        assertEquals("A2:B3", sheet.getMergedRegion(0).formatAsString());
    }

    @Test
    public void formatsAndSizesComeFromTheirDialogs() throws Exception {
        eva.cellClicked("0_B_2");
        eva.findViewById(R.id.btn_edit_format_numeric).performClick();
        // List indexes pick, in turn, the second numeric format, the second column width, the
        // fourth row height and the third date format.
        pick(1);
        eva.findViewById(R.id.btn_edit_mode_column_width).performClick();
        pick(1);
        eva.findViewById(R.id.btn_edit_mode_row_height).performClick();
        pick(3);
        eva.cellClicked("0_B_3");
        eva.findViewById(R.id.btn_edit_format_date).performClick();
        pick(2);
        Sheet sheet = saveAndRead();
        assertEquals("0.00", sheet.getRow(1).getCell(1).getCellStyle().getDataFormatString());
        assertEquals("yyyy-mm-dd", sheet.getRow(2).getCell(1).getCellStyle().getDataFormatString());
        // POI counts column width in 1/256 of a character, so 2560 is 10 characters.
        assertEquals(2560, sheet.getColumnWidth(1));
        assertEquals(20, sheet.getRow(1).getHeightInPoints(), 0);
    }

    @Test
    public void aDateTypedAsTextWithAnUnpaddedMonthAndATimeBecomesADate() throws Exception {
        // Text with one-digit date parts and a time; applying a date format must turn the cell
        // numeric.
        edit("0_A_2", R.id.toggle_btn_type_text, "3-4-2020 10:15:30");
        eva.cellClicked("0_A_2");
        eva.findViewById(R.id.btn_edit_format_date).performClick();
        pick(2);
        assertEquals(org.apache.poi.ss.usermodel.Cell.CELL_TYPE_NUMERIC, saveAndRead().getRow(1).getCell(0).getCellType());
    }
}
