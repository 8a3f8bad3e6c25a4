/*
 * Hosts the Capacitor web bridge: it registers the device plugin, points debug builds at the
 * configured server, and sends the system back button to the web page.
 */
package app.sparkle.mobile;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin registration and the debug config must happen before super.onCreate, because
        // that call builds the bridge from them.
        registerPlugin(SparkleDevicePlugin.class);
        if (BuildConfig.DEBUG) {
            config = new CapConfig.Builder(this)
                    .setServerUrl(BuildConfig.SPARKLE_SERVER_URL)
                    .setErrorPath("android-connection.html")
                    .setZoomableWebView(true)
                    .setLoggingEnabled(false)
                    .create();
        }
        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Without a bridge, the app moves to the background instead of finishing.
                if (getBridge() != null) getBridge().triggerJSEvent("sparkle-back", "window");
                else moveTaskToBack(true);
            }
        });
    }
}
