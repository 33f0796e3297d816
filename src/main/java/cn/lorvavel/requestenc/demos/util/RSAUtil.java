/*
 * Decrypts data with an RSA private key given as Base64 PKCS#8. The ciphertext is split into
 * blocks of maxBlock bytes, each block is decrypted separately, and the plaintexts are joined in
 * order.
 */
package cn.lorvavel.requestenc.demos.util;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA工具: 私钥为PKCS#8的Base64, 用RSA/ECB/PKCS1Padding分块解密
 */
public class RSAUtil {
    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Base64解码
     */
    public static byte[] decryptBASE64(String key) {
        return Base64.getDecoder().decode(key);
    }

    /**
     * 私钥解密
     * @param data 密文
     * @param privateKey Base64编码的PKCS#8私钥
     * @param maxBlock 每块密文的字节数(1024位秘钥为128)
     */
    public static byte[] decryptByPrivateKey(byte[] data, String privateKey, int maxBlock) throws Exception {
        // The key is decoded and parsed on every call; checked failures from parsing or from
        // decryption propagate to the caller.
        PrivateKey key = KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(decryptBASE64(privateKey)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For example, 256 bytes with maxBlock 128 give two doFinal calls at offsets 0 and 128.
        // Empty data gives an empty result, and a shorter final chunk is taken as it is through
        // Math.min.
        for (int offset = 0; offset < data.length; offset += maxBlock) {
            out.write(cipher.doFinal(data, offset, Math.min(maxBlock, data.length - offset)));
        }
        return out.toByteArray();
    }
}
