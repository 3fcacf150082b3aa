/*
 * Drives the LocalPrinter plugin through the app harness and checks the exact bytes that reach a
 * printer. The start helper resets the captured output, pairs a printer and can grant Bluetooth
 * access before the app starts. The job helper builds the expected byte stream for both
 * transports. Bluetooth output collects in AppHarness.printed; Wi-Fi output is read from a real
 * socket. Rejection tests check which validation message wins when several inputs are bad.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static com.telvilor.app.AppTest.error;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPrinterPluginTest {
    /**
     * Holds symbols the job must turn into plain ASCII; the expected bytes in job show the
     * mapping: ₱ becomes "PHP ", × and · become " x " and " - ", − becomes "-", é becomes e, and €
     * becomes "?".
     */
    private static final String TEXT = "₱5 × 2 − 1 · café €\nok";

    /**
     * Expected stream: a fixed two-byte prefix, the converted text followed by two extra newlines,
     * and then a five-byte drawer sequence only when drawer is true.
     */
    private static byte[] job(boolean drawer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 0x1B, 0x40 });
        out.writeBytes("PHP 5  x  2 - 1  -  cafe ?\nok\n\n".getBytes());
        if (drawer) out.writeBytes(new byte[] { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA });
        return out.toByteArray();
    }

    private static AppHarness start(boolean granted) {
        // Clears captured output before the app starts, so a test sees only bytes from its own
        // calls.
        AppHarness.printed.reset();
        AppHarness.pairPrinter();
        if (granted) AppHarness.grant(Manifest.permission.BLUETOOTH_CONNECT);
        return AppHarness.start(null);
    }

    /**
     * Builds printText options; callers add address, host or port as the transport needs.
     */
    private static JSONObject print(String transport, String text, boolean drawer) throws Exception {
        return new JSONObject().put("transport", transport).put("text", text).put("openDrawer", drawer);
    }

    @Test
    public void printCurrentReceiptOpensSystemPrintScreen() throws Exception {
        AppHarness app = start(false);
        assertTrue(data(app.call("LocalPrinter", "printCurrentReceipt", new JSONObject())).getBoolean("opened"));
    }

    @Test
    public void listsPairedDevicesAndRejectsWhenBluetoothIsOff() throws Exception {
        AppHarness app = start(true);
        assertEquals("[{\"name\":\"Receipt Printer\",\"address\":\"" + AppHarness.PRINTER_ADDRESS + "\"}]",
                data(app.call("LocalPrinter", "listPairedBluetoothDevices", new JSONObject())).getJSONArray("devices").toString());
        // Turning the adapter off after a successful listing shows the same call then fails with
        // the pairing message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("Turn on Bluetooth and pair the printer in Android Settings first.",
                error(app.call("LocalPrinter", "listPairedBluetoothDevices", new JSONObject())));
    }

    @Test
    public void printTextOverBluetoothSendsEscPosJobWithDrawerKickOnlyWhenAsked() throws Exception {
        AppHarness app = start(true);
        for (boolean drawer : new boolean[] { true, false }) {
            // printed accumulates across calls, so it is cleared before each of the two runs;
            // otherwise the false run would also hold the true run's bytes.
            AppHarness.printed.reset();
            JSONObject options = print("bluetooth", TEXT, drawer).put("address", AppHarness.PRINTER_ADDRESS);
            assertTrue(data(app.call("LocalPrinter", "printText", options)).getBoolean("sent"));
            assertArrayEquals(job(drawer), AppHarness.printed.toByteArray());
        }
    }

    @Test
    public void printTextOverWifiSendsTheSameJob() throws Exception {
        AppHarness app = start(false);
        // Port 0 lets the system choose a free port, which is passed to the plugin through
        // getLocalPort; a backlog of 1 is enough for the single print connection.
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("10.254.71.1"))) {
            FutureTask<byte[]> received = new FutureTask<>(() -> {
                // readAllBytes returns only at end of stream, so received.get() completes only
                // after the plugin closes its connection.
                try (Socket socket = printer.accept()) { return socket.getInputStream().readAllBytes(); }
            });
            new Thread(received).start();
            data(app.call("LocalPrinter", "printText", print("wifi", TEXT, true)
                    .put("host", "10.254.71.1").put("port", printer.getLocalPort())));
            assertArrayEquals(job(true), received.get());
        }
    }

    @Test
    public void printTextRejectsBadJobs() throws Exception {
        AppHarness app = start(true);
        // 30,000 characters pass the length check and fail only on the empty transport, while
        // 30,001 fails on length; length is checked first and the limit is exactly 30,000.
        assertEquals("Choose a Bluetooth or Wi-Fi ESC/POS printer first.",
                error(app.call("LocalPrinter", "printText", print("", "x".repeat(30_000), false))));
        assertEquals("This print job is too long. Print a shorter report.",
                error(app.call("LocalPrinter", "printText", print("", "x".repeat(30_001), false))));
        // Covers a public address, loopback, port 0 and port 70,000 above 65,535; all four produce
        // the same message.
        for (Object[] to : new Object[][] { { "8.8.8.8", 9100 }, { "127.0.0.1", 9100 }, { "10.254.71.1", 0 }, { "10.254.71.1", 70000 } }) {
            assertEquals("Enter the printer’s private Wi-Fi IP address and a valid port, usually 9100.", error(app.call(
                    "LocalPrinter", "printText", print("wifi", "x", false).put("host", to[0]).put("port", to[1]))));
        }
        // Bluetooth with no address is rejected even though a printer is paired.
        assertEquals("Choose a paired Bluetooth printer first.",
                error(app.call("LocalPrinter", "printText", print("bluetooth", "x", false))));
    }

    @Test
    public void deniedBluetoothPermissionRejectsPrint() throws Exception {
        AppHarness app = start(false);
        // post rather than call, because the reply waits until the permission dialog is answered.
        String call = app.post("LocalPrinter", "printText", print("bluetooth", "x", false).put("address", AppHarness.PRINTER_ADDRESS));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, app.awaitPermissionDialog().requestedPermissions[0]);
        app.answerPermissionDialog(false);
        assertEquals("Bluetooth permission is needed to use a paired printer.", error(app.reply(call, 0)));
        // A denied permission sends nothing, so the captured stream stays empty.
        assertEquals(0, AppHarness.printed.size());
    }
}
