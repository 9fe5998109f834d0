/*
 * Launches the splash screen from the app's launcher intent and checks each gate it keeps before
 * opening sign-in: runtime permissions, emulator, Bluetooth, network and headset. waitPast
 * advances the main looper by splash.splashDelay, so the delayed start either appears in
 * nextActivity or, where a gate stopped it, does not. denyAll answers a pending permission request
 * with every permission refused.
 */
package com.ellenia.examapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.gtuexam.exam.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as the launcher does, from the manifest's MAIN/LAUNCHER intent. */
    private Splash_screen launch(boolean permissionsGranted) {
        // Made with new only to read its permissions, which must therefore be filled at
        // construction; it is never started.
        Splash_screen probe = new Splash_screen();
        if (permissionsGranted) {
            shadowOf(app).grantPermissions(probe.permissions);
        }
        // Resolves the manifest's MAIN/LAUNCHER activity, which the next line requires to be the
        // splash screen.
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
        // Runs whatever the button's listener posted, such as the next network check.
        shadowOf(getMainLooper()).idle();
    }

    private static CharSequence latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void readyDeviceOpensSignInAfterTheDelay() {
        Splash_screen splash = launch(true);

        assertNotNull(splash.findViewById(R.id.img_logo));
        // Masking with FLAG_SECURE isolates that one bit, so equality means the window is secured.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Nothing opens before the delay has passed.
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
        // The permission request is started as an intent with no component, so nextActivity, which
        // reads getComponent().getClassName(), is not used here. Taking the intent also empties
        // the queue before the later check.
        assertNull(shadowOf(splash).getNextStartedActivity().getComponent()); // the system's permission screen
        waitPast(splash);
        assertNull(nextActivity(splash));
    }

    /** The system's permission screen answers that every permission was denied. */
    private static void denyAll(Splash_screen splash) {
        ShadowActivity.IntentForResult asked = shadowOf(splash).getNextStartedActivityForResult();
        // A new int array holds zeros, which equal PERMISSION_GRANTED, so every slot is set to
        // PERMISSION_DENIED.
        int[] denied = new int[splash.permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The names and results extras are what the activity reads back as its permission answer.
        shadowOf(splash).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, splash.permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, denied));
    }

    @Test
    public void aDeniedPermissionIsAskedAgainUntilItIsDeniedForGood() {
        Splash_screen splash = launch(false);
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        for (String permission : splash.permissions) {
            // While a rationale may still be shown, a denial is not final, so the splash screen
            // asks again.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }

        denyAll(splash);
        ShadowActivity.PermissionsRequest second = shadowOf(splash).getLastRequestedPermission();
        // A different request object shows that a second request was made.
        assertNotSame(first, second);
        assertFalse(splash.isFinishing());

        // Needs at least three permissions. Once the third may no longer show a rationale, its
        // denial is final, so no new request is made and the screen finishes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(splash.permissions[2], false);
        denyAll(splash);
        assertSame(second, shadowOf(splash).getLastRequestedPermission());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void anEmulatorIsStoppedAtItsDialog() {
        // Sets the operator name that the splash screen takes as an emulator's.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Android");
        Splash_screen splash = launch(true);

        assertEquals("Emulator Detected", latestTitle());
        waitPast(splash);
        assertNull(nextActivity(splash));
    }

    @Test
    public void aDeviceWithoutBluetoothStillOpensSignIn() {
        // Without Bluetooth support the default adapter is null, and the launch must still go on.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Splash_screen splash = launch(true);

        waitPast(splash);
        assertEquals(Add_RollNo.class.getName(), nextActivity(splash));
    }

    @Test
    public void noNetworkShowsTheDialogWhoseOkRetries() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored later in the test.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network reads as no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash_screen splash = launch(true);

        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Internet Connection Error", latestTitle());
        pressOk(first);
        assertFalse(first.isShowing());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // OK dismissed the first dialog, and with still no network the recheck showed a new one.
        assertNotSame(first, again);
        assertEquals("Internet Connection Error", latestTitle());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // With the network back, OK's recheck goes on and sign-in opens after the delay.
        pressOk(again);
        waitPast(splash);
        assertEquals(Add_RollNo.class.getName(), nextActivity(splash));
    }

    @Test
    public void headsetPluggedInStopsTheLaunch() {
        Splash_screen splash = launch(true);

        // A state of 1 reports a plugged-in headset, which the screen hears through a receiver and
        // answers with its dialog.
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
        // The screen switches Bluetooth off itself, yet the launch still stops at the dialog.
        assertFalse(bluetooth.isEnabled());
        waitPast(splash);
        assertNull(nextActivity(splash));
    }
}
