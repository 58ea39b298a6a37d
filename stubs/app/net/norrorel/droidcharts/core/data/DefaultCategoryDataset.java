/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Values by series (row) and category (column), in the order they were first given. */
public class DefaultCategoryDataset {
    private final List<Comparable<?>> rowKeys = new ArrayList<Comparable<?>>();
    private final List<Comparable<?>> columnKeys = new ArrayList<Comparable<?>>();
    private final Map<String, Double> values = new HashMap<String, Double>();

    @SuppressWarnings("rawtypes")
    public void setValue(double value, Comparable rowKey, Comparable columnKey) {
        if (!rowKeys.contains(rowKey)) {
            rowKeys.add(rowKey);
        }
        if (!columnKeys.contains(columnKey)) {
            columnKeys.add(columnKey);
        }
        values.put(rowKey + "\u0000" + columnKey, value);
    }

    public List<Comparable<?>> getRowKeys() {
        return rowKeys;
    }

    public List<Comparable<?>> getColumnKeys() {
        return columnKeys;
    }

    /** @return the value, or null where none was set. */
    public Double getValue(Comparable<?> rowKey, Comparable<?> columnKey) {
        return values.get(rowKey + "\u0000" + columnKey);
    }
}
