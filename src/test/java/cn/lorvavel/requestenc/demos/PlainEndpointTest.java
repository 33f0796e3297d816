/*
 * Each nested class extends EncryptedClient and gets its own application context built from its
 * own properties. Both send a GET and a JSON POST with no key header and expect the reply
 * unencrypted.
 */
package cn.lorvavel.requestenc.demos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.TestPropertySource;

/**
 * Requests that both filters pass through plain: with encryption switched off, and on an excluded URL.
 */
class PlainEndpointTest {

    static void assertPlain(EncryptedClient client) throws Exception {
        // The query value 1 comes back as the string "1".
        assertEquals("{\"msg\":null,\"code\":200,\"data\":{\"a\":\"1\"}}",
                client.call(HttpMethod.GET, "a", "1", null, null, null, null).getBody());
        // The non-ASCII value checks that the body survives the round trip in UTF-8.
        assertEquals("{\"msg\":null,\"code\":200,\"data\":{\"a\":\"中\"}}",
                client.call(HttpMethod.POST, null, null, null, null, MediaType.APPLICATION_JSON, "{\"a\":\"中\"}")
                        .getBody());
    }

    @Nested
    @TestPropertySource(properties = "req-enc.enable=false")
    class SwitchedOff extends EncryptedClient {
        @Test
        void passesRequestsAndRepliesUnchanged() throws Exception {
            assertPlain(this);
        }
    }

    @Nested
    @TestPropertySource(properties = {"req-enc.enable=true", "req-enc.excluded-url=/public/**,/echo"})
    class Excluded extends EncryptedClient {
        @Test
        void matchingUrlNeedsNoKeyAndIsNotEncrypted() throws Exception {
            assertPlain(this);
        }
    }
}
