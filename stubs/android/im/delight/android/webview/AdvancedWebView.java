/*
 * Stand-in for the outside web view library im.delight.android.webview.AdvancedWebView, which no
 * registry here serves: an android.webkit.WebView with only the members that this app calls.
 */
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class AdvancedWebView extends WebView {

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);
    }

    public int mRequestCodeFilePicker = 100;
    public ValueCallback<Uri> mFileUploadCallbackFirst;
    public ValueCallback<Uri[]> mFileUploadCallbackSecond;
    public Map<String, String> mHttpHeaders = new HashMap<>();
    private Activity activity;
    private Listener listener;
    private WebViewClient screenClient = new WebViewClient();
    private WebChromeClient screenChromeClient = new WebChromeClient();

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (listener != null) listener.onPageStarted(url, favicon);
                screenClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) listener.onPageFinished(url);
                screenClient.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (listener != null && request.isForMainFrame()) {
                    listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
                }
                screenClient.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return screenClient.shouldOverrideUrlLoading(view, request);
            }
        });
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                screenChromeClient.onReceivedTitle(view, title);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                screenChromeClient.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                if (mFileUploadCallbackSecond != null) mFileUploadCallbackSecond.onReceiveValue(null);
                mFileUploadCallbackSecond = filePathCallback;
                Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
                picker.addCategory(Intent.CATEGORY_OPENABLE);
                picker.setType("*/*");
                // This stub defines no handler for the picker's result. The library does: its
                // activity forwards onActivityResult(requestCode, resultCode, intent) to it, so
                // that the picked files reach the stored callback.
                activity.startActivityForResult(Intent.createChooser(picker, null), mRequestCodeFilePicker);
                return true;
            }
        });
    }

    public void setListener(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        screenClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        screenChromeClient = client;
    }

    public void setGeolocationEnabled(boolean enabled) {
        getSettings().setGeolocationEnabled(enabled);
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    /** Desktop mode: a desktop browser's user agent and the page laid out at its full width. */
    public void setDesktopMode(boolean enabled) {
        WebSettings settings = getSettings();
        settings.setUserAgentString(enabled ? WebSettings.getDefaultUserAgent(getContext())
                .replace("Mobile ", "").replaceFirst("\\(Linux; Android [^)]*\\)", "(X11; Linux x86_64)") : null);
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
    }

    public void setCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptCookie(enabled);
    }

    public void setThirdPartyCookiesEnabled(boolean enabled) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, enabled);
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url, mHttpHeaders);
    }
}
