/*
 * Drives the WiFi screen through Robolectric clicks and checks the toasts, dialogs, preferences,
 * database rows and HTTP requests that result. A MockWebServer plays the display. saveDisplay
 * points the screen at it through the settings dialog, and saveUpi stores the payee data through
 * the UPI dialog. nextRequest pairs each expected request with a wait for the screen's progress
 * dialog to close, so the next click starts from a quiet screen. generate builds a QR dialog, and
 * decode reads the payment string back from the dialog's bitmap.
 */
package com.mellatix.dynamicqrcode.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.Screens;
import com.mellatix.dynamicqrcode.Start;
import com.mellatix.dynamicqrcode.prefrence.PrefManager;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mellatix.dynamicqrcode.Screens.setText;
import static com.mellatix.dynamicqrcode.Screens.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * The WiFi screen as the start launches it, against a display of the test's own on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiApiActivityTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own server and its
     * own recorded requests.
     */
    private final MockWebServer display = new MockWebServer();
    private WiFiApiActivity activity;

    @Before
    public void setUp() throws Exception {
        // Ten queued "OK" replies cover the busiest test: the status test makes seven requests,
        // one generate and one status for each of three buttons, plus a final generate.
        for (int i = 0; i < 10; i++) {
            display.enqueue(new MockResponse().setBody("OK"));
        }
        // The server must be started before display.url() can be called in the tests.
        display.start();
        activity = (WiFiApiActivity) Start.launch("WiFiApiActivity");
    }

    @After
    public void tearDown() throws Exception {
        display.shutdown();
    }

    @Test
    public void displaySettingsNeedServerAndPortAndPointTheNextRequestAtTheServer() throws Exception {
        // With an empty server and a valid port, the ip check fails first and the dialog stays
        // showing, so the next lines fill the same dialog.
        saveDisplay("", "80");
        assertEquals("Enter ip address", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        setText(ShadowDialog.getLatestDialog(), R.id.loginserver, display.url("/").toString());
        // The server is now filled, so only the empty port fails; PREF_PORTSTART stays false
        // because neither attempt was saved.
        setText(ShadowDialog.getLatestDialog(), R.id.loginport, "");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        assertEquals("Enter port", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefManager.getBoolPref(activity, PrefManager.PREF_PORTSTART));

        saveDisplay(display.url("/").toString(), "80");
        activity.findViewById(R.id.btnWelcome).performClick();
        assertWelcome(nextRequest(display).getRequestUrl());

        // Saving a second address replaces the first, so the next welcome reaches otherDisplay and
        // not display.
        MockWebServer otherDisplay = new MockWebServer();
        otherDisplay.enqueue(new MockResponse());
        otherDisplay.start();
        saveDisplay(otherDisplay.url("/").toString(), "80");
        activity.findViewById(R.id.btnWelcome).performClick();
        assertWelcome(nextRequest(otherDisplay).getRequestUrl());
        otherDisplay.shutdown();
    }

    @Test
    public void upiSettingsNeedBothFieldsBeforeTheyAreSaved() {
        // At this point no UPI data has been saved, so the generate button opens the UPI dialog;
        // submitting it empty is rejected on the id.
        activity.findViewById(R.id.btnGenerateQr).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Valid UPI Id", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnGenerateQr).performClick();
        setText(ShadowDialog.getLatestDialog(), R.id.et_upi, "shop@upi");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter Valid Payee Name", ShadowToast.getTextOfLatestToast());
        assertFalse(PrefManager.getBoolPref(activity, PrefManager.PREF_ISUPI));

        saveUpi("shop@upi");
        assertTrue(PrefManager.getBoolPref(activity, PrefManager.PREF_ISUPI));
        assertEquals("shop@upi", PrefManager.getPref(activity, PrefManager.PREF_UPIID));
        assertEquals("Ram Shop", PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME));
    }

    @Test
    public void generateChecksAmountDisplayAndUpiData() {
        // "shopupi" has no '@' but is still saved. Generate checks in order: empty amount, then
        // display not started, then invalid UPI data. Each failure stops before any request is
        // sent.
        saveUpi("shopupi");
        activity.findViewById(R.id.btnGenerateQr).performClick();
        assertEquals("Enter Valid Amount...", ShadowToast.getTextOfLatestToast());
        setText(activity, R.id.etAmount, "150");
        activity.findViewById(R.id.btnGenerateQr).performClick();
        assertEquals("Please start port", ShadowToast.getTextOfLatestToast());
        saveDisplay(display.url("/").toString(), "80");
        activity.findViewById(R.id.btnGenerateQr).performClick();
        assertEquals("Invalid UPI Data", ShadowToast.getTextOfLatestToast());
        assertEquals(0, display.getRequestCount());
    }

    @Test
    public void generateShowsTheQrStoresAPendingRowAndSendsItToTheDisplay() throws Exception {
        Dialog qr = generate("150");
        assertEquals("Amount: ₹150", text(qr, R.id.tv_amount));
        String upi = decode(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageview)).getDrawable()).getBitmap());
        // The payee's space is sent as %20, and tr is exactly 14 digits.
        assertTrue(upi, upi.matches("upi://pay\\?pa=shop@upi&pn=Ram%20Shop&am=150&tr=\\d{14}&cu=INR"));

        HttpUrl request = nextRequest(display).getRequestUrl();
        assertEquals("/Displayqrcode", request.encodedPath());
        assertEquals(upi, request.queryParameter("upiurl"));
        assertEquals("150", request.queryParameter("amount"));
        // For "...&tr=12345678901234&cu=INR", the substring starts 4 past "&tr=" and stops before
        // "&cu", giving "12345678901234". That id must exist as a pending row.
        assertNewestRow(upi.substring(upi.indexOf("&tr=") + 4, upi.indexOf("&cu")), "pending");
    }

    @Test
    public void statusButtonsSetTheRowAndTellTheDisplayButCloseSendsNothing() throws Exception {
        // Each row gives the stored status, the toast and the endpoint path for the button at the
        // same index in buttons.
        String[][] cases = {
                {"success", "Transaction SuccessFull.", "/DisplayQRCodeSucessStatus"},
                {"fail", "Transaction Failed.", "/DisplayQRCodeFailStatus"},
                {"pending", "Transaction Pending.", "/DisplayQRCodeCancelStatus"}};
        int[] buttons = {R.id.btnSuccess, R.id.btnFail, R.id.btnpending};
        for (int i = 0; i < buttons.length; i++) {
            Dialog qr = generate("75");
            // Consumes the Displayqrcode request so that the next take returns the status request.
            nextRequest(display);
            qr.findViewById(buttons[i]).performClick();
            assertFalse(qr.isShowing());
            assertEquals(cases[i][1], ShadowToast.getTextOfLatestToast());
            HttpUrl request = nextRequest(display).getRequestUrl();
            assertEquals(cases[i][2], request.encodedPath());
            // A status request sends the same value as orderid and bankrrn.
            assertEquals(request.queryParameter("orderid"), request.queryParameter("bankrrn"));
            assertNewestRow(request.queryParameter("orderid"), cases[i][0]);
            // Each status button clears the amount field.
            assertEquals("", text(activity, R.id.etAmount));
        }

        Dialog qr = generate("20");
        nextRequest(display);
        qr.findViewById(R.id.iv_close).performClick();
        assertFalse(qr.isShowing());
        // A null after a fixed 500 ms wait stands for "close sent nothing"; a later request would
        // not be caught.
        assertNull(display.takeRequest(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aStatusPressedBeforeTheDisplayAnswersTheQrLeavesNoSpinnerShowing() throws Exception {
        // The dispatcher replaces the queued replies and holds back the Displayqrcode headers for
        // one second. The success click therefore lands while the QR request is still in flight.
        // startsWith is used because getPath includes the query string.
        display.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("OK").setHeadersDelay(request.getPath().startsWith("/Displayqrcode") ? 1 : 0, TimeUnit.SECONDS);
            }
        });
        generate("40").findViewById(R.id.btnSuccess).performClick();
        // Passes once both requests have arrived and no dialog shown so far is still visible.
        Screens.waitFor(() -> display.getRequestCount() == 2 && ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void welcomeNeedsTheDisplaySettings() throws Exception {
        // Without saved display settings, welcome shows a toast and sends nothing within 300 ms.
        activity.findViewById(R.id.btnWelcome).performClick();
        assertEquals("Please enter ip", ShadowToast.getTextOfLatestToast());
        assertNull(display.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void backArrowAndBackCloseTheScreen() {
        activity.findViewById(R.id.backarrow).performClick();
        assertTrue(activity.isFinishing());
        // A second launch is needed because the first activity is already finishing.
        WiFiApiActivity again = (WiFiApiActivity) Start.launch("WiFiApiActivity");
        again.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(again.isFinishing());
    }

    /**
     * Saves UPI and display data on every call, so each QR starts from the same preferences. The
     * latest dialog after the click is the QR dialog.
     */
    private Dialog generate(String amount) throws Exception {
        saveUpi("shop@upi");
        saveDisplay(display.url("/").toString(), "80");
        setText(activity, R.id.etAmount, amount);
        activity.findViewById(R.id.btnGenerateQr).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private void saveDisplay(String server, String port) {
        // The settings dialog opens through the options menu item, not a button.
        shadowOf(activity).clickMenuItem(R.id.setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        setText(settings, R.id.loginserver, server);
        setText(settings, R.id.loginport, port);
        settings.findViewById(R.id.btn_start).performClick();
    }

    private void saveUpi(String upiId) {
        // Resetting PREF_ISUPI to false makes the generate button open the UPI dialog again, even
        // after an earlier save. The payee is always "Ram Shop".
        PrefManager.saveBoolPref(activity, PrefManager.PREF_ISUPI, false);
        activity.findViewById(R.id.btnGenerateQr).performClick();
        Dialog upi = ShadowDialog.getLatestDialog();
        setText(upi, R.id.et_upi, upiId);
        setText(upi, R.id.et_payeename, "Ram Shop");
        upi.findViewById(R.id.btn_submit).performClick();
    }

    private RecordedRequest nextRequest(MockWebServer server) throws Exception {
        // Waits up to 10 seconds; a null result fails the test with the message below.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("No request reached the display", request);
        // The request reaches the server before the screen handles the reply, so the test also
        // waits for the screen's dialog to close.
        Screens.waitFor(() -> !activity.dialog.isShowing());
        return request;
    }

    private static void assertWelcome(HttpUrl request) {
        assertEquals("/DisplayWelcomeMessage", request.encodedPath());
        assertEquals("Welcome", request.queryParameter("title"));
    }

    private void assertNewestRow(String orderId, String status) {
        GcmMessageDataSource dataSource = new GcmMessageDataSource(activity);
        dataSource.open();
        assertNotNull(dataSource.getSingleColumnId(orderId));
        // Takes the first row of getTransactions(""). The status must follow exactly three spaces
        // at its end.
        String row = dataSource.getTransactions("").get(0);
        assertTrue(row, row.endsWith("   " + status));
    }

    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Copies ARGB pixels row by row with a stride of the width. HybridBinarizer turns them
        // black and white, and decode throws if it finds no QR code.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
