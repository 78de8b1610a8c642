/*
 * Turns an entered amount into a UPI payment QR code, records each code as a local transaction and
 * sends its outcome to a server. Two settings dialogs fill preferences first: one takes the UPI id
 * and payee name, and the other takes a server address and port and sets the flag that allows QR
 * generation and the welcome request. Generating a QR builds the UPI string, encodes it as a
 * bitmap, sends it through loadQrTask and saves a pending row in the database. It then opens a
 * dialog whose buttons update that row and send a matching status request. The database source is
 * opened on first use and closed in onDestroy.
 */
package com.mellatix.dynamicqrcode.activity;

import android.annotation.SuppressLint;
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
import com.mellatix.dynamicqrcode.R;
import com.mellatix.dynamicqrcode.prefrence.PrefManager;
import com.mellatix.dynamicqrcode.sqlite.GcmMessageDataSource;
import com.mellatix.dynamicqrcode.utils.RequestInterface;
import com.mellatix.dynamicqrcode.utils.RetrofitClient;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Implements View.OnClickListener so one onClick handles every main-screen button and the about
 * text; the dialog buttons get their own anonymous listeners instead.
 */
public class WiFiApiActivity extends AppCompatActivity implements View.OnClickListener {
    private Button btnGenerateQr, btnHistory, btnDateWiseHistory, btnWelcome;
    private Thread socketServerThread;
    ImageView backarrow;
    Toolbar toolbar;
    private TextView tvAbout;
    String TAG = "WiFiApiActivity";
    /**
     * Holds the progress dialog of the most recent request; each request method overwrites it, so
     * it does not track earlier requests still running.
     */
    Dialog dialog;
    Activity activity;
    private Button btn_start;
    /**
     * These are bound only while the server settings dialog is open; isvalidate reads them, so it
     * must not run before dialogWiFiSetting has assigned them.
     */
    private EditText loginserver, loginport;
    private EditText etAmount;
    /**
     * Replaced on each QR generation; only the bitmap from its latest encodeAsBitmap call is used.
     */
    QRGEncoder qrgEncoder;
    /**
     * Whichever path first needs the database creates and opens this, and it is reused until
     * onDestroy closes it; null means nothing was opened.
     */
    GcmMessageDataSource gcmMessageDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifiapi);
        initComponent();
    }

    private void initComponent() {
        // Stored in a field so the dialogs and callbacks below can use it as their Context.
        this.activity = WiFiApiActivity.this;
        // permitAll lifts StrictMode's thread checks for the main thread, so StrictMode does not
        // flag disk or network work done there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backarrow = findViewById(R.id.backarrow);
        etAmount = findViewById(R.id.etAmount);
        btnGenerateQr = findViewById(R.id.btnGenerateQr);
        btnHistory = findViewById(R.id.btnHistory);
        btnDateWiseHistory = findViewById(R.id.btnDateWiseHistory);
        btnWelcome = findViewById(R.id.btnWelcome);
        tvAbout = findViewById(R.id.tvAbout);
        // All six views share this activity as their listener; onClick tells them apart by
        // reference.
        backarrow.setOnClickListener(this);
        btnGenerateQr.setOnClickListener(this);
        btnHistory.setOnClickListener(this);
        btnDateWiseHistory.setOnClickListener(this);
        btnWelcome.setOnClickListener(this);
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

        switch (id) {
            // Only the settings item is handled here; other items fall through to the superclass.
            case R.id.setting:
                dialogWiFiSetting();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void dialogWiFiSetting() {
        final Dialog viewDialog = new Dialog(activity);
        // requestWindowFeature must run before setContentView, which is why the window feature is
        // set before the layout is inflated and attached.
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's layout params are not applied; setLayout below
        // sets full width and content height instead.
        @SuppressLint("InflateParams") View dialog_view = mInflater.inflate(R.layout.dialog_wifi, null);
        viewDialog.setContentView(dialog_view);
        // Back presses and outside touches cannot close it; in this code only btn_start dismisses
        // it, and only after isvalidate passes.
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        viewDialog.show();

        loginserver = viewDialog.findViewById(R.id.loginserver);
        loginport = viewDialog.findViewById(R.id.loginport);
        btn_start = viewDialog.findViewById(R.id.btn_start);
        // Port field starts at 80 until a port has been saved, then shows the saved one.
        loginport.setText("80");
        if (!TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.PREF_PORT))) {
            loginport.setText(PrefManager.getPref(activity, PrefManager.PREF_PORT));
        }

        // The server field stays blank until a URL has been saved.
        if (!TextUtils.isEmpty(PrefManager.getPref(activity, PrefManager.URL))) {
            loginserver.setText(PrefManager.getPref(activity, PrefManager.URL));
        }

        btn_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isvalidate()) {
                    // Saving both values and setting PREF_PORTSTART is what lets btnGenerateQr and
                    // btnWelcome proceed; this class never clears the flag.
                    PrefManager.savePref(activity, PrefManager.PREF_PORT, loginport.getText().toString());
                    PrefManager.savePref(activity, PrefManager.URL, loginserver.getText().toString());
                    PrefManager.saveBoolPref(activity, PrefManager.PREF_PORTSTART, true);
                    viewDialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        // These checks are separate ifs rather than else-ifs, but each compares against a
        // different view, so at most one branch runs per click.
        if (view == tvAbout) {
            Intent ii = new Intent(activity, AboutActivity.class);
            startActivity(ii);
        }
        if (view == backarrow) {
            finish();
        }
        if (view == btnHistory) {
            Intent intent = new Intent(activity, TransactionActivity.class);
            startActivity(intent);
        }


        if (view == btnDateWiseHistory) {
            Intent dateWise = new Intent(activity, DateWiseTransactionActivity.class);
            startActivity(dateWise);
        }

        if (view == btnGenerateQr) {
            // The checks run in a fixed order: UPI settings, then a non-empty amount, then the
            // port flag, and each failure shows a message and returns. When settings are missing
            // the dialog opens and the tap ends there, so the user taps again after saving.
            if (!PrefManager.getBoolPref(this, PrefManager.PREF_ISUPI)) {
                dialogUpiSetting();
                return;
            }

            // Only emptiness is checked; the amount text is passed on as typed.
            if (TextUtils.isEmpty(etAmount.getText())) {
                Toast.makeText(activity, "Enter Valid Amount...", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!PrefManager.getBoolPref(this, PrefManager.PREF_PORTSTART)) {
                Toast.makeText(activity, "Please start port", Toast.LENGTH_SHORT).show();
                return;
            }

            // This UPI string is built only to test that getUpiString returns something;
            // displayTxnQr builds its own with fresh calls.
            String currentDateTime = Apputils.getCurrnetDateTime2();
            String upiString = Apputils.getUpiString(PrefManager.getPref(activity, PrefManager.PREF_UPIID).trim(),
                    PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME).trim().replace(" ", "%20"),
                    etAmount.getText().toString(),
                    currentDateTime);
            if (TextUtils.isEmpty(upiString)) {
                Toast.makeText(activity, "Invalid UPI Data", Toast.LENGTH_SHORT).show();
            } else {
                displayTxnQr();
            }

        }
        if (view == btnWelcome) {
            // The welcome request needs the same PREF_PORTSTART flag that the server settings
            // dialog sets.
            if (!PrefManager.getBoolPref(this, PrefManager.PREF_PORTSTART)) {
                Toast.makeText(activity, "Please enter ip", Toast.LENGTH_SHORT).show();
                return;
            }
            welcomeStatusTask();
        }


    }

    private void displayTxnQr() {
        // currentDateTime is used twice: as the last saveTransaction argument and as the orderId
        // passed to dialogQr, so the buttons there pass getSingleColumnId the same string.
        String currentDateTime = Apputils.getCurrnetDateTime2();
        String upiString = Apputils.getUpiString(PrefManager.getPref(activity, PrefManager.PREF_UPIID).trim(),
                PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME).trim().replace(" ", "%20"),
                etAmount.getText().toString(),
                currentDateTime);
        if (TextUtils.isEmpty(upiString)) {
            Toast.makeText(activity, "Invalid UPI Data", Toast.LENGTH_SHORT).show();
        } else {
            try {
                WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

                Display display = manager.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int width = 280;
                int height = 280;
                int smallerDimension = width < height ? width : height;
                // 280 * 3 / 4 = 210. This value is only logged; the encoder below gets width.
                smallerDimension = smallerDimension * 3 / 4;

                Log.e("TAG", "smallerDimension  " + smallerDimension);


                // Encodes upiString at a dimension of 280 with no extra bundle. If encoding
                // throws, the outer catch logs it and the server call, the pending row and the
                // dialog are all skipped.
                qrgEncoder = new QRGEncoder(upiString, null,
                        "TEXT_TYPE",
                        width);
                Bitmap bitmap_qr = qrgEncoder.encodeAsBitmap();

                // Sent with empty company and shop names; the request is asynchronous, so the row
                // save and the dialog below do not wait for it.
                loadQrTask(upiString, etAmount.getText().toString(), "", "");


                // Database errors are caught here on their own, so the QR dialog still opens even
                // if the row was not saved.
                try {
                    if (gcmMessageDataSource == null) {
                        gcmMessageDataSource = new GcmMessageDataSource(activity);
                        gcmMessageDataSource.open();
                    }
                    Log.e("TAG", "getCurrnetDateTime   " + Apputils.getCurrnetDateTime());
                    // The row starts as pending, with getCurrnetDateTime's value as its time; the
                    // status buttons in dialogQr later change it to success, fail or pending.
                    gcmMessageDataSource.saveTransaction(upiString, Apputils.getCurrnetDateTime(), "pending", etAmount.getText().toString(), currentDateTime);

                } catch (Exception ex) {
                    Log.e("TAG", "DB Exception   " + ex);
                }


                dialogQr(bitmap_qr, currentDateTime);

            } catch (Exception e) {
                Log.e("TAG", "Exception  " + e);
                e.printStackTrace();
            }

        }
    }

    public void loadQrTask(final String upiurl, final String amount, final String companyname, final String shopname) {
        Log.e(TAG, "======loadQrTask====");
        // The progress dialog is kept in the shared field, and each callback dismisses the one
        // that its own request showed.
        final Dialog dialog = this.dialog = Apputils.showDialogProgressBarNew(this);
        RequestInterface req = RetrofitClient.getClient(this).create(RequestInterface.class);
        // The first argument is sent as an empty string; companyname and shopname come from the
        // caller, which here also passes empty strings.
        Call<ResponseBody> call = req.getQrCode("", upiurl, amount, companyname, shopname);
        // enqueue runs the call off the main thread, and Retrofit on Android delivers both
        // callbacks on the main thread, so dismissing the dialog there is allowed.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Dismissed before the body is read, so the spinner closes even if reading fails.
                dialog.dismiss();
                Log.e(TAG, "url   " + response.raw().request().url());
                try {
                    // For a non-2xx reply body() is null, so string() throws and the catch only
                    // prints the trace; the content is logged, never parsed.
                    String jsonst = response.body().string();
                    Log.e(TAG, "jsonst   " + jsonst);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure   " + t);
                // Network errors and cancelled calls end here; the dialog closes and the request
                // is not retried.
                dialog.dismiss();
            }
        });
    }

    /**
     * Reports a success. dialogQr passes its orderId as both orderId and bankRefStr, plus the
     * getCurrnetDateTime value as the date; the callbacks work as in loadQrTask, dismissing first
     * and then logging the body.
     */
    public void successStatusTask(final String orderId, final String bankRefStr, final String date) {
        Log.e(TAG, "======loadQrTask====");
        final Dialog dialog = this.dialog = Apputils.showDialogProgressBarNew(this);
        RequestInterface req = RetrofitClient.getClient(this).create(RequestInterface.class);
        Call<ResponseBody> call = req.getSuccessStatus(orderId, bankRefStr, date);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                dialog.dismiss();
                Log.e(TAG, "url   " + response.raw().request().url());
                try {
                    String jsonst = response.body().string();
                    Log.e(TAG, "jsonst   " + jsonst);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure   " + t);
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as successStatusTask, but sent through getFailStatus.
     */
    public void failStatusTask(final String orderId, final String bankRefStr, final String date) {
        Log.e(TAG, "======loadQrTask====");
        final Dialog dialog = this.dialog = Apputils.showDialogProgressBarNew(this);
        RequestInterface req = RetrofitClient.getClient(this).create(RequestInterface.class);
        Call<ResponseBody> call = req.getFailStatus(orderId, bankRefStr, date);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                dialog.dismiss();
                Log.e(TAG, "url   " + response.raw().request().url());
                try {
                    String jsonst = response.body().string();
                    Log.e(TAG, "jsonst   " + jsonst);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure   " + t);
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as successStatusTask, but sent through getCancelStatus; the pending button in
     * dialogQr is its caller here.
     */
    public void cancelStatusTask(final String orderId, final String bankRefStr, final String date) {
        Log.e(TAG, "======loadQrTask====");
        final Dialog dialog = this.dialog = Apputils.showDialogProgressBarNew(this);
        RequestInterface req = RetrofitClient.getClient(this).create(RequestInterface.class);
        Call<ResponseBody> call = req.getCancelStatus(orderId, bankRefStr, date);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                dialog.dismiss();
                Log.e(TAG, "url   " + response.raw().request().url());
                try {
                    String jsonst = response.body().string();
                    Log.e(TAG, "jsonst   " + jsonst);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure   " + t);
                dialog.dismiss();
            }
        });
    }

    /**
     * Takes no input and sends an empty first argument with the fixed text Welcome; btnWelcome
     * calls it once PREF_PORTSTART is set.
     */
    public void welcomeStatusTask() {
        Log.e(TAG, "======loadQrTask====");
        final Dialog dialog = this.dialog = Apputils.showDialogProgressBarNew(this);
        RequestInterface req = RetrofitClient.getClient(this).create(RequestInterface.class);
        Call<ResponseBody> call = req.getWelcomeStatus("", "Welcome");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                dialog.dismiss();
                Log.e(TAG, "url   " + response.raw().request().url());
                try {
                    String jsonst = response.body().string();
                    Log.e(TAG, "jsonst   " + jsonst);


                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "onFailure   " + t);
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the generated QR and lets the operator close it or record the result. Every button
     * captures orderId, so clearing etAmount does not affect it.
     */
    private void dialogQr(Bitmap bitmap_qr, final String orderId) {
        final Dialog viewDialog = new Dialog(this);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialog_view = mInflater.inflate(R.layout.dialog_qr, null);
        viewDialog.setContentView(dialog_view);
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        ImageView iv_close = viewDialog.findViewById(R.id.iv_close);
        ImageView imageview = viewDialog.findViewById(R.id.imageview);
        Button btnSuccess = viewDialog.findViewById(R.id.btnSuccess);
        Button btnpending = viewDialog.findViewById(R.id.btnpending);
        Button btnFail = viewDialog.findViewById(R.id.btnFail);
        TextView tv_amount = viewDialog.findViewById(R.id.tv_amount);
        // Read before any button clears etAmount, so the label shows the amount the QR was built
        // with; for example, 150 becomes Amount: ₹150.
        tv_amount.setText("Amount: ₹" + etAmount.getText());

        imageview.setImageBitmap(bitmap_qr);

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.dismiss();
                // Closing only dismisses the dialog and clears the amount; the saved row keeps its
                // pending status and no status request is sent.
                etAmount.setText("");
            }
        });

        btnSuccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each result button works in the same order: close the dialog, clear the amount,
                // update the local row, show a toast, then send the server request.
                viewDialog.dismiss();
                etAmount.setText("");
                try {
                    if (gcmMessageDataSource == null) {
                        gcmMessageDataSource = new GcmMessageDataSource(WiFiApiActivity.this);
                        gcmMessageDataSource.open();
                    }
                    // If the returned id is null or not numeric, parseInt throws and the catch
                    // logs it; the toast and the server request below still run.
                    String ColumnId = gcmMessageDataSource.getSingleColumnId(orderId);
                    gcmMessageDataSource.updateTransactionValue(Integer.parseInt(ColumnId), "success");
                } catch (Exception ex) {
                    Log.e("TAG", "DB Exception update   " + ex);
                }
                Toast.makeText(WiFiApiActivity.this, "Transaction SuccessFull.", Toast.LENGTH_SHORT).show();
                try {
                    successStatusTask(orderId, orderId, Apputils.getCurrnetDateTime());
                } catch (Exception ee) {
                    Log.e("TAG", "Exception   " + ee);
                }
            }
        });

        btnFail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewDialog.dismiss();
                etAmount.setText("");
                try {
                    if (gcmMessageDataSource == null) {
                        gcmMessageDataSource = new GcmMessageDataSource(activity);
                        gcmMessageDataSource.open();
                    }
                    String ColumnId = gcmMessageDataSource.getSingleColumnId(orderId);
                    // Same update as the success button with the status fail; the database source
                    // is opened here if no earlier path has opened it.
                    gcmMessageDataSource.updateTransactionValue(Integer.parseInt(ColumnId), "fail");
                } catch (Exception ex) {
                    Log.e("TAG", "DB Exception update   " + ex);
                }
                Toast.makeText(activity, "Transaction Failed.", Toast.LENGTH_SHORT).show();
                try {
                    failStatusTask(orderId, orderId, Apputils.getCurrnetDateTime());
                } catch (Exception ee) {
                    Log.e("TAG", "Exception   " + ee);
                }
            }
        });

        btnpending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewDialog.dismiss();
                etAmount.setText("");
                try {
                    if (gcmMessageDataSource == null) {
                        gcmMessageDataSource = new GcmMessageDataSource(activity);
                        gcmMessageDataSource.open();
                    }
                    String ColumnId = gcmMessageDataSource.getSingleColumnId(orderId);
                    // Saves the status pending again, which the row already had from displayTxnQr,
                    // then reports it through cancelStatusTask.
                    gcmMessageDataSource.updateTransactionValue(Integer.parseInt(ColumnId), "pending");
                } catch (Exception ex) {
                    Log.e("TAG", "DB Exception update   " + ex);
                }
                Toast.makeText(activity, "Transaction Pending.", Toast.LENGTH_SHORT).show();
                try {
                    cancelStatusTask(orderId, orderId, Apputils.getCurrnetDateTime());
                } catch (Exception ee) {
                    Log.e("TAG", "Exception   " + ee);
                }
            }
        });

    }


    /**
     * Collects the UPI id and payee name that getUpiString needs; btnGenerateQr opens it while
     * PREF_ISUPI is false.
     */
    private void dialogUpiSetting() {
        final Dialog viewDialog = new Dialog(activity);
        viewDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        viewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialog_view = mInflater.inflate(R.layout.dialog_upisetting, null);
        viewDialog.setContentView(dialog_view);
        viewDialog.setCancelable(false);
        viewDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        viewDialog.show();
        ImageView iv_close = viewDialog.findViewById(R.id.iv_close);
        Button btn_submit = viewDialog.findViewById(R.id.btn_submit);
        EditText et_upi = viewDialog.findViewById(R.id.et_upi);
        EditText et_payeename = viewDialog.findViewById(R.id.et_payeename);

        // Fills the fields with saved values; any exception while reading preferences is swallowed
        // and leaves the remaining fields unfilled.
        try {
            et_upi.setText(PrefManager.getPref(activity, PrefManager.PREF_UPIID));
            et_payeename.setText(PrefManager.getPref(activity, PrefManager.PREF_PAYEENAME));
        } catch (Exception e) {
        }
        // Closing without submitting leaves PREF_ISUPI unchanged, so the next generate tap opens
        // this dialog again.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewDialog.dismiss();
            }
        });


        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open with what was typed until both fields are filled.
                if (TextUtils.isEmpty(et_upi.getText())) {
                    Toast.makeText(activity, "Enter Valid UPI Id", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(et_payeename.getText())) {
                    Toast.makeText(activity, "Enter Valid Payee Name", Toast.LENGTH_SHORT).show();
                    return;
                }

                // PREF_ISUPI is set only after both checks pass, so later generate taps skip this
                // dialog; the fields are still read after the dismiss call.
                viewDialog.dismiss();
                PrefManager.saveBoolPref(activity, PrefManager.PREF_ISUPI, true);
                PrefManager.savePref(activity, PrefManager.PREF_UPIID, et_upi.getText().toString());
                PrefManager.savePref(activity, PrefManager.PREF_PAYEENAME, et_payeename.getText().toString());
            }
        });

    }

    /**
     * Checks the server field before the port and stops at the first empty one; only emptiness is
     * tested, so any non-empty text is accepted and saved as typed.
     */
    private boolean isvalidate() {
        if (TextUtils.isEmpty(loginserver.getText())) {
            Toast.makeText(this, "Enter ip address", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(loginport.getText())) {
            Toast.makeText(this, "Enter port", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The source exists only if a QR was generated or a result button was tapped, hence the
        // null check before close.
        if (gcmMessageDataSource != null) {
            gcmMessageDataSource.close();
        }
    }


}
