/*
 * Runs the exam page in a full-screen web view and ends the whole app as soon as the device leaves
 * the state the exam needs. onCreate sets the window flags and registers receivers for headset
 * plugging, Bluetooth turning on and the call-relay action. It also warns when USB debugging is
 * on, configures the web view and loads a URL built from saved preferences. A layout is shown
 * while each page loads and hidden when it finishes. Losing window focus or reaching onStop kills
 * the process, except while the page's file chooser is open, which isPickingFile reads from the
 * web view's upload callbacks that onActivityResult clears.
 */
package com.ellenia.examapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.exam.support.DeviceCheckRunnable;

import com.ellenia.examapp.helper.PreferenceHelper;
import com.gtuexam.exam.R;

import im.delight.android.webview.AdvancedWebView;

import java.lang.reflect.Method;

public class MainActivity extends Activity implements AdvancedWebView.Listener {

    public AdvancedWebView webView;
    public LinearLayout mainLayout;
    public BroadcastReceiver headsetReceiver;

    /**
     * Receives the custom action that PhonecallReceiver re-broadcasts and is registered for it in
     * onCreate. Only the OK button ends the app; this dialog is not made non-cancelable.
     */
    public BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final android.app.AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
            dialog.setTitle("CALL");
            dialog.setMessage("call not allowed on this application");
            dialog.setIcon(R.drawable.block);

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                // finishAndRemoveTask drops the task from the recent list, and
                                // System.exit then ends the process, which takes the receivers and
                                // the web view with it.
                                finishAndRemoveTask();
                                finish();
                                System.exit(0);
                                System.runFinalizersOnExit(true);
                            } catch (Exception ignored) {
                            }
                        }
                    });
            dialog.show();
        }
    };


    /**
     * The web view holds two upload callbacks: the first takes a single Uri, the second an array
     * of Uri. Whichever is set gets the result and is then nulled, so isPickingFile turns false
     * again and onStop and focus loss go back to closing the app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // hand the picked file(s) back to the web view's file chooser
        if (requestCode == webView.mRequestCodeFilePicker) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (webView.mFileUploadCallbackFirst != null) {
                    // The single-value callback is served first and the method returns, so the
                    // array callback is not touched in the same call.
                    webView.mFileUploadCallbackFirst.onReceiveValue(data.getData());
                    webView.mFileUploadCallbackFirst = null;
                    return;
                }
                if (webView.mFileUploadCallbackSecond == null) {
                    return;
                }
                Uri[] dataUris = null;
                try {
                    // A single pick arrives as the data string and gives a one-element array. A
                    // multiple pick arrives as ClipData, so three chosen files give an array of
                    // three Uris.
                    if (data.getDataString() != null) {
                        dataUris = new Uri[]{Uri.parse(data.getDataString())};
                    } else if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        dataUris = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            dataUris[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    }
                } catch (Exception ignored) {
                }
                // If reading the intent threw, dataUris is still null and the page gets null, the
                // same as a cancel.
                webView.mFileUploadCallbackSecond.onReceiveValue(dataUris);
            } else {
                if (webView.mFileUploadCallbackFirst != null) {
                    webView.mFileUploadCallbackFirst.onReceiveValue(null);
                    webView.mFileUploadCallbackFirst = null;
                    return;
                }
                if (webView.mFileUploadCallbackSecond == null) {
                    return;
                }
                webView.mFileUploadCallbackSecond.onReceiveValue(null);
            }
            // Reached after both the success and the cancel path of the array callback, so it is
            // cleared either way.
            webView.mFileUploadCallbackSecond = null;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Full screen is set before super.onCreate and before the content view exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Status bar colouring needs API 21 (Lollipop), hence the version check.
            window.setStatusBarColor(getResources().getColor(R.color.blue));
        }

        // FLAG_SECURE stops screenshots and screen recording and blanks the window in the
        // recent-apps list.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.layout_activity);


        try {
            // This call shares a try with the debugging check, so an exception while registering
            // receivers also skips that check.
            registerDeviceReceivers();

            // ADB_ENABLED defaults to 0 when the setting is missing; only the value 1 counts as
            // enabled.
            boolean adbEnabled = Settings.Secure.getInt(getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
            if (adbEnabled) {
                final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("USB Debugging is Enabled");
                dialog.setMessage("Disable USB Debugging in your settings.");
                dialog.setIcon(R.drawable.block);
                // Non-cancelable, so the only way out is CONTINUE, which ends the app; with
                // debugging on, the exam cannot be used.
                dialog.setCancelable(false);

                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "CONTINUE",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                try {
                                    finishAndRemoveTask();
                                    finish();
                                    System.exit(0);
                                    System.runFinalizersOnExit(true);
                                } catch (Exception ignored) {
                                }
                            }
                        });
                dialog.show();
            }

        } catch (Exception ignored) {
        }


        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.gtuexam.action");
            // Pairs with PhonecallReceiver, which sends this same action string.
            registerReceiver(callReceiver, filter);

        } catch (Exception ignored) {

        }

        // Shown here and again in onPageStarted, and hidden when a page finishes loading.
        mainLayout = findViewById(R.id.lin_main);
        mainLayout.setVisibility(View.VISIBLE);

        webView = findViewById(R.id.webview);
        // Routes the page callbacks (onPageStarted, onPageFinished and the rest) to this
        // activity's Listener methods.
        webView.setListener(this, this);

        webView.setGeolocationEnabled(true);
        webView.setMixedContentAllowed(true);
        webView.setDesktopMode(false);
        webView.setCameraDistance(10000f);


        // Each setWebChromeClient call replaces the one before. The client set last, which handles
        // permission requests, is the one in effect.
        webView.setWebChromeClient(new android.webkit.WebChromeClient());
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.setCookiesEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with the wide viewport, a scale of 1 lets the page be fitted to the screen
        // width.
        webView.setInitialScale(1);
        webView.setThirdPartyCookiesEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                mainLayout.setVisibility(View.GONE);
            }
        });
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {

            @Override

            public void onReceivedTitle(WebView view, String title) {

                super.onReceivedTitle(view, title);

            }

        });


        webView.mHttpHeaders.put("X-Requested-With", "");


        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        try {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        } catch (Exception ignored) {

        }

        // Page requests for capture resources such as the camera or microphone are granted in full
        // only for the exam origin. Every other origin is denied.
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (isExamOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });


        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later the window and all its children are excluded from autofill.
                getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            }

        } catch (Exception ignored) {

        }

        try {
            // The query becomes "?ExamIp=" + device_id + "&Eno=" + eno, with missing preferences
            // read as empty strings. Only eno is percent-encoded, so an eno of "A B" is sent as
            // "A%20B". A failure to build or load the URL is dropped and the page stays blank.
            webView.loadUrl(Add_RollNo.pending + "?ExamIp=" + PreferenceHelper.getString("device_id", "", this) + "&Eno=" + Uri.encode(PreferenceHelper.getString("eno", "", this)));

        } catch (Exception ignored) {

        }

        try {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // 18000000 ms is five hours. Writing system settings needs the WRITE_SETTINGS
            // permission, and a refusal is caught silently, leaving only the keep-screen-on flag.
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 18000000);

        } catch (Exception ignored) {

        }
        // The task object is not kept; building it is enough to schedule the device check.
        new DeviceCheckTask(this, false);

    }

    /**
     * Holds the context, a handler and a Method field for DeviceCheckRunnable to use. The
     * constructor posts that runnable with a 1 ms delay on a Handler bound to the calling thread's
     * looper, which is the main thread when called from onCreate.
     */
    public class DeviceCheckTask {
        public Context context;
        public Handler handler;
        public Method method = null;

        public DeviceCheckTask(Context context, boolean bln) {
            this.context = context;
            if (handler == null) handler = new Handler();
            DeviceCheckRunnable task = new DeviceCheckRunnable(this);
            handler.postDelayed(task, 1);
        }
    }

    @Override
    public void onDestroy() {

        // The web view is detached from its parent before destroy, so the view tree no longer
        // references it.
        try {
            ((ViewGroup) webView.getParent()).removeView(webView);
        } catch (Exception ignored) {
        }
        try {
            webView.removeAllViews();
        } catch (Exception ignored) {
        }
        webView.destroy();
        // Ends the process rather than leaving it cached, so the next start goes through onCreate
        // and all its checks again.
        finish();
        Toast.makeText(this, "EXIT APP", Toast.LENGTH_SHORT).show();
        super.onDestroy();
        System.exit(0);
        System.runFinalizersOnExit(true);
    }


    /**
     * Compares scheme and host case-insensitively and ports exactly. Uri.getPort returns -1 when
     * no port is written, so a base with an explicit port 443 does not match an origin without
     * one. A null origin or a null base URL gives false.
     */
    private boolean isExamOrigin(Uri origin) {
        String base = Add_RollNo.pending;
        if (origin == null || base == null) {
            return false;
        }
        Uri exam = Uri.parse(base);
        return exam.getScheme() != null && exam.getScheme().equalsIgnoreCase(origin.getScheme())
                && exam.getHost() != null && exam.getHost().equalsIgnoreCase(origin.getHost())
                && exam.getPort() == origin.getPort();
    }

    /** The page's file chooser covers this screen until onActivityResult hands its result back. */
    private boolean isPickingFile() {
        // onStop and onWindowFocusChanged check this so that the chooser activity covering this
        // screen does not end the app.
        return webView.mFileUploadCallbackFirst != null || webView.mFileUploadCallbackSecond != null;
    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onExternalPageRequest(String url) {
    }

    /**
     * Registers the headset and Bluetooth receivers, and turns Bluetooth off at once if it is
     * already on. In that case it shows a non-cancelable dialog whose OK ends the app.
     */
    public void registerDeviceReceivers() {


        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // In the headset extra, state 1 means plugged in and 0 means removed. A
                    // missing extra gives -1 and matches neither case. The headset broadcast is
                    // sticky, so a headset already connected at registration raises the dialog
                    // straight away.
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            break;
                        case 1:
                            final android.app.AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                            dialog.setTitle("HEAD PHONE ERROR");
                            dialog.setMessage("Please Remove your head phone and try again");
                            dialog.setIcon(R.drawable.support);
                            dialog.setCancelable(false);
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            try {
                                                finishAndRemoveTask();
                                                finish();
                                                System.exit(0);
                                                System.runFinalizersOnExit(true);
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    });
                            dialog.show();
                            break;
                    }
                }


            }
        };
        IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, headsetFilter);


        // getDefaultAdapter returns null on a device without Bluetooth, and the check is then
        // skipped.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

        if (bluetooth != null && bluetooth.isEnabled()) {
            // Turning the adapter off needs the Bluetooth admin permission; the OK handler tries
            // again if it is still on.
            bluetooth.disable();
            final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("BLUETOOTH ERROR");
            dialog.setMessage("Please turn Off your mobile Bluetooth and try again");
            dialog.setIcon(R.drawable.bluetooth);
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
                                if (bluetooth.isEnabled())
                                    bluetooth.disable();

                                finishAndRemoveTask();
                                finish();
                                System.exit(0);
                                System.runFinalizersOnExit(true);
                            } catch (Exception ignored) {
                            }
                        }
                    });
            dialog.show();

        }

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Only STATE_ON is acted on, so switching Bluetooth on during the exam shows the dialog.
        // Switching it off, or intermediate states, are ignored.
        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String bluetoothAction = intent.getAction();
                if (!bluetoothAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                    return;

                int bluetoothStatus =
                        intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (bluetoothStatus == BluetoothAdapter.STATE_ON) {

                    try {

                        final android.app.AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).create();
                        dialog.setTitle("BLUETOOTH ERROR");
                        dialog.setMessage("Please turn Off your mobile Bluetooth and try again");
                        dialog.setIcon(R.drawable.bluetooth);
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        try {
                                            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

                                            if (bluetooth.isEnabled())
                                                bluetooth.disable();


                                            finishAndRemoveTask();
                                            finish();
                                            System.exit(0);
                                            System.runFinalizersOnExit(true);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                });
                        dialog.show();


                    } catch (Exception ignored) {
                    }

                }
            }
        };
        registerReceiver(bluetoothReceiver, bluetoothFilter);
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Every navigation hides the web view behind the layout until onPageFinished reverses it,
        // so a half-drawn page is never shown.
        webView.setVisibility(View.INVISIBLE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(String url) {
        webView.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(View.GONE);
    }

    /**
     * With back swallowed, neither the activity nor the web view's history can be left by the back
     * key.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        try {
            // Pausing the web view first stops its page work before the activity pauses. A failure
            // is ignored so super.onPause still runs.
            webView.onPause();
        } catch (Exception ignored) {
        }

        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

    }

    /**
     * Any stop, such as pressing home or another app coming to the front, ends the process. The
     * one exception is the page's file chooser, which covers this activity until it returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (isPickingFile()) {
            return;
        }

        try {
            finishAndRemoveTask();
            finish();
            System.exit(0);
            System.runFinalizersOnExit(true);

        } catch (Exception ignored) {
        }
    }

    /**
     * Focus goes when anything covers the window, such as the notification shade or a system
     * dialog. It also goes when a dialog of this activity is shown, so the other dialogs lead here
     * as well. The system-dialog close is broadcast three times before the blocking dialog
     * appears, and its OK ends the app.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus && !isPickingFile()) {
            Log.e("Focus debug", "Lost focus !");
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
            sendBroadcast(closeDialog);
            sendBroadcast(closeDialog);
            sendBroadcast(new Intent(Intent.ACTION_SHOW_APP_INFO));
            final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Others Screen Open");
            dialog.setMessage("Activity detected outside live exam screen. Kindly re-login");
            dialog.setIcon(R.drawable.block);
            dialog.setCancelable(false);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            try {
                                finishAndRemoveTask();
                                finish();
                                System.exit(0);
                                System.runFinalizersOnExit(true);
                            } catch (Exception ignored) {
                            }
                        }
                    });
            dialog.show();
        }
    }

}
