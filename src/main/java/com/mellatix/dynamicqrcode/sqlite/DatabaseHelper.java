/*
 * Opens the app's SQLite database file and creates the transactions table the first time it is
 * used. The column name constants are shared with the data source that reads and writes rows.
 * Every column except the id is TEXT, so amounts and dates are stored exactly as given.
 */
package com.mellatix.dynamicqrcode.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the table that keeps every payment with its status.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "dynamicqrcode.db";
    /**
     * onCreate runs only when the database file does not yet exist. Raising this version calls
     * onUpgrade, which is empty, so an existing table stays as it is.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_TRANSACTION = "transactions";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_UPI = "upistring";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_AMOUNT = "amount";
    public static final String COLUMN_ORDER_ID = "orderid";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dates stored as text in yyyy-MM-dd order let a LIKE prefix pick one day. The
        // autoincrement id gives the newest-first order that the history uses.
        db.execSQL("CREATE TABLE " + TABLE_TRANSACTION + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_UPI + " TEXT, " + COLUMN_DATE + " TEXT, " + COLUMN_STATUS + " TEXT, "
                + COLUMN_AMOUNT + " TEXT, " + COLUMN_ORDER_ID + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
