/*
 * Servlet filter that, when enabled and the path is not excluded, decrypts incoming data before
 * the rest of the chain sees it. Each request is wrapped in a RequestWrapper. The encrypted AES
 * key comes from a configured header and is first decrypted by the DecryptHandler. That key then
 * decrypts either the configured JSON body field of a POST or the configured query parameter of a
 * GET, and the plaintext replaces the wrapper's body or parameter map. On a rejected or failing
 * request it writes a JSON error with status 500 and does not continue the chain.
 */
package cn.lorvavel.requestenc.demos.core;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.lorvavel.requestenc.demos.config.RequestEncProperties;
import cn.lorvavel.requestenc.demos.handler.DecryptHandler;
import cn.lorvavel.requestenc.demos.response.Resp;
import cn.lorvavel.requestenc.demos.response.RespBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ResponseFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * @Description: 接口安全加密传输过滤器
 */
public class DecryptStreamFilter implements Filter {
    private static final Logger log = LoggerFactory.getLogger(DecryptStreamFilter.class);
    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";
    private final AntPathMatcher antPathMatcher = new AntPathMatcher();

    private RequestEncProperties requestEncProperties;
    private DecryptHandler decryptHandler;

    public DecryptStreamFilter(RequestEncProperties requestEncProperties, DecryptHandler decryptHandler) {
        this.requestEncProperties = requestEncProperties;
        this.decryptHandler = decryptHandler;
    }

    public void doFilter( ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The request is wrapped before any check, so even pass-through requests reach the chain
        // as a RequestWrapper.
        RequestWrapper requestWrapper = new RequestWrapper((HttpServletRequest) servletRequest);

        String requestURI = requestWrapper.getRequestURI();
        // 判断全局配置是否开启接口安全加解密传输
        if(!requestEncProperties.isEnable()) {
            log.info("未开启接口安全加密传输! 无需解密请求参数！");
            filterChain.doFilter(requestWrapper, servletResponse);
            return;
        }


        // 判断接口是否需要解密
        if (!needAks(requestWrapper))
        {
            log.info("请求：{}，非加密请求，无需解密操作！", requestURI);
            filterChain.doFilter(requestWrapper, servletResponse);
            return;
        }


        // Null when the header is absent; requestDecrypt rejects that case.
        String aesKey = requestWrapper.getHeader(requestEncProperties.getAesKey());
        try {
            // -1 means failPrint has already written the error, so the chain must not run. 0
            // continues even when nothing was decrypted.
            // 返回 -1 没有通过解密校验
            if(this.requestDecrypt(requestWrapper, servletResponse, aesKey) == -1){
                return;
            }
        } catch (Exception e) {
            // This catches failures from the POST key and content decryption, body parsing, and
            // GET content decryption or JSON mapping. All of them produce the same error response.
            e.printStackTrace();
            log.error("The requested is exception.");
            failPrint(servletResponse);
            return;
        }

        // Reached on 0, which includes methods other than GET and POST; those pass with nothing
        // decrypted.
        filterChain.doFilter(requestWrapper, servletResponse);

    }

    /**
     * The cast requires the container's Tomcat ResponseFacade, so a response wrapped by an earlier
     * filter would fail it. The body is a Resp with code -999, serialized by hutool.
     */
    private static void failPrint(ServletResponse servletResponse) throws IOException {
        ResponseFacade response = (ResponseFacade) servletResponse;

        Resp<Object> build = RespBuilder.build("请求错误!", -999);
        response.setContentType("application/json;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setCharacterEncoding("utf-8");
        PrintWriter writer = response.getWriter();
        writer.write(JSONUtil.toJsonStr(build));
        writer.flush();
    }

    /**
     * Returns -1 after writing the error itself, and 0 otherwise. The key header is checked before
     * the method, so even a GET without an encrypted parameter is rejected when the header is
     * missing.
     */
    private int requestDecrypt(RequestWrapper requestWrapper, ServletResponse servletResponse, String aesKey) throws IOException {
        String contentType = requestWrapper.getContentType();
        String requestURI = requestWrapper.getRequestURI();

        // 判断请求头是否存在aesKey aes秘钥
        if(!StringUtils.hasText(aesKey)){
            log.error("Invalid request header parameters.");
            failPrint(servletResponse);

            return -1;
        }

        if (requestWrapper.getMethod()
                .equalsIgnoreCase(METHOD_POST)) {
            // 判断请求格式是否为 application/json
            if (contentType == null || !MediaType.APPLICATION_JSON.includes(MediaType.parseMediaType(contentType))){
                log.error("The requested method is not supported.");
                failPrint(servletResponse);
                return -1;
            }

            StringBuffer bodyInfo = new StringBuffer();
            String line;
            BufferedReader reader = requestWrapper.getReader();


            // 读取post请求体
            while ((line = reader.readLine())!=null){
                bodyInfo.append(line);
            }

            JSONObject jsonObject = JSONUtil.parseObj(bodyInfo.toString());
            log.info("Post请求:{}，待解密请求参数：{}", requestURI, jsonObject);
            // With the default name the ciphertext is read from {"content":"..."}. The value is
            // null when the field is missing and is passed to the handler as is.
            String content = jsonObject.getStr(requestEncProperties.getAksBody());

            // 开始解密 aes秘钥并返回原始秘钥
            aesKey = decryptHandler.decryptKey(aesKey);

            String decryptData = decryptHandler.decryptContent(aesKey, content);

            log.info("POST请求:{}，解密完成", requestURI);
            // RequestWrapper.getReader reads the body as UTF-8.
            requestWrapper.setBody(decryptData.getBytes(StandardCharsets.UTF_8));
        } else if (requestWrapper.getMethod()
                .equalsIgnoreCase(METHOD_GET)){
            // 先判断get请求 是否存在加密参数
            String encryptData = requestWrapper.getParameter(requestEncProperties.getAksParameter());
            log.info("Get请求:{}，待解密请求参数：{}", requestWrapper.getRequestURI(), encryptData);
            // A GET without the parameter continues undecrypted, so plain query parameters still
            // reach the controller.
            if (encryptData == null || encryptData.isEmpty()) {
                // 无 aks 参数
                return 0;
            }
            if (aesKey != null && !aesKey.isEmpty()) {
                // 开始解密
                try {


                    // Unlike the POST path, a key failure is caught here. Content decryption and
                    // JSON mapping failures still propagate to doFilter.
                    aesKey = decryptHandler.decryptKey(aesKey);
                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("Decryption failed.");
                    failPrint(servletResponse);
                    return -1;
                }


                String decryptData = decryptHandler.decryptContent(aesKey, encryptData);
                log.info("Get请求:{}，解密完成", requestURI);

                ObjectMapper objectMapper = new ObjectMapper();
                // The plaintext must be a JSON object, such as {"id":1,"name":"a"}. It becomes the
                // wrapper's parameter map, with values keeping their JSON types (an Integer and a
                // String here).
                Map<String,Object> map = objectMapper.readValue(decryptData, Map.class);
                requestWrapper.setParameterMap(map);
            }
        }
        return 0;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        Filter.super.init(filterConfig);
    }

    @Override
    public void destroy() {
        Filter.super.destroy();
    }


    /**
     * 根据配置判断请求是否需要解密
     * @param request 请求
     * @return true: 需要解密;false: 属于排除的接口,直接放行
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
