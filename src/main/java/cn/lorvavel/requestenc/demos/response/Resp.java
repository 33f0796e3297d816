/*
 * Uniform reply body with a message, a status code and a payload; the tests expect it to serialize
 * as msg, code and data, with a null msg and code 200 for successful echo calls.
 */
package cn.lorvavel.requestenc.demos.response;

/**
 * 统一响应体
 */
public class Resp<T> {

    private String msg;

    private Integer code;

    private T data;

    public Resp() {}

    public Resp(String msg, Integer code, T data) {
        this.msg = msg;
        this.code = code;
        this.data = data;
    }

    public String getMsg() {
        return this.msg;
    }

    public Integer getCode() {
        return this.code;
    }

    public T getData() {
        return this.data;
    }

    public void setMsg(final String msg) {
        this.msg = msg;
    }

    public void setCode(final Integer code) {
        this.code = code;
    }

    public void setData(final T data) {
        this.data = data;
    }
}
