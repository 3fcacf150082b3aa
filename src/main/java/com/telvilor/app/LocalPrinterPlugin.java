/*
 * Gives the web layer three print routes: send the current WebView to Android's system print
 * dialog, list bonded Bluetooth devices, and push plain text to an ESC/POS printer over Bluetooth
 * RFCOMM or a raw TCP socket. printText checks its input on the calling thread, then queues the
 * blocking connect-and-write on one worker thread, so jobs run one at a time in the order they
 * were sent. Both transports share writeJob, which turns the text into ASCII and writes the
 * command bytes. From API level S, Bluetooth calls pause for the BLUETOOTH_CONNECT permission and
 * resume through bluetoothPermissionCallback.
 */
package com.telvilor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(
        name = "LocalPrinter",
        permissions = { @Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT) }
)
public class LocalPrinterPlugin extends Plugin {
    // Service record UUID passed to createRfcommSocketToServiceRecord when the printer's Bluetooth
    // socket is opened.
    private static final UUID SERIAL_PORT_PROFILE =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // With a single thread, a second print job waits until the first has connected, written and
    // closed, so bytes from two jobs never interleave.
    private final ExecutorService workers = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void printCurrentReceipt(PluginCall call) {
        String jobName = call.getString("jobName", "TelviLor receipt");
        // WebView must be used from the UI thread. The call resolves as soon as the system dialog
        // opens, not when printing finishes.
        getActivity().runOnUiThread(() -> {
            try {
                WebView webView = getBridge().getWebView();
                PrintManager manager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                if (webView == null || manager == null)
                    throw new IllegalStateException("Android print service is unavailable.");
                // The adapter renders whatever page the WebView shows now. The empty attributes
                // builder sets no page size or margins here.
                manager.print(jobName,
                        webView.createPrintDocumentAdapter(jobName),
                        new PrintAttributes.Builder().build());
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not open Android’s system print screen. "
                        + "Check that a print service is enabled in Settings.", error);
            }
        });
    }

    @PluginMethod
    public void listPairedBluetoothDevices(PluginCall call) {
        // A false result means a permission prompt was started. The callback later re-enters this
        // method with the same call.
        if (!ensureBluetoothPermission(call)) return;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                call.reject("This Android device does not have Bluetooth.");
                return;
            }
            if (!adapter.isEnabled()) {
                call.reject("Turn on Bluetooth and pair the printer in Android Settings first.");
                return;
            }

            // The suppression relies on ensureBluetoothPermission having passed above.
            @SuppressLint("MissingPermission")
            Set<BluetoothDevice> paired = adapter.getBondedDevices();
            JSArray devices = new JSArray();
            for (BluetoothDevice device : paired) {
                JSObject item = new JSObject();
                // Bonded devices can report a null name, so a generic label keeps every entry
                // displayable. The address is the value printText later needs.
                item.put("name", device.getName() == null ? "Bluetooth device" : device.getName());
                item.put("address", device.getAddress());
                devices.put(item);
            }
            JSObject result = new JSObject();
            result.put("devices", devices);
            call.resolve(result);
        } catch (SecurityException error) {
            call.reject("Allow Bluetooth access to list printers paired with this phone.", error);
        } catch (Exception error) {
            call.reject("Could not read paired Bluetooth devices.", error);
        }
    }

    @PluginMethod
    public void printText(PluginCall call) {
        String transport = call.getString("transport", "");
        String text = call.getString("text", "");
        boolean openDrawer = call.getBoolean("openDrawer", false);
        // An absent value defaults to 42. It is reduced to one of two widths below.
        int width = call.getInt("charactersPerLine", 42);
        // The length cap is checked before any permission prompt or connection, so an oversized
        // job never reaches a printer.
        if (text.length() > 30_000) {
            call.reject("This print job is too long. Print a shorter report.");
            return;
        }
        if (!"bluetooth".equals(transport) && !"wifi".equals(transport)) {
            call.reject("Choose a Bluetooth or Wi-Fi ESC/POS printer first.");
            return;
        }
        // Only Bluetooth needs the runtime permission. Wi-Fi goes straight on.
        if ("bluetooth".equals(transport) && !ensureBluetoothPermission(call)) return;

        // Any width of 32 or less becomes 32 and anything larger becomes 42. For example, 20 gives
        // 32 and 40 gives 42.
        int safeWidth = width <= 32 ? 32 : 42;
        if ("bluetooth".equals(transport)) {
            String address = call.getString("address", "");
            if (address.isEmpty()) {
                call.reject("Choose a paired Bluetooth printer first.");
                return;
            }
            // This method returns without settling the call. printBluetooth resolves or rejects it
            // later from the worker thread.
            workers.execute(() -> printBluetooth(call, address, text, safeWidth, openDrawer));
            return;
        }

        String host = call.getString("host", "");
        int port = call.getInt("port", 9100);
        // Only private IPv4 literals pass, so hostnames are refused. The port must fall within 1
        // to 65535 and defaults to 9100.
        if (!isPrivateIpv4(host) || port < 1 || port > 65535) {
            call.reject("Enter the printer’s private Wi-Fi IP address and a valid port, usually 9100.");
            return;
        }
        workers.execute(() -> printWifi(call, host, port, text, safeWidth, openDrawer));
    }

    // Returns true when no prompt is needed: before API level S the check is skipped, otherwise
    // the permission must already be granted. On false the call has been handed to the permission
    // flow, and the caller must stop without settling it.
    private boolean ensureBluetoothPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED) return true;
        requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
        return false;
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        // Rechecks the grant directly instead of trusting the prompt result. On success it
        // dispatches again by the original method name, so any call other than
        // listPairedBluetoothDevices restarts printText with its original arguments.
        if (getContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Bluetooth permission is needed to use a paired printer.");
            return;
        }
        if ("listPairedBluetoothDevices".equals(call.getMethodName()))
            listPairedBluetoothDevices(call);
        else printText(call);
    }

    // Runs on the worker thread. Bluetooth state is checked again because it may have changed
    // since printText validated. The socket is closed in finally, even when connect or write
    // throws.
    private void printBluetooth(PluginCall call, String address, String text, int width,
                                boolean openDrawer) {
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled())
                throw new IllegalStateException("Turn on Bluetooth and pair the printer in Android Settings first.");
            @SuppressLint("MissingPermission")
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
            // connect() blocks until the link is up or fails, which is why this path runs off the
            // UI thread.
            socket.connect();
            writeJob(socket.getOutputStream(), text, width, openDrawer);
            JSObject result = new JSObject();
            result.put("sent", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not print to this Bluetooth device. Confirm it is a paired ESC/POS "
                    + "printer with serial-port (SPP) support.", error);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {}
            }
        }
    }

    private void printWifi(PluginCall call, String host, int port, String text, int width,
                           boolean openDrawer) {
        // Same flow as Bluetooth, but try-with-resources closes the socket. Connecting waits at
        // most 5 seconds. setSoTimeout bounds reads only, not the writes that follow.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5_000);
            socket.setSoTimeout(5_000);
            writeJob(socket.getOutputStream(), text, width, openDrawer);
            JSObject result = new JSObject();
            result.put("sent", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not reach the Wi-Fi printer. Check its IP, port, and that both "
                    + "devices use the same network.", error);
        }
    }

    private static void writeJob(OutputStream output, String text, int width, boolean openDrawer)
            throws Exception {
        // Every job starts with the initialize command, so settings left by an earlier job are
        // reset. Empty text still sends this, plus the drawer pulse if requested.
        output.write(new byte[] { 0x1B, 0x40 }); // ESC/POS initialize

        if (!text.isEmpty()) {
            // Replace symbols basic printer fonts lack, then reduce the text to printable ASCII.
            String safe = text
                    .replace("₱", "PHP ")
                    .replace("×", " x ")
                    .replace("−", "-")
                    .replace("·", " - ");
            // NFKD splits accented letters into a base letter plus combining marks, and the marks
            // are then stripped, so "é" becomes "e". Anything still outside space to tilde, CR, LF
            // or tab becomes "?", so the US-ASCII encoding below meets only mappable characters.
            String ascii = Normalizer.normalize(safe, Normalizer.Form.NFKD)
                    .replaceAll("\\p{M}+", "")
                    .replaceAll("[^\\x20-\\x7E\\r\\n\\t]", "?");
            output.write(ascii.getBytes(Charset.forName("US-ASCII")));
            // Two line feeds follow the text.
            output.write(new byte[] { 0x0A, 0x0A });
        }
        // ESC/POS cash drawer kick
        if (openDrawer) output.write(new byte[] { 0x1B, 0x70, 0x00, 0x19, (byte) 0xFA });
        // Flushing matters because both callers close the socket right after this returns.
        output.flush();
    }

    private static boolean isPrivateIpv4(String value) {
        if (value == null || !value.matches("[0-9.]{7,15}")) return false;
        try {
            InetAddress address = InetAddress.getByName(value);
            if (!(address instanceof Inet4Address)) return false;
            byte[] bytes = address.getAddress();
            // Masking with 0xFF turns Java's signed bytes into 0 to 255. For example, byte -64
            // becomes 192.
            int first = bytes[0] & 0xFF;
            int second = bytes[1] & 0xFF;
            return first == 10 || (first == 192 && second == 168)
                    || (first == 172 && second >= 16 && second <= 31);
        } catch (Exception error) {
            return false;
        }
    }
}
