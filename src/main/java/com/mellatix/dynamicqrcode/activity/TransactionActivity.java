/*
 * Lists stored payments from the SQLite data source in a plain list view, one string per row.
 * onCreate opens the data source and then lists with an empty date prefix, which shows every row.
 * Subclasses call showTransactions again with a narrower prefix. The data source stays open for
 * the life of the screen and is closed in onDestroy.
 */
package com.mellatix.dynamicqrcode.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

/**
 * History: every stored payment with its date, amount and status, newest first.
 */
public class TransactionActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backarrow;
    Toolbar toolbar;
    ListView lvTransaction;
    GcmMessageDataSource gcmMessageDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backarrow = findViewById(R.id.backarrow);
        lvTransaction = findViewById(R.id.lvTransaction);
        backarrow.setOnClickListener(this);
        gcmMessageDataSource = new GcmMessageDataSource(this);
        // Must come before showTransactions, which queries the database that this opens.
        gcmMessageDataSource.open();
        showTransactions("");
    }

    /**
     * Lists the payments whose date starts with datePrefix; an empty prefix lists them all.
     */
    void showTransactions(String datePrefix) {
        // Each call replaces the adapter with a new list, so the view shows only the rows from the
        // latest query.
        lvTransaction.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                gcmMessageDataSource.getTransactions(datePrefix)));
    }

    @Override
    public void onClick(View view) {
        if (view == backarrow) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (gcmMessageDataSource != null) {
            // Ends this screen's use of the database. The open happens in onCreate.
            gcmMessageDataSource.close();
        }
    }
}
