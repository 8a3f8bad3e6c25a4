// Stand-in for the Capacitor Android runtime's Bridge: carries the page's calls to plugins.
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    final ComponentActivity activity;
    final WebView webView;
    final Map<String, Plugin> plugins = new HashMap<>();
    private final CapConfig config;

    Bridge(ComponentActivity activity, WebView webView, CapConfig config, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        this.config = config;
        for (var pluginClass : pluginClasses) {
            try {
                var plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
        webView.getSettings().setSupportZoom(config.zoomableWebView);
        webView.getSettings().setBuiltInZoomControls(config.zoomableWebView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && config.errorPath != null) {
                    view.loadUrl("file:///android_asset/public/" + config.errorPath);
                }
            }
        });
        webView.addJavascriptInterface(this, "androidBridge");
        webView.loadUrl(config.serverUrl);
    }

    // The page's message: {"callbackId", "pluginId", "methodName", "options"}.
    @JavascriptInterface
    public void postMessage(String json) throws JSONException {
        var message = new JSONObject(json);
        var pluginId = message.getString("pluginId");
        var methodName = message.getString("methodName");
        var options = message.optJSONObject("options");
        var call = new PluginCall(this, message.getString("callbackId"), options != null ? options : new JSONObject());
        if (config.loggingEnabled) Log.d("Capacitor", "call " + pluginId + "." + methodName);
        var plugin = plugins.get(pluginId);
        if (plugin != null) {
            for (var method : plugin.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                    // Runs the plugin method at once on the calling thread, unlike Capacitor,
                    // which hands plugin calls to a background thread.
                    plugin.invoke(method, call);
                    return;
                }
            }
        }
        call.reject(pluginId + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    }

    public void triggerJSEvent(String eventName, String target) {
        webView.evaluateJavascript(target + ".dispatchEvent(new Event(\"" + eventName + "\"))", null);
    }
}
