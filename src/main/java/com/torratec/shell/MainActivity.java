package com.torratec.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/** The web shell: a full-screen WebView on the web client, which VtActivity builds on. */
public class MainActivity extends Activity {

    private static final int REQ_START = 30;

    /** The content view; the app lock covers it. */
    protected FrameLayout root;
    protected WebView web;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        root = new FrameLayout(this);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            // Calls run in the page: it gets the camera and microphone the app holds.
            @Override public void onPermissionRequest(PermissionRequest r) { r.grant(r.getResources()); }
        });
        setupWeb(web);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        String url = getIntent().getStringExtra("url");
        web.loadUrl(url != null ? url : Vt.base());
        askStartPermissions();
    }

    /** Lets a subclass add to the WebView before the first load. */
    protected void setupWeb(WebView webView) {}

    /** Asks for the runtime permissions that the page and the notifications need. */
    protected void askStartPermissions() {
        List<String> ask = new ArrayList<>();
        String[] want = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        for (String p : want)
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) ask.add(p);
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), REQ_START);
    }

    /** A notification tap or Answer brings the running app a new address to show. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String url = intent.getStringExtra("url");
        if (url != null) web.loadUrl(url);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() { goBack(); }

    /** Back in the web history, or else leaves the app. */
    protected void goBack() {
        if (web.canGoBack()) web.goBack();
        else finish();
    }
}
