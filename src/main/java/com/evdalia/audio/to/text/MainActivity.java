/*
 * Starts the Capacitor app with the LiveRecording and WebViewConfig plugins, registering both
 * before super.onCreate builds the bridge that loads them.
 */
package com.evdalia.audio.to.text;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(LiveRecordingPlugin.class);
        registerPlugin(WebViewConfig.class);
        super.onCreate(savedInstanceState);
    }
}
