/*
 * Immutable description of one column of the sort table, pairing its name and SQL type with the
 * DataType of its values; all fields are final and set once.
 */
package com.gallania.viewer.excel.db;

import com.gallania.viewer.excel.sort.DataType;

/**
 * A column of the temporary table used to sort: its name (the column letter), its SQL type and the
 * kind of values it holds.
 */
public class DbColumn {
    private final String colName;
    private final String colType;
    private final DataType dataType;

    public DbColumn(String colName, String colType, DataType dataType) {
        this.colName = colName;
        this.colType = colType;
        this.dataType = dataType;
    }

    public String getColName() {
        return colName;
    }

    public String getColType() {
        return colType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
