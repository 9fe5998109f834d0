/*
 * Tests the dashboard through helpers that MainActivityTest also uses to reach the exam screen as
 * the app does. openDashboard stores the preferences and intent extras that sign-in leaves, and
 * leadTo fires a page start through the web view's client. openExam builds MainActivity from the
 * intent that this start produces.
 */
package com.ellenia.examapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.gtuexam.exam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExamAppDashboardTest {

    static final String PORTAL_URL = "https://portal.example/admin/Authentication/validate_Winterexam_login_form?token=[{\"Asha Patel\":\"201903100910001\"}]";
    /**
     * A host other than the portal's, so a page start on it hands off to the exam.
     */
    static final String EXAM_PAGE = "https://exam.example/live/paper";

    /** The dashboard as Add_RollNo opens it once the portal has accepted the student. */
    static Exam_App_Dashboard openDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString("device_id", "device-7").putString("eno", "201903100910001").commit();
        Intent intent = new Intent(app, Exam_App_Dashboard.class)
                .putExtra("name", "Asha Patel").putExtra("url", PORTAL_URL);
        return Robolectric.buildActivity(Exam_App_Dashboard.class, intent).setup().get();
    }

    /** The portal page leads the dashboard's web view to the exam page. */
    static Intent leadTo(Exam_App_Dashboard dashboard, String page) {
        // The client kept by the web view is the wrapper the stub installs, which calls the
        // dashboard's listener before the screen's own client.
        shadowOf(dashboard.webView).getWebViewClient().onPageStarted(dashboard.webView, page, null);
        // Null when the page start opened nothing.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** The exam screen as the dashboard starts it. */
    static MainActivity openExam() {
        // The dashboard clears this query, so Add_RollNo.pending ends up as EXAM_PAGE alone.
        Intent next = leadTo(openDashboard(), EXAM_PAGE + "?session=9");
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void showsTheNameAndLoadsThePortalPage() {
        Exam_App_Dashboard dashboard = openDashboard();

        assertEquals("Asha Patel", ((TextView) dashboard.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(PORTAL_URL, shadowOf(dashboard.webView).getLastLoadedUrl());
    }

    @Test
    public void aPortalPageKeepsTheDashboard() {
        Exam_App_Dashboard dashboard = openDashboard();

        // Same host, with another path and query.
        assertNull(leadTo(dashboard, "https://portal.example/student/home?tab=2"));
        assertFalse(dashboard.isFinishing());
    }

    @Test
    public void aPageOnAnotherHostStartsTheExam() {
        Exam_App_Dashboard dashboard = openDashboard();
        Intent next = leadTo(dashboard, EXAM_PAGE + "?session=9");

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
        assertEquals(EXAM_PAGE, Add_RollNo.pending);
    }
}
