/*
 * Checks the UPI string builder and the transaction store under Robolectric, which gives the data
 * source a real SQLite database. The first test covers the accepted link and each rejected UPI id
 * or amount. The second saves two rows, looks one up by order id, changes its status, and reads
 * the history back in full and for one day.
 */
package com.mellatix.dynamicqrcode;

import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules that Generate and the status buttons rest on: the UPI string and the stored rows.
 */
@RunWith(RobolectricTestRunner.class)
public class ApputilsTest {

    @Test
    public void upiStringNeedsAnIdWithAtAndAnAmountAboveZero() {
        assertEquals("upi://pay?pa=shop@upi&pn=Ram%20Shop&am=10.5&tr=20260101120000&cu=INR",
                Apputils.getUpiString("shop@upi", "Ram%20Shop", "10.5", "20260101120000"));
        assertEquals("", Apputils.getUpiString("shopupi", "Ram", "10", "1"));
        // "0" and "-5" fail the above-zero check, while "abc", "." and "" make parseDouble throw;
        // every case gives an empty string.
        for (String amount : new String[]{"0", "-5", "abc", ".", ""}) {
            assertEquals(amount, "", Apputils.getUpiString("shop@upi", "Ram", amount, "1"));
        }
    }

    @Test
    public void savedRowIsFoundByItsOrderIdAndItsStatusChanged() {
        GcmMessageDataSource dataSource = new GcmMessageDataSource(RuntimeEnvironment.getApplication());
        dataSource.open();
        dataSource.saveTransaction("upi://a", "2026-03-04 10:00:00", "pending", "10", "20260304100000");
        dataSource.saveTransaction("upi://b", "2026-03-05 11:00:00", "pending", "20", "20260305110000");
        // An order id that was never saved gives null rather than an exception.
        assertNull(dataSource.getSingleColumnId("20260306000000"));

        // The row with order id 20260304100000 has the lower id, so after the update it lists
        // second, because the list is ordered by id, newest first.
        dataSource.updateTransactionValue(Integer.parseInt(dataSource.getSingleColumnId("20260304100000")), "success");
        assertEquals("[2026-03-05 11:00:00   ₹20   pending, 2026-03-04 10:00:00   ₹10   success]",
                dataSource.getTransactions("").toString());
        assertEquals("[2026-03-04 10:00:00   ₹10   success]", dataSource.getTransactions("2026-03-04").toString());
    }
}
