package com.garrilin.step.model.bean;

/** The IoT server's answer to ec/defaultDecrypt: code 200 is OK, data the decrypted hex. */
public class DecryBean {
    private int code;
    private String data;
    private String message;

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
