/*
 * Drives MqqtActivity as a user would, against a mosquitto broker that the class starts on a free
 * loopback port, with a Paho subscriber collecting what the app publishes. Each test launches the
 * screen through Start and connects the subscriber. Most tests then save the broker address
 * through the settings dialog and tap Connect. Messages arrive on the subscriber's thread into a
 * queue, and nextMessage polls that queue while the main looper runs.
 */
package com.mellatix.dynamicqrcode.activity;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;

import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.Screens;
import com.mellatix.dynamicqrcode.Start;
import com.mellatix.dynamicqrcode.prefrence.PrefManager;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.mellatix.dynamicqrcode.Screens.setText;
import static com.mellatix.dynamicqrcode.Screens.text;
import static org.robolectric.Shadows.shadowOf;

/**
 * The MQTT screen as the start launches it, against a mosquitto of the test's own on loopback,
 * with a subscriber of the test's own on the topic.
 */
@RunWith(RobolectricTestRunner.class)
public class MqqtActivityTest {
    /**
     * Started once for the whole class and destroyed after the last test; the mosquitto command is
     * looked up on the PATH.
     */
    private static Process mosquitto;
    private static int port;
    /**
     * Filled by the subscriber's callback thread and drained by nextMessage. JUnit builds a new
     * test object for each test, so each test has its own queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private MqttClient subscriber;
    private MqqtActivity activity;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Binding port 0 gets a free port from the system. The socket is closed straight away so
        // that mosquitto can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Tries to connect up to 101 times, 50 ms apart (about 5 seconds), until mosquitto
        // accepts; the last failure is rethrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopBroker() {
        mosquitto.destroy();
    }

    @Before
    public void setUp() throws Exception {
        activity = (MqqtActivity) Start.launch("MqqtActivity");
        // A fixed client id, separate from the app's own client. MemoryPersistence keeps the
        // subscriber's state in memory.
        subscriber = new MqttClient("tcp://127.0.0.1:" + port, "test-subscriber", new MemoryPersistence());
        subscriber.connect();
    }

    /**
     * Ends the app's connection as the end of its process would, so that the broker does not
     * drop it under the next test's connection with the same client id.
     */
    @After
    public void tearDown() throws Exception {
        // Both toasts are checked over the whole test. A test that connected and then disconnected
        // itself, such as connectAndDisconnectFollowTheBroker, is not disconnected twice, and a
        // test that never connected skips this step.
        if (ShadowToast.showedToast("Connection Succeed.") && !ShadowToast.showedToast("Dissconected Connection Successfully.")) {
            IMqttToken disconnected = MqqtActivity.mqttAndroidClient.disconnect();
            Screens.waitFor(disconnected::isComplete);
        }
        // The client is a static field and outlives the activity; clearing it keeps the next test
        // from seeing this test's client.
        MqqtActivity.mqttAndroidClient = null;
        subscriber.disconnect();
        subscriber.close();
    }

    @Test
    public void brokerSettingsShowDefaultsAndNeedEveryField() throws Exception {
        // Opens the broker settings dialog through its options menu item.
        shadowOf(activity).clickMenuItem(R.id.setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        int[] fields = {R.id.etDomain, R.id.etPort, R.id.etUser, R.id.etPassword};
        String[] defaults = {"tcp://mqtt.example:21883", "21883", "YOUR_MQTT_USER", "YOUR_MQTT_PASSWORD"};
        String[] toasts = {"Enter domain", "Enter port", "Enter user", "Enter password"};
        String[] values = {"tcp://127.0.0.1:" + port, String.valueOf(port), "cashier", "secret"};
        // Takes each field in turn: checks its default, empties it, and expects the matching toast
        // with the dialog still open, then fills it with a working value. By each pass every
        // earlier field is already valid, so only the emptied field can cause the toast.
        for (int i = 0; i < fields.length; i++) {
            assertEquals(defaults[i], text(settings, fields[i]));
            setText(settings, fields[i], "");
            settings.findViewById(R.id.btn_start).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(settings.isShowing());
            setText(settings, fields[i], values[i]);
        }
        // Nothing has been saved while a field was empty; the stored domain still equals the
        // default the dialog showed.
        assertEquals(defaults[0], PrefManager.getPref(activity, PrefManager.MQQT_DOMAIN));
        settings.findViewById(R.id.btn_start).performClick();
        // With every field filled, Start saves the values and closes the dialog; connect() then
        // shows the loopback broker works.
        assertTrue(!settings.isShowing());
        assertEquals("cashier", PrefManager.getPref(activity, PrefManager.MQQT_USER));
        connect();
    }

    @Test
    public void connectAndDisconnectFollowTheBroker() throws Exception {
        // One above the broker's port, where the test's broker is not listening, so the connect
        // attempt fails.
        saveBroker(port + 1);
        activity.findViewById(R.id.btnConnect).performClick();
        Screens.waitFor(() -> ShadowToast.showedToast("Connection Failed."));
        // After a failed connect the Disconnect button is red, the same colour it has after a
        // disconnect.
        assertEquals(red(), colour(R.id.btnDisconnect));

        connect();
        // Once connected the colours swap: Disconnect turns gray and Connect turns red.
        assertEquals(gray(), colour(R.id.btnDisconnect));
        assertEquals(red(), colour(R.id.btnConnect));
        activity.findViewById(R.id.btnDisconnect).performClick();
        Screens.waitFor(() -> ShadowToast.showedToast("Dissconected Connection Successfully."));
        assertEquals(red(), colour(R.id.btnDisconnect));
    }

    @Test
    public void savedTopicIsKeptAndUsedForPublishing() throws Exception {
        // The default topic is test1, the topic that subscribe() listens on.
        assertEquals("test1", text(activity, R.id.etTopic));
        setText(activity, R.id.etTopic, "shop/7");
        activity.findViewById(R.id.btnSaveTopic).performClick();
        assertEquals("Topic saved", ShadowToast.getTextOfLatestToast());
        // A second launch reads the saved topic back from preferences.
        assertEquals("shop/7", text(Start.launch("MqqtActivity"), R.id.etTopic));

        subscriber.subscribe("shop/7", (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
        connect();
        activity.findViewById(R.id.btnWelcome).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();
        // The Welcome dialog's Send publishes the text it shows, here the unchanged welcome JSON,
        // on the saved topic.
        assertEquals("{\"type\":\"welcome\",\"title\":\"Welcome\"}", nextMessage());
    }

    @Test
    public void generateAsksForUpiDataAndAmountThenPublishesTheQr() throws Exception {
        subscribe();
        connect();
        activity.findViewById(R.id.btnGenerateQr).performClick();
        Dialog upi = ShadowDialog.getLatestDialog();
        // The dialog accepts a UPI id without "@"; the id is rejected only when the UPI string is
        // built.
        setText(upi, R.id.et_upi, "shopupi");
        setText(upi, R.id.et_payeename, "Ram Shop");
        upi.findViewById(R.id.btn_submit).performClick();
        // The amount check comes first: with no amount the toast is about the amount, and with 250
        // it is about the UPI data.
        activity.findViewById(R.id.btnGenerateQr).performClick();
        assertEquals("Enter Valid Amount...", ShadowToast.getTextOfLatestToast());
        setText(activity, R.id.etAmount, "250");
        activity.findViewById(R.id.btnGenerateQr).performClick();
        assertEquals("Invalid UPI Data", ShadowToast.getTextOfLatestToast());
        // Neither rejection publishes anything; the test waits 300 ms for a message that should
        // not arrive.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        // generate() stores a valid UPI id and payee, so this click publishes the QR JSON and
        // opens the QR dialog.
        Dialog qr = generate("250");
        String message = nextMessage();
        // The date part matches yyyy-MM-dd HH:mm:ss, the format from getCurrnetDateTime.
        assertTrue(message, message.matches("\\{\"type\":\"qrcode\",\"amount\":\"250\",\"upi\":\"shop@upi\",\"date\":\"[-0-9]{10} [:0-9]{8}\"}"));
        assertEquals("Amount: ₹250", text(qr, R.id.tv_amount));
        // Generating a QR also stores a pending row for the amount.
        assertTrue(newestRow().endsWith("   ₹250   pending"));
    }

    @Test
    public void statusButtonsSetTheRowAndPublishTheirMessage() throws Exception {
        subscribe();
        connect();
        // Parallel arrays: the third button, btnpending, publishes a cancel message and sets the
        // row back to pending.
        int[] buttons = {R.id.btnSuccess, R.id.btnFail, R.id.btnpending};
        String[] types = {"success", "fail", "cancel"};
        String[] statuses = {"success", "fail", "pending"};
        String[] toasts = {"Transaction SuccessFull.", "Transaction Failed.", "Transaction Pending."};
        for (int i = 0; i < buttons.length; i++) {
            // A new QR on each pass gives a new pending row to update. Its qrcode message is
            // drained so that the next message read is the status message.
            Dialog qr = generate("99.50");
            nextMessage();
            qr.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertTrue(newestRow().endsWith("   ₹99.50   " + statuses[i]));
            // Each status button opens a message dialog prefilled with the status JSON; the test
            // checks that text and then sends it unchanged.
            Dialog message = ShadowDialog.getLatestDialog();
            // Fourteen digits match the yyyyMMddHHmmss order id from getCurrnetDateTime2.
            String expected = "\\{\"type\":\"" + types[i] + "\",\"orderid\":\"\\d{14}\",\"amount\":\"99.50\",\"date\":\"[-0-9]{10} [:0-9]{8}\"}";
            assertTrue(text(message, R.id.etMessage), text(message, R.id.etMessage).matches(expected));
            message.findViewById(R.id.btn_send).performClick();
            assertEquals(text(message, R.id.etMessage), nextMessage());
        }
    }

    @Test
    public void welcomeRefusesAnEmptyMessage() throws Exception {
        subscribe();
        connect();
        activity.findViewById(R.id.btnWelcome).performClick();
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("{\"type\":\"welcome\",\"title\":\"Welcome\"}", text(message, R.id.etMessage));
        // An empty message is refused with a toast and the dialog stays open; any non-empty text,
        // not only JSON, is published as typed.
        setText(message, R.id.etMessage, "");
        message.findViewById(R.id.btn_send).performClick();
        assertEquals("Enter message", ShadowToast.getTextOfLatestToast());
        assertTrue(message.isShowing());
        setText(message, R.id.etMessage, "Namaste");
        message.findViewById(R.id.btn_send).performClick();
        assertEquals("Namaste", nextMessage());
    }

    @Test
    public void backArrowAndBackCloseTheScreen() {
        activity.findViewById(R.id.backarrow).performClick();
        assertTrue(activity.isFinishing());
        MqqtActivity again = (MqqtActivity) Start.launch("MqqtActivity");
        // Goes through the back-press dispatcher, as the system back key does.
        again.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(again.isFinishing());
    }

    private void subscribe() throws Exception {
        // Each test that reads messages subscribes before it connects, so nothing the app
        // publishes is missed.
        subscriber.subscribe("test1", (topic, message) -> received.add(new String(message.getPayload(), StandardCharsets.UTF_8)));
    }

    /**
     * Changes only the domain field; the other fields keep what the dialog shows.
     */
    private void saveBroker(int brokerPort) {
        shadowOf(activity).clickMenuItem(R.id.setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        setText(settings, R.id.etDomain, "tcp://127.0.0.1:" + brokerPort);
        settings.findViewById(R.id.btn_start).performClick();
    }

    private void connect() throws Exception {
        saveBroker(port);
        activity.findViewById(R.id.btnConnect).performClick();
        // Waits up to the 15 s limit of Screens.waitFor for the success toast, idling the main
        // looper between checks so the toast can be shown.
        Screens.waitFor(() -> ShadowToast.showedToast("Connection Succeed."));
    }

    private Dialog generate(String amount) {
        // Sets isupi, the UPI id and the payee directly in preferences, so the Generate click goes
        // straight to the QR instead of asking for UPI data.
        PrefManager.saveBoolPref(activity, PrefManager.PREF_ISUPI, true);
        PrefManager.savePref(activity, PrefManager.PREF_UPIID, "shop@upi");
        PrefManager.savePref(activity, PrefManager.PREF_PAYEENAME, "Ram Shop");
        setText(activity, R.id.etAmount, amount);
        activity.findViewById(R.id.btnGenerateQr).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private String nextMessage() throws Exception {
        // A one-element array lets the lambda pass the polled message out. Polling without a
        // timeout lets waitFor idle the main looper between tries.
        String[] message = new String[1];
        Screens.waitFor(() -> (message[0] = received.poll()) != null);
        return message[0];
    }

    private String newestRow() {
        // A second data source on the same database file; row 0 has the highest id, which is the
        // row just written.
        GcmMessageDataSource dataSource = new GcmMessageDataSource(activity);
        dataSource.open();
        return dataSource.getTransactions("").get(0);
    }

    private int colour(int button) {
        // Reads the solid colour of the button's GradientDrawable background; a button with any
        // other background type would fail the cast.
        return ((GradientDrawable) activity.findViewById(button).getBackground()).getColor().getDefaultColor();
    }

    private int red() {
        return activity.getColor(R.color.red);
    }

    private int gray() {
        return activity.getColor(R.color.gray);
    }
}
