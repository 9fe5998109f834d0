/*
 * Shows a login form that takes an enrollment id, seat number and mobile number, checks the device
 * for USB debugging, an outdated WebView and extra presentation displays, then exchanges the
 * entered values for a token with one GET request. onCreate wires the field watchers and the
 * submit handler, calls checkDeviceSettings once at startup, and has device_id store a device id
 * in the package's private preferences. The submit handler calls checkDeviceSettings again and
 * sends only when it returns true, reading back the value stored under the "device_id" key when it
 * builds the query. Any reply other than "Invalid" is parsed, and its first key and the reply
 * itself are handed to the dashboard activity before this one finishes.
 */
package com.ellenia.examapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ui.BaseActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import com.ellenia.examapp.CustomeView.ExpandableHeightListView;
import com.ellenia.examapp.CustomeView.WrappableGridLayoutManager;
import com.ellenia.examapp.helper.PreferenceHelper;
import com.ellenia.examapp.helper.web_demo_Application;
import com.gtuexam.exam.R;

import im.delight.android.webview.AdvancedWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own AdvancedWebView listener, but every listener callback below is empty, so
 * the web view is configured and no page events are acted on.
 */
public class Add_RollNo extends BaseActivity implements AdvancedWebView.Listener {

    public TextView submitButton;
    public TextView noteText;
    public EditText spIdField, seatNoField;
    public EditText dayField, monthField, yearField, mobileField;
    public ExpandableHeightListView notificationList;
    public static String pending = "";
    /**
     * Holds the id computed by device_id; it stays empty until onCreate calls that method.
     */
    public String deviceId = "";
    /**
     * Looked up and configured inside checkDeviceSettings, which runs at startup and again on each
     * submit, so it is reassigned to the same view each time.
     */
    public AdvancedWebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording, and shows the window blank in the
        // recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_add_roll_no);

        notificationList = findViewById(R.id.recycler_view_noti);
        LinearLayout lin_main = findViewById(R.id.lin_main);
        spIdField = findViewById(R.id.edt_spid);
        seatNoField = findViewById(R.id.edt_seat);
        mobileField = findViewById(R.id.edt_mobile);
        LinearLayout lin_recycle = findViewById(R.id.lin_recycle);
        dayField = findViewById(R.id.edit_dd);
        monthField = findViewById(R.id.edit_mm);
        yearField = findViewById(R.id.edit_yy);
        ImageView img_logo = findViewById(R.id.img_logo);
        submitButton = findViewById(R.id.txt_submit);
        noteText = findViewById(R.id.tv_beneath_login_fields);
        noteText.setText(R.string.spid_note);

        // The result is ignored here; at startup the call only shows any warning dialogs and sets
        // up the web view.
        checkDeviceSettings();

        dayField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // Focus moves to the month field once two characters are typed, for example "1"
                // stays put and "12" jumps. The check runs on every change, deletions included.
                if (dayField.getText().length() > 1) {
                    monthField.requestFocus();
                }
                // The text "0" or any value above 31 gets an error mark but is not cleared. For
                // example "35" parses to 35, which is above 31, so it is flagged. Parse failures,
                // such as on empty text after a deletion, are swallowed by the catch.
                try {
                    if (dayField.getText().toString().equalsIgnoreCase("0")) {
                        dayField.setError(getResources().getString(R.string.date_valid));
                        dayField.requestFocus();
                    }
                    if ((Integer.parseInt(dayField.getText().toString())) > 31) {
                        dayField.setError(getResources().getString(R.string.date_valid));
                        dayField.requestFocus();
                    }
                } catch (Exception ex) {
                }
            }
        });
        monthField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                // Same pattern as the day field: two characters move focus to the year, and the
                // text "0" or a value above 12, such as "13", is flagged.
                if (monthField.getText().length() > 1) {
                    yearField.requestFocus();
                }
                try {
                    if (monthField.getText().toString().equalsIgnoreCase("0")) {
                        monthField.setError(getResources().getString(R.string.date_valid_month));
                        monthField.requestFocus();
                    }
                    if ((Integer.parseInt(monthField.getText().toString())) > 12) {
                        monthField.setError(getResources().getString(R.string.date_valid_month));
                        monthField.requestFocus();
                    }
                } catch (Exception ex) {

                }
            }
        });
        yearField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // A fourth year digit, as in "2001", closes the keyboard because the year is the
                // last date field.
                if (yearField.getText().length() > 3) {
                    hideKeyboard();
                }
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                hideKeyboard();
                // All three fields must be non-empty to continue. Otherwise the else-if chain
                // below flags only the first blank field, checked in the order seat number,
                // mobile, enrollment id.
                if (!isBlank(spIdField) && !isBlank(seatNoField) && !isBlank(mobileField)) {
                    String mobile = mobileField.getText().toString();
                    // The number must be exactly 10 characters and also match Patterns.PHONE. A
                    // 9-digit entry gives false and leads to the error set on the mobile field.
                    boolean check = (mobile == null || (mobile.length() < 10 || mobile.length() > 10)) ? false : Patterns.PHONE.matcher(mobile).matches();
                    if (check) {
                        NetworkInfo activeNetworkInfo;
                        try {
                            // A SecurityException while reading the network state is treated as no
                            // network, which leads to the connectivity toast.
                            activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                                    .getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            activeNetworkInfo = null;
                        }
                        if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                            // Sends only when USB debugging is off. Calling this again also
                            // re-shows any warning dialogs and reconfigures the web view.
                            if (checkDeviceSettings()) {
                                // The dialog cannot be cancelled by the user; it stays up until
                                // the response or error listener dismisses it.
                                ProgressDialog pDialog = new ProgressDialog(Add_RollNo.this);
                                pDialog.setMessage(getResources().getString(R.string.plz_wait));
                                pDialog.setCancelable(false);
                                if (!pDialog.isShowing())
                                    pDialog.show();
                                try {
                                    // Each field's text is URL-encoded into the query string.
                                    // Note that the mobile field's value is sent under
                                    // the DOB parameter. The device id is read back from storage
                                    // here, not from the deviceId field.
                                    Request<String> stringRequest = new StringRequest(Request.Method.GET,
                                            getResources().getString(R.string.base_url) + "?eno=" + Uri.encode(spIdField.getText().toString())
                                                    + "&DOB=" + Uri.encode(mobileField.getText().toString())
                                                    + "&DeviceId=" + PreferenceHelper.getString("device_id", "", Add_RollNo.this) + "&SeatNo=" + Uri.encode(seatNoField.getText().toString()),
                                            response -> {

                                                if (pDialog.isShowing())
                                                    pDialog.dismiss();
                                                // Single quotes are stripped from the whole reply
                                                // before the comparison and parsing, and this
                                                // stripped text is also what goes into the dashboard
                                                // URL.
                                                response = response.replace("\'", "");

                                                // Only a reply equal to "Invalid", ignoring case and
                                                // surrounding whitespace, takes the alert branch;
                                                // anything else is parsed as a JSON array.
                                                if (!response.trim().equalsIgnoreCase("Invalid")) {
                                                    JSONArray array = null;
                                                    try {
                                                        array = new JSONArray(response);
                                                        // The name passed on is the first key of the first
                                                        // object in the array. For example, a reply of
                                                        // [{"X":1}] gives the "name" extra the value "X".
                                                        JSONObject lastObj = array.getJSONObject(0);
                                                        String lastKey = lastObj.keys().next();
                                                        // commit writes the enrollment id under "eno"
                                                        // synchronously, so it is saved before the activity
                                                        // switch.
                                                        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putString("eno", spIdField.getText().toString()).commit();

                                                        Intent intent = new Intent(Add_RollNo.this, Exam_App_Dashboard.class);
                                                        intent.putExtra("name", lastKey);
                                                        // The full stripped reply, not just the parsed key,
                                                        // is appended as the token query value.
                                                        intent.putExtra("url", "https://portal.example/admin/Authentication/validate_Winterexam_login_form?token=" + response);
                                                        startActivity(intent);
                                                        // Finishing removes the login screen from the back
                                                        // stack, so Back on the dashboard does not return
                                                        // here.
                                                        finish();

                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                } else {

                                                    // An "Invalid" reply shows a blocking alert whose
                                                    // only button dismisses it, leaving the form filled
                                                    // in for another attempt.
                                                    final AlertDialog alert = new AlertDialog.Builder(Add_RollNo.this).create();
                                                    alert.setTitle(getResources().getString(R.string.app_name));
                                                    alert.setMessage(getResources().getString(R.string.ip_limit_exceeds));
                                                    alert.setIcon(R.drawable.block);
                                                    alert.setCancelable(false);
                                                    alert.setButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            alert.dismiss();
                                                        }
                                                    });
                                                    alert.show();

                                                }

                                            },
                                            error -> {

                                                // On a network or server error only the progress
                                                // dialog is dismissed; no message is shown to the
                                                // user.
                                                if (pDialog.isShowing())
                                                    pDialog.dismiss();

                                            });
                                    // Sets a 50000 ms initial timeout, with Volley's default retry
                                    // count and backoff multiplier.
                                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(50000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                    web_demo_Application application;
                                    // Reads the shared application instance while holding the
                                    // class monitor, then queues the request on it.
                                    synchronized (web_demo_Application.class) {
                                        application = web_demo_Application.instance;
                                    }
                                    application.addToRequestQueue(stringRequest);
                                } catch (Exception ex) {

                                }
                            }
                        } else {
                            Toast.makeText(Add_RollNo.this, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();

                        }
                    } else {
                        mobileField.setError(getResources().getString(R.string.mobile_pl_v));
                        mobileField.requestFocus();
                    }
                } else if (isBlank(seatNoField)) {
                    seatNoField.setError(getResources().getString(R.string.seat_num_pl));
                    seatNoField.requestFocus();
                } else if (isBlank(mobileField)) {
                    mobileField.setError(getResources().getString(R.string.mobile_pl));
                    mobileField.requestFocus();
                } else if (isBlank(spIdField)) {
                    spIdField.setError(getResources().getString(R.string.spid_pl));
                    spIdField.requestFocus();
                }
            }
        });

        // A one-column grid makes the notification list lay out as a single vertical list.
        WrappableGridLayoutManager districtLayoutManager = new WrappableGridLayoutManager(this, 1);
        notificationList.setLayoutManager(districtLayoutManager);
        notificationList.setNestedScrollingEnabled(false);
        // Runs before any submit can happen, so the "device_id" key is stored by the time the
        // request reads it.
        device_id();

        try {
            this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Writing a system setting needs the write-settings permission. Without it a
            // SecurityException is thrown and swallowed here, while the keep-screen-on flag above
            // still applies.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 18000000); // 18000000 ms = 5 hours
        } catch (Exception ex) {

        }

        try {
            DisplayManager displayManager = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            Display displays[] = displayManager.getDisplays();
            // The first result is replaced, so only displays in the presentation category are
            // counted.
            displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

            // Any presentation display, such as a mirrored or cast screen, triggers a blocking
            // alert. Its button closes the task and ends the process.
            if (displays.length > 0) {
                final AlertDialog alert = new AlertDialog.Builder(Add_RollNo.this).create();
                alert.setTitle("Others Screen Open");
                alert.setMessage("Activity detected outside live exam screen. Kindly re-login");
                alert.setIcon(R.drawable.block);
                alert.setCancelable(false);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        try {
                            // finishAndRemoveTask also drops the app from the recent-apps list;
                            // System.exit then ends the process.
                            finishAndRemoveTask();
                            finish();
                            System.exit(0);
                            System.runFinalizersOnExit(true);
                        } catch (Exception ex) {

                        }

                    }
                });
                alert.show();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns true only for empty text, so a field holding just a space, " ", counts as filled.
     */
    public boolean isBlank(EditText paramEditText) {
        return (paramEditText.getText().length() == 0 && paramEditText.getText().toString().equalsIgnoreCase(""));
    }

    /**
     * Returns false only when USB debugging is on. The WebView version check may show its own
     * dialog, but it never changes the result. Each call also sets up the web view.
     */
    public final boolean checkDeviceSettings() {
        boolean notify = false;

        // The CONTINUE button opens the developer settings screen so the user can turn debugging
        // off.
        if (getUsbDebugingEnabled()) {
            /* USB Debugging is Enabled */
            final AlertDialog alert = new AlertDialog.Builder(Add_RollNo.this).create();
            alert.setTitle("USB Debugging is Enabled");
            alert.setMessage("Disable USB Debugging in your settings");
            alert.setIcon(R.drawable.block);
            alert.setCancelable(false);
            alert.setButton("CONTINUE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alert.dismiss();
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                }
            });
            alert.show();
            notify = true;
        }
        webView = findViewById(R.id.webview_roll_id);
        webView.setListener(this, this);
        webView.setGeolocationEnabled(true);
        webView.setMixedContentAllowed(true);
        webView.setDesktopMode(false);
        webView.setCameraDistance(10000);
        webView.setWebChromeClient(new WebChromeClient());

        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Reads the installed system WebView's version name and takes the part before the
            // first dot as the major version. For example "39.0.1" gives 39, which is below 40, so
            // the update dialog is shown.
            packageInfo = pm.getPackageInfo("com.google.android.webview", 0);

            String v = packageInfo.versionName;
            String version[] = v.split("\\.");
            int versionMajor = Integer.parseInt(version[0]);

            /* Webview Update is Available or Not */
            if (versionMajor < 40) {
                final AlertDialog alert = new AlertDialog.Builder(Add_RollNo.this).create();
                alert.setTitle("An Update is Required");
                alert.setMessage("Click on Update on the following screen");
                alert.setIcon(R.drawable.block);
                alert.setCancelable(false);
                alert.setButton("CONTINUE", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                        try {
                            try {
                                // Tries the store app link first and falls back to the web store
                                // page if no app handles it. Any other failure is swallowed.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.webview"));
                                startActivity(i);
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")));
                            }
                        } catch (Exception ex) {


                        }
                    }
                });
                alert.show();
            }

        } catch (PackageManager.NameNotFoundException e) {
            // WebView package is not installed
        }

        return !notify;
    }

    private boolean getUsbDebugingEnabled() {
        // Reads the global ADB setting through Settings.Secure, defaulting to 0 when it is unset;
        // only the value 1 counts as enabled.
        boolean adbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
        return adbEnabled;
    }

    @Override
    public void onBackPressed() {
        try {
            finishAndRemoveTask();
            finish();
            System.exit(0);
            System.runFinalizersOnExit(true);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and only by logging. RESULT_FIRST_USER is logged as a
        // failed install or uninstall.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Log.d("TAG", "onActivityResult: user accepted the (un)install");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d("TAG", "onActivityResult: user canceled the (un)install");
            } else if (resultCode == RESULT_FIRST_USER) {
                Log.d("TAG", "onActivityResult: failed to (un)install");
            }
        }
    }

    /**
     * The web view callbacks have empty bodies, so page loads, errors and download requests in the
     * web view get no response from this activity.
     */
    @Override
    public void onPageFinished(String url) {
    }


    @Override
    public void onExternalPageRequest(String url) {
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }

    /**
     * On Android O and later this asks for the IMEI, and before that for getDeviceId. Any failure,
     * such as a missing phone-state permission, is swallowed and leaves the id empty.
     */
    String device_id() {
        String id = "";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                id = telephonyManager.getImei();
            } else {
                id = telephonyManager.getDeviceId();
            }
        } catch (Exception ex) {

        }

        try {
            // A null result, an empty string or the text "null" in any case falls back to the
            // ANDROID_ID secure setting.
            if (id == null || id.isEmpty() || id.equals("null") || id.equalsIgnoreCase("null")) {
                id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ex) {

        }

        // The id is kept in the field and also committed synchronously under "device_id" in the
        // package's private preferences, the key the submit handler reads back.
        deviceId = id;
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putString("device_id", id);
        editor.commit();
        return id;
    }

}
