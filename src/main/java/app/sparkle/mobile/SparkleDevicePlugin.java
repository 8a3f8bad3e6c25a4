/*
 * Exposes native device actions to the web layer: minimizing the app, opening the dial pad or an
 * SMS draft after input checks, microphone permission, app settings, contact picking and saving
 * server files. A download runs in two stages that share the exportFile and exporting fields.
 * First, download fetches the response into a temp file on the single worker thread and opens a
 * save-as picker. Then exportResult copies that file to the chosen location. Each path that ends a
 * started download calls clearExport, which frees the busy flag, and load and handleOnDestroy
 * sweep up leftover files.
 */
package app.sparkle.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
    name = "SparkleDevice",
    permissions = {@Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)}
)
public class SparkleDevicePlugin extends Plugin {
    // One thread runs fetches and copies one after another, which keeps network and file work off
    // the UI thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Holds the last downloaded body until the picker result copies it out; it is null when no
    // download is pending.
    private File exportFile;
    // Set from fetch until save; any second download is rejected as busy until clearExport resets
    // it.
    private boolean exporting;

    @PluginMethod
    public void minimize(PluginCall call) {
        // The call resolves only after the task has moved back on the UI thread.
        getActivity().runOnUiThread(() -> { getActivity().moveTaskToBack(true); call.resolve(); });
    }

    @PluginMethod
    public void openEmergencyDialer(PluginCall call) {
        var country = call.getString("country", "");
        // Any country other than the six listed, including the empty default, is rejected before
        // any UI is shown.
        if (!Arrays.asList("RO", "GB", "DE", "FR", "IT", "ES").contains(country)) {
            call.reject("country_required", "country_required");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // ACTION_DIAL only fills in 112, and the user still places the call; if no dialer
                // app exists, the call is rejected as unsupported.
                getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")));
                call.resolve(new JSObject().put("opened", true));
            } catch (Exception error) {
                call.reject("unsupported", "unsupported");
            }
        });
    }

    @PluginMethod
    public void composeParkingSms(PluginCall call) {
        var recipient = call.getString("number", "");
        var body = call.getString("body", "");
        var pattern = "(?:7401:180|7401:181|7401:182|7401:185|7401:186|7401:240|7401:241|7401:242|7401:245|7406:110 |7406:111 |7406:112 |7406:113 |7406:114 |7406:121 |7406:122 |7406:123 |7406:124 |7420:101|7420:102|7420:103|7420:104|7420:105|7420:106|7420:117|7420:118|7420:201|7420:202|7420:203|7420:260 |7420:261 |7420:263 |7420:301 |7420:302 |7420:303 |7420:304 |7420:305|7420:311|7420:312|7420:313|7420:324|7420:325|7420:326|7420:327|7420:328|7420:340|7420:343|7420:344|7420:345|7420:397 |7420:398 |7420:662 |7442:ZA1 |7442:ZB1 |7480:403 |7480:404 |7480:405 |7480:407 |7480:408 |7480:409 |7576:1|7576:2|7576:3|7576:4|7576:zi)[A-Z]{1,2}[0-9]{2,3}[A-Z]{3}";
        // matches needs the whole joined string to fit. For example, recipient "7401" with body
        // "180B12ABC" gives "7401:180B12ABC", which passes, while any extra character fails.
        if (!(recipient + ":" + body).matches(pattern)) { call.reject("invalid", "invalid"); return; }
        getActivity().runOnUiThread(() -> {
            try {
                // smsto opens a draft to the recipient with sms_body prefilled; nothing is sent
                // without the user.
                var intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + recipient));
                intent.putExtra("sms_body", body);
                getActivity().startActivity(intent);
                call.resolve(new JSObject().put("opened", true));
            } catch (Exception error) {
                call.reject("sms_unavailable", "sms_unavailable");
            }
        });
    }

    @PluginMethod
    public void microphoneStatus(PluginCall call) {
        call.resolve(new JSObject().put("state", getPermissionState("microphone").toString()));
    }

    @PluginMethod
    public void requestMicrophone(PluginCall call) {
        // The answer comes back through microphoneResult in the same shape as microphoneStatus.
        requestPermissionForAlias("microphone", call, "microphoneResult");
    }

    @PermissionCallback
    private void microphoneResult(PluginCall call) {
        microphoneStatus(call);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getContext().getPackageName())));
        // Resolves at once, without waiting for the user to return from settings.
        call.resolve();
    }

    @PluginMethod
    public void pickContact(PluginCall call) {
        try {
            // Picking from the phone data URI returns one phone row, and contactResult reads its
            // number.
            startActivityForResult(call, new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI), "contactResult");
        } catch (Exception error) {
            call.reject("unsupported", "unsupported");
        }
    }

    @ActivityCallback
    private void contactResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to answer, so the result is dropped.
        if (call == null) return;
        // A back press, a null intent or a missing URI all count as cancelled rather than as an
        // error.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        // The projection holds only the number column, hence index 0 below; try-with-resources
        // closes the cursor.
        try (var cursor = getContext().getContentResolver().query(
            result.getData().getData(), new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
            null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) { call.resolve(new JSObject().put("cancelled", true)); return; }
            call.resolve(new JSObject().put("phone", cursor.getString(0)));
        } catch (Exception ignored) {
            call.reject("unavailable", "unavailable");
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        var path = call.getString("path", "");
        var account = call.getString("accountId", "");
        var method = call.getString("method", "GET");
        // Each pattern must match the whole path; [a-fA-F0-9-]{36} takes any 36 hex digits or
        // hyphens, which is the length of a hyphenated UUID.
        var download = path.matches("/api/v1/rca/orders/[a-fA-F0-9-]{36}/payment-proof")
            || path.matches("/api/v1/casco/orders/[a-fA-F0-9-]{36}/payment-proof/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/maintenance-confirmations/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/appeals/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/bank/transfers/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/companion/records/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/support/tickets/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/mobility/jobs/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/ops/orders/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/commerce/threads/[a-fA-F0-9-]{36}/files/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/attachments/[a-fA-F0-9-]{36}")
            || path.matches("/api/v1/shared/[a-fA-F0-9-]{36}/attachments/[a-fA-F0-9-]{36}");
        // Rejects unless the account id has UUID shape, and either a GET targets an allowlisted
        // file path or a POST targets one of the two export paths.
        if (!account.matches("[a-fA-F0-9-]{36}")
            || !(download && method.equals("GET")
                || (path.equals("/api/v1/account/export") || path.equals("/api/v1/costs/export"))
                    && method.equals("POST"))) {
            call.reject("invalid", "invalid");
            return;
        }
        // Only one download may be in flight, because exportFile is a single shared slot.
        if (exporting) {
            call.reject("busy", "busy");
            return;
        }
        exporting = true;
        // The path is appended to the fixed server URL, so only that host is contacted; the cookie
        // is the WebView's own cookie for this URL.
        var url = BuildConfig.SPARKLE_SERVER_URL + path;
        var cookie = CookieManager.getInstance().getCookie(url);
        var body = call.getString("body", "");
        // Characters other than letters, digits, dot, underscore, space and hyphen become
        // underscores, so "a/b:c.pdf" becomes "a_b_c.pdf".
        var name = call.getString("name", "sparkle-document").replaceAll("[^\\p{L}\\p{N}._ -]", "_");
        worker.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Redirects are not followed, so a 3xx answer fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("X-Sparkle-Client", "local");
                connection.setRequestProperty("X-Sparkle-Account", account);
                connection.setRequestProperty("Origin", BuildConfig.SPARKLE_SERVER_URL);
                if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                if (method.equals("POST")) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // A POST sends the caller's body as UTF-8 JSON, and a GET sends no body.
                    try (var out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
                }
                // Any status other than 200, including other 2xx codes, goes to the
                // download_failed branch.
                if (connection.getResponseCode() != 200) throw new IOException("download failed");
                // This is the same folder that load empties when the plugin starts.
                var directory = new File(getContext().getCacheDir(), "sparkle-exports");
                directory.mkdirs();
                exportFile = File.createTempFile("sparkle-", ".tmp", directory);
                try (var in = connection.getInputStream(); var out = new FileOutputStream(exportFile)) {
                    var buffer = new byte[65536];
                    int read;
                    long total = 0;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // 314572800 bytes is 300 MiB (300 × 1024 × 1024); a longer body aborts,
                        // and clearExport deletes the partial file.
                        if (total > 314572800L) throw new IOException("limit");
                        out.write(buffer, 0, read);
                    }
                }
                // The two export paths get fixed types, and other files take the server's
                // Content-Type; a null type becomes application/octet-stream below.
                var contentType = path.equals("/api/v1/costs/export") ? "text/csv"
                    : path.equals("/api/v1/account/export") ? "application/zip"
                        : connection.getContentType();
                getActivity().runOnUiThread(() -> {
                    try {
                        var intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType(contentType == null ? "application/octet-stream" : contentType);
                        // The suggested name is cut to its first 180 characters.
                        intent.putExtra(Intent.EXTRA_TITLE, name.length() > 180 ? name.substring(0, 180) : name);
                        // The picker result arrives in exportResult with this same call.
                        startActivityForResult(call, intent, "exportResult");
                    } catch (Exception error) {
                        clearExport();
                        call.reject("unavailable", "unavailable");
                    }
                });
            } catch (Exception error) {
                // A failure in fetch or write deletes the temp file and frees the busy flag before
                // rejecting.
                clearExport();
                call.reject("download_failed", "download_failed");
            } finally {
                // This runs on success and on failure, after the picker has been queued on the UI
                // thread.
                if (connection != null) connection.disconnect();
            }
        });
    }

    @ActivityCallback
    private void exportResult(PluginCall call, ActivityResult result) {
        // Even without a saved call, the temp file is removed so that the busy flag does not stay
        // set.
        if (call == null) {
            clearExport();
            return;
        }
        // A dismissed picker resolves as cancelled rather than as an error.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            clearExport();
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        var uri = result.getData().getData();
        // The copy runs on the worker thread so large files do not block the UI thread, and it
        // queues behind any other worker task.
        worker.execute(() -> {
            try (var in = new FileInputStream(exportFile);
                 var out = getContext().getContentResolver().openOutputStream(uri)) {
                // A null stream from the provider is treated like any write failure.
                if (out == null) throw new IOException("destination");
                var buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception error) {
                call.reject("download_failed", "download_failed");
            } finally {
                // The temp file is removed whether or not the copy succeeded, which ends the
                // download.
                clearExport();
            }
        });
    }

    private void clearExport() {
        if (exportFile != null) exportFile.delete();
        exportFile = null;
        exporting = false;
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow tries to interrupt a running task, and clearExport then drops the file and
        // the flag.
        worker.shutdownNow();
        clearExport();
    }

    @Override
    public void load() {
        // Removes temp files left by a run that ended before clearExport; subfolders are kept.
        var directory = new File(getContext().getCacheDir(), "sparkle-exports");
        var files = directory.listFiles();
        // listFiles gives null for a missing folder, and that case is skipped.
        if (files != null) for (var file : files) if (file.isFile()) file.delete();
    }
}
