package com.mellatix.dynamicqrcode;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on a screen or a dialog: reads and types into its fields, and waits while the
 * phone's main thread runs until what was asked for has happened.
 */
public final class Screens {

    public static String text(Object screen, int id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    public static void setText(Object screen, int id, String text) {
        ((EditText) view(screen, id)).setText(text);
    }

    private static View view(Object screen, int id) {
        // A dialog's views are not in the activity's tree, so each is searched on its own.
        return screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
    }

    /**
     * Polls for up to 15 s and throws AssertionError on timeout. The 20 ms sleep lets the MQTT
     * threads deliver.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Robolectric's main looper is paused. Without idle, posted callbacks and toasts never
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(20);
        }
    }
}
