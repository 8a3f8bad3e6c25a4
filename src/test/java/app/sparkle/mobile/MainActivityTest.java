/*
 * Robolectric tests that drive MainActivity's device plugin the way its page would, by posting
 * JSON messages through the WebView's "androidBridge" interface. Each call gets a fresh callback
 * id, and the tests idle the main looper until a window.Capacitor.fromNative script naming that id
 * is evaluated, then parse its data or error code. A local AppServer serves files from the
 * temporary folder and records the last request's headers, so the download tests can check what
 * the app sent. Pickers and dialers are read from the activity's shadow, and their results are fed
 * back with receiveResult.
 */
package app.sparkle.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.sparkle.server.AppServer;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shaped as a UUID, unlike the "me" that the refusal test expects to be rejected as invalid.
     */
    private static final String ACCOUNT = "0f8e2a54-7a1c-4c1e-9a39-2b8c1f0d9e11";
    /**
     * An attachment path, served by serve() from the temporary folder under this same relative
     * path.
     */
    private static final String FILE = "/api/v1/attachments/5b0c9d7e-3f4a-4b8e-8c21-7d6e5f4a3b2c";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;
    private MainActivity activity;
    private WebView webView;
    /**
     * JUnit makes a new instance per test, so ids restart at call-1 in every test.
     */
    private int calls;

    @Before
    public void start() throws Exception {
        // The server reads files from the rule's folder, which JUnit creates before any @Before
        // method runs.
        server = new AppServer(folder.getRoot().toPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // BridgeActivity sets a bare WebView as the content view, so it is the content frame's
        // first child.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stop() {
        server.close();
    }

    // Posts a call as the page does and gives its callback id.
    private String post(String method, String options) throws Exception {
        // The quotes stay in the id, so answer() matches the whole JSON string: "\"call-1\"" is
        // not found inside "\"call-10\"", because 0 follows the 1 there.
        var id = "\"call-" + ++calls + "\"";
        ((Bridge) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{'callbackId': " + id + ", 'pluginId': 'SparkleDevice', 'methodName': '" + method + "', 'options': " + options + "}");
        // The options text is spliced in raw, so callers must pass JSON object text; the single
        // quotes are accepted by the lenient org.json parser.
        return id;
    }

    // Idles the main looper until there is a value, which may wait on the plugin's worker.
    private <T> T await(Callable<T> value) throws Exception {
        // Polls every 5 ms for up to 10 s; each pass runs the tasks posted to the main looper,
        // such as the Handler post that evaluates an answer.
        for (var deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline; Thread.sleep(5)) {
            shadowOf(getMainLooper()).idle();
            var result = value.call();
            // A null result means "not yet"; anything else ends the wait.
            if (result != null) return result;
        }
        throw new AssertionError("timed out");
    }

    private JSONObject answer(String id) throws Exception {
        var js = await(() -> {
            // Only the last evaluated script is kept, so an answer must be awaited before anything
            // else is evaluated, or it is lost and the wait times out.
            var last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains(id) ? last : null;
        });
        // Strips the fromNative( ... ) wrapper, leaving the answer's JSON.
        return new JSONObject(js.replaceFirst("^window\\.Capacitor\\.fromNative\\((.*)\\)$", "$1"));
    }

    private JSONObject data(String id) throws Exception {
        return answer(id).getJSONObject("data");
    }

    private String error(String id) throws Exception {
        return answer(id).getJSONObject("error").getString("code");
    }

    private Intent started() throws Exception {
        // Returns null until the plugin launches something, so await() keeps polling; each intent
        // is taken off the queue once read.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    private String download(String path, String account, String method) throws Exception {
        // The name holds a slash and a colon; the download test expects both to become underscores
        // in the suggested title.
        return post("download", "{'path': '" + path + "', 'accountId': '" + account + "', 'method': '" + method
            + "', 'name': 'a/b:c.pdf'}");
    }

    private void serve(String path) throws Exception {
        var file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        // The "proof" content is compared later with what lands in the chosen file.
        Files.writeString(file.toPath(), "proof");
    }

    private int exports() {
        var files = new File(activity.getCacheDir(), "sparkle-exports").list();
        // list() gives null while the folder does not exist, which counts as no exports.
        return files == null ? 0 : files.length;
    }

    @Test
    public void startLoadsTheServerAndCarriesPageCallsToTheDevicePlugin() throws Exception {
        assertEquals("https://app-server.example", shadowOf(webView).getLastLoadedUrl());
        // Follows the zoomable setting in the activity's config, which the bridge applies to both
        // zoom settings.
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        // Nothing is granted and no request was refused yet, so the state is prompt rather than
        // denied.
        assertEquals("prompt", data(post("microphoneStatus", "{}")).getString("state"));
        // SparkleDevice has no plugin method of that name, so the bridge rejects the call with
        // UNIMPLEMENTED.
        assertEquals("UNIMPLEMENTED", error(post("vibrate", "{}")));
    }

    @Test
    public void backGestureDispatchesSparkleBackOnWindow() {
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("window.dispatchEvent(new Event(\"sparkle-back\"))", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void minimizeMovesTheTaskToTheBack() throws Exception {
        assertTrue(answer(post("minimize", "{}")).getBoolean("success"));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void emergencyDialerOpensOnlyForAListedCountry() throws Exception {
        assertTrue(data(post("openEmergencyDialer", "{'country': 'RO'}")).getBoolean("opened"));
        var dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());
        assertEquals("country_required", error(post("openEmergencyDialer", "{}")));
    }

    @Test
    public void parkingSmsNeedsARecipientAndBodyThatMatch() throws Exception {
        assertTrue(data(post("composeParkingSms", "{'number': '7401', 'body': '180B12ABC'}")).getBoolean("opened"));
        var sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:7401", sms.getDataString());
        assertEquals("180B12ABC", sms.getStringExtra("sms_body"));
        // Only the case of the body differs from the accepted call, so the match is
        // case-sensitive.
        assertEquals("invalid", error(post("composeParkingSms", "{'number': '7401', 'body': '180b12abc'}")));
    }

    @Test
    public void requestMicrophoneAnswersWithTheNewState() throws Exception {
        var granted = post("requestMicrophone", "{}");
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // The grant must come before the result: the stub's state check asks checkSelfPermission,
        // so without it the answer would still be prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", data(granted).getString("state"));
    }

    @Test
    public void openSettingsShowsThisAppsDetails() throws Exception {
        assertTrue(answer(post("openSettings", "{}")).getBoolean("success"));
        var settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The expected URI names the application id that this build runs under.
        assertEquals("package:app.sparkle.mobile.local", settings.getDataString());
    }

    @Test
    public void pickContactGivesThePickedNumberOrCancelled() throws Exception {
        // The device's contacts provider answers for the picked row.
        var row = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        var contacts = new RoboCursor();
        contacts.setColumnNames(List.of(Phone.NUMBER));
        // One row with one column, as the plugin reads the picked phone number back from the row
        // it is handed.
        contacts.setResults(new Object[][] {{"+40 721 000 111"}});
        shadowOf(activity.getContentResolver()).setCursor(row, contacts);
        var picked = post("pickContact", "{}");
        var pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Phone.CONTENT_URI, pick.getData());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(row));
        assertEquals("+40 721 000 111", data(picked).getString("phone"));

        var cancelled = post("pickContact", "{}");
        // A cancelled pick comes back with no data intent at all.
        shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
        assertTrue(data(cancelled).getBoolean("cancelled"));
    }

    @Test
    public void downloadFetchesWithTheSessionAndSavesWhereTheUserChooses() throws Exception {
        // Set for the server's origin; the test expects this cookie to be forwarded as the Cookie
        // header.
        CookieManager.getInstance().setCookie("https://app-server.example", "session=abc");
        serve(FILE);
        var saved = download(FILE, ACCOUNT, "GET");
        var create = started();
        // Read right after the picker opens, so the test relies on the file being fetched before
        // the save dialog is started.
        assertEquals("session=abc", server.lastHeaders.getFirst("Cookie"));
        assertEquals(ACCOUNT, server.lastHeaders.getFirst("X-Sparkle-Account"));
        assertEquals("https://app-server.example", server.lastHeaders.getFirst("Origin"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // A GET attachment is offered as generic binary, unlike the export below, which gets
        // text/csv.
        assertEquals("application/octet-stream", create.getType());
        assertEquals("a_b_c.pdf", create.getStringExtra(Intent.EXTRA_TITLE));

        var destination = folder.newFile("saved.pdf");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        assertTrue(data(saved).getBoolean("saved"));
        assertEquals("proof", Files.readString(destination.toPath()));
        // Cleanup of the temporary copy may finish on the plugin's worker after the answer, so
        // this waits for the folder to empty.
        await(() -> exports() == 0 ? true : null);
    }

    @Test
    public void downloadRefusesBadRequestsAndOneWhileAnotherIsPending() throws Exception {
        // Refused for the ".." in the path, then for an account that is not in the expected form,
        // then for POST on an attachment.
        assertEquals("invalid", error(download("/api/v1/attachments/../secrets", ACCOUNT, "GET")));
        assertEquals("invalid", error(download(FILE, "me", "GET")));
        assertEquals("invalid", error(download(FILE, ACCOUNT, "POST")));
        // Nothing is served there yet: the server answers 404.
        assertEquals("download_failed", error(download(FILE, ACCOUNT, "GET")));
        // A failed fetch leaves no temporary file behind.
        assertEquals(0, exports());

        serve(FILE);
        var cancelled = download(FILE, ACCOUNT, "GET");
        var create = started();
        // The first download's save dialog is still open, so a second one is refused until that
        // one ends.
        assertEquals("busy", error(download(FILE, ACCOUNT, "GET")));
        shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
        assertTrue(data(cancelled).getBoolean("cancelled"));

        // The next one may start: an export, posted, with its fixed type.
        serve("/api/v1/costs/export");
        download("/api/v1/costs/export", ACCOUNT, "POST");
        assertEquals("text/csv", started().getType());
        // The posted export request carries a JSON content type.
        assertEquals("application/json", server.lastHeaders.getFirst("Content-Type"));
    }

    @Test
    public void loadClearsFilesLeftInTheExportsFolder() throws Exception {
        var left = new File(activity.getCacheDir(), "sparkle-exports/sparkle-1.tmp");
        var kept = new File(activity.getCacheDir(), "sparkle-exports/kept");
        // mkdirs also creates the exports folder itself, which the write of the leftover file
        // needs.
        kept.mkdirs();
        Files.writeString(left.toPath(), "partial");
        // A second activity loads the plugin again, which clears the folder's files but leaves
        // subfolders.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(left.exists());
        assertTrue(kept.isDirectory());
    }
}
