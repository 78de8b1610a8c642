package com.mellatix.dynamicqrcode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.provider.Settings;
import android.view.Window;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Apputils {

    /**
     * Whether the MQTT client is connected, as the last connection callback told.
     */
    public static boolean connectornot = false;

    /**
     * Now as yyyy-MM-dd HH:mm:ss: the stored date of a payment and the date sent with it.
     */
    public static String getCurrnetDateTime() {
        // Locale.US keeps the digits ASCII on any device locale, e.g. "2026-03-04 10:00:00". The
        // history filters match the start of this text, so the yyyy-MM-dd order must stay first.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Now as yyyyMMddHHmmss, used as the order id of a payment.
     */
    public static String getCurrnetDateTime2() {
        // 14 digits, e.g. "20260304100000". Two payments in the same second get the same order id,
        // and getSingleColumnId then finds only the newer row.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * The UPI payment link for the QR code, or an empty string when the UPI id has no "@" or the
     * amount is not a number above 0.
     */
    public static String getUpiString(String upiId, String payeeName, String amount, String orderId) {
        try {
            // The comparison is !(x > 0), so 0 and negative amounts are refused. A passing amount
            // goes into the link exactly as typed, e.g. "99.50" stays "99.50".
            if (!upiId.contains("@") || !(Double.parseDouble(amount) > 0)) {
                return "";
            }
        } catch (NumberFormatException e) {
            // Covers "abc", "." and "", none of which parse as a number.
            return "";
        }
        return "upi://pay?pa=" + upiId + "&pn=" + payeeName + "&am=" + amount + "&tr=" + orderId + "&cu=INR";
    }

    /**
     * The device's own id (ANDROID_ID), used as the MQTT client id.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Shows a progress spinner that the user cannot dismiss; the caller dismisses it.
     */
    public static Dialog showDialogProgressBarNew(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(activity));
        // Back and touches outside do not close it; only the caller's dismiss does.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
