package com.garrilin.step.model.bean;

/** The server's answer: code 0 is success, with its data; otherwise the message. */
public class ResultYd<T> {
    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
