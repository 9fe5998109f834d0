/*
 * Drives the sign-in screen under Robolectric against a local HTTP portal built from a roster
 * file. signIn starts the portal on first use, builds a fresh screen, fills the three fields and
 * clicks submit. waitFor then pumps the main looper until the reply is handled, and the @After
 * method stops the server. sent() tells whether any request went out.
 */
package com.ellenia.examapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.provider.Settings;

import com.ellenia.examapp.helper.PreferenceHelper;
import com.gtuexam.exam.R;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.ExamPortal;

@RunWith(RobolectricTestRunner.class)
public class AddRollNoTest {

    /**
     * The id that the accepted case expects both in the dashboard token and saved under eno.
     */
    private static final String SPID = "201903100910001";
    private HttpServer portal;

    @After
    public void stopPortal() {
        // The port is fixed by ExamPortal.PORT, so the server is stopped before the next test
        // starts one; a delay of 0 stops it at once.
        if (portal != null) portal.stop(0);
    }

    private Add_RollNo signIn(String spid, String seat, String mobile) throws Exception {
        // Only tests that sign in start a server; the date test never does.
        if (portal == null) portal = ExamPortal.start(ExamPortal.PORT, Paths.get("stubs/portal/roster.csv"));
        Add_RollNo screen = Robolectric.buildActivity(Add_RollNo.class).setup().get();
        screen.spIdField.setText(spid);
        screen.seatNoField.setText(seat);
        screen.mobileField.setText(mobile);
        screen.submitButton.performClick();
        return screen;
    }

    /** Volley answers through the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds. It then returns without failing, leaving
        // the assertions that follow to report the miss.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static boolean sent() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A ProgressDialog among all the dialogs shown in the test is taken as a sign that a
            // request was sent.
            if (dialog instanceof ProgressDialog) return true;
        }
        return false;
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void rightDetailsOpenTheDashboard() throws Exception {
        Add_RollNo screen = signIn(SPID, "T123456", "9876543210");
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Exam_App_Dashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("Asha Patel", next.getStringExtra("name"));
        // The token is a JSON array holding one object that maps the student's name to the id, the
        // same shape as ExamAppDashboardTest.PORTAL_URL.
        assertTrue(next.getStringExtra("url").endsWith("?token=[{\"Asha Patel\":\"" + SPID + "\"}]"));
        assertEquals(SPID, PreferenceHelper.getString("eno", "", screen));
    }

    @Test
    public void wrongDetailsShowTheLimitAlert() throws Exception {
        Add_RollNo screen = signIn(SPID, "T123456", "9000000000");
        // ProgressDialog is an AlertDialog, so the wait lasts while it is still the latest dialog;
        // a null latest dialog also ends the wait at once.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.ip_limit_exceeds), shadowOf(alert).getMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("", PreferenceHelper.getString("eno", "", screen));
    }

    @Test
    public void blankFieldsAndShortMobileGetTheirErrorsAndSendNothing() throws Exception {
        // Each signIn builds a new screen, so each assertion sees one set of input. With all
        // fields blank, the error checked is the seat number's, and "98765" is too short for a
        // mobile number.
        assertEquals(text(R.string.seat_num_pl), signIn("", "", "").seatNoField.getError().toString());
        assertEquals(text(R.string.mobile_pl), signIn(SPID, "T123456", "").mobileField.getError().toString());
        assertEquals(text(R.string.spid_pl), signIn("", "T123456", "9876543210").spIdField.getError().toString());
        assertEquals(text(R.string.mobile_pl_v), signIn(SPID, "T123456", "98765").mobileField.getError().toString());
        assertFalse(sent());
    }

    @Test
    public void usbDebuggingShowsItsDialogAndSendsNothing() throws Exception {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        signIn(SPID, "T123456", "9876543210");

        assertEquals("USB Debugging is Enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(sent());
    }

    @Test
    public void dayAndMonthOutOfRangeGetTheirErrors() {
        // No submit here: entering 32 as the day and 13 as the month is enough to set the errors.
        Add_RollNo screen = Robolectric.buildActivity(Add_RollNo.class).setup().get();
        screen.dayField.setText("32");
        screen.monthField.setText("13");

        assertEquals(text(R.string.date_valid), screen.dayField.getError().toString());
        assertEquals(text(R.string.date_valid_month), screen.monthField.getError().toString());
    }
}
