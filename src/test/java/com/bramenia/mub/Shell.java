package com.bramenia.mub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started from the manifest, driven as its WebView and Android drive it. */
final class Shell {

    static final String SITE = "https://play.example";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;

    Shell(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        // The WebView reports the page it loaded at start once that page is shown.
        client().doUpdateVisitedHistory(web, web().getLastLoadedUrl(), false);
        idle();
        // Only what a test makes the app start is left to look at; the permission request made
        // at start stays readable through getLastRequestedPermission.
        while (shadow().getNextStartedActivityForResult() != null) shadow().getNextStartedActivity();
    }

    Shell() {
        this(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a method of the object the page reaches as KalyanApp. */
    Object bridge(String name, Object... args) {
        Object bridge = web().getJavascriptInterface("KalyanApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                idle();
                return result;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    ShadowWebView web() {
        return shadowOf(web);
    }

    WebViewClient client() {
        return web().getWebViewClient();
    }

    /** What the WebView's client decides for a link the page follows. */
    boolean follow(String url) {
        boolean handled = client().shouldOverrideUrlLoading(web, request(url, true));
        idle();
        return handled;
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    ShadowActivity shadow() {
        return shadowOf(activity);
    }

    /** The activity started for a result, answered as Android returns from it. */
    Intent answerNext(int resultCode, Intent data) {
        Intent started = shadow().getNextStartedActivityForResult().intent;
        shadow().receiveResult(started, resultCode, data);
        idle();
        return started;
    }

    String lastJs() {
        return web().getLastEvaluatedJavascript();
    }

    /** Every script the app ran in the page (robolectric.properties puts Scripts on every WebView). */
    List<String> scripts() {
        return ((Scripts) Shadow.extract(web)).scripts;
    }

    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
