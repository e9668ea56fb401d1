/*
 * Stand-in for the maker's library class com.belsaro.android.lib.util.Security (not served by any
 * registry), written from its callers in this app.
 */
package com.belsaro.android.lib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts with a pass phrase: AES-256 in CBC mode with PKCS#5
 * padding. The key is the SHA-256 digest of the UTF-8 pass phrase; each message gets a random
 * 16-byte IV. The cipher text is the lowercase hex of IV followed by the encrypted UTF-8 text, so
 * encrypting twice gives different texts that both decrypt to the original.
 * <p>
 * This is not the format of the maker's original library: values it encrypted cannot be read.
 */
public final class Security {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Security() {
    }

    /** Encrypts {@code plainText} with the pass phrase {@code key}. */
    public static String encryptMsg(String key, String plainText) throws Exception {
        if (plainText == null) {
            throw new IllegalArgumentException("Nothing to encrypt");
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] message = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, message, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, message, IV_LENGTH, encrypted.length);
        return toHex(message);
    }

    /**
     * Decrypts a text made by {@link #encryptMsg(String, String)} with the same pass phrase.
     *
     * @throws Exception when the text is not such a cipher text or the pass phrase is wrong
     */
    public static String decryptMsg(String key, String cipherText) throws Exception {
        byte[] message = fromHex(cipherText);
        if (message.length < 2 * IV_LENGTH || (message.length - IV_LENGTH) % IV_LENGTH != 0) {
            throw new IllegalArgumentException("Not an encrypted message");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(message, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("No key");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    private static byte[] fromHex(String text) {
        if (text == null || text.length() % 2 != 0) {
            throw new IllegalArgumentException("Not an encrypted message");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not an encrypted message");
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
