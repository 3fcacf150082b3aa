/*
 * Runs its own test through JUnit so the app lives inside Robolectric, then acts as a text
 * console. A daemon thread feeds lines from standard input into a queue, and the test thread polls
 * that queue every 10 ms. Each line goes to the harness, then the main looper is pumped and
 * anything new is printed. Counters record how far each output list has been printed, so every
 * item appears once. When input ends the loop keeps pumping for three more seconds, then finishes
 * the activity.
 */
package com.telvilor.app;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app under Robolectric and stands in for the page and the device's screen: each line
 * of standard input is one message in the page's form for the bridge ("allow" or "deny" answers an
 * open permission dialog, "open URL" opens a link in the app; a link given as the argument starts
 * the app); it prints what the bridge sends to the page, the activities the app
 * starts, the notifications it posts and the bytes the paired Bluetooth printer receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
    /**
     * new String makes a distinct object, and the loop compares with ==, so a typed line reading
     * "end of input" is sent as a message instead of ending the run.
     */
    private static final String END = new String("end of input");

    public static void main(String[] args) {
        // The test runs in Robolectric's class loader: the link goes there as a system property.
        if (args.length > 0) System.setProperty("console.launchLink", args[0]);
        // The JVM exits with 0 only when the run passed; the stack traces of failures go to
        // standard error.
        Result result = new JUnitCore().run(AppConsole.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHarness.pairPrinter();
        String launchLink = System.getProperty("console.launchLink");
        AppHarness app = AppHarness.start(launchLink == null ? null
                : new Intent(Intent.ACTION_VIEW, Uri.parse(launchLink)));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        // readLine blocks, so reading on a separate thread keeps the loop pumping the app while no
        // input arrives.
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {}
            // Added after the last line or after a read error, so the loop always learns that
            // input has ended.
            input.add(END);
        });
        // A daemon thread, so a reader still blocked on standard input cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        System.out.println("started " + app.activity.getBridge().getWebView().getUrl());

        int messages = 0, started = 0, notifications = 0;
        ShadowActivity.PermissionsRequest dialog = null;
        long stopAt = Long.MAX_VALUE;
        while (System.currentTimeMillis() < stopAt) {
            // poll does not wait; a null line just means another round of pumping.
            String line = input.poll();
            if (line == END) {
                // Three seconds of grace let replies to the last messages reach the output.
                stopAt = System.currentTimeMillis() + 3_000;
            } else if (line != null && line.trim().matches("allow|deny")) {
                // An allow or deny line with no open dialog is dropped and never reaches the
                // bridge.
                if (app.permissionDialog() != null) app.answerPermissionDialog(line.trim().equals("allow"));
            } else if (line != null && line.startsWith("open ")) {
                app.openLink(line.substring(5).trim());
            } else if (line != null && !line.trim().isEmpty()) {
                app.postMessage(line);
            }
            app.pump();
            for (; messages < AppHarness.scripts.size(); messages++) System.out.println("page <- " + AppHarness.scripts.get(messages));
            for (; started < app.started.size(); started++) {
                Intent intent = app.started.get(started);
                System.out.println("activity: " + intent.getAction() + " " + intent.getDataString());
            }
            for (; notifications < app.notifications.size(); notifications++) {
                Notification notification = app.notifications.get(notifications);
                System.out.println("notification: [" + notification.getChannelId() + "] "
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // Prints each new dialog once; dialog holds the one last shown.
            if (app.permissionDialog() != null && app.permissionDialog() != dialog) {
                dialog = app.permissionDialog();
                System.out.println("permission dialog: " + Arrays.toString(dialog.requestedPermissions) + " (allow or deny)");
            }
            byte[] bytes;
            // Locked against the printer socket's writes; the reset right after copying means each
            // byte is printed only once.
            synchronized (AppHarness.printed) {
                bytes = AppHarness.printed.toByteArray();
                AppHarness.printed.reset();
            }
            if (bytes.length > 0) System.out.println("printer received: " + escaped(bytes));
            Thread.sleep(10);
        }
        app.activity.finish();
    }

    /** Printable ASCII as it is, every other byte as \xNN. */
    private static String escaped(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            // Example: bytes 0x41 0x0A print as A\x0a. A backslash is escaped too, so every \x in
            // the output is an escape, and & 0xFF turns negative bytes into 80 through ff.
            out.append(value >= 0x20 && value < 0x7F && value != '\\' ? String.valueOf((char) value)
                    : String.format("\\x%02x", value & 0xFF));
        }
        return out.toString();
    }
}
