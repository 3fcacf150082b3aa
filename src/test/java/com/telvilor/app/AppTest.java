/*
 * Boots the app through AppHarness and checks that each named plugin answers over the bridge with
 * the expected result or error. It then checks that AppSettings starts the details screen for this
 * app's own package. The static data and error helpers unwrap a reply and are reused by other test
 * classes.
 */
package com.telvilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithEveryPluginAnsweringThroughTheBridge() throws Exception {
        AppHarness app = AppHarness.start(null);
        // The WebView starts on the local origin that the bridge serves.
        assertEquals("https://localhost", app.activity.getBridge().getWebView().getUrl());
        assertTrue(app.call("LocalSync", "stopHost", new JSONObject()).getBoolean("success"));
        // No printer has been chosen, so printText is rejected with this message.
        assertEquals("Choose a Bluetooth or Wi-Fi ESC/POS printer first.", error(app.call("LocalPrinter", "printText", new JSONObject())));
        assertTrue(app.call("AppSettings", "open", new JSONObject()).getBoolean("success"));
        assertTrue(app.call("ExternalLink", "openDownloads", new JSONObject()).getBoolean("success"));
        // Syncing an empty list of alarms reports zero alarms synced.
        assertEquals(0, data(app.call("LocalReminder", "syncAlarms", new JSONObject().put("alarms", new JSONArray()))).getInt("synced"));
        assertEquals("android", data(app.call("LocalVault", "status", new JSONObject())).getString("provider"));
        assertEquals(new JSONObject().toString(), data(app.call("NativeOAuth", "getPendingOAuthCallback", new JSONObject())).toString());
        // A fresh start reports no trusted time yet.
        assertEquals(0, data(app.call("OtaUpdate", "getTrustedTime", new JSONObject())).getLong("lastTrustedTimeMs"));
    }

    @Test
    public void appSettingsOpensThisAppsDetailsScreen() throws Exception {
        AppHarness app = AppHarness.start(null);
        app.call("AppSettings", "open", new JSONObject());
        Intent intent = app.started.get(0);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data is a package URI naming this app's own package.
        assertEquals("package:com.telvilor.app", intent.getDataString());
    }

    static JSONObject data(JSONObject reply) throws Exception {
        // The reply is used as the assertion message, so a failing call shows the whole reply.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        // A successful reply without a data object yields an empty object.
        return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
    }

    static String error(JSONObject reply) throws Exception {
        // Asserts that the call failed, then returns the message inside error.
        assertEquals(reply.toString(), false, reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
