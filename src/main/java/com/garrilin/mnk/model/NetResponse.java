package com.garrilin.mnk.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error answer of the package server, {"code": ..., "msg": ...}. A package body (an address map)
 * does not bind to it, since unknown keys fail.
 */
public class NetResponse {
    private int code;
    private String message;

    @JsonProperty("code")
    public int getCode() {
        return code;
    }

    @JsonProperty("code")
    public void setCode(int code) {
        this.code = code;
    }

    @JsonProperty("msg")
    public String getMessage() {
        return message;
    }

    @JsonProperty("msg")
    public void setMessage(String message) {
        this.message = message;
    }
}
