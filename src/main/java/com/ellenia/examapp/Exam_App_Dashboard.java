/*
 * Loads the portal address from the intent in a secured window, with the student's name above it.
 * It acts as the web view's listener, so each page start is checked against the portal's host.
 */
package com.ellenia.examapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.gtuexam.exam.R;

import im.delight.android.webview.AdvancedWebView;

/**
 * The student's portal page. When it leads to a page on another host (the exam), that page's
 * address becomes Add_RollNo.pending and the exam screen opens.
 */
public class Exam_App_Dashboard extends Activity implements AdvancedWebView.Listener {

    public AdvancedWebView webView;
    /**
     * The portal address from the "url" extra; after loading, only its host is used.
     */
    public String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_exam_app_dashboard);

        url = getIntent().getStringExtra("url");
        TextView nameText = findViewById(R.id.txt_name);
        nameText.setText(getIntent().getStringExtra("name"));

        webView = findViewById(R.id.webview_dashboard);
        webView.setListener(this, this);
        webView.loadUrl(url);
    }

    @Override
    public void onPageStarted(String pageUrl, Bitmap favicon) {
        Uri page = Uri.parse(pageUrl);
        if (page.getHost() != null && !page.getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
            // MainActivity adds its own query to the exam's address.
            Add_RollNo.pending = page.buildUpon().clearQuery().build().toString();
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the dashboard from the back stack, so leaving the exam screen does
            // not return here.
            finish();
        }
    }

    /**
     * Load ends, errors, external requests and downloads are all ignored.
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
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
    }
}
