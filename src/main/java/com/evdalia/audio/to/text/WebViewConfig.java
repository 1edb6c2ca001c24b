/*
 * Configures the bridge WebView once when the plugin loads: hardware layer, default cache mode,
 * database and DOM storage, and JavaScript.
 */
package com.evdalia.audio.to.text;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WebViewConfig")
public class WebViewConfig extends Plugin {

    @Override
    public void load() {
        super.load();
        // Posting to the WebView runs the changes on its UI thread, where WebView methods must be
        // called.
        bridge.getWebView().post(() -> {
            WebView webView = bridge.getWebView();
            WebSettings settings = webView.getSettings();
            
            // Enable hardware acceleration for the WebView layer
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            
            // Default caching with database and DOM storage
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            
            // Enable JavaScript
            settings.setJavaScriptEnabled(true);
        });
    }
}
