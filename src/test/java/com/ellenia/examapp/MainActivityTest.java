/*
 * Checks the exam screen that ExamAppDashboardTest.openExam builds as the app would. It covers the
 * loaded address and header, the loading panel, camera and microphone grants by origin, file
 * picking, the call dialog, the repeated collapse of the status bar and the USB debugging dialog.
 * The web view's clients are reached through its shadow, which holds the stub's wrappers, so each
 * call passes on to the screen's own clients. Request is a hand-made PermissionRequest that
 * records the answer instead of acting on it.
 */
package com.ellenia.examapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.StatusBarManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import app.exam.support.DeviceCheckRunnable;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Counts the status bar's collapses, which Robolectric's own shadow does not. */
    @Implements(StatusBarManager.class)
    public static class CountingStatusBarManager {
        /**
         * Static, so the shade test zeroes it before opening the screen.
         */
        static int collapses;

        /**
         * DeviceCheckRunnable finds collapsePanels by reflection on the "statusbar" service, so
         * this replacement is what it calls.
         */
        @Implementation
        protected void collapsePanels() {
            collapses++;
        }
    }

    private static final String[] CAMERA_AND_MICROPHONE = {
            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};

    private static class Request extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Request(String origin) {
            this.origin = Uri.parse(origin);
        }

        public Uri getOrigin() {
            return origin;
        }

        public String[] getResources() {
            return CAMERA_AND_MICROPHONE;
        }

        public void grant(String[] resources) {
            granted = resources;
        }

        public void deny() {
            denied = true;
        }
    }

    private static CharSequence latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle();
    }

    @Test
    public void loadsTheExamAddressWithTheHeaderBlanked() {
        MainActivity exam = ExamAppDashboardTest.openExam();

        // The dashboard strips ?session=9. The screen then adds ExamIp from device_id and Eno from
        // eno, the values that openDashboard stored.
        assertEquals(ExamAppDashboardTest.EXAM_PAGE + "?ExamIp=device-7&Eno=201903100910001",
                shadowOf(exam.webView).getLastLoadedUrl());
        // The header is sent blank with the load rather than left out.
        assertEquals("", shadowOf(exam.webView).getLastAdditionalHttpHeaders().get("X-Requested-With"));
    }

    @Test
    public void loadingPanelShowsWhileAPageLoads() {
        MainActivity exam = ExamAppDashboardTest.openExam();
        WebViewClient client = shadowOf(exam.webView).getWebViewClient();

        client.onPageStarted(exam.webView, ExamAppDashboardTest.EXAM_PAGE, null);
        // The panel covers the page from the start to the finish of each load, after which the web
        // view shows.
        assertEquals(View.VISIBLE, exam.mainLayout.getVisibility());
        client.onPageFinished(exam.webView, ExamAppDashboardTest.EXAM_PAGE);
        assertEquals(View.GONE, exam.mainLayout.getVisibility());
        assertEquals(View.VISIBLE, exam.webView.getVisibility());
    }

    @Test
    public void cameraAndMicrophoneOnlyForTheExamOrigin() {
        MainActivity exam = ExamAppDashboardTest.openExam();
        WebChromeClient chrome = shadowOf(exam.webView).getWebChromeClient();
        Request fromExam = new Request("https://exam.example");
        Request fromElsewhere = new Request("https://other.example");

        // exam.example is EXAM_PAGE's host, so only that origin gets both resources; the other is
        // denied outright.
        chrome.onPermissionRequest(fromExam);
        chrome.onPermissionRequest(fromElsewhere);
        assertArrayEquals(CAMERA_AND_MICROPHONE, fromExam.granted);
        assertNull(fromElsewhere.granted);
        assertTrue(fromElsewhere.denied);
    }

    @Test
    public void pickedFilesReachThePageAndACancelledPickNull() {
        MainActivity exam = ExamAppDashboardTest.openExam();
        WebChromeClient chrome = shadowOf(exam.webView).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        Uri picked = Uri.parse("content://media/external/images/1");

        chrome.onShowFileChooser(exam.webView, uris -> received[0] = uris, null);
        // The stub's chooser keeps the callback and starts the picker under
        // mRequestCodeFilePicker, and the result comes back under the same code.
        ShadowActivity.IntentForResult picker = shadowOf(exam).getNextStartedActivityForResult();
        assertEquals(exam.webView.mRequestCodeFilePicker, picker.requestCode);
        exam.onWindowFocusChanged(false); // the picker covers the exam screen until its result
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Neither losing focus nor stopping while the picker is up may raise an alert or end the
        // exam.
        exam.onStop();
        assertFalse(exam.isFinishing());
        // A picked item reaches the page as a one-element array.
        shadowOf(exam).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, received[0]);

        chrome.onShowFileChooser(exam.webView, uris -> received[0] = uris, null);
        picker = shadowOf(exam).getNextStartedActivityForResult();
        shadowOf(exam).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick hands the page null, overwriting the earlier result.
        assertNull(received[0]);
    }

    @Test
    public void anIncomingCallShowsTheCallDialog() {
        ExamAppDashboardTest.openExam();

        // The broadcast goes to a receiver that the screen registered; idling the looper delivers
        // it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertEquals("CALL", latestTitle());
    }

    @Test
    @Config(shadows = CountingStatusBarManager.class)
    public void theShadeIsCollapsedAgainAfterEachDelay() {
        CountingStatusBarManager.collapses = 0;
        ExamAppDashboardTest.openExam();
        // One millisecond lets the first posts run. Each further DELAY of 100 ms runs exactly one
        // more, so a count of 1 becomes 2.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        int collapses = CountingStatusBarManager.collapses;

        assertTrue(collapses > 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(DeviceCheckRunnable.DELAY));
        assertEquals(collapses + 1, CountingStatusBarManager.collapses);
    }

    @Test
    public void usbDebuggingShowsItsDialog() {
        // Set before the screen is built, so its start-up check sees USB debugging on.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        ExamAppDashboardTest.openExam();

        assertEquals("USB Debugging is Enabled", latestTitle());
    }
}
