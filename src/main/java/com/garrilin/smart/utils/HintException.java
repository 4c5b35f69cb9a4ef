/*
 * Exception whose String-only constructor stores its text in mMessage, which getMessage prefers;
 * the other constructors leave it null, so the superclass message applies.
 */
package com.garrilin.smart.utils;

public class HintException extends Exception {

    private String mMessage;
    public HintException(){
        super("file not found");
    }
    public HintException(String message) {
        mMessage = message;
    }

    public HintException(String message, Throwable cause){
        super(message, cause);
    }

    public HintException(Throwable cause){
        super(cause);
    }

    public String getMessage(){
        return mMessage != null ? mMessage : super.getMessage();
    }
}
