/*
 * Gates entry to the roll-number screen. onCreate secures the window, stops on a network operator
 * name of "Android", registers headset and Bluetooth receivers and then asks for the permission
 * list. Once all permissions are granted, checkNetworkAndProceed posts a delayed start of
 * Add_RollNo or shows a connection error. The handler and launchRunnable it stores are shared with
 * the headset receiver, so plugging in a headset during the delay cancels the launch.
 */
package com.ellenia.examapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import app.exam.support.NetworkErrorClickListener;

import com.gtuexam.exam.R;

public class Splash_screen extends Activity {

    public BroadcastReceiver headsetReceiver;
    public BroadcastReceiver bluetoothReceiver;
    /**
     * Delay in milliseconds between a successful network check and opening the roll-number screen.
     */
    public int splashDelay = 1100;
    public Handler handler;
    public Runnable launchRunnable;
    /**
     * READ_PHONE_STATE appears twice; the second check just repeats the first.
     */
    public String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,

    };
    /**
     * Passed to requestPermissions. onRequestPermissionsResult does not compare it, since this is
     * the only request made here.
     */
    public int permissionRequestCode = 1;

    /**
     * Checks each permission against this process's pid and uid and returns false at the first one
     * not granted. A null context or list, or an empty list, gives true, and a null entry throws
     * IllegalArgumentException.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {

            for (String permission : permissions) {

                if (permission == null) {
                    throw new IllegalArgumentException("permission is null");
                }
                if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void checkNetworkAndProceed() {

        // Check internet connectivity
        boolean isConnected;
        try {
            NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // A network that is still connecting also counts, so the launch is posted before the
            // link is fully up.
            isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (SecurityException e) {
            // Reading network state without its permission throws SecurityException, which is
            // treated the same as being offline.
            isConnected = false;
            e.printStackTrace();
        }

        if (isConnected) {

            // Launch add roll number screen after splashDelay milliseconds
            handler = new Handler();
            launchRunnable = new Runnable() {
                public void run() {
                    Intent i = new Intent(Splash_screen.this, Add_RollNo.class);
                    startActivity(i);
                    // Finishing the splash keeps back navigation from returning to it.
                    finish();
                }
            };
            handler.postDelayed(launchRunnable, splashDelay);

        } else {
            final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Internet Connection Error");
            dialog.setMessage("Please connect to working Internet connection");
            dialog.setIcon(R.drawable.icon);


            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new NetworkErrorClickListener(this, dialog));
            dialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);


        ImageView logoimg = findViewById(R.id.img_logo);


        // An operator name of exactly "Android" is taken as an emulator. A real operator name, or
        // an empty one, passes.
        if ("Android".equals(((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName())) {
            try {
                final AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setTitle("Emulator Detected");
                dialog.setMessage("Please run in real device");
                dialog.setIcon(R.drawable.block);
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
                // Returning here skips receiver registration and the permission request, so the
                // dialog's CONTINUE is the only way out.
                return;

            } catch (Exception ignored) {

            }
        }

        // event broadcast receiver for headset inserted
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    int state = intent.getIntExtra("state", -1);
                    switch (state) {
                        case 0:
                            break;
                        case 1:
                            try {
                                // handler and launchRunnable are null until checkNetworkAndProceed
                                // runs. The sticky headset broadcast can arrive before then, and
                                // the resulting exception is caught so the dialog still shows.
                                handler.removeCallbacks(launchRunnable);
                            } catch (Exception ignored) {

                            }
                            final android.app.AlertDialog dialog = new AlertDialog.Builder(Splash_screen.this).create();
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

        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String bluetoothAction = intent.getAction();
                if (!bluetoothAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                    return;

                int bluetoothStatus =
                        intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // Only STATE_ON triggers the dialog; unlike the start-up one, it is cancelable.
                if (bluetoothStatus == BluetoothAdapter.STATE_ON) {

                    try {
                        final android.app.AlertDialog dialog = new AlertDialog.Builder(Splash_screen.this).create();
                        dialog.setTitle("Bluetooth detected");
                        dialog.setMessage("Please turn off your mobile Bluetooth and try again");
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


        if (!hasPermissions(this, permissions)) {
            // When permissions are missing, the flow continues in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
        } else {
            try {

                BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();

                // With Bluetooth on, the app turns it off but still ends on OK, so the network
                // check is reached only when Bluetooth was already off. The path through
                // onRequestPermissionsResult goes to the network check without this Bluetooth
                // test.
                if (bluetooth != null && bluetooth.isEnabled()) {
                    bluetooth.disable();
                    final android.app.AlertDialog dialog = new AlertDialog.Builder(this).create();
                    dialog.setTitle("Bluetooth is on");
                    dialog.setMessage("Please turn off your Bluetooth");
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
                } else {
                    checkNetworkAndProceed();
                }
            } catch (Exception ignored) {

            }


        }


    }

    /**
     * The request code is not checked. Any result re-tests the whole list, so denying CAMERA while
     * a rationale can still be shown simply asks for all of them again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (!hasPermissions(this, this.permissions)) {
            // A permission denied with "don't ask again" is refused at once: asking again would loop.
            for (String permission : this.permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permission)) {
                    finish();
                    return;
                }
            }
            ActivityCompat.requestPermissions(this, this.permissions, permissionRequestCode);
        } else {
            checkNetworkAndProceed();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // These release the receivers registered in onCreate; exceptions, such as after the
            // emulator return left them unregistered, are dropped.
            unregisterReceiver(headsetReceiver);
            unregisterReceiver(bluetoothReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

}
