/*
 * Checks the LocalVault plugin: encrypt returns an iv and a Base64 ciphertext bound to a context
 * scope, and decrypt returns the text only for the same iv, ciphertext and scope. Every decryption
 * failure, including a wrong scope, altered bytes or bad Base64, gives the single DAMAGED message.
 * Reserved and blank scopes are refused by both calls before any crypto.
 */
package com.telvilor.app;

import static com.telvilor.app.AppTest.data;
import static com.telvilor.app.AppTest.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalVaultPluginTest {
    private static final String DAMAGED = "Saved records could not be unlocked or were damaged. Do not clear app storage.";

    private static JSONObject encrypt(AppHarness app, String text, String context) throws Exception {
        return app.call("LocalVault", "encrypt", new JSONObject().put("text", text).put("context", context));
    }

    private static JSONObject decrypt(AppHarness app, String iv, String ciphertext, String context) throws Exception {
        return app.call("LocalVault", "decrypt", new JSONObject().put("iv", iv).put("ciphertext", ciphertext).put("context", context));
    }

    @Test
    public void statusReportsTheAndroidVault() throws Exception {
        JSONObject status = data(AppHarness.start(null).call("LocalVault", "status", new JSONObject()));
        assertTrue(status.getBoolean("available"));
        assertEquals("android", status.getString("provider"));
    }

    @Test
    public void decryptReturnsWhatEncryptSealedInTheSameScope() throws Exception {
        AppHarness app = AppHarness.start(null);
        // Non-ASCII text with quotes checks that the round trip keeps every character.
        String text = "orders: [{\"id\": 7, \"note\": \"ünïcode ✓\"}]";
        JSONObject sealed = data(encrypt(app, text, "orders"));
        assertNotEquals(text, sealed.getString("ciphertext"));
        assertEquals(text, data(decrypt(app, sealed.getString("iv"), sealed.getString("ciphertext"), "orders")).getString("text"));
    }

    @Test
    public void decryptRefusesAnotherScopeAndTamperedRecords() throws Exception {
        AppHarness app = AppHarness.start(null);
        JSONObject sealed = data(encrypt(app, "secret", "orders"));
        String iv = sealed.getString("iv");
        byte[] bytes = Base64.decode(sealed.getString("ciphertext"), Base64.NO_WRAP);
        // Flips the lowest bit of the first ciphertext byte; re-encoding with NO_WRAP keeps the
        // format decrypt expects.
        bytes[0] ^= 1;
        String tampered = Base64.encodeToString(bytes, Base64.NO_WRAP);
        assertEquals(DAMAGED, error(decrypt(app, iv, sealed.getString("ciphertext"), "customers")));
        // A leading space makes a different scope: " orders" is accepted as valid but does not
        // match "orders".
        assertEquals(DAMAGED, error(decrypt(app, iv, sealed.getString("ciphertext"), " orders")));
        assertEquals(DAMAGED, error(decrypt(app, iv, tampered, "orders")));
        // Input that is not Base64 gets the same message as a failed check.
        assertEquals(DAMAGED, error(decrypt(app, iv, "not base64!", "orders")));
    }

    @Test
    public void reservedScopesAreRefused() throws Exception {
        AppHarness app = AppHarness.start(null);
        JSONObject sealed = data(encrypt(app, "secret", "orders"));
        // Reserved prefixes are matched regardless of case and leading spaces, and blank scopes
        // are invalid.
        for (String scope : new String[] {"__internal", " __Internal.keys", "vindopulse-ota", "VINDOPULSE-OTA-manifest", "", "   "}) {
            assertEquals(scope, "Invalid storage scope.", error(encrypt(app, "secret", scope)));
            // The scope error comes first even for a valid sealed pair, so decrypt checks the
            // scope before decoding.
            assertEquals(scope, "Invalid storage scope.", error(decrypt(app, sealed.getString("iv"), sealed.getString("ciphertext"), scope)));
        }
        // A missing context counts as an invalid scope.
        assertEquals("Invalid storage scope.", error(app.call("LocalVault", "encrypt", new JSONObject().put("text", "secret"))));
    }
}
