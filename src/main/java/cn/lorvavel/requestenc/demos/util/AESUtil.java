/*
 * Encrypts and decrypts UTF-8 text with AES and carries the ciphertext as a Base64 string. Both
 * directions share doFinal, which builds a fresh Cipher and key on each call.
 */
package cn.lorvavel.requestenc.demos.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加解密工具: AES/ECB/PKCS5Padding, 秘钥为key的UTF-8字节(16位即AES-128), 密文为标准Base64
 */
public class AESUtil {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * 加密内容并转为base64字符串
     */
    public static String encryptToBase64(String content, String key) {
        // PKCS5 padding rounds up to whole 16-byte blocks: the 7 bytes of {"a":1} become 16 bytes,
        // encoded as 24 Base64 characters.
        byte[] encrypted = doFinal(Cipher.ENCRYPT_MODE, key, content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * 解密base64字符串并返回原文
     */
    public static String decryptFromBase64(String content, String key) {
        // Malformed Base64 fails here with IllegalArgumentException, before the try in doFinal.
        byte[] decrypted = doFinal(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(content));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] doFinal(int mode, String key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The key must be 16, 24 or 32 UTF-8 bytes. Any other length, or a wrong key that
            // fails the padding check on decryption, ends as IllegalStateException.
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed", e);
        }
    }
}
