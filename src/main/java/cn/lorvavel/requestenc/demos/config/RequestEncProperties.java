/*
 * Holds the settings bound from the req-enc prefix that both filters and the default handlers
 * read. These are a global switch, comma-separated Ant patterns of excluded paths, and the names
 * of the GET parameter, JSON body field and header used for encrypted data and the key. A nested
 * pair of RSA key strings is also kept.
 */
package cn.lorvavel.requestenc.demos.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "req-enc")
public class RequestEncProperties {

    /**
     * While false, both filters pass requests and responses through unchanged.
     */
    private boolean enable = false;

    private String excludedUrl;

    private String aksParameter = "encryptData"; // 默认值

    private String aksBody = "content"; // 默认值

    /**
     * This is the name of the request header that carries the encrypted AES key, not the key
     * itself.
     */
    private String aesKey = "aesKey"; // 默认值

    /**
     * Stays null unless req-enc.rsa keys are configured, since no default is set.
     */
    private Rsa rsa;

    public RequestEncProperties() {}

    public static class Rsa {
        private String privateKey;
        private String publicKey;

        public String getPrivateKey() {
            return this.privateKey;
        }

        public String getPublicKey() {
            return this.publicKey;
        }

        public void setPrivateKey(final String privateKey) {
            this.privateKey = privateKey;
        }

        public void setPublicKey(final String publicKey) {
            this.publicKey = publicKey;
        }
    }

    public boolean isEnable() {
        return this.enable;
    }

    public String getExcludedUrl() {
        return this.excludedUrl;
    }

    public String getAksParameter() {
        return this.aksParameter;
    }

    public String getAksBody() {
        return this.aksBody;
    }

    public String getAesKey() {
        return this.aesKey;
    }

    public Rsa getRsa() {
        return this.rsa;
    }

    public void setEnable(final boolean enable) {
        this.enable = enable;
    }

    public void setExcludedUrl(final String excludedUrl) {
        this.excludedUrl = excludedUrl;
    }

    public void setAksParameter(final String aksParameter) {
        this.aksParameter = aksParameter;
    }

    public void setAksBody(final String aksBody) {
        this.aksBody = aksBody;
    }

    public void setAesKey(final String aesKey) {
        this.aesKey = aesKey;
    }

    public void setRsa(final Rsa rsa) {
        this.rsa = rsa;
    }
}
