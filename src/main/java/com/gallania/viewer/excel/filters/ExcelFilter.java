/*
 * Describes one user-defined filter (and/or link, column letters, criterion phrase, value,
 * selected and case-sensitive flags) and turns it into an IFilter. Each filter is stored as one
 * text line of six fields joined by "#~#": toString writes that line and the String constructor
 * reads it back. saveFilters and the load methods write and read whole files of such lines.
 * getTitle and getDetails feed the rows of ExcelFilterAdapter, and position orders filters through
 * compareTo.
 */
package com.gallania.viewer.excel.filters;

import android.content.Context;

import com.gallania.viewer.excel.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.util.CellReference;

public class ExcelFilter implements Serializable, Comparable<ExcelFilter> {

    private static final long   serialVersionUID = 1L;
    /**
     * PATTERN and DELIMITER hold the same separator, one for splitting and one for joining, so
     * changing one requires changing the other.
     */
    private static final Pattern PATTERN = Pattern.compile("#~#");
    private static final String DELIMITER = "#~#";
    private boolean selected;
    private String orAnd;
    private String col;
    private String criterion;
    private String value;
    private boolean caseSensitive;
    private Integer position;

    public ExcelFilter(boolean selected, String orAnd, String col, String criterion, String value, boolean caseSensitive) {
        super();
        this.selected = selected;
        this.orAnd = orAnd;
        this.col = col;
        this.criterion = criterion;
        this.value = value;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Parses a line written by toString. Pattern.split drops trailing empty strings, so the final
     * delimiter adds no seventh part, but an empty value in the middle is kept:
     * "AND#~#B#~#equals#~##~#1#~#0#~#" gives six parts with value "". With fewer than six parts
     * every field stays null or false.
     */
    public ExcelFilter(String data) {
        super();
        String[] parts = PATTERN.split(data);
        if (parts.length >= 6) {
            this.orAnd = parts[0];
            this.col = parts[1];
            this.criterion = parts[2];
            this.value = parts[3];
            this.selected = parts[4].equals("1");
            this.caseSensitive = parts[5].equals("1");
        }
    }

    public ExcelFilter() {
    }

    @Override
    public String toString() {
        // Field order must match the String constructor: and/or, column, criterion, value,
        // selected, case-sensitive, with each flag as "1" or "0" and a trailing delimiter. A null
        // field is written as the text "null".
        return getAndOr() + DELIMITER + getCol() + DELIMITER + getCriterion() + DELIMITER + getValue() + DELIMITER
                + getSelectedAsString() + DELIMITER + getCaseSensitiveAsString() + DELIMITER;
    }

    /**
     * Picks the implementation by comparing the criterion with twelve English phrases, ignoring
     * case, and passes the same column letters, value and case flag to each. An unknown phrase
     * throws IllegalStateException, and a null criterion throws NullPointerException.
     */
    public IFilter getFilter() {
        AbstractFilter filter = null;
        if (this.criterion.equalsIgnoreCase("contains")) {
            filter = new FltContains(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("does not contain")) {
            filter = new FltDoesNotContain(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("equals")) {
            filter = new FltEquals(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("does not equal")) {
            filter = new FltDoesNotEqual(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("is greater than")) {
            filter = new FltIsGreaterThan(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("is greater than or equal to")) {
            filter = new FltIsGreaterThanOrEqualTo(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("is less than")) {
            filter = new FltIsLessThan(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("is less than or equal to")) {
            filter = new FltIsLessThanOrEqualTo(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("begins with")) {
            filter = new FltBeginsWith(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("does not begin with")) {
            filter = new FltDoesNotBeginWith(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("ends with")) {
            filter = new FltEndsWith(this.col, this.value, caseSensitive);
        } else if (this.criterion.equalsIgnoreCase("does not end with")) {
            filter = new FltDoesNotEndWith(this.col, this.value, caseSensitive);
        } else {
            throw new IllegalStateException("no filter for condition: " + this.criterion);
        }
        return filter;
    }

    public String getSelectedAsString() {
        return this.selected ? "1" : "0";
    }

    public String getCaseSensitiveAsString() {
        return this.caseSensitive ? "1" : "0";
    }

    /**
     * Spaces in the value become underscores and null fields become empty text before column,
     * criterion and value are passed as arguments 0, 1 and 2 to the filter_details template. A
     * null column or criterion is replaced in the object itself, so a later toString writes it as
     * an empty field.
     */
    public String getDetails(Context ctx) {
        String templateDetails = ctx.getString(R.string.filter_details);
        String val = this.value;
        if (this.value != null) {
            val = this.value.replace(' ', '_');
        } else {
            val = "";
        }
        if (col == null) {
            col = "";
        }
        if (criterion == null) {
            criterion = "";
        }
        String details = MessageFormat.format(templateDetails, col, criterion, val);
        return details;
    }

    public String getTitle(Context ctx) {
        String templateTitle = ctx.getString(R.string.filter_title);
        String title = MessageFormat.format(templateTitle, col);
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAndOr() {
        return orAnd;
    }

    public void setAndOr(String orAnd) {
        this.orAnd = orAnd;
    }

    public String getCol() {
        return col;
    }

    public int getColIndex() {
        return CellReference.convertColStringToIndex(col);
    }

    public void setCol(String col) {
        this.col = col;
    }

    public String getCriterion() {
        return criterion;
    }

    public void setCriterion(String criterion) {
        this.criterion = criterion;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private static String filtersAsString(List<ExcelFilter> filters) {
        StringBuilder sb = new StringBuilder();
        for (ExcelFilter filter : filters) {
            sb.append(filter);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Blank or whitespace-only lines are skipped; every other line becomes one filter through the
     * String constructor, in file order.
     */
    private static List<ExcelFilter> parseFilters(List<String> data) {
        List<ExcelFilter> filters = new ArrayList<ExcelFilter>();
        for (String line : data) {
            if (line.trim().length() == 0) {
                continue;
            }
            ExcelFilter filter = new ExcelFilter(line);
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Writes one line per filter, each ending in a newline, and replaces any existing file.
     * IOUtils.write with no charset uses the platform default encoding.
     */
    public static void saveFilters(List<ExcelFilter> filters, String fullFilename) throws IOException {
        File f = new File(fullFilename);
        String data = filtersAsString(filters);
        FileOutputStream out = new FileOutputStream(f);
        try {
            IOUtils.write(data, out);
        } finally {
            out.close();
        }
    }

    /**
     * A missing file throws IllegalArgumentException rather than an IOException; an empty file
     * gives an empty list.
     */
    public static List<ExcelFilter> loadExcelFilters(String fullFilename) throws IOException {
        File f = new File(fullFilename);
        if (!f.exists()) {
            throw new IllegalArgumentException(fullFilename + " not found");
        }
        List<String> lines;
        FileInputStream in = new FileInputStream(f);
        try {
            lines = IOUtils.readLines(in);
        } finally {
            in.close();
        }
        List<ExcelFilter> filters = parseFilters(lines);
        return filters;
    }

    /**
     * Reads the file the same way as loadExcelFilters, then converts each filter to an IFilter,
     * keeping only selected ones when onlyChecked is true. A single line with an unknown criterion
     * makes the whole load throw.
     */
    public static List<IFilter> loadFilters(String fullFilename, boolean onlyChecked) throws IOException {
        File f = new File(fullFilename);
        if (!f.exists()) {
            throw new IllegalArgumentException(fullFilename + " not found");
        }

        List<String> lines;
        FileInputStream in = new FileInputStream(f);
        try {
            lines = IOUtils.readLines(in);
        } finally {
            in.close();
        }
        List<ExcelFilter> excelFilters = parseFilters(lines);
        List<IFilter> filters = new ArrayList<IFilter>();

        for (ExcelFilter excelFilter : excelFilters) {
            if (onlyChecked) {
                if (excelFilter.isSelected()) {
                    filters.add(excelFilter.getFilter());
                }
            } else {
                filters.add(excelFilter.getFilter());
            }
        }

        return filters;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }

    /**
     * Orders by position; both filters need a non-null position, or this throws
     * NullPointerException.
     */
    @Override
    public int compareTo(ExcelFilter another) {
        return this.getPosition().compareTo(another.getPosition());
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

}
