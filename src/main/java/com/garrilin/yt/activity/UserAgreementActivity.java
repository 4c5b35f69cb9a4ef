/*
 * Shows the user agreement page in a WebView with JavaScript enabled. Links open inside the same
 * view, downloads go to an external ACTION_VIEW handler, the page title becomes the activity
 * title, and back steps through page history before leaving.
 */
package com.garrilin.yt.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

public class UserAgreementActivity extends AppCompatActivity {

    private WebView webView;

    private void initView() {
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new AgreementWebViewClient());
        webView.setDownloadListener(new DownloadStarter());
        webView.setWebChromeClient(new AgreementChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The page address is MyApplication.baseUrl with the agreement path appended directly,
        // with no separator added.
        webView.loadUrl(com.garrilin.smart.app.MyApplication.baseUrl + "phone/protocal/agreement.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before initView so that web_view can be found; if initialisation
        // fails, the error is only logged.
        setContentView(R.layout.activity_user_agreement);
        try {
            initView();
        } catch (Exception e) {
            LogModel.printLog("YT**UserAgreementA", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; the activity's default back handling runs only
        // when there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner class so that it can call the activity's startActivity; every download link goes to
     * whatever app handles ACTION_VIEW for that URL.
     */
    class DownloadStarter implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    static class AgreementWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Reject pages with invalid certificates
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogModel.d("YT**UserAgreementA", "url:" + url);
            // Loads every link in this same WebView and returns true, so no external browser is
            // opened.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Inner class so that onReceivedTitle can set the activity title from the page title.
     */
    class AgreementChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int i) {
            super.onProgressChanged(webView, i);
        }

        @Override
        public void onReceivedTitle(WebView webView, String s) {
            super.onReceivedTitle(webView, s);
            setTitle(s);
        }
    }

}
