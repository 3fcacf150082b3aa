/*
 * Runs the LocalSync host and client over real loopback HTTP on a fixed port. While hosting, a
 * POST to /sync becomes a syncRequest event carrying the body and a requestId, and the HTTP
 * response is held until replyToPeer answers that id with status 200. stopHost answers held
 * requests with 408 and closes the port. postToPeer is the client side and here targets the app's
 * own host. Each test stops the host so the next one can bind the port again.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static com.telvilor.app.AppTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSyncPluginTest {
    /**
     * Shared by the http helper and by postToPeer calls; every test must leave it free.
     */
    private static final int PORT = 43901;

    @Test
    public void hostHandsPeerRequestToListenerAndAnswersWithReply() throws Exception {
        AppHarness app = AppHarness.start(null);
        // The listener call stays open, and each event is read as reply 0, 1 and so on.
        String listener = app.post("LocalSync", "addListener", new JSONObject().put("eventName", "syncRequest"));
        JSONObject host = data(app.call("LocalSync", "startHost", new JSONObject().put("port", PORT)));
        assertEquals(PORT, host.getInt("port"));
        String addresses = host.getJSONObject("addresses").toString();
        // The address list is the failure message; it must hold the harness's Wi-Fi address and
        // never loopback.
        assertTrue(addresses, addresses.contains("\"10.254.71.1\""));
        assertFalse(addresses, addresses.contains("127.0.0.1"));

        // Runs on another thread, since the request blocks until replyToPeer answers.
        CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> http("POST", "/sync", "{\"n\":1}"));
        JSONObject event = data(app.reply(listener, 0));
        assertEquals("{\"n\":1}", event.getString("body"));
        data(app.call("LocalSync", "replyToPeer", new JSONObject()
                .put("requestId", event.getString("requestId")).put("body", "{\"ok\":true}")));
        // The peer gets status 200 with the reply body exactly as passed to replyToPeer.
        assertEquals("200 {\"ok\":true}", peer.get());

        CompletableFuture<String> pending = CompletableFuture.supplyAsync(() -> http("POST", "/sync", "{}"));
        // The second request reaches the listener as event 1 but is never answered.
        data(app.reply(listener, 1));
        data(app.call("LocalSync", "stopHost", new JSONObject()));
        // Stopping the host answers the held request with 408 instead of leaving it open.
        assertEquals("408 {\"error\":\"request expired\"}", pending.get());
        try (Socket refused = new Socket("127.0.0.1", PORT)) {
            // Reached only if the connection succeeds; ConnectException is the passing path.
            fail("port still open after stopHost");
        } catch (ConnectException expected) {}
    }

    @Test
    public void postToPeerReturnsThePeersReply() throws Exception {
        AppHarness app = AppHarness.start(null);
        String listener = app.post("LocalSync", "addListener", new JSONObject().put("eventName", "syncRequest"));
        data(app.call("LocalSync", "startHost", new JSONObject().put("port", PORT)));
        // The app posts to its own host, so one harness acts as both peers; café and ₱ check UTF-8
        // in each direction.
        String post = app.post("LocalSync", "postToPeer", new JSONObject()
                .put("host", "127.0.0.1").put("port", PORT).put("body", "{\"from\":\"café\"}"));
        JSONObject event = data(app.reply(listener, 0));
        assertEquals("{\"from\":\"café\"}", event.getString("body"));
        data(app.call("LocalSync", "replyToPeer", new JSONObject()
                .put("requestId", event.getString("requestId")).put("body", "{\"to\":\"₱\"}")));
        assertEquals("{\"to\":\"₱\"}", data(app.reply(post, 0)).getString("body"));
        app.call("LocalSync", "stopHost", new JSONObject());
    }

    @Test
    public void rejectsUnknownRepliesBadRequestsAndUnreachablePeers() throws Exception {
        AppHarness app = AppHarness.start(null);
        // An unknown requestId fails even before any host is started.
        assertEquals("That sync request has expired. Create a new invitation.", error(app.call("LocalSync",
                "replyToPeer", new JSONObject().put("requestId", "nope").put("body", "{}"))));
        data(app.call("LocalSync", "startHost", new JSONObject().put("port", PORT)));
        // Both a GET and a POST to another path get 400 with an empty JSON object.
        assertEquals("400 {}", http("GET", "/sync", null));
        assertEquals("400 {}", http("POST", "/other", "{}"));
        app.call("LocalSync", "stopHost", new JSONObject());
        // After stopHost nothing listens on the port, so the client reports the peer as
        // unreachable.
        assertEquals("Could not reach that tablet. Check its Wi-Fi address and that its sync invitation is still open.",
                error(app.call("LocalSync", "postToPeer", new JSONObject().put("host", "127.0.0.1").put("port", PORT))));
    }

    /**
     * Returns "status body", for example "200 {...}", so one string comparison checks both.
     */
    private static String http(String method, String path, String body) {
        try {
            // NO_PROXY keeps loopback requests away from any system proxy.
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + path).openConnection(Proxy.NO_PROXY);
            // A held request that is never answered fails after 10 seconds rather than hanging the
            // test.
            http.setReadTimeout(10_000);
            http.setRequestMethod(method);
            if (body != null) {
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = http.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so those bodies come
            // from getErrorStream.
            try (InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream()) {
                return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Wrapped because CompletableFuture suppliers cannot throw checked exceptions.
            throw new RuntimeException(e);
        }
    }
}
