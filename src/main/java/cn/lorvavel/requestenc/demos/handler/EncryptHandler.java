package cn.lorvavel.requestenc.demos.handler;

/**
 * 加密
 * <p>
 * 用户可以实现其接口进行加密处理
 */
public interface EncryptHandler {

    /**
     * 解密key
     *
     * @param key
     * @return
     */
    String decryptKey(String key);

    /**
     * 加密内容并转为base64字符串
     *
     * @param key
     * @param content
     * @return
     */
    String decryptContent(String key, String content);

}
