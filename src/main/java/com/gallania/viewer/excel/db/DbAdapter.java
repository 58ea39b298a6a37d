/*
 * Wraps DatabaseHelper for a table with caller-chosen columns. open builds the helper and a
 * writable database, createRow inserts values by position, fetchAll and deleteAll read or clear
 * the table, and close releases it. Every call but the constructor and open needs a prior open.
 */
package com.gallania.viewer.excel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class DbAdapter
{

    public static final String KEY_TITLE = "title";
    public static final String KEY_BODY  = "body";
    public static final String KEY_ROWID = "_id";

    private DatabaseHelper     mDbHelper;
    private SQLiteDatabase     mDb;
    private String[]           mColumns;
    private final Context      mCtx;

    public DbAdapter(Context ctx)
    {
        mCtx = ctx;
    }

    /**
     * Any previous helper is closed before it is replaced; because the helper recreates the table
     * on open, each call leaves an empty table with the new columns.
     */
    public DbAdapter open(List<DbColumn> columns) throws SQLException
    {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
        mDbHelper = new DatabaseHelper(mCtx, columns);
        mDb = mDbHelper.getWritableDatabase();
        mColumns = mDbHelper.getColumns();
        return this;
    }

    public void close()
    {
        mDbHelper.close();
        mDb = null;
        mColumns = null;
    }

    /**
     * Value i goes to column i. values needs at least as many entries as there are columns, and
     * extra entries are ignored. Returns the new row id, or -1 if the insert fails.
     */
    public long createRow(List<String> values)
    {
        ContentValues initialValues = new ContentValues();

        for(int i = 0; i < mColumns.length; i++)
        {
            initialValues.put(mColumns[i], values.get(i));
        }

        return mDb.insert(DatabaseHelper.DATABASE_TABLE, null, initialValues);
    }

    public Cursor fetchAll(String orderBy)
    {
        return mDb.query(DatabaseHelper.DATABASE_TABLE, mColumns, null, null, null, null, orderBy);
    }

    public void deleteAll()
    {
        String sql = "delete from " + DatabaseHelper.DATABASE_TABLE;
        mDb.execSQL(sql);
    }

}
