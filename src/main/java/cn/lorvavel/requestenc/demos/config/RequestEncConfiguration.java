/*
 * Wires request decryption and response encryption into the servlet container, using the req-enc
 * properties. The decrypt filter is registered at order 1 and the encryption filter at order 2,
 * and both cover every URL. So the decrypt filter runs first on the way in, and the encryption
 * filter sits inside it and sees the response the controller produced. Default key handlers are
 * created only when the application supplies none.
 */
package cn.lorvavel.requestenc.demos.config;

import cn.lorvavel.requestenc.demos.core.DecryptStreamFilter;
import cn.lorvavel.requestenc.demos.core.EncryptionStreamFilter;
import cn.lorvavel.requestenc.demos.handler.DecryptHandler;
import cn.lorvavel.requestenc.demos.handler.DefaultDecryptHandler;
import cn.lorvavel.requestenc.demos.handler.DefaultEncryptHandler;
import cn.lorvavel.requestenc.demos.handler.EncryptHandler;

import javax.annotation.Resource;
import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description 接口安全加密传输自动配置类
 */
@Configuration
@EnableConfigurationProperties(RequestEncProperties.class)
public class RequestEncConfiguration {
    /**
     * The single bound properties object is handed to both filters and both default handlers, so
     * all of them read the same settings.
     */
    @Resource
    private RequestEncProperties requestEncProperties;

    /**
     * Lower order numbers run earlier, so order 1 makes this the outer filter. The parameter
     * resolves to the bean named decryptReplaceStreamFilter defined below.
     */
    @Bean
    public FilterRegistrationBean<Filter> AllFilterRegistration(DecryptStreamFilter decryptReplaceStreamFilter) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>();
        registration.setFilter(decryptReplaceStreamFilter);
        registration.addUrlPatterns("/*");
        registration.setName("APISecurityFilter");
        registration.setOrder(1);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<EncryptionStreamFilter> anotherFilter(EncryptHandler encryptHandler) {
        // Because @Configuration classes proxy their bean methods by default, calling
        // encryptionFilter here returns the same singleton bean rather than building a second
        // instance.
        FilterRegistrationBean<EncryptionStreamFilter> registrationBean = new FilterRegistrationBean<>();

        // 确保EncryptionFilter在DecryptFilter之后执行，这里设置不同的Order值
        registrationBean.setFilter(encryptionFilter(encryptHandler));
        registrationBean.addUrlPatterns("/*");
        registrationBean.setOrder(2);
        return registrationBean;
    }

    @Bean(name = "decryptReplaceStreamFilter")
    public DecryptStreamFilter decryptReplaceStreamFilter(DecryptHandler decryptHandler) {
        return new DecryptStreamFilter(requestEncProperties, decryptHandler);
    }

    @Bean(name = "encryptionFilter")
    public EncryptionStreamFilter encryptionFilter(EncryptHandler encryptHandler) {
        return new EncryptionStreamFilter(requestEncProperties, encryptHandler);
    }

    /**
     * Skipped when any DecryptHandler bean already exists, so an application can replace
     * decryption without touching the filters.
     */
    @Bean
    @ConditionalOnMissingBean(DecryptHandler.class)
    public DefaultDecryptHandler decryptHandler() {
        return new DefaultDecryptHandler(requestEncProperties);
    }

    /**
     * Likewise skipped when the application defines its own EncryptHandler.
     */
    @Bean
    @ConditionalOnMissingBean(EncryptHandler.class)
    public DefaultEncryptHandler defaultEncryptHandler() {
        return new DefaultEncryptHandler(requestEncProperties);
    }

}
