package com.garrilin.step.model.bean;

/** The IoT server's answer to a decrypt or verify request: status 200 is OK, response the key or body. */
public class EncryptionBody {
    private int status;
    private String message;
    private String response;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
