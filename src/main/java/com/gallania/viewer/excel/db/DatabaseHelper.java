/*
 * Opens a SQLite database named "data" that holds a single table whose columns come from the list
 * passed in. The table is dropped and rebuilt from that list in onCreate and again in onOpen.
 * Every open therefore starts with an empty table shaped by the current list, and a first open
 * builds it twice.
 */
package com.gallania.viewer.excel.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final int    DATABASE_VERSION = 1;
    private static final String DATABASE_NAME    = "data";
    public static final String  DATABASE_TABLE   = "temp_table";

    /**
     * The order of this list fixes both the table's column order and the order getColumns returns,
     * which DbAdapter.createRow relies on.
     */
    private List<DbColumn>      columns;

    public DatabaseHelper(Context context, List<DbColumn> columns)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.columns = columns;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

        db.execSQL(buildDbCreateStatement());
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
        db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);

        db.execSQL(buildDbCreateStatement());
    }

    /**
     * Joins name and type pairs with commas, so columns (name, TEXT) and (age, INTEGER) give "
     * create table temp_table (name TEXT, age INTEGER);". The statement is also printed to
     * standard output.
     */
    private String buildDbCreateStatement()
    {
        Iterator<DbColumn> iter = columns.iterator();
        StringBuilder sb = new StringBuilder();
        sb.append(" create table ").append(DATABASE_TABLE);
        sb.append(" (");

        while(iter.hasNext())
        {
            DbColumn col = iter.next();
            sb.append(col.getColName());
            sb.append(" ");
            sb.append(col.getColType());

            if(iter.hasNext()) sb.append(", ");
        }

        sb.append(");");
        System.out.println(sb);

        return sb.toString();
    }

    /**
     * Reached only when DATABASE_VERSION changes; it rebuilds the table the same way as onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onCreate(db);
    }

    public String[] getColumns()
    {
        List<String> colNames = new ArrayList<String>();
        for(DbColumn col : columns)
        {
            colNames.add(col.getColName());
        }
        return colNames.toArray(new String[0]);
    }
}
