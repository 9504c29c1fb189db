/*
 * Encrypts and decrypts token strings. Each encrypt call draws a fresh random IV and stores it in
 * front of the cipher text, and decrypt reads it back from there.
 */
package app.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric token cipher: AES-256/CBC keyed by the SHA-256 of the key string (an empty key is a
 * key too). The Base64 text holds a random 16-byte IV followed by the cipher text; decrypt
 * inverts encrypt for the same key string.
 */
public class TokenCrypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec keyFor(String key) throws GeneralSecurityException {
        // SHA-256 always yields 32 bytes, which makes the key AES-256 whatever the key string's
        // length; null hashes like an empty string.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static String encrypt(String key, String data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // copyOf returns the IV followed by zeroed space sized for the cipher text, which
            // arraycopy then fills. For example, 20 payload bytes pad to 32, giving 48 bytes and
            // 64 Base64 chars.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Checked crypto errors are rethrown unchecked, so encrypt declares no exception.
            throw new IllegalStateException("token encryption failed", e);
        }
    }

    public static String decrypt(String key, String token) throws Exception {
        byte[] in = Base64.decode(token, Base64.NO_WRAP);
        // At least one byte must follow the IV, or there is no cipher text to decrypt.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("token too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keyFor(key), new IvParameterSpec(in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

}
