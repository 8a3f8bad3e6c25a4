package app.sparkle.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private int calls;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    // Posts a call as the page does and gives its callback id.
    private String post(String method, String options) throws Exception {
        var id = "\"call-" + ++calls + "\"";
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{'callbackId': " + id + ", 'pluginId': 'SparkleDevice', 'methodName': '" + method + "', 'options': " + options + "}");
        return id;
    }

    // Idles the main looper until there is a value, as answers come through it.
    private <T> T await(Callable<T> value) throws Exception {
        for (var deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            shadowOf(getMainLooper()).idle();
            var result = value.call();
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }

    private JSONObject answer(String id) throws Exception {
        var js = await(() -> {
            var last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains(id) ? last : null;
        });
        return new JSONObject(js.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
    }

    private JSONObject data(String id) throws Exception {
        return answer(id).getJSONObject("data");
    }

    private String error(String id) throws Exception {
        return answer(id).getJSONObject("error").getString("code");
    }

    @Test
    public void startLoadsTheServerAndCarriesPageCallsToTheDevicePlugin() throws Exception {
        assertEquals("https://app-server.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        assertEquals("prompt", data(post("microphoneStatus", "{}")).getString("state"));
        assertEquals("UNIMPLEMENTED", error(post("vibrate", "{}")));
    }

    @Test
    public void backGestureDispatchesSparkleBackOnWindow() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.dispatchEvent(new Event(\"sparkle-back\"))", shadowOf(webView).getLastEvaluatedJavascript());
    }
}
