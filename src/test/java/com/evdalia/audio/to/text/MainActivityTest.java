/*
 * Launches the app under Robolectric and checks that the Capacitor bridge came up with both
 * plugins, the expected WebView settings, the local page address and a bundled page that calls
 * LiveRecording. launch is shared with LiveRecordingPluginTest, which drives the plugin in the
 * same launched app.
 */
package com.evdalia.audio.to.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches the app as the Android host does, on a phone that has a WebView installed. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.0";
        // Sets the WebView package that the shadow reports as installed before the activity builds
        // its WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs the activity through create, start and resume, and idling the main looper
        // then runs the tasks that were queued meanwhile.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void startsWithBothPluginsOnTheAppsPage() throws Exception {
        Bridge bridge = launch().get().getBridge();
        assertNotNull(bridge.getPlugin("LiveRecording"));
        assertNotNull(bridge.getPlugin("WebViewConfig"));

        WebView webView = bridge.getWebView();
        WebSettings settings = webView.getSettings();
        assertEquals(View.LAYER_TYPE_HARDWARE, webView.getLayerType());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getJavaScriptEnabled());

        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Reads the page from the app's assets under the bridge's server base path, the folder the
        // bridge serves its page from.
        try (InputStream page = bridge.getContext().getAssets().open(bridge.getServerBasePath() + "/index.html")) {
            assertTrue(new String(page.readAllBytes()).contains("Capacitor.nativePromise(\"LiveRecording\""));
        }
    }
}
