/*
 * Decrypts incoming data in two steps that a caller can chain: decryptKey Base64-decodes an
 * RSA-encrypted key, decrypts it with the configured private key and reads the bytes as UTF-8
 * text, and decryptContent uses such a text key to AES-decrypt Base64 content.
 */
package cn.lorvavel.requestenc.demos.handler;

import cn.lorvavel.requestenc.demos.config.RequestEncProperties;
import cn.lorvavel.requestenc.demos.util.AESUtil;
import cn.lorvavel.requestenc.demos.util.RSAUtil;

/**
 * 默认的解密处理器
 */
public class DefaultDecryptHandler implements DecryptHandler {

    private RequestEncProperties requestEncProperties;

    public DefaultDecryptHandler(RequestEncProperties requestEncProperties) {
        this.requestEncProperties = requestEncProperties;
    }

    @Override
    public String decryptKey(String data) {
        try {
            return new String(RSAUtil.decryptByPrivateKey(
                    RSAUtil.decryptBASE64(data), this.requestEncProperties.getRsa().getPrivateKey(), 128),
                    "UTF-8");
        } catch (Exception e) {
            // Any checked exception from decoding, decryption or the charset is wrapped unchecked,
            // because the interface method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String decryptContent(String key, String content) {
        return AESUtil.decryptFromBase64(content, key);
    }
}
