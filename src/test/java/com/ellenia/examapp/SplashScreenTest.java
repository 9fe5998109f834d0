package com.ellenia.examapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.gtuexam.exam.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
    private Splash_screen launch(boolean permissionsGranted) {
        Splash_screen probe = new Splash_screen();
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(probe.permissions);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash_screen.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Splash_screen.class, launcher).setup().get();
    }

    private static void waitPast(Splash_screen splash) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(splash.splashDelay));
    }

    private static String nextActivity(Splash_screen splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static CharSequence latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void readyDeviceOpensSignInAfterTheDelay() {
        Splash_screen splash = launch(true);

        assertNotNull(splash.findViewById(R.id.img_logo));
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertNull(nextActivity(splash));
        waitPast(splash);
        assertEquals(Add_RollNo.class.getName(), nextActivity(splash));
    }

    @Test
    public void missingPermissionsAreRequestedAndNothingOpens() {
        Splash_screen splash = launch(false);

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(splash.permissionRequestCode, request.requestCode);
        assertArrayEquals(splash.permissions, request.requestedPermissions);
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent()); // the system's permission screen
        waitPast(splash);
        assertNull(nextActivity(splash));
    }

    @Test
    public void noNetworkShowsTheDialogWhoseOkRetries() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash_screen splash = launch(true);

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Error", latestTitle());
        pressOk(first);
        assertFalse(first.isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(first, again);
        assertEquals("Internet Connection Error", latestTitle());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        pressOk(again);
        waitPast(splash);
        assertEquals(Add_RollNo.class.getName(), nextActivity(splash));
    }

    @Test
    public void headsetPluggedInStopsTheLaunch() {
        Splash_screen splash = launch(true);

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(getMainLooper()).idle();
        assertEquals("HEAD PHONE ERROR", latestTitle());
        waitPast(splash);
        assertNull(nextActivity(splash));
    }

    @Test
    public void bluetoothOnIsSwitchedOffWithItsDialog() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        bluetooth.enable();
        Splash_screen splash = launch(true);

        assertEquals("Bluetooth is on", latestTitle());
        assertFalse(bluetooth.isEnabled());
        waitPast(splash);
        assertNull(nextActivity(splash));
    }
}
