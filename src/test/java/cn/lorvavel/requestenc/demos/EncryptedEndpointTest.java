/*
 * Runs the application with encryption on and the key header, query parameter and body field
 * renamed. It checks four outcomes: encrypted GET and POST data reach the controller decrypted; a
 * GET without the encrypted parameter keeps its plain parameters; each successful reply is
 * AES-encrypted with the key that was sent; and misnamed or undecryptable requests get the fixed
 * error reply.
 */
package cn.lorvavel.requestenc.demos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.TestPropertySource;

/**
 * Encryption on, with the three names renamed: X-Key, q and data are the ones read.
 */
@TestPropertySource(properties = {"req-enc.enable=true", "req-enc.excluded-url=/public/**",
        "req-enc.aes-key=X-Key", "req-enc.aks-parameter=q", "req-enc.aks-body=data"})
@ExtendWith(OutputCaptureExtension.class)
class EncryptedEndpointTest extends EncryptedClient {

    // The reply body is Base64 AES ciphertext, and decrypting it with KEY must give the exact
    // JSON.
    private static void assertEncrypted(String expected, ResponseEntity<String> response) throws Exception {
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(expected, aes(Cipher.DECRYPT_MODE, response.getBody()));
    }

    @Test
    void encryptedGetReachesControllerDecryptedAndReplyIsEncrypted(CapturedOutput output) throws Exception {
        String data = aes(Cipher.ENCRYPT_MODE, "{\"name\":\"张三\",\"age\":18}");
        // The age 18 arrives as the string "18" because decrypted GET data becomes request
        // parameters made of strings.
        assertEncrypted("{\"msg\":null,\"code\":200,\"data\":{\"name\":\"张三\",\"age\":\"18\"}}",
                call(HttpMethod.GET, "q", data, "X-Key", encryptedKey(), null, null));
        // the decrypted data is not written to the log
        assertFalse(output.getOut().contains("\"age\":18"));
    }

    @Test
    void encryptedPostBodyReachesControllerDecryptedAndReplyIsEncrypted(CapturedOutput output) throws Exception {
        // The encrypted payload sits as a Base64 string under the field data inside a JSON body.
        String body = "{\"data\":\"" + aes(Cipher.ENCRYPT_MODE, "{\"name\":\"李四\",\"tags\":[1,2]}") + "\"}";
        // Unlike GET, the POST body keeps its JSON types, so the numbers in tags stay numbers.
        String reply = "{\"msg\":null,\"code\":200,\"data\":{\"name\":\"李四\",\"tags\":[1,2]}}";
        assertEncrypted(reply, call(HttpMethod.POST, null, null, "X-Key", encryptedKey(), MediaType.APPLICATION_JSON, body));
        // a charset parameter on the JSON content type is accepted too
        assertEncrypted(reply, call(HttpMethod.POST, null, null, "X-Key", encryptedKey(),
                MediaType.parseMediaType("application/json;charset=UTF-8"), body));
        // None of the decrypted body may appear in the captured console output.
        assertFalse(output.getOut().contains("\"tags\""));
    }

    @Test
    void getWithoutEncryptedParameterKeepsItsParametersAndReplyIsEncrypted() throws Exception {
        assertEncrypted("{\"msg\":null,\"code\":200,\"data\":{\"a\":\"1\"}}",
                call(HttpMethod.GET, "a", "1", "X-Key", encryptedKey(), null, null));
    }

    @Test
    void refusedRequestsGetTheErrorReply() throws Exception {
        String data = aes(Cipher.ENCRYPT_MODE, "{\"a\":1}");
        String body = "{\"data\":\"" + data + "\"}";
        // AES-encrypting the key instead of RSA-encrypting it gives a header value that the
        // private key cannot decrypt.
        String badKey = aes(Cipher.ENCRYPT_MODE, KEY);
        // The other three cases are a text/plain POST, and the undecryptable key on both GET and
        // POST.
        ResponseEntity<?>[] refused = {
                // the key under the default header name is not read once the name is changed
                call(HttpMethod.GET, "q", data, "aesKey", encryptedKey(), null, null),
                call(HttpMethod.POST, null, null, "X-Key", encryptedKey(), MediaType.TEXT_PLAIN, body),
                call(HttpMethod.GET, "q", data, "X-Key", badKey, null, null),
                call(HttpMethod.POST, null, null, "X-Key", badKey, MediaType.APPLICATION_JSON, body)};
        for (ResponseEntity<?> response : refused) {
            // Refusals come back with status 500 and the unencrypted error body.
            assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
            assertEquals(REFUSED, response.getBody());
        }
    }
}
