/*
 * Echoes whatever reaches the controller after decryption, wrapped in a Resp.
 */
package cn.lorvavel.requestenc.demos.web;

import cn.lorvavel.requestenc.demos.response.Resp;
import cn.lorvavel.requestenc.demos.response.RespBuilder;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口: 原样返回收到的(已解密的)参数或请求体
 */
@RestController
public class EchoController {

    @GetMapping("/echo")
    public Resp<Map<String, String>> get(@RequestParam Map<String, String> params) {
        return RespBuilder.build(params);
    }

    @PostMapping("/echo")
    public Resp<Map<String, Object>> post(@RequestBody Map<String, Object> body) {
        return RespBuilder.build(body);
    }
}
