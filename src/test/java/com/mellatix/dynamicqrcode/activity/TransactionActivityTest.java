/*
 * Makes payments through MqqtActivity's Generate and status buttons with UPI data set in
 * preferences, then taps a history button. It starts the screen the activity asked for, using the
 * intent the activity recorded. Rows are read back from the list adapter as the strings the data
 * source built. No broker is started, and the payments are still stored without an MQTT
 * connection.
 */
package com.mellatix.dynamicqrcode.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.Start;
import com.mellatix.dynamicqrcode.prefrence.PrefManager;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.mellatix.dynamicqrcode.Screens.setText;
import static org.robolectric.Shadows.shadowOf;

/**
 * History and date-wise history, opened from a main screen after payments made through it.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionActivityTest {

    @Test
    public void historyListsEveryPaymentWithItsStatus() {
        MqqtActivity activity = (MqqtActivity) Start.launch("MqqtActivity");
        pay(activity, "120", R.id.btnSuccess);
        pay(activity, "45", R.id.btnFail);

        activity.findViewById(R.id.btnHistory).performClick();
        List<String> rows = rows(open(activity, TransactionActivity.class));
        // Two payments give two rows, newest first: the failed 45 comes before the successful 120.
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).matches("[-0-9]{10} [:0-9]{8}   ₹45   fail"));
        assertTrue(rows.get(1), rows.get(1).endsWith("   ₹120   success"));
    }

    @Test
    public void dateWiseHistoryListsOnlyTheChosenDay() {
        MqqtActivity activity = (MqqtActivity) Start.launch("MqqtActivity");
        pay(activity, "300", R.id.btnSuccess);
        GcmMessageDataSource dataSource = new GcmMessageDataSource(activity);
        dataSource.open();
        // A row on a fixed past day, inserted directly, which today's list must leave out.
        dataSource.saveTransaction("upi://pay?pa=shop@upi", "2024-01-15 10:30:00", "fail", "80", "20240115103000");

        activity.findViewById(R.id.btnDateWiseHistory).performClick();
        DateWiseTransactionActivity dateWise = open(activity, DateWiseTransactionActivity.class);
        List<String> today = rows(dateWise);
        // Only today's payment is listed at first, because the date button starts on today.
        assertEquals(1, today.size());
        assertTrue(today.get(0), today.get(0).endsWith("   ₹300   success"));

        dateWise.findViewById(R.id.btnDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is 0-based, so 0 is January; the positive button passes the date to the
        // listener.
        picker.updateDate(2024, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run pending work before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2024-01-15 10:30:00   ₹80   fail]", rows(dateWise).toString());
    }

    private static void pay(MqqtActivity activity, String amount, int status) {
        PrefManager.saveBoolPref(activity, PrefManager.PREF_ISUPI, true);
        PrefManager.savePref(activity, PrefManager.PREF_UPIID, "shop@upi");
        PrefManager.savePref(activity, PrefManager.PREF_PAYEENAME, "Ram Shop");
        setText(activity, R.id.etAmount, amount);
        activity.findViewById(R.id.btnGenerateQr).performClick();
        // The status button is pressed on the QR dialog that Generate opened, without sending the
        // message dialog that appears next.
        ShadowDialog.getLatestDialog().findViewById(status).performClick();
    }

    private static <T extends TransactionActivity> T open(MqqtActivity from, Class<T> screen) {
        // Takes the intent the click would have started; the assertion checks which screen the
        // button opens before that screen is built with the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static List<String> rows(TransactionActivity screen) {
        ListAdapter adapter = ((ListView) screen.findViewById(R.id.lvTransaction)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is a row string from getTransactions, so the cast to String holds for the
            // ArrayAdapter the screen sets.
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }
}
