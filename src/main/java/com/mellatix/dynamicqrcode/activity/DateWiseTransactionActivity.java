/*
 * Narrows the history screen to one day. onCreate first lets TransactionActivity list every
 * payment, then shows the date button and lists again for the day held in the Calendar field.
 * Picking a date in the dialog updates that Calendar and runs showDay again, which formats the day
 * and passes it on as the date prefix.
 */
package com.mellatix.dynamicqrcode.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.mellatix.dynamicqrcode.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date-wise history: the payments of one day, today at first; the date button picks another day.
 */
public class DateWiseTransactionActivity extends TransactionActivity {
    private Button btnDate;
    /**
     * Starts at now, so the first list is today's; later only its year, month and day are set.
     */
    private final Calendar day = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        btnDate = findViewById(R.id.btnDate);
        btnDate.setVisibility(View.VISIBLE);
        btnDate.setOnClickListener(this);
        showDay();
    }

    @Override
    public void onClick(View view) {
        // Keeps the parent's back-arrow handling before checking for the date button.
        super.onClick(view);
        if (view == btnDate) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // DatePicker months are 0-based like Calendar's, so they are stored unchanged:
                    // January 15, 2024 arrives as (2024, 0, 15).
                    day.set(year, month, dayOfMonth);
                    showDay();
                }
            }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void showDay() {
        // For example "2024-01-15", which as a prefix matches stored dates such as "2024-01-15
        // 10:30:00".
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
        btnDate.setText(date);
        showTransactions(date);
    }
}
