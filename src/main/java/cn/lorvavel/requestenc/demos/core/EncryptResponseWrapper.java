/*
 * Holds everything a handler writes to the response in memory instead of sending it, so a later
 * step can take the finished bytes with getContent and write them out either as they are or
 * encrypted. The byte stream and the writer both feed the same buffer.
 */
package cn.lorvavel.requestenc.demos.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存响应内容的包装类, 过滤器取出内容后再原样或加密输出
 */
public class EncryptResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Shared sink for both the output stream and the writer; nothing written here reaches the
     * wrapped response.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private PrintWriter writer;

    public EncryptResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void write(int b) {
                buffer.write(b);
            }
        };
    }

    /**
     * Created once on first use and then reused, encoding with the response's character encoding
     * so the buffered bytes match the charset the client is told.
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        if (this.writer == null) {
            this.writer = new PrintWriter(new OutputStreamWriter(this.buffer, getCharacterEncoding()));
        }
        return this.writer;
    }

    /**
     * The writer is flushed first because characters still held in the PrintWriter and its
     * OutputStreamWriter would otherwise be missing from the returned bytes.
     */
    public byte[] getContent() {
        if (this.writer != null) {
            this.writer.flush();
        }
        return this.buffer.toByteArray();
    }
}
