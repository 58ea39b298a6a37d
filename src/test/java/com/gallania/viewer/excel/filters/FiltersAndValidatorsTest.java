/*
 * Robolectric tests of the row filters and the number validator on the Workbooks fixture, where
 * Data row 0 is the header, row 1 is Apples/12 and row 2 is Pears/30. Filters are built from
 * ExcelFilter's constructor arguments, saved and reloaded through a temporary file, and matched
 * against those rows. Robolectric supplies the Context the validator takes.
 */
package com.gallania.viewer.excel.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.Workbooks;
import com.gallania.viewer.excel.view.validator.NumberValidator;

@RunWith(RobolectricTestRunner.class)
public class FiltersAndValidatorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryWorkbook wkb;
    private Sheet sheet;

    @Before
    public void load() throws Exception {
        wkb = Workbooks.open(Workbooks.twoSheets(tmp.newFile("book.xls")));
        sheet = wkb.getWorkbook().getSheetAt(0);
    }

    @Test
    public void filtersMatchRowsByTheirRule() {
        // "APP" matches "Apples" under "contains", so this rule ignores case. With the last
        // argument true, the same rule no longer matches row 1.
        IFilter apples = new ExcelFilter(true, "and", "A", "contains", "APP", false).getFilter();
        assertTrue(apples.isRowMatch(wkb, sheet.getRow(1)));
        assertFalse(apples.isRowMatch(wkb, sheet.getRow(2)));
        assertFalse(new ExcelFilter(true, "and", "A", "contains", "APP", true).getFilter().isRowMatch(wkb, sheet.getRow(1)));

        // The comparison is numeric: 12 fails and 30 passes. The header's text "Qty" counts as no
        // match.
        IFilter over20 = new ExcelFilter(true, "and", "B", "is greater than", "20", false).getFilter();
        assertFalse(over20.isRowMatch(wkb, sheet.getRow(1)));
        assertTrue(over20.isRowMatch(wkb, sheet.getRow(2)));
        assertFalse("a text cell is no number", over20.isRowMatch(wkb, sheet.getRow(0)));
        // A number criterion given a non-numeric value makes the filter invalid.
        assertFalse(new ExcelFilter(true, "and", "B", "is greater than", "many", false).getFilter().isValid());
    }

    @Test
    public void theFilterFileKeepsTheCheckedFilters() throws Exception {
        String file = tmp.newFile("filters.txt").getPath();
        // Only the first filter is checked. Loading with true returns just that one, which matches
        // Pears because it begins with "Pe". Loading with false returns both.
        ExcelFilter.saveFilters(Arrays.asList(new ExcelFilter(true, "and", "A", "begins with", "Pe", false),
                new ExcelFilter(false, "or", "B", "equals", "12", false)), file);
        List<IFilter> checked = ExcelFilter.loadFilters(file, true);
        assertEquals(1, checked.size());
        assertTrue(checked.get(0).isRowMatch(wkb, sheet.getRow(2)));
        assertEquals(2, ExcelFilter.loadFilters(file, false).size());
    }

    @Test(expected = IllegalStateException.class)
    public void anUnknownCriterionIsRefused() {
        // An unknown criterion text makes this construct-and-get chain throw
        // IllegalStateException.
        new ExcelFilter(true, "and", "A", "sounds like", "x", false).getFilter();
    }

    @Test
    public void numbersAreCheckedBeforeTheCellTakesThem() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Cell cell = sheet.getRow(0).getCell(0);
        NumberValidator validator = new NumberValidator();
        // A non-null return is a refusal message. For exponent notation the message mentions "e".
        assertTrue(validator.validateAndCommit(ctx, cell, "1e5").contains("e"));
        assertTrue(validator.validateAndCommit(ctx, cell, "1.2.3") != null);
        assertTrue(validator.validateAndCommit(ctx, cell, "+-4") != null);
        // The refused inputs left A1's text untouched.
        assertEquals("Name", cell.getStringCellValue());
        // A null return means the value was committed, and the cell becomes the number -4.5.
        assertNull(validator.validateAndCommit(ctx, cell, "-4.5"));
        assertEquals(-4.5, cell.getNumericCellValue(), 0);
        // isNumber rejects a leading zero.
        assertFalse(NumberValidator.isNumber("012"));
    }
}
