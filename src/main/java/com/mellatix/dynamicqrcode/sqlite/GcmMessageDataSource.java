package com.mellatix.dynamicqrcode.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import static com.mellatix.dynamicqrcode.sqlite.DatabaseHelper.*;

/**
 * Stores the payments and their status changes, and reads them back for the history screens.
 */
public class GcmMessageDataSource {
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public GcmMessageDataSource(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        // Every other method uses this field, so open must be called first.
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void saveTransaction(String upiString, String date, String status, String amount, String orderId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UPI, upiString);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_STATUS, status);
        values.put(COLUMN_AMOUNT, amount);
        values.put(COLUMN_ORDER_ID, orderId);
        database.insert(TABLE_TRANSACTION, null, values);
    }

    /**
     * The id of the newest row with this order id, or null when there is none.
     */
    public String getSingleColumnId(String orderId) {
        // With id DESC and limit "1", the newest wins when order ids repeat.
        try (Cursor cursor = database.query(TABLE_TRANSACTION, new String[]{COLUMN_ID}, COLUMN_ORDER_ID + " = ?",
                new String[]{orderId}, null, null, COLUMN_ID + " DESC", "1")) {
            // Returned as text; callers parse it for updateTransactionValue.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void updateTransactionValue(int id, String status) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATUS, status);
        // When no row has this id, nothing changes.
        database.update(TABLE_TRANSACTION, values, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The payments whose date starts with datePrefix (an empty prefix gives all), newest first,
     * one line each with its date, amount and status.
     */
    public List<String> getTransactions(String datePrefix) {
        List<String> transactions = new ArrayList<>();
        try (Cursor cursor = database.query(TABLE_TRANSACTION, new String[]{COLUMN_DATE, COLUMN_AMOUNT, COLUMN_STATUS},
                COLUMN_DATE + " LIKE ?", new String[]{datePrefix + "%"}, null, null, COLUMN_ID + " DESC")) {
            while (cursor.moveToNext()) {
                // One line per payment with three spaces between parts, e.g. "2026-03-04 10:00:00
                // ₹10   success".
                transactions.add(cursor.getString(0) + "   ₹" + cursor.getString(1) + "   " + cursor.getString(2));
            }
        }
        return transactions;
    }
}
