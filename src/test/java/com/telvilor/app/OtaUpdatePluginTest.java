/*
 * Tests the OtaUpdate plugin against a local HTTPS server that serves whatever manifest and bundle
 * bytes the test last stored. serve builds a manifest for a zip, check runs a forced update check,
 * and the tests read plugin results or set OtaUpdateManager fields directly to reach each refusal.
 * The manager is a per-process singleton, cleared by reflection before and after every test; state
 * that outlasts that reset is what the app persists. Tests cover staging, applying with a reload,
 * boot confirmation, cooldowns, and trusted time and revocation floors that only rise.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdatePluginTest {
    /**
     * Manifest URLs are built from this prefix; the server answers every path under the same
     * directory.
     */
    static final String PREFIX = "https://updates.example/bundles/connected/production/";
    static HttpsServer server;
    /**
     * volatile because the server's handler thread reads what the test thread last wrote.
     */
    static volatile byte[] manifest = new byte[0], bundle = new byte[0];
    AppHarness app;

    /** Started in the first test, once Robolectric has set up its security providers. */
    static void startServer() throws Exception {
        // The same password opens the PKCS12 file and its key.
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/ota/updates.p12")) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, pass);
        // SunJSSE's TLS engine cannot start while Robolectric's Conscrypt is the first provider.
        SSLContext tls = SSLContext.getInstance("TLS", Security.getProvider("Conscrypt") != null ? "Conscrypt" : "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        // Binds loopback port 443; a backlog of 0 means the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/bundles/connected/production/", x -> {
            // A path ending in manifest.json gets the manifest, and any other path gets the bundle
            // bytes.
            byte[] body = x.getRequestURI().getPath().endsWith("manifest.json") ? manifest : bundle;
            // The length is sent up front, so the client reads exactly one body.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    /**
     * Stops the shared server after the last test; null lets a later run start it again.
     */
    @AfterClass
    public static void stopServer() { server.stop(0); server = null; }

    @Before
    public void freshApp() throws Exception {
        // Clears any manager left from earlier before the harness starts.
        if (server == null) startServer();
        restart();
        app = AppHarness.start(null);
    }

    /** Drops the per-process manager as an app restart does (and for the next test). */
    @After
    public void restart() throws Exception {
        // Setting the static instance to null makes the next getInstance build a new manager from
        // persisted state, as a new process would.
        Field instance = OtaUpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Goes through getInstance each time, so after restart it returns the new manager.
     */
    OtaUpdateManager manager() { return OtaUpdateManager.getInstance(app.activity); }

    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Each entry holds the same small body; only the names matter to the tests.
            for (String name : names) { zip.putNextEntry(new ZipEntry(name)); zip.write("<p>".getBytes()); }
        }
        return out.toByteArray();
    }

    /** Serves zip and its manifest, with overrides as key/value pairs. */
    static void serve(long build, byte[] zip, Object... overrides) throws Exception {
        // %064x pads the SHA-256 to 64 hex digits, keeping leading zeros.
        String hex = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(zip)));
        // Build 5 gives bundleVersion "1.5"; overrides are applied after the defaults, so they
        // replace them.
        manifest = json(new JSONObject().put("channel", "connected").put("url", PREFIX + "b.vpbundle")
                .put("bundleBuild", build).put("bundleVersion", "1." + build).put("minNativeVersion", "1.0")
                .put("sha256", hex), overrides).toString().getBytes();
        bundle = zip;
    }

    static JSONObject json(JSONObject json, Object... pairs) throws Exception {
        // Keys are at even indexes, each followed by its value.
        for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        return json;
    }

    JSONObject call(String method, Object... options) throws Exception {
        return data(app.call("OtaUpdate", method, json(new JSONObject(), options)));
    }

    /** A manual check with the manual cooldown cleared. */
    JSONObject check() throws Exception {
        // Clears the manual cooldown so forced checks can run back to back.
        manager().lastManualCheckMs = 0;
        return call("checkForUpdate", "force", true);
    }

    String error(byte[] zip, Object... overrides) throws Exception {
        // Build 20 is newer than any build the tests set up, so the check reaches bundle and
        // manifest validation.
        serve(20, zip, overrides);
        return check().getString("error");
    }

    @Test
    public void checkForUpdateStagesANewerBundle() throws Exception {
        serve(5, zip("index.html"));
        JSONObject result = check();
        // A fresh manager accepts build 5 as newer and stages it in the same check.
        assertTrue(result.getBoolean("stagedReady") && result.getBoolean("updateAvailable"));
        assertEquals(5, call("status").getLong("stagedBuild"));
    }

    @Test
    public void applyUpdateActivatesTheStagedBundleAndReloads() throws Exception {
        // With nothing staged, apply reports applied false.
        assertFalse(call("applyUpdate").getBoolean("applied"));
        serve(5, zip("index.html"));
        check();
        WebView webView = app.activity.getBridge().getWebView();
        webView.loadUrl("https://localhost/old"); // a page of the app; the reload goes to the start
        JSONObject result = call("applyUpdate");
        assertTrue(result.getBoolean("applied"));
        // The status returned by apply already shows build 5 as active.
        assertEquals(5, result.getJSONObject("status").getLong("activeBuild"));
        call("status"); // its reply comes after the queued reload
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void confirmBootKeepsTheHighestBuildAndSurvivesARestart() throws Exception {
        serve(5, zip("index.html"));
        check();
        call("applyUpdate");
        // Confirming the applied build records it and clears the pending boot build.
        JSONObject status = call("confirmBoot");
        assertEquals(5, status.getLong("confirmedBuild"));
        assertEquals(0, status.getLong("pendingBootBuild"));
        // Raising confirmedBuild in memory shows confirmBoot keeps the higher value rather than
        // lowering it to the active build.
        manager().confirmedBuild = 9;
        assertEquals(9, call("confirmBoot").getLong("confirmedBuild"));
        restart();
        status = call("status");
        // After restart both the confirmed and active builds come from persisted state.
        assertEquals(9, status.getLong("confirmedBuild"));
        assertEquals(5, status.getLong("activeBuild"));
    }

    @Test
    public void checkForUpdateRefusesWhatItMustNotStage() throws Exception {
        // An active build 5 makes an equal build not count as an update.
        manager().activeManifest = new JSONObject().put("bundleBuild", 5).put("bundleVersion", "1.5");
        byte[] good = zip("index.html");
        serve(5, good);
        assertFalse(check().getBoolean("updateAvailable"));
        // A revoked build is never offered.
        manager().revokedBuilds.add(7L);
        serve(7, good);
        assertFalse(check().getBoolean("updateAvailable"));
        manager().confirmedBuild = 12;
        serve(11, good); // a higher version, 1.11, does not lift it
        assertFalse(check().getBoolean("updateAvailable"));
        // A bundle that needs a newer native app is flagged rather than staged.
        serve(20, good, "minNativeVersion", "2.0");
        assertTrue(check().getBoolean("nativeUpdateRequired"));

        assertEquals("Manifest channel mismatch.", error(good, "channel", "beta"));
        // A URL under another channel's directory is untrusted even on the same host.
        assertEquals("Untrusted OTA URL.", error(good, "url", "https://updates.example/bundles/connected/beta/b.vpbundle"));
        assertEquals("Untrusted OTA URL.", error(good, "url", PREFIX + "b.zip"));
        assertEquals("OTA bundle hash does not match the manifest.", error(good, "sha256", "00"));
        assertEquals("OTA bundle has no index.html.", error(zip("app.js")));
        // An entry with ../ must be refused before it can be extracted outside the bundle.
        assertEquals("OTA bundle entry escapes the bundle: ../x", error(zip("index.html", "../x")));
        // None of the refused bundles stayed staged.
        assertFalse(call("status").getBoolean("staged"));
    }

    @Test
    public void checkForUpdateHoldsToItsCooldowns() throws Exception {
        // A fresh manager has no cooldowns running, so the first auto check runs.
        serve(0, zip("index.html"));
        assertFalse(call("checkForUpdate").has("skipped"));
        assertEquals("auto-cooldown", call("checkForUpdate").getString("reason"));
        // force bypasses the auto cooldown but starts a manual one.
        assertFalse(call("checkForUpdate", "force", true).has("skipped"));
        assertEquals("manual-cooldown", call("checkForUpdate", "force", true).getString("reason"));
    }

    long floor(String verb, String owner, long ms) throws Exception {
        // verb gives recordRevocationFloor or getRevocationFloor; the reply is the stored floor.
        return call(verb + "RevocationFloor", "ownerId", owner, "floorMs", ms).getLong("floorMs");
    }

    @Test
    public void trustedTimeAndRevocationFloorsOnlyRiseAndSurviveARestart() throws Exception {
        assertEquals(0, call("getTrustedTime").getLong("lastTrustedTimeMs"));
        assertEquals(5000, call("advanceTrustedTime", "ms", 5000).getLong("lastTrustedTimeMs"));
        // An earlier time cannot lower trusted time.
        assertEquals(5000, call("advanceTrustedTime", "ms", 3000).getLong("lastTrustedTimeMs"));
        // The owner id is trimmed, so " alice " and "alice" share one floor.
        assertEquals(5000, floor("record", " alice ", 5000));
        assertEquals(5000, floor("record", "alice", 3000));
        assertEquals(8000, floor("record", "alice", 8000));
        String long129 = "a".repeat(129);
        // A blank owner or one of 129 characters is refused and reports 0.
        assertEquals(0, floor("record", " ", 9000));
        assertEquals(0, floor("record", long129, 9000));
        restart();
        // Trusted time and floors outlast the manager reset, and the refused 129-character owner
        // stored nothing.
        assertEquals(5000, call("getTrustedTime").getLong("lastTrustedTimeMs"));
        assertEquals(8000, floor("get", "alice", 0));
        assertEquals(0, floor("get", long129, 0));
    }
}
