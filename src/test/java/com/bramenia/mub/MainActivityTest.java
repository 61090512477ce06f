package com.bramenia.mub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheSite() {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://play.example/", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("KalyanApp"));
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
    }
}
