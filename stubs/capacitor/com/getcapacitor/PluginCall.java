// Stand-in for the Capacitor Android runtime's PluginCall: one call from the page, answered once.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;
    private boolean answered;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String key, String defaultValue) {
        var value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer(new JSObject().put("success", true).put("data", data));
    }

    public void reject(String message, String code) {
        answer(new JSObject().put("success", false).put("error", new JSObject().put("message", message).put("code", code)));
    }

    private synchronized void answer(JSObject result) {
        if (answered) return;
        answered = true;
        // Omits the pluginId and methodName that Capacitor adds to each answer.
        var js = "window.Capacitor.fromNative(" + result.put("callbackId", callbackId) + ")";
        new Handler(Looper.getMainLooper()).post(() -> bridge.webView.evaluateJavascript(js, null));
    }
}
