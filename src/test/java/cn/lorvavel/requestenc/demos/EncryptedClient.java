/*
 * Base class for the endpoint tests; each subclass starts the application on a random port. This
 * class makes a fresh 1024-bit RSA key pair, hands the private half to the application as a
 * property, and encrypts and decrypts traffic with its own Cipher calls. A test sends the
 * RSA-encrypted AES key in a header and AES-encrypted data in a parameter or a body field, then
 * decrypts the reply with the same AES key.
 */
package cn.lorvavel.requestenc.demos;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A client of the protocol, written from the README rather than from the project's own utilities,
 * against the application started on a random port with a 1024-bit key pair made here.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class EncryptedClient {
    /**
     * Plain-text body the tests expect on every refused request.
     */
    protected static final String REFUSED = "{\"msg\":\"请求错误!\",\"code\":-999}";
    /**
     * Generated once when the class loads, so the property and encryptedKey use the same pair.
     */
    private static final KeyPair KEY_PAIR = keyPair();
    /**
     * Sixteen UTF-8 bytes, which makes this an AES-128 key.
     */
    protected static final String KEY = "0123456789abcdef";

    @Autowired
    protected TestRestTemplate rest;

    @DynamicPropertySource
    static void privateKey(DynamicPropertyRegistry registry) {
        // getEncoded on an RSA private key yields PKCS#8, the form the application decodes from
        // Base64.
        registry.add("req-enc.rsa.private-key",
                () -> Base64.getEncoder().encodeToString(KEY_PAIR.getPrivate().getEncoded()));
    }

    private static KeyPair keyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String encryptedKey() throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY_PAIR.getPublic());
        // With a 1024-bit key the ciphertext is exactly 128 bytes, a single block for the
        // application's block-wise decryption.
        return Base64.getEncoder().encodeToString(cipher.doFinal(KEY.getBytes(StandardCharsets.UTF_8)));
    }

    protected static String aes(int mode, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) {
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    /** Calls /echo; the query value is URL-encoded and a null header name sends no key header. */
    protected ResponseEntity<String> call(HttpMethod method, String parameter, String value, String headerName,
            String headerValue, MediaType type, String body) throws Exception {
        // URL-encoding matters for Base64 input, whose '+', '/' and '=' would otherwise be altered
        // or split in the query.
        String query = parameter == null ? "" : "?" + parameter + "=" + URLEncoder.encode(value, "UTF-8");
        HttpHeaders headers = new HttpHeaders();
        if (headerName != null) {
            headers.set(headerName, headerValue);
        }
        // The type may be null, as it is for the GET calls.
        headers.setContentType(type);
        return rest.exchange(new RequestEntity<>(body, headers, method, URI.create("/echo" + query)), String.class);
    }
}
