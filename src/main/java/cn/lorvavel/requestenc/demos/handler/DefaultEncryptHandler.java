/*
 * Encrypts outgoing content: decryptContent AES-encrypts the content under the given key and
 * returns Base64, while decryptKey recovers a text key from an RSA-encrypted Base64 string with
 * the configured private key, in the same way as the decrypting handler.
 */
package cn.lorvavel.requestenc.demos.handler;

import cn.lorvavel.requestenc.demos.config.RequestEncProperties;
import cn.lorvavel.requestenc.demos.util.AESUtil;
import cn.lorvavel.requestenc.demos.util.RSAUtil;

/**
 * 默认的加密处理器，用AES加密并转为base64
 */
public class DefaultEncryptHandler implements EncryptHandler {


    private RequestEncProperties requestEncProperties;

    public DefaultEncryptHandler(RequestEncProperties requestEncProperties) {
        this.requestEncProperties = requestEncProperties;
    }

    @Override
    public String decryptKey(String key) {
        try {
            return new String(RSAUtil.decryptByPrivateKey(RSAUtil.decryptBASE64(key), this.requestEncProperties.getRsa().getPrivateKey(), 128),
                    "UTF-8");
        } catch (Exception e) {
            // Checked failures are rethrown unchecked, since the interface signature declares no
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String decryptContent(String key, String content) {
        return AESUtil.encryptToBase64(content,key);
    }


}
