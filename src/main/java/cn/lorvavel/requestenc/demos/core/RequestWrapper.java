/*
 * Makes a request whose body can be read any number of times and whose body and parameters can be
 * swapped after decryption. The constructor drains the original input stream into memory. setBody
 * and setParameterMap change what later reads see, and each stream or reader handed out is built
 * fresh from the current body.
 */
package cn.lorvavel.requestenc.demos.core;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * 可重复读取请求体的包装类, 解密后的请求体或参数由过滤器写回
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    private byte[] body;

    /**
     * 为null时返回原始请求参数
     */
    private Map<String, String[]> parameterMap;

    /**
     * The whole body is read here, so the original stream is consumed and all later reads must go
     * through this wrapper.
     */
    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        this.body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * 替换请求参数, 值转为字符串
     */
    public void setParameterMap(Map<String, Object> map) {
        this.parameterMap = new LinkedHashMap<>();
        // Each value becomes a one-element array through String.valueOf, so a decrypted {"age":18}
        // is read as "18" and a null value as "null"; the LinkedHashMap keeps the map's order for
        // getParameterNames.
        map.forEach((name, value) -> this.parameterMap.put(name, new String[] {String.valueOf(value)}));
    }

    @Override
    public ServletInputStream getInputStream() {
        // A new stream over the current body on every call is what allows repeated reads and lets
        // setBody take effect for the next reader.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(this.body);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // This is true once every byte has been consumed; read then returns -1.
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // The body is always decoded as UTF-8, whatever character encoding the request declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    /**
     * With a replaced map, only the first value is returned, and an absent name gives null.
     */
    @Override
    public String getParameter(String name) {
        if (this.parameterMap == null) {
            return super.getParameter(name);
        }
        String[] values = this.parameterMap.get(name);
        return values == null ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return this.parameterMap == null ? super.getParameterValues(name) : this.parameterMap.get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return this.parameterMap == null ? super.getParameterNames() : Collections.enumeration(this.parameterMap.keySet());
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return this.parameterMap == null ? super.getParameterMap() : this.parameterMap;
    }
}
