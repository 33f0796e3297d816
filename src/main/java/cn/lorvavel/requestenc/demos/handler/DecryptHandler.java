package cn.lorvavel.requestenc.demos.handler;

/**
 * 解密的方式
 * <p>
 * 用户可以实现其接口自己的进行加密解密处理
 */
public interface DecryptHandler {

    /*
     * 对秘钥的解密
     * @param key 秘钥key
     * @return
     */
    String decryptKey(String key);

    /*
     * 对内容进行解密
     * @param key 解密key
     * @param content 内容
     * @return
     */
    String decryptContent(String key, String content);
}
