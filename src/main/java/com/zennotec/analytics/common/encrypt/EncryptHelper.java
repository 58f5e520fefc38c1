/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, for callers in the same
 * package. Both methods derive the same 16-byte key from the key text, so text encrypted under one
 * key text decrypts only with that same text. The output is the IV followed by the cipher text, in
 * Base64 with no line breaks. Any failure yields null.
 */
package com.zennotec.analytics.common.encrypt;

import android.util.Base64;

import com.zennotec.analytics.common.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with a key derived from the given key text (SHA-256) and a random IV sent ahead of the
 * cipher text, all in Base64.
 */
class EncryptHelper {
    /**
     * Takes the first 16 bytes of the SHA-256 digest of the key text's UTF-8 bytes, which gives an
     * AES-128 key whatever the text's length.
     */
    private static SecretKeySpec key(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    String encryptUseAes(String data, String key) {
        try {
            // A new random IV is made on each call, so the same text and key give different output
            // each time.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // Example: 20 bytes of text pad to 32 bytes of cipher text, so out is 48 bytes, with
            // the IV at 0..15 and the cipher text from 16.
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    String decryptUseAes(String data, String key) {
        try {
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is read back from the first 16 decoded bytes, where encryptUseAes put it; the
            // remaining bytes are the cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }
}
