/*
 * Checks that application-defined DecryptHandler and EncryptHandler beans take the place of the
 * defaults. The test configuration registers handlers that pass key and content through unchanged.
 * The one exception is that the reply handler puts the key and a colon before the content, so the
 * reply shows which handler produced it.
 */
package cn.lorvavel.requestenc.demos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lorvavel.requestenc.demos.handler.DecryptHandler;
import cn.lorvavel.requestenc.demos.handler.EncryptHandler;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/**
 * An application's own handlers, which take key and content as plain text, replace the defaults.
 */
@TestPropertySource(properties = "req-enc.enable=true")
class ApplicationHandlerTest extends EncryptedClient {

    @TestConfiguration
    static class PlainHandlers {
        @Bean
        DecryptHandler plainDecryptHandler() {
            return new DecryptHandler() {
                public String decryptKey(String key) {
                    return key;
                }

                public String decryptContent(String key, String content) {
                    return content;
                }
            };
        }

        @Bean
        EncryptHandler plainEncryptHandler() {
            return new EncryptHandler() {
                public String decryptKey(String key) {
                    return key;
                }

                public String decryptContent(String key, String content) {
                    return key + ":" + content;
                }
            };
        }
    }

    @Autowired
    private ApplicationContext context;

    @Test
    void requestAndReplyGoThroughTheApplicationsHandlers() throws Exception {
        // Exactly one bean of each type means the default handlers were not registered alongside
        // the application's own.
        assertEquals(1, context.getBeansOfType(DecryptHandler.class).size());
        assertEquals(1, context.getBeansOfType(EncryptHandler.class).size());
        // The plain {"a":1} under encryptData and the key plain under aesKey, the names used when
        // none are configured, pass through unchanged. The number comes back as the string "1",
        // and the reply is "plain:" followed by the JSON reply.
        ResponseEntity<String> response = call(HttpMethod.GET, "encryptData", "{\"a\":1}", "aesKey", "plain", null, null);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals("plain:{\"msg\":null,\"code\":200,\"data\":{\"a\":\"1\"}}", response.getBody());
    }
}
