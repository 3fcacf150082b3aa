/*
 * Lets two devices on the same network exchange JSON through a minimal HTTP/1.1 exchange, with
 * each side able to host or to post. startHost binds a ServerSocket and runs an accept loop on a
 * cached pool. Each accepted POST /sync is parked in the shared replies map under a random id,
 * sent to JavaScript as a syncRequest event, and held open until replyToPeer supplies the body or
 * 25 seconds pass. postToPeer is the client side and resolves with the response body. stopServer,
 * used by start, stop and destroy, closes the listener and releases every waiting handler with a
 * null reply.
 */
package com.telvilor.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "LocalSync")
public class LocalSyncPlugin extends Plugin {
    private static final int DEFAULT_PORT = 43821;
    /**
     * A cached pool is used because each accepted socket holds a thread while it waits for the web
     * layer. Concurrent requests therefore each need a thread of their own.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Keyed by requestId. Entries are added by socket handlers and removed by replyToPeer, the
     * handler itself or stopServer, all on different threads.
     */
    private final Map<String, PendingReply> replies = new ConcurrentHashMap<>();
    /**
     * Volatile so that a stopServer call on any thread sees the current listener.
     */
    private volatile ServerSocket server;

    @PluginMethod
    public void startHost(PluginCall call) {
        try {
            // Any earlier listener and all pending replies are released first, so calling
            // startHost twice leaves exactly one server.
            stopServer();
            int port = call.getInt("port", DEFAULT_PORT);
            // The backlog is 8. A requested port of 0 lets the OS choose one, and getLocalPort
            // below reports it.
            ServerSocket next = new ServerSocket(port, 8);
            next.setReuseAddress(true);
            server = next;
            // The loop gets its own reference, so it checks isClosed on the socket it was started
            // with, even after the field is replaced or cleared.
            workers.execute(() -> acceptLoop(next));

            JSObject result = new JSObject();
            result.put("port", next.getLocalPort());
            // Addresses are keyed by interface name, so the user can pick the one to give the
            // peer.
            result.put("addresses", localAddresses());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not start local sync. Keep both tablets on the same Wi-Fi and try again.", error);
        }
    }

    @PluginMethod
    public void stopHost(PluginCall call) {
        // Resolves even when no server was running.
        stopServer();
        call.resolve();
    }

    @PluginMethod
    public void postToPeer(PluginCall call) {
        String host = call.getString("host", "");
        int port = call.getInt("port", DEFAULT_PORT);
        String body = call.getString("body", "");
        workers.execute(() -> {
            try (Socket socket = new Socket(host, port)) {
                // Reads wait at most 20 seconds for the peer's response.
                socket.setSoTimeout(20_000);
                socket.setTcpNoDelay(true);
                BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
                byte[] payload = body.getBytes(StandardCharsets.UTF_8);
                // Content-Length counts UTF-8 bytes, not characters, so "é" counts as 2.
                // Connection: close means each socket carries exactly one exchange.
                String headers = "POST /sync HTTP/1.1\r\n"
                        + "Host: " + host + "\r\n"
                        + "Content-Type: application/json\r\n"
                        + "Content-Length: " + payload.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                out.write(headers.getBytes(StandardCharsets.US_ASCII));
                out.write(payload);
                out.flush();

                String response = readHttpBody(new BufferedInputStream(socket.getInputStream()));
                JSObject result = new JSObject();
                result.put("body", response);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not reach that tablet. Check its Wi-Fi address and that its sync invitation is still open.", error);
            }
        });
    }

    @PluginMethod
    public void replyToPeer(PluginCall call) {
        String requestId = call.getString("requestId", "");
        String body = call.getString("body", "");
        // remove is atomic, so a second reply with the same id, or an unknown or empty id, is
        // rejected as expired.
        PendingReply reply = replies.remove(requestId);
        if (reply == null) {
            call.reject("That sync request has expired. Create a new invitation.");
            return;
        }
        // Wakes the handler thread blocked in await so it can write the response.
        reply.complete(body);
        call.resolve();
    }

    /**
     * Closing the listener makes accept throw, which ends the loop. The isClosed check keeps that
     * normal shutdown out of the log. Any other accept failure is logged and also ends the loop.
     */
    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                // Bounds how long a silent client keeps a handler thread reading headers or body.
                socket.setSoTimeout(20_000);
                workers.execute(() -> handleSocket(socket));
            } catch (Exception error) {
                if (!listening.isClosed()) Log.w("TandemLocalSync", "Local sync accept failed", error);
                return;
            }
        }
    }

    private void handleSocket(Socket socket) {
        try (Socket active = socket) {
            BufferedInputStream input = new BufferedInputStream(active.getInputStream());
            HttpRequest request = readHttpRequest(input);
            // Anything other than POST /sync gets a 400 with "{}". A null request means the
            // headers ended early or were malformed.
            if (request == null || !"POST".equals(request.method) || !"/sync".equals(request.path)
                    || request.body.length() > 8_000_000) {
                writeHttp(active, 400, "{}");
                return;
            }

            // Hand the request to the web layer and wait for its reply via replyToPeer.
            String id = UUID.randomUUID().toString();
            PendingReply pending = new PendingReply();
            replies.put(id, pending);
            JSObject data = new JSObject();
            data.put("requestId", id);
            data.put("body", request.body);
            // The web layer must answer by calling replyToPeer with this requestId.
            notifyListeners("syncRequest", data);

            // await returns null after 25 seconds without a reply, or when stopServer releases it.
            // Null maps to a 408 with an error body. The remove covers the timeout case, where
            // replyToPeer never took the entry.
            String body = pending.await();
            replies.remove(id);
            writeHttp(active, body == null ? 408 : 200, body == null ? "{\"error\":\"request expired\"}" : body);
        } catch (Exception error) {
            Log.w("TandemLocalSync", "Local sync request failed", error);
        }
    }

    /**
     * Reads the head byte by byte up to the blank line, then takes the method and path from the
     * first line and reads exactly Content-Length bytes. Returns null on EOF before the headers
     * end, on a first line with fewer than two parts, or on a length outside 0 to 8,000,000. A
     * missing length means an empty body, and a non-numeric one throws.
     */
    private static HttpRequest readHttpRequest(InputStream stream) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // marker goes 0, 1, 2, 3, 4 on CR LF CR LF. A stray CR resets it to 1 and any other byte
        // to 0, so "\r\n\rX" falls back to 0.
        int marker = 0;
        // The head is capped at 16,384 bytes. Past that, parsing continues on whatever was read.
        while (head.size() < 16_384) {
            int value = stream.read();
            if (value < 0) return null;
            head.write(value);
            // Count progress through the "\r\n\r\n" that ends the headers.
            marker = (marker == 0 || marker == 2) && value == '\r' ? marker + 1
                    : (marker == 1 || marker == 3) && value == '\n' ? marker + 1
                    : value == '\r' ? 1 : 0;
            if (marker == 4) break;
        }

        String headers = head.toString(StandardCharsets.US_ASCII.name());
        String[] lines = headers.split("\r\n");
        String[] first = lines[0].split(" ");
        if (first.length < 2) return null;
        int contentLength = 0;
        for (String line : lines) {
            // Header names match case-insensitively, and the last Content-Length line wins.
            if (line.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        if (contentLength < 0 || contentLength > 8_000_000) return null;
        byte[] body = new byte[contentLength];
        int offset = 0;
        // A single read may return fewer bytes than asked, so the loop continues until the buffer
        // is full.
        while (offset < body.length) {
            int read = stream.read(body, offset, body.length - offset);
            if (read < 0) throw new IllegalStateException("Incomplete request body");
            offset += read;
        }
        return new HttpRequest(first[0], first[1], new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Same scan as readHttpRequest, but for the peer's response. The status line is ignored, and
     * failures throw instead of returning null, so postToPeer rejects the call.
     */
    private static String readHttpBody(BufferedInputStream stream) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int marker = 0;
        while (head.size() < 16_384) {
            int value = stream.read();
            if (value < 0) throw new IllegalStateException("Peer closed without a response");
            head.write(value);
            // Count progress through the "\r\n\r\n" that ends the headers.
            marker = (marker == 0 || marker == 2) && value == '\r' ? marker + 1
                    : (marker == 1 || marker == 3) && value == '\n' ? marker + 1
                    : value == '\r' ? 1 : 0;
            if (marker == 4) break;
        }
        String headers = head.toString(StandardCharsets.US_ASCII.name());
        int contentLength = 0;
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
            }
        }
        if (contentLength < 0 || contentLength > 8_000_000) throw new IllegalStateException("Invalid response size");
        byte[] body = new byte[contentLength];
        int offset = 0;
        while (offset < body.length) {
            int read = stream.read(body, offset, body.length - offset);
            if (read < 0) throw new IllegalStateException("Incomplete response body");
            offset += read;
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    private static void writeHttp(Socket socket, int status, String body) throws Exception {
        byte[] payload = body.getBytes(StandardCharsets.UTF_8);
        // Only the three statuses sent here have their own reason phrase. Any other status would
        // be labelled Bad Request.
        String reason = status == 200 ? "OK" : status == 408 ? "Request Timeout" : "Bad Request";
        BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());
        out.write(("HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + payload.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(payload);
        out.flush();
    }

    /**
     * Lists usable IPv4 addresses on interfaces that are up, skipping loopback and link-local
     * addresses. If one interface has several addresses, the last one overwrites the earlier ones
     * under the same name.
     */
    private static JSObject localAddresses() throws Exception {
        JSObject result = new JSObject();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && !address.isLinkLocalAddress()) {
                    result.put(network.getName(), address.getHostAddress());
                }
            }
        }
        return result;
    }

    private void stopServer() {
        // The field is cleared before closing. Closing makes accept throw, ending acceptLoop, and
        // each released handler then answers 408.
        ServerSocket active = server;
        server = null;
        if (active != null) {
            try {
                active.close();
            } catch (Exception ignored) {}
        }
        for (PendingReply reply : replies.values()) reply.complete(null);
        replies.clear();
    }

    @Override
    protected void handleOnDestroy() {
        stopServer();
        // shutdownNow interrupts the workers, so a handler blocked in await gets
        // InterruptedException and logs it.
        workers.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * One-shot slot shared by a socket handler and replyToPeer. Null means both "no reply yet" and
     * "cancelled".
     */
    private static final class PendingReply {
        private String value;

        synchronized void complete(String value) {
            this.value = value;
            notifyAll();
        }

        synchronized String await() throws InterruptedException {
            // Waits once, for at most 25 seconds, and skips waiting if complete ran first. It
            // returns whatever value holds, which is null if nothing arrived.
            if (value == null) wait(TimeUnit.SECONDS.toMillis(25));
            return value;
        }
    }

    /**
     * Holds the parsed method, path and UTF-8 body of one incoming request.
     */
    private static final class HttpRequest {
        final String method;
        final String path;
        final String body;

        HttpRequest(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }
}
