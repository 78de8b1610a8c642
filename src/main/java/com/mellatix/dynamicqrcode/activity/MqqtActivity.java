/*
 * Runs a payment screen that turns an entered amount into a UPI QR code, records each transaction
 * in SQLite through GcmMessageDataSource, and publishes JSON status messages to an MQTT topic.
 * Settings dialogs store the broker login and the UPI payee in PrefManager, and connectMqtt and
 * publishMessage read them back at call time. Generating a QR publishes a QRCODE_JSON message,
 * saves a "pending" row keyed by order id, and opens a dialog whose buttons rewrite that row and
 * offer a templated message to send. The static client, the Apputils.connectornot flag and the
 * lazily opened data source are shared across these paths. A connect is expected before any
 * publish: publishing while disconnected starts a connect and drops the message.
 */
package com.mellatix.dynamicqrcode.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mellatix.dynamicqrcode.Apputils;
import com.mellatix.dynamicqrcode.Constants;
import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.prefrence.PrefManager;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqqtActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds this activity as the Context, so anonymous listeners can use it without qualifying
     * MqqtActivity.this.
     */
    Activity activity;
    /**
     * Static, so it outlives this activity and is shared by every instance. It is null until the
     * first connectMqtt call; pressing Disconnect before then throws inside the try in onClick and
     * only prints a stack trace.
     */
    public static MqttAndroidClient mqttAndroidClient;
    /**
     * Rebuilt on each connectMqtt call from the current user and password prefs.
     */
    public static MqttConnectOptions mqttConnectOptions;
    String TAG = "WiFiApiActivity";
    private EditText etAmount;
    private Button btnGenerateQr;
    private Button btnHistory;
    private Button btnWelcome;
    private Button btn_start;
    private Button btnSaveTopic;
    private Button btnDateWiseHistory;
    TextView tvAbout;
    private Button btnConnect, btnDisconnect;
    /**
     * Replaced by a new encoder for each QR built in displayTxnQr.
     */
    QRGEncoder qrgEncoder;
    private Thread socketServerThread;
    /**
     * Opened on first use by whichever of displayTxnQr or the status buttons runs first, then
     * reused; onDestroy closes it only if it was opened.
     */
    GcmMessageDataSource gcmMessageDataSource;
    ImageView backarrow;
    Toolbar toolbar;
    Dialog dialog;
    private EditText etTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initComponent, because every findViewById there depends on
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt);
        initComponent();
    }

    private void initComponent() {
        activity = this;

        // Lifts all StrictMode checks for the main thread, so disk or network work done on it is
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        //intialise toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backarrow = findViewById(R.id.backarrow);
        etAmount = findViewById(R.id.etAmount);
        etTopic = findViewById(R.id.etTopic);
        btnGenerateQr = findViewById(R.id.btnGenerateQr);
        btnHistory = findViewById(R.id.btnHistory);
        btnDateWiseHistory = findViewById(R.id.btnDateWiseHistory);
        btnSaveTopic = findViewById(R.id.btnSaveTopic);
        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        btnWelcome = findViewById(R.id.btnWelcome);
        tvAbout = findViewById(R.id.tvAbout);
        // Seeds "test1" when no topic is stored, so the field starts with a value. publishMessage
        // reads the pref, not this field, so an edited topic takes effect only after Save Topic.
        if (TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.MQQT_TOPIC))) {
            PrefManager.savePref(activity, PrefManager.MQQT_TOPIC, "test1");
        }
        etTopic.setText(PrefManager.getPref(activity, PrefManager.MQQT_TOPIC));
        backarrow.setOnClickListener(this);
        btnGenerateQr.setOnClickListener(this);
        btnHistory.setOnClickListener(this);
        btnDateWiseHistory.setOnClickListener(this);
        btnWelcome.setOnClickListener(this);
        btnSaveTopic.setOnClickListener(this);
        btnConnect.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);
        tvAbout.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wifi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the R.id.setting item is handled here; any other item falls through to the
        // superclass.
        switch (id) {
            case R.id.setting:
                dialogMqqtSetting();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the broker settings form. Each empty pref is seeded with a default before the fields
     * are filled. The dialog is not cancelable, so only the start button can close it, and only
     * when all four fields are non-empty. Saved values are used by the next connectMqtt, not by a
     * connection that is already open. connectMqtt builds the client from the domain string alone
     * and never reads the port pref.
     */
    private void dialogMqqtSetting() {
        final Dialog viewDialog = new Dialog(activity);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Android requires the no-title feature to be requested before setContentView adds the
        // content, so this call has to stay ahead of it.
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_mqqt, null);
        viewDialog.setContentView(dialogView);
        viewDialog.setCancelable(false);
        // Set after show so the window spans the full screen width while its height follows the
        // content.
        viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        final EditText etDomain = viewDialog.findViewById(R.id.etDomain);
        final EditText etPort = viewDialog.findViewById(R.id.etPort);
        final EditText etUser = viewDialog.findViewById(R.id.etUser);
        final EditText etPassword = viewDialog.findViewById(R.id.etPassword);
        if (TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.MQQT_DOMAIN))) {
            PrefManager.savePref(activity, PrefManager.MQQT_DOMAIN, "tcp://mqtt.example:21883");
        }
        if (TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.MQQT_PORT))) {
            PrefManager.savePref(activity, PrefManager.MQQT_PORT, "21883");
        }
        if (TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.MQQT_USER))) {
            PrefManager.savePref(activity, PrefManager.MQQT_USER, "YOUR_MQTT_USER");
        }
        if (TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.MQQT_PASSWORD))) {
            PrefManager.savePref(activity, PrefManager.MQQT_PASSWORD, "YOUR_MQTT_PASSWORD");
        }

        etDomain.setText(PrefManager.getPref(activity, PrefManager.MQQT_DOMAIN));
        etPort.setText(PrefManager.getPref(activity, PrefManager.MQQT_PORT));
        etUser.setText(PrefManager.getPref(activity, PrefManager.MQQT_USER));
        etPassword.setText(PrefManager.getPref(activity, PrefManager.MQQT_PASSWORD));
        btn_start = viewDialog.findViewById(R.id.btn_start);
        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked in form order, domain, port, user, then password. Only the first empty
                // field is reported, and nothing is saved until all four pass.
                if (TextUtils.isEmpty(etDomain.getText().toString())) {
                    Toast.makeText(MqqtActivity.this, "Enter domain", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etPort.getText().toString())) {
                    Toast.makeText(MqqtActivity.this, "Enter port", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etUser.getText().toString())) {
                    Toast.makeText(MqqtActivity.this, "Enter user", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(etPassword.getText().toString())) {
                    Toast.makeText(MqqtActivity.this, "Enter password", Toast.LENGTH_SHORT).show();
                } else {
                    PrefManager.savePref(activity, PrefManager.MQQT_DOMAIN, etDomain.getText().toString());
                    PrefManager.savePref(activity, PrefManager.MQQT_PORT, etPort.getText().toString());
                    PrefManager.savePref(activity, PrefManager.MQQT_USER, etUser.getText().toString());
                    PrefManager.savePref(activity, PrefManager.MQQT_PASSWORD, etPassword.getText().toString());
                    viewDialog.dismiss();
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Each branch compares against a distinct view field, so at most one of these independent
        // ifs matches a given click.
        if (view == backarrow) {
            finish();
        }
        if (view == btnSaveTopic) {
            PrefManager.savePref(activity, PrefManager.MQQT_TOPIC, etTopic.getText().toString());
            Toast.makeText(activity, "Topic saved", Toast.LENGTH_SHORT).show();
        }
        if (view == btnHistory) {
            startActivity(new Intent(activity, TransactionActivity.class));
        }
        if (view == tvAbout) {
            startActivity(new Intent(activity, AboutActivity.class));
        }
        if (view == btnDateWiseHistory) {
            startActivity(new Intent(activity, DateWiseTransactionActivity.class));
        }
        // The UPI setup dialog opens first whenever PREF_ISUPI is false, even if an amount was
        // typed. Otherwise an empty amount stops the flow. Otherwise the UPI string is built here
        // only to validate the data, the status JSON is published, and displayTxnQr shows the QR.
        // publishMessage is asynchronous, so the QR dialog opens whether or not the publish
        // succeeds.
        if (view == btnGenerateQr) {
            if (!PrefManager.getBoolPref(this, PrefManager.PREF_ISUPI)) {
                dialogUpiSetting();
            } else if (TextUtils.isEmpty(etAmount.getText())) {
                Toast.makeText(activity, "Enter Valid Amount...", Toast.LENGTH_SHORT).show();
            } else {
                String orderid = Apputils.getCurrnetDateTime2();
                // The payee name is trimmed and its spaces become %20, for example "A B" becomes
                // "A%20B". The UPI id is trimmed, and the amount is passed as raw field text.
                String upistring = Apputils.getUpiString(PrefManager.getPref(activity, PrefManager.PREF_UPIID).trim(), PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME).trim().replace(" ", "%20"), etAmount.getText().toString(), orderid);
                if (TextUtils.isEmpty(upistring)) {
                    Toast.makeText(activity, "Invalid UPI Data", Toast.LENGTH_SHORT).show();
                } else {
                    // Fills the three placeholders of the template. The <upi> value is the stored
                    // pref without the trim applied above.
                    String msg = Constants.QRCODE_JSON.replace("<amount>", etAmount.getText().toString()).replace("<upi>", PrefManager.getPref(activity, PrefManager.PREF_UPIID)).replace("<date>", Apputils.getCurrnetDateTime());
                    Log.e(TAG, "msg  " + msg);
                    publishMessage(msg);
                    displayTxnQr();
                }
            }
        }
        if (view == btnWelcome) {
            dialogMessageSend(Constants.WELCOME_JSON);
        }
        if (view == btnConnect) {
            connectMqtt();
        }
        if (view == btnDisconnect) {
            try {
                // A quiesce timeout of 0 disconnects without waiting for work in progress. The
                // result arrives only through this listener, which updates the shared flag and the
                // button colours.
                mqttAndroidClient.disconnect(0, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        Apputils.connectornot = false;
                        Toast.makeText(getApplicationContext(), "Dissconected Connection Successfully.", Toast.LENGTH_SHORT).show();
                        try {
                            checkMQTTStateMethod();
                        } catch (Exception y) {
                            y.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // On failure the flag is set back to true, treating the client as still
                        // connected.
                        Apputils.connectornot = true;
                        Toast.makeText(getApplicationContext(), "DisConnection Failed.", Toast.LENGTH_SHORT).show();
                        try {
                            checkMQTTStateMethod();
                        } catch (Exception y) {
                            y.printStackTrace();
                        }
                    }
                });
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Opens an editable dialog prefilled with msg, so the user can change a template before
     * sending. Send publishes only non-empty text and closes the dialog right after calling
     * publishMessage, before the asynchronous result is known.
     */
    private void dialogMessageSend(String msg) {
        final Dialog viewDialog = new Dialog(activity);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_mqqtmessage, null);
        viewDialog.setContentView(dialogView);
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        final EditText etMessage = viewDialog.findViewById(R.id.etMessage);
        Button btn_send = viewDialog.findViewById(R.id.btn_send);
        etMessage.setText(msg);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(etMessage.getText().toString())) {
                    Toast.makeText(MqqtActivity.this, "Enter message", Toast.LENGTH_SHORT).show();
                } else {
                    publishMessage(etMessage.getText().toString());
                    viewDialog.dismiss();
                }
            }
        });
    }

    void connectMqtt() {
        // Fresh options are built on each call. Only user name and password come from prefs, and
        // every other setting keeps the library default.
        mqttConnectOptions = new MqttConnectOptions();
        mqttConnectOptions.setUserName(PrefManager.getPref(activity, PrefManager.MQQT_USER));
        mqttConnectOptions.setPassword(PrefManager.getPref(activity, PrefManager.MQQT_PASSWORD).toCharArray());

        // A new client replaces any earlier one on every connect, and it is stored in the static
        // field that publishMessage and the disconnect button read. The earlier client's receiver
        // and service binding are released first, so its callbacks stop. The client id comes from
        // Apputils.getDeviceId, so each device connects under its own id.
        if (mqttAndroidClient != null) {
            mqttAndroidClient.unregisterResources();
        }
        mqttAndroidClient = new MqttAndroidClient(activity, PrefManager.getPref(activity, PrefManager.MQQT_DOMAIN), Apputils.getDeviceId(activity));

        // These lines log the effective login name, the stored user and the server URI before
        // connecting.
        Log.e(TAG, "getUserName " + mqttConnectOptions.getUserName());
        Log.e(TAG, "MQQT_USER " + PrefManager.getPref(activity, PrefManager.MQQT_USER));
        Log.e(TAG, "MQQT_DOMAIN " + PrefManager.getPref(activity, PrefManager.MQQT_DOMAIN));
        // The callback is attached before connect so a drop or delivery on this client is
        // reported. Every handler sets Apputils.connectornot and then recolours the buttons.
        mqttAndroidClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                Toast.makeText(activity, "Connection Lost.", Toast.LENGTH_SHORT).show();
                Apputils.connectornot = false;
                try {
                    checkMQTTStateMethod();
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                Toast.makeText(activity, "" + new String(message.getPayload()), Toast.LENGTH_SHORT).show();
                System.out.println("arrived message =" + new String(message.getPayload()));
                Apputils.connectornot = true;
                try {
                    checkMQTTStateMethod();
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                Apputils.connectornot = true;
                Toast.makeText(activity, "Message Deliverd.", Toast.LENGTH_SHORT).show();
                try {
                    checkMQTTStateMethod();
                } catch (Exception y) {
                    y.printStackTrace();
                }
            }
        });
        try {
            // Connects asynchronously, so this method returns before the outcome is known. Success
            // or failure is reported only through this listener.
            mqttAndroidClient.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Toast.makeText(activity, "Connection Succeed.", Toast.LENGTH_SHORT).show();
                    Apputils.connectornot = true;
                    try {
                        checkMQTTStateMethod();
                    } catch (Exception y) {
                        y.printStackTrace();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "onFailure111  " + exception);
                    Toast.makeText(activity, "Connection Failed.", Toast.LENGTH_SHORT).show();
                    Apputils.connectornot = false;
                    try {
                        checkMQTTStateMethod();
                    } catch (Exception y) {
                        y.printStackTrace();
                    }
                }
            });
        } catch (MqttException e) {
            Log.e("TAG", "MqttException  " + e);
            e.printStackTrace();
        }
    }

    /**
     * Reads the shared flag and recolours the buttons. Connected gives a grey Disconnect and a red
     * Connect; disconnected makes both red. It is called from every connection callback.
     */
    void checkMQTTStateMethod() {
        Log.e(TAG, "checkMQTTStateMethod  " + Apputils.connectornot);
        try {
            if (Apputils.connectornot) {
                btnDisconnect.setBackgroundResource(R.drawable.gradient_gray);
                btnConnect.setBackgroundResource(R.drawable.gradient_red);
            } else {
                btnDisconnect.setBackgroundResource(R.drawable.gradient_red);
                btnConnect.setBackgroundResource(R.drawable.gradient_red);
            }
        } catch (Exception y) {
            y.printStackTrace();
        }
    }

    /**
     * Builds its own order id and UPI string instead of taking the ones from onClick. The order id
     * made here is the one saved to the database and handed to dialogQr, so the status buttons
     * look up this row.
     */
    private void displayTxnQr() {
        final String orderid = Apputils.getCurrnetDateTime2();
        final String upistring = Apputils.getUpiString(PrefManager.getPref(activity, PrefManager.PREF_UPIID).trim(), PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME).trim().replace(" ", "%20"), etAmount.getText().toString(), orderid);
        if (TextUtils.isEmpty(upistring)) {
            Toast.makeText(activity, "Invalid UPI Data", Toast.LENGTH_SHORT).show();
        } else {
            try {
                WindowManager manager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                // The size is fixed. smallerDimension works out to 280 * 3 / 4 = 210 and goes only
                // to the log, while QRGEncoder receives 280.
                int width = 280;
                int height = 280;
                int smallerDimension = width < height ? width : height;
                smallerDimension = smallerDimension * 3 / 4;
                Log.e("TAG", "smallerDimension  " + smallerDimension);
                qrgEncoder = new QRGEncoder(upistring, null, "TEXT_TYPE", width);
                Bitmap bitmap_qr = qrgEncoder.encodeAsBitmap();
                try {
                    // Opens the data source on first use so the row can be saved. The same open
                    // check is repeated in each status button.
                    if (gcmMessageDataSource == null) {
                        gcmMessageDataSource = new GcmMessageDataSource(activity);
                        gcmMessageDataSource.open();
                    }
                    Log.e("TAG", "getCurrnetDateTime   " + Apputils.getCurrnetDateTime());
                    // Saves the transaction as "pending" with the current time, the amount and the
                    // order id. A database error is only logged, and the QR dialog still opens.
                    gcmMessageDataSource.saveTransaction(upistring, Apputils.getCurrnetDateTime(), "pending", etAmount.getText().toString(), orderid);
                } catch (Exception e1) {
                    Log.e("TAG", "DB Exception   " + e1);
                }
                // Runs after the save, so a status button can find the row by this order id.
                dialogQr(bitmap_qr, orderid);
            } catch (Exception e) {
                Log.e("TAG", "Exception  " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the QR and three status buttons. Each button closes the dialog, clears the amount,
     * looks up the row id by order id, rewrites its status, and opens the send dialog with a
     * template filled from orderid, amount and the current time. The close icon only dismisses, so
     * the row stays "pending" and no message is sent.
     */
    private void dialogQr(Bitmap bitmap_qr, String orderid) {
        final Dialog viewDialog = new Dialog(this);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_qr, null);
        viewDialog.setContentView(dialogView);
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        ImageView iv_close = dialogView.findViewById(R.id.iv_close);
        ImageView imageview = dialogView.findViewById(R.id.imageview);
        Button btnSuccess = dialogView.findViewById(R.id.btnSuccess);
        Button btnpending = dialogView.findViewById(R.id.btnpending);
        Button btnFail = dialogView.findViewById(R.id.btnFail);
        TextView tv_amount = dialogView.findViewById(R.id.tv_amount);
        // The amount is read here before any button clears the field, and kept for the status
        // messages.
        tv_amount.setText("Amount: ₹" + etAmount.getText());
        final String amount = etAmount.getText().toString();
        imageview.setImageBitmap(bitmap_qr);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.dismiss();
                etAmount.setText("");
            }
        });
        btnSuccess.setOnClickListener(
                new View.OnClickListener() {
                    // A failed lookup or a non-numeric id makes parseInt throw. That is only
                    // logged, and the toast and message dialog still follow.
                    public void onClick(View v) {
                        viewDialog.dismiss();
                        etAmount.setText("");
                        try {
                            if (gcmMessageDataSource == null) {
                                gcmMessageDataSource = new GcmMessageDataSource(MqqtActivity.this);
                                gcmMessageDataSource.open();
                            }
                            String id = gcmMessageDataSource.getSingleColumnId(orderid);
                            gcmMessageDataSource.updateTransactionValue(Integer.parseInt(id), "success");
                        } catch (Exception e1) {
                            Log.e("TAG", "DB Exception update   " + e1);
                        }
                        Toast.makeText(activity, "Transaction SuccessFull.", Toast.LENGTH_SHORT).show();
                        try {
                            String msg = Constants.SUCCESS_JSON.replace("<orderid>", orderid).replace("<amount>", amount).replace("<date>", Apputils.getCurrnetDateTime());
                            dialogMessageSend(msg);
                        } catch (Exception e) {
                            Log.e("TAG", "Exception   " + e);
                        }


                    }
                });
        btnFail.setOnClickListener(
                new View.OnClickListener() {
                    // Same steps as the success button, with status "fail" and the FAIL_JSON
                    // template.
                    public void onClick(View v) {
                        viewDialog.dismiss();
                        etAmount.setText("");
                        try {
                            if (gcmMessageDataSource == null) {
                                gcmMessageDataSource = new GcmMessageDataSource(activity);
                                gcmMessageDataSource.open();
                            }
                            String id = gcmMessageDataSource.getSingleColumnId(orderid);
                            gcmMessageDataSource.updateTransactionValue(Integer.parseInt(id), "fail");
                        } catch (Exception e1) {
                            Log.e("TAG", "DB Exception update   " + e1);
                        }
                        Toast.makeText(activity, "Transaction Failed.", Toast.LENGTH_SHORT).show();
                        try {
                            String msg = Constants.FAIL_JSON.replace("<orderid>", orderid).replace("<amount>", amount).replace("<date>", Apputils.getCurrnetDateTime());
                            dialogMessageSend(msg);
                        } catch (Exception e) {
                            Log.e("TAG", "Exception   " + e);
                        }
                    }
                });
        btnpending.setOnClickListener(
                new View.OnClickListener() {
                    // Writes "pending" again and builds the message from CANCEL_JSON rather than a
                    // pending template.
                    public void onClick(View v) {
                        viewDialog.dismiss();
                        etAmount.setText("");
                        try {
                            if (gcmMessageDataSource == null) {
                                gcmMessageDataSource = new GcmMessageDataSource(activity);
                                gcmMessageDataSource.open();
                            }
                            String id = gcmMessageDataSource.getSingleColumnId(orderid);
                            gcmMessageDataSource.updateTransactionValue(Integer.parseInt(id), "pending");
                        } catch (Exception e1) {
                            Log.e("TAG", "DB Exception update   " + e1);
                        }
                        Toast.makeText(activity, "Transaction Pending.", Toast.LENGTH_SHORT).show();
                        try {
                            String msg = Constants.CANCEL_JSON.replace("<orderid>", orderid).replace("<amount>", amount).replace("<date>", Apputils.getCurrnetDateTime());
                            dialogMessageSend(msg);
                        } catch (Exception e) {
                            Log.e("TAG", "Exception   " + e);
                        }
                    }
                });
    }

    /**
     * Publishes only over a connected client. With no client it shows a toast. With a disconnected
     * client it starts connectMqtt and shows a toast, and this payload is dropped rather than
     * queued, so it must be sent again once connected.
     */
    void publishMessage(String payload) {
        try {
            if (mqttAndroidClient != null) {
                if (!mqttAndroidClient.isConnected()) {
                    connectMqtt();
                    Toast.makeText(activity, "Server Not Connected.", Toast.LENGTH_SHORT).show();
                } else {
                    MqttMessage message = new MqttMessage();
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    message.setPayload(payload.getBytes());
                    // QoS 0 means at most once: the broker does not acknowledge, and nothing is
                    // retried.
                    message.setQos(0);

                    // The topic is read from prefs at publish time, so it is the last topic saved
                    // with Save Topic.
                    mqttAndroidClient.publish(PrefManager.getPref(activity, PrefManager.MQQT_TOPIC), message, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Toast.makeText(activity, "Message Published Successfully.", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Toast.makeText(activity, "Published Failed.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                Toast.makeText(activity, "Server Not Connected.", Toast.LENGTH_SHORT).show();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * Collects the UPI id and payee name used for every QR. The fields are prefilled from prefs,
     * and the close icon dismisses without saving anything.
     */
    private void dialogUpiSetting() {
        final Dialog viewDialog = new Dialog(activity);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = li.inflate(R.layout.dialog_upisetting, null);
        viewDialog.setContentView(dialogView);
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        ImageView iv_close = dialogView.findViewById(R.id.iv_close);
        Button btn_submit = dialogView.findViewById(R.id.btn_submit);
        final EditText et_upi = dialogView.findViewById(R.id.et_upi);
        final EditText et_payeename = dialogView.findViewById(R.id.et_payeename);
        try {
            et_upi.setText(PrefManager.getPref(activity, PrefManager.PREF_UPIID));
            et_payeename.setText(PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME));
        } catch (Exception e) {

        }
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.dismiss();
            }
        });
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On empty input nothing is saved, PREF_ISUPI keeps its old value, and the dialog
                // stays open with what was typed.
                if (TextUtils.isEmpty(et_upi.getText())) {
                    Toast.makeText(activity, "Enter Valid UPI Id", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(et_payeename.getText())) {
                    Toast.makeText(activity, "Enter Valid Payee Name", Toast.LENGTH_SHORT).show();
                } else {
                    viewDialog.dismiss();
                    // Once this is true, Generate QR stops opening this dialog and goes straight
                    // to the amount check.
                    PrefManager.saveBoolPref(activity, PrefManager.PREF_ISUPI, true);
                    PrefManager.savePref(activity, PrefManager.PREF_UPIID, et_upi.getText().toString());
                    PrefManager.savePref(activity, PrefManager.PREF_PAYEENAME, et_payeename.getText().toString());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Calling finish after super ends the activity even if the superclass handling does not.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Closes the data source only if it was opened. The static MQTT client is not disconnected
        // here and outlives the activity.
        super.onDestroy();
        if (gcmMessageDataSource != null) {
            gcmMessageDataSource.close();
        }
    }

}
