/*
 * Static factories that create Resp objects from a message, a numeric code and a payload, filling
 * in null or fixed defaults for whatever the caller omits.
 */
package cn.lorvavel.requestenc.demos.response;

import java.util.HashMap;
import java.util.Map;

/**
 * 构造器模式
 */
public class RespBuilder {

    public static <T> Resp<T> build(){
        return new Resp<>();
    }

    public static <T> Resp<T> build(T data){
        // A data-only build always carries code 200 and a null message.
        return new Resp<>(null, 200, data);
    }

    public static <T> Resp<T> build(String msg, Integer code){
        return new Resp<>(msg, code, null);
    }

    public static <T> Resp<T> build(String msg, Integer code,T data){
        return new Resp<>(msg, code, data);
    }

    public static Resp<Map> map(String msg,Integer code){
        return new Resp<>(msg,code,new HashMap<>(1));
    }

    public static Resp<Map> map(Map data){
        // Unlike map() below, which gives code 0 and a new empty map, this overload gives code 1
        // and the caller's map.
        return new Resp<>(null,1,data);
    }

    public static Resp<Map> map(){
        return new Resp<>(null,0,new HashMap<>(1));
    }
}
