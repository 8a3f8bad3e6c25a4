// Stand-in for the Capacitor Android runtime's BridgeActivity: hosts the page in a WebView.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ComponentActivity, unlike Capacitor's BridgeActivity, which extends AppCompatActivity
 * and inflates its WebView from a layout.
 */
public class BridgeActivity extends ComponentActivity {
    protected CapConfig config;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        bridge = new Bridge(this, webView, config != null ? config : new CapConfig.Builder(this).create(), pluginClasses);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    public void onDestroy() {
        for (var plugin : bridge.plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
