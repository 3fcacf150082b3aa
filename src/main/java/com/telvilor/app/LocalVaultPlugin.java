package com.telvilor.app;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LocalVault")
public final class LocalVaultPlugin extends Plugin {

    /**
     * Null and blank scopes count as reserved. The value is trimmed and lowercased with Locale.US
     * first, so " __Internal-x" is reserved, though the cipher later binds the untrimmed string.
     */
    private static boolean isReservedScope(final String context) {
        if (context == null) return true;
        final String normalized = context.trim().toLowerCase(java.util.Locale.US);
        return normalized.isEmpty()
            || normalized.startsWith("vindopulse-ota")
            || normalized.startsWith("__internal");
    }

    /**
     * Reports availability without touching the key store.
     */
    private static void doStatus(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("available", true);
        result.put("provider", "android");
        call.resolve(result);
    }

    private static void doEncrypt(final PluginCall call) {
        try {
            if (isReservedScope(call.getString("context", null))) {
                call.reject("Invalid storage scope.");
                return;
            }
            // Index 0 holds the IV and index 1 the ciphertext with its tag.
            final String[] encrypted = LocalVaultCrypto.encrypt(call.getString("text", null), call.getString("context", null));
            final JSObject result = new JSObject();
            result.put("iv", encrypted[0]);
            result.put("ciphertext", encrypted[1]);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject("Saved records could not be encrypted. Records were not changed.");
        }
    }

    private static void doDecrypt(final PluginCall call) {
        try {
            if (isReservedScope(call.getString("context", null))) {
                call.reject("Invalid storage scope.");
                return;
            }
            final JSObject result = new JSObject();
            result.put("text", LocalVaultCrypto.decrypt(
                call.getString("iv", null), call.getString("ciphertext", null), call.getString("context", null)
            ));
            call.resolve(result);
        } catch (Exception exception) {
            // A wrong scope, tampered data and a missing key all end here with the same message.
            call.reject("Saved records could not be unlocked or were damaged. Do not clear app storage.");
        }
    }

    // Checks the page on the main thread, then hands the work back to the plugin handler.
    private void doTrusted(final Runnable accepted, final PluginCall call) {
        try {
            final Uri uri = Uri.parse(getBridge().getWebView().getUrl());
            if ("https".equals(uri.getScheme()) && "localhost".equals(uri.getHost())
                    && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
                // Moves the cipher work off the main thread once the page has passed the check.
                getBridge().execute(accepted);
                return;
            }
        } catch (Exception ignored) {}
        call.reject("The encryption request must come from Quillbay.");
    }

    private void trusted(final PluginCall call, final Runnable accepted) {
        getBridge().executeOnMainThread(() -> doTrusted(accepted, call));
    }

    @PluginMethod
    public void status(final PluginCall call) {
        trusted(call, () -> doStatus(call));
    }

    @PluginMethod
    public void encrypt(final PluginCall call) {
        trusted(call, () -> doEncrypt(call));
    }

    @PluginMethod
    public void decrypt(final PluginCall call) {
        trusted(call, () -> doDecrypt(call));
    }
}
