/*
 * Converts a list of sort keys to and from the multi-line text kept in the preference, and orders
 * the keys by position. filtersAsString writes each key's toString as one line. parseFilters reads
 * the lines back through the private constructor and numbers the keys 10, 20, 30 in line order,
 * and compareTo sorts by that number. The position is never written to the text, so it is rebuilt
 * on every parse.
 */
package com.gallania.viewer.excel.sort;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.ss.util.CellReference;

import android.content.Context;

import com.gallania.viewer.excel.R;

/**
 * One sort key of the sort list: a column letter and a direction ("asc" or "desc"). The list is
 * kept in a preference as one line per key of three "#~#"-separated fields.
 */
public class ExcelSortColumn implements Serializable, Comparable<ExcelSortColumn> {

    private static final long serialVersionUID = 1L;
    /**
     * PATTERN splits and DELIMITER joins the same separator, so the two must stay equal or a
     * written line will not read back.
     */
    private static final Pattern PATTERN = Pattern.compile("#~#");
    private static final String DELIMITER = "#~#";
    private boolean selected;
    private String col;
    private String direction;
    private int position;

    public ExcelSortColumn(boolean selected, String col, String direction) {
        this.selected = selected;
        this.col = col;
        this.direction = direction;
    }

    /**
     * Reads a line as toString writes it: column, direction, selected ("1" or "0").
     */
    private ExcelSortColumn(String data) {
        // Pattern.split drops trailing empty strings, so the trailing delimiter that toString
        // writes adds no fourth part: "B#~#asc#~#1#~#" gives ["B", "asc", "1"]. A line with no
        // delimiter has only one part, and parts[1] then throws ArrayIndexOutOfBoundsException.
        String[] parts = PATTERN.split(data);
        this.col = parts[0];
        this.direction = parts[1];
        // A line with only two fields, or with a third field other than "1", reads as not
        // selected.
        this.selected = parts.length > 2 && "1".equals(parts[2]);
    }

    @Override
    public String toString() {
        return col + DELIMITER + direction + DELIMITER + (selected ? "1" : "0") + DELIMITER;
    }

    public static String filtersAsString(List<ExcelSortColumn> sortColumns) {
        StringBuilder sb = new StringBuilder();
        for (ExcelSortColumn sortColumn : sortColumns) {
            sb.append(sortColumn).append("\n");
        }
        return sb.toString();
    }

    /**
     * Blank lines are skipped; the keys keep the order of the lines.
     */
    public static List<ExcelSortColumn> parseFilters(String data) {
        List<ExcelSortColumn> sortColumns = new ArrayList<ExcelSortColumn>();
        for (String line : data.split("\n")) {
            if (line.trim().length() > 0) {
                ExcelSortColumn sortColumn = new ExcelSortColumn(line);
                // The first kept line gets 10, the next 20, and so on. Blank lines take no number,
                // so the numbers always step by 10 and follow the line order.
                sortColumn.setPosition((sortColumns.size() + 1) * 10);
                sortColumns.add(sortColumn);
            }
        }
        return sortColumns;
    }

    public String getTitle(Context ctx) {
        return MessageFormat.format(ctx.getString(R.string.sort_column_title), col);
    }

    public String getDetails(Context ctx) {
        return MessageFormat.format(ctx.getString(R.string.sort_column_details), direction);
    }

    public int compareTo(ExcelSortColumn another) {
        // Comparing instead of subtracting cannot overflow for far-apart positions; equal
        // positions compare as 0.
        return position < another.position ? -1 : (position == another.position ? 0 : 1);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getCol() {
        return col;
    }

    public void setCol(String col) {
        this.col = col;
    }

    /**
     * Zero-based: "A" is 0.
     */
    public int getColIndex() {
        // Letters count on past Z, so "AA" gives 26.
        return CellReference.convertColStringToIndex(col);
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
