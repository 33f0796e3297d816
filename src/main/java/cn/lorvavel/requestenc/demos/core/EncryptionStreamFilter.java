/*
 * Servlet filter that buffers the response produced downstream and, when enabled and the path is
 * not excluded, rewrites it through the EncryptHandler using the AES key sent in the request
 * header. It runs the chain first with an EncryptResponseWrapper. It then checks the same switch
 * and exclusion patterns as the decrypt filter to decide between copying the buffered bytes
 * unchanged and replacing them with a JSON-serialized string. Because it is registered inside the
 * decrypt filter, requests that filter rejects never reach it.
 */
package cn.lorvavel.requestenc.demos.core;

import cn.hutool.json.JSONUtil;
import cn.lorvavel.requestenc.demos.config.RequestEncProperties;
import cn.lorvavel.requestenc.demos.handler.EncryptHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * @Description: 接口安全加密传输过滤器
 */
public class EncryptionStreamFilter extends HttpFilter {
    private static final Logger log = LoggerFactory.getLogger(EncryptionStreamFilter.class);
    private RequestEncProperties requestEncProperties;
    private EncryptHandler encryptHandler;
    private final AntPathMatcher antPathMatcher = new AntPathMatcher();


    public EncryptionStreamFilter(RequestEncProperties requestEncProperties, EncryptHandler encryptHandler) {
        this.requestEncProperties = requestEncProperties;
        this.encryptHandler = encryptHandler;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        // Downstream output is collected through the wrapper and read back later with getContent,
        // which is why the chain runs before any decision is made.
        EncryptResponseWrapper responseWrapper = new EncryptResponseWrapper(response);
        // 继续处理请求
        chain.doFilter(request, responseWrapper);

        // Read after the chain has run; the value is null when the header is absent.
        String aesKey = request.getHeader(requestEncProperties.getAesKey());

        if(!requestEncProperties.isEnable()) {
            log.info("未开启接口安全加密传输! 无需加密请求参数！");
            // 不对响应内容进行加密,原样输出
            byte[] originalContent = responseWrapper.getContent();
            // The length is set from the byte count, so the pass-through copy matches exactly what
            // the controller produced.
            response.setContentLength(originalContent.length);
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(originalContent);
            outputStream.flush();
            return;
        }


        // 判断接口是否需要加密
        if (!needAks(request))
        {
            log.info("请求：{}，非加密请求，无需加密操作！", request.getRequestURI());
            // 不对响应内容进行加密,原样输出
            byte[] originalContent = responseWrapper.getContent();
            // Same unchanged copy as the disabled case, here for excluded paths.
            response.setContentLength(originalContent.length);
            ServletOutputStream outputStream = response.getOutputStream();
            outputStream.write(originalContent);
            outputStream.flush();
            return;
        }


        // 解密AES秘钥
        // The disabled and excluded paths return before this point, so the EncryptHandler runs
        // only for encrypted endpoints. A failure here throws instead of writing a JSON error.
        aesKey = encryptHandler.decryptKey(aesKey);

        // The buffered bytes are read as UTF-8 text before encryption.
        byte[] originalContent = responseWrapper.getContent();
        // 加密响应内容
        String encrypt = encryptHandler.decryptContent(aesKey, new String(originalContent, StandardCharsets.UTF_8));
        // 设置加密后的响应内容
        response.setContentLength(encrypt.length());
        // Status is forced to 200 and the type to JSON, whatever the controller set, because the
        // body is now the handler's string serialized with hutool's JSONUtil.
        response.setContentType("application/json;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        response.setCharacterEncoding("utf-8");
        PrintWriter writer = response.getWriter();
        writer.write(JSONUtil.toJsonStr(encrypt));
        writer.flush();
    }


    /**
     * Compresses with GZIP, then Base64-encodes the result. The gzip stream must be closed before
     * toByteArray, because close writes the remaining compressed data and the trailer; reading
     * earlier yields a truncated stream. Base64 makes the output about four thirds the compressed
     * size.
     */
    private byte[] encryptContent(byte[] content) throws IOException {
        // GZIP压缩后再进行Base64编码
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
        gzipOutputStream.write(content);
        gzipOutputStream.close();

        // 获取压缩后的字节流
        byte[] compressedContent = byteArrayOutputStream.toByteArray();

        // 将二进制流进行Base64编码
        Base64.Encoder encoder = Base64.getEncoder();
        compressedContent = encoder.encode(compressedContent);

        return compressedContent;
    }


    /**
     * 根据配置判断响应是否需要加密
     * @param request 请求
     * @return true: 需要加密;false: 属于排除的接口,直接放行
     */
    private boolean needAks(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // 验证是否存在API排除

        if(StringUtils.hasText(requestEncProperties.getExcludedUrl())){
            String[] split = requestEncProperties.getExcludedUrl().split(",");
            Set<String> excludedUrl = new HashSet<>(Arrays.asList(split));
            for(String excluded : excludedUrl){
                if (antPathMatcher.match(excluded, requestURI)) {
                    return false;
                }
            }
        }
        return true;
    }
}
