/*
 * Opens a URL from the intent in a WebView with JavaScript, DOM storage and zoom enabled, and
 * handles navigation, titles and back presses around it. readIntentExtras normalizes url before
 * initView loads it. The WebViewClient loads links with a listed scheme in place and hands all
 * others to the system; it also shows the page title once loading ends and refuses pages with
 * certificate errors. Back presses walk the WebView history until the start page is reached, then
 * close the screen.
 */
package com.example.weblibrary.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import chat.dialog.BaseActivity;

import web.FileDownloadListener;

import sdk.util.Logger;

public class KFWebViewActivity extends BaseActivity {
    public WebView webView;

    public String url;
    /**
     * Schemes that load inside the WebView; the list is filled in initView, and any other scheme
     * is opened through an ACTION_VIEW intent.
     */
    public final ArrayList<String> allowedSchemes = new ArrayList<>();

    @Override
    public final int getNavigationIconId() {
        return getResources().getIdentifier("ic_close_20dp", "drawable", getPackageName()
        );
    }

    @Override
    public final String getTitleText() {
        return "网页";
    }

    @Override
    public final int getBlackLayoutId() {
        return getResources().getIdentifier("activity_kf_webview_black", "layout", getPackageName());
    }

    @Override
    public final int getWhiteLayoutId() {
        return getResources().getIdentifier("activity_kf_webview_white", "layout", getPackageName());
    }

    @Override
    public final void bindViews() {
        webView = findViewById(getResources().getIdentifier("webView", "id", getPackageName()));
    }

    @Override
    public final void bindListeners() {

    }

    @Override
    public final void initView() {
        allowedSchemes.add("http");
        allowedSchemes.add("https");
        allowedSchemes.add("file");
        allowedSchemes.add("chrome");
        allowedSchemes.add("data");
        allowedSchemes.add("javascript");
        allowedSchemes.add("about");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBlockNetworkImage(false);
        // HTTPS pages never load HTTP subresources.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(true);
        // Cached copies are used even when expired, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                String title = view.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    KFWebViewActivity activity = KFWebViewActivity.this;
                    // An action bar is required even when the base class's titleView is used; when
                    // titleView is present it takes the title and the action bar title is left
                    // alone.
                    if (title != null && activity.getSupportActionBar() != null) {
                        TextView titleView = activity.titleView;
                        if (titleView != null) {
                            titleView.setText(title);
                            return;
                        }
                        activity.getSupportActionBar().setTitle(title);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded: the default cancels it, and the
                // dialog only tells the user.
                super.onReceivedSslError(view, handler, error);
                AlertDialog.Builder builder = new AlertDialog.Builder(KFWebViewActivity.this);
                builder.setMessage("SSL error, the page is not loaded");
                builder.setNegativeButton("Cancel", new KFWebViewActivity.SslCancelListener(handler));
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView web, String url) {
                Logger.log("KFWebViewActivity shouldOverrideUrlLoading: " + url);

                // Returning false lets the WebView load the URL itself, and returning true means
                // this method handled it.
                boolean overrideLoading = true;

                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                Logger.log("KFWebViewActivity scheme: " + scheme);
                // A URL without a scheme yields null, which is not in the list, so it also goes to
                // the system handler; the comparison is case-sensitive against the lowercase
                // entries.
                if (allowedSchemes.contains(scheme)) {
                    overrideLoading = false;
                } else {
                    // 其他协议交给系统处理
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        KFWebViewActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        // If no app can handle the URL, the failure is only logged and the WebView
                        // still does not load it.
                        e.printStackTrace();
                    }
                }

                return overrideLoading;
            }
        });
        // Loads the start URL as normalized by readIntentExtras.
        webView.loadUrl(this.url);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Cancelling the result and returning true suppresses the WebView's own alert
                // dialog; the message is shown as a short toast instead.
                result.cancel();
                Toast.makeText(KFWebViewActivity.this, message, Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }
        });

        // Downloads that the page triggers go to FileDownloadListener.
        webView.setDownloadListener(new FileDownloadListener());

    }

    private static class SslCancelListener implements DialogInterface.OnClickListener {
        private SslErrorHandler handler;

        public SslCancelListener(SslErrorHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Cancelling the handler tells the WebView not to proceed with the page.
            this.handler.cancel();
        }
    }

    @Override
    public final void readIntentExtras()
    {
        this.url = getIntent().getStringExtra("url");
        if (this.url != null) {
            if (!this.url.startsWith("http")) {
                this.url = "https://" + this.url;
            }
        } else {
            this.url = "";
        }
    }

    @Override
    public final void onBackPressed() {
        WebHistoryItem current = webView.copyBackForwardList().getCurrentItem();
        if (current != null) {
            String currentUrl = current.getOriginalUrl();

            boolean goBack = webView.canGoBack();
            // The screen stays in the WebView only while history allows going back and the current
            // entry is neither the start url nor that url with "/index" appended; on either start
            // page the back press closes the screen.
            goBack = goBack && !currentUrl.equals(url);
            goBack = goBack && !currentUrl.equals(this.url + "/index");
            if (goBack) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            // Without a current history entry, the screen closes directly.
            super.onBackPressed();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
