// Stand-in for the Capacitor Android runtime's CapConfig: what the bridge loads and how.
package com.getcapacitor;

import android.content.Context;

public class CapConfig {
    String serverUrl = "https://localhost";
    String errorPath;
    boolean zoomableWebView;
    boolean loggingEnabled = true;

    public static class Builder {
        private final CapConfig config = new CapConfig();

        public Builder(Context context) {}

        public Builder setServerUrl(String serverUrl) {
            config.serverUrl = serverUrl;
            return this;
        }

        public Builder setErrorPath(String errorPath) {
            config.errorPath = errorPath;
            return this;
        }

        public Builder setZoomableWebView(boolean zoomableWebView) {
            config.zoomableWebView = zoomableWebView;
            return this;
        }

        public Builder setLoggingEnabled(boolean loggingEnabled) {
            config.loggingEnabled = loggingEnabled;
            return this;
        }

        /**
         * Returns one shared instance, so later setter calls still change it; Capacitor's create()
         * builds a new CapConfig.
         */
        public CapConfig create() {
            return config;
        }
    }
}
