/*
 * Drives MainActivity under Robolectric with no real page or device. start prepares the
 * environment and builds the activity, and post and postMessage hand JSON to the WebView's
 * androidBridge interface. pump advances the main looper to real time, then turns what the shadows
 * recorded into the messages, started and notifications lists. Two shadows capture output into
 * statics: PageWebView records every script run in the page, and PrinterDevice routes socket
 * writes into printed. These statics are shared by every harness in the process, and start clears
 * scripts so that messages stays index-aligned with it.
 */
package com.telvilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.telvilor.stubs.AndroidKeyStoreStub;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as Android does, under Robolectric, and stands in for the page and the
 * device: it posts messages to the bridge's androidBridge interface and collects what the app sends
 * back, the activities it starts and the notifications it posts.
 */
final class AppHarness {
    static final String PRINTER_ADDRESS = "00:11:22:33:AA:BB";
    /**
     * A synchronized list written by PageWebView; pump turns entry i into entry i of messages.
     */
    static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Guarded by locking on itself, both where PrinterDevice writes and where readers drain it.
     */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<JSONObject> messages = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    private final MessageHandler androidBridge;
    /**
     * Callback IDs count up from 1 for each harness.
     */
    private int nextCallbackId = 1;
    /**
     * The real time up to which pump has already run the main looper.
     */
    private long pumpedAt = System.currentTimeMillis();
    /**
     * The request answered last; permissionDialog hides it so that an answered dialog no longer
     * looks open.
     */
    private ShadowActivity.PermissionsRequest answered;

    private AppHarness(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        // The handler the bridge registered on the WebView as androidBridge; calling postMessage
        // on it is how messages from the page arrive.
        androidBridge = (MessageHandler) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
    }

    /** Starts the app; intent is the launching intent, or null for the launcher's. */
    static AppHarness start(Intent intent) {
        // Sets Robolectric's clock to real time, so pump's idle steps match the wall time that has
        // elapsed.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Scripts left by an earlier harness in this process would put messages out of step with
        // scripts.
        scripts.clear();
        // Reports an installed WebView package to code that asks the shadow for the current one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Installed before the activity is built, so it is in place during startup.
        AndroidKeyStoreStub.install();
        // setup takes the activity through create, start and resume; with a null intent
        // Robolectric supplies a default one.
        return new AppHarness(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** A paired, switched-on Bluetooth ESC/POS printer whose received bytes land in printed. */
    static void pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER_ADDRESS);
        shadowOf(printer).setName("Receipt Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
    }

    static void grant(String... permissions) {
        // Granted at the application level, so later permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Opens a link in the running app, as Android hands it to the singleTask activity. */
    void openLink(String url) {
        // newIntent delivers the link to the existing activity instead of creating another one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Posts one message in the page's form and returns its callbackId. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(nextCallbackId++);
        postMessage(new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId)
                .put("methodName", methodName).put("options", options).toString());
        return callbackId;
    }

    void postMessage(String json) {
        androidBridge.postMessage(json);
    }

    /** Calls a plugin method and waits for its reply. */
    JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return reply(post(pluginId, methodName, options), 0);
    }

    /** Waits for the index-th message (0 first) that the bridge sends for that callbackId. */
    JSONObject reply(String callbackId, int index) throws Exception {
        // Polls for up to 15 seconds and pumps each round so the reply can be produced; index 1
        // with callback "3" returns the second message carrying callbackId "3".
        long deadline = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            int seen = 0;
            for (JSONObject message : messages) {
                if (callbackId.equals(message.optString("callbackId")) && seen++ == index) return message;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("No reply for callback " + callbackId);
    }

    /** Runs the main looper up to the real time and collects what the app sent or started. */
    void pump() {
        long now = System.currentTimeMillis();
        // Runs the tasks due in the real time elapsed since the last pump; Math.max keeps the step
        // at 0 if the clock moved back.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - pumpedAt)));
        pumpedAt = now;
        // Iterating a synchronized list requires holding its lock, so no script is added during
        // the loop.
        synchronized (scripts) {
            for (int i = messages.size(); i < scripts.size(); i++) {
                String script = scripts.get(i);
                try {
                    // Takes the text between the first '(' and the last ')': a script f({"a":1})
                    // yields {"a":1}.
                    messages.add(new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
                } catch (Exception notJson) {
                    // A script without JSON still gets an empty entry, which keeps messages and
                    // scripts the same length.
                    messages.add(new JSONObject());
                }
            }
        }
        // getNextStartedActivity removes each intent it returns, so every intent is added once.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) started.add(intent);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // The manager returns every current notification, so ones already collected are
            // skipped.
            if (!notifications.contains(notification)) notifications.add(notification);
        }
    }

    /** The permission dialog that the app has open, or null. */
    ShadowActivity.PermissionsRequest permissionDialog() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Once answered, the same request reads as no dialog until the app opens a new one.
        return request == answered ? null : request;
    }

    /** Waits until the app opens a permission dialog, and returns it. */
    ShadowActivity.PermissionsRequest awaitPermissionDialog() throws Exception {
        // Gives up after 2000 rounds of at least 5 ms each, about ten seconds, and then returns
        // null.
        for (int i = 0; i < 2000 && permissionDialog() == null; i++) {
            pump();
            Thread.sleep(5);
        }
        return permissionDialog();
    }

    /** Answers the open permission dialog as the user would. */
    void answerPermissionDialog(boolean allow) {
        ShadowActivity.PermissionsRequest request = permissionDialog();
        // Granted first, so checks the app makes while it handles the result see the permissions
        // as held.
        if (allow) grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Marked answered before the callback, so a dialog the app opens in its result handler
        // counts as new.
        answered = request;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Records every script that the bridge runs in the page. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script still runs through the shadow before it is recorded.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    /** The paired printer: each connection gets a new socket whose output lands in printed. */
    @Implements(BluetoothDevice.class)
    public static class PrinterDevice extends ShadowBluetoothDevice {
        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // Each connection gets a new socket, and all of them write into the same printed
            // buffer.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            // Every write, flush and close is overridden, so the pipe never needs a reader; writes
            // go to printed under its lock, and close leaves printed intact.
            shadowOf(socket).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(int value) {
                    synchronized (printed) { printed.write(value); }
                }

                @Override
                public void write(byte[] bytes, int offset, int length) {
                    synchronized (printed) { printed.write(bytes, offset, length); }
                }

                @Override
                public void flush() {}

                @Override
                public void close() {}
            });
            return socket;
        }
    }
}
