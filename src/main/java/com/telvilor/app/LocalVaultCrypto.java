/*
 * Encrypts and decrypts strings with AES-256-GCM under a single Android Keystore key. Each record
 * is bound to a caller-supplied scope string through additional authenticated data. encrypt
 * creates the key on first use and returns the IV and ciphertext as Base64. decrypt never creates
 * a key, so a missing key fails instead of producing a new key that cannot read older records.
 * Decrypting with a different scope fails GCM tag verification.
 */
package com.telvilor.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM encryption of local records with a key held in the Android Keystore. */
public final class LocalVaultCrypto {
    private static final String KEY_ALIAS = "telvilor.local.vault.v1";
    private static final String PROVIDER = "AndroidKeyStore";

    /**
     * Synchronized so two first-time callers cannot both generate the key. Because randomized
     * encryption is required, the cipher must choose its own IV when encrypting.
     */
    public static synchronized SecretKey loadOrCreateKey(final boolean create) throws Exception {
        final KeyStore store = KeyStore.getInstance(PROVIDER);
        store.load(null);
        if (!store.containsAlias(KEY_ALIAS)) {
            if (!create) throw new Exception("The encryption key is missing. Restore an encrypted backup; do not clear app storage.");
            final KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
            generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            ).setKeySize(256)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(KEY_ALIAS, null);
    }

    public static byte[] aad(final String scope) throws Exception {
        // (?s) lets "." cross line breaks, so a control character anywhere is rejected, newlines
        // included. The 2048 limit counts chars, not bytes.
        if (scope == null || scope.isEmpty() || scope.length() > 2048 || scope.matches("(?s).*\\p{Cntrl}.*")) {
            throw new Exception("Invalid storage scope.");
        }
        return ("tandem-local-vault-v1|" + scope).getBytes(StandardCharsets.UTF_8);
    }

    public static String[] encrypt(final String plaintext, final String scope) throws Exception {
        // The cap is 128 MiB of UTF-8 bytes, that is 134,217,728.
        if (plaintext == null || plaintext.getBytes(StandardCharsets.UTF_8).length > 128 * 1024 * 1024) {
            throw new Exception("The record is too large to encrypt.");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey(true));
        cipher.updateAAD(aad(scope));
        // GCM appends its 16-byte authentication tag to the returned ciphertext.
        final byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return new String[] {
            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        };
    }

    public static String decrypt(final String ivBase64, final String ciphertextBase64, final String scope) throws Exception {
        // An empty string passes these patterns but then fails the length checks after decoding.
        if (ivBase64 == null || ciphertextBase64 == null || ciphertextBase64.length() > 1.879048192E8 || !ivBase64.matches("[A-Za-z0-9+/]*={0,2}") ||
            !ciphertextBase64.matches("[A-Za-z0-9+/]*={0,2}")) {
            throw new Exception("Invalid encrypted record.");
        }
        final byte[] iv = Base64.decode(ivBase64, Base64.NO_WRAP);
        final byte[] ciphertext = Base64.decode(ciphertextBase64, Base64.NO_WRAP);
        // 12 bytes is the IV length encrypt produced. The ciphertext bounds run from the 16-byte
        // tag alone (empty plaintext) up to the 128 MiB cap plus that tag.
        if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 128 * 1024 * 1024 + 16) {
            throw new Exception("Invalid encrypted record.");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits. Passing false makes a missing key throw rather than be
        // regenerated.
        cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad(scope));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }
}
