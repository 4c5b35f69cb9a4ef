package com.garrilin.step.model;

import android.os.Handler;
import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit with Gson for the SYS module's server calls; the answers reach the screens on the main
 * thread.
 */
public class BaseModel {

    public Retrofit getRetrofit(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }

    public String getErrorMessage(Throwable e) {
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return "网络连接失败";
        }
        if (e instanceof SocketTimeoutException) {
            return "网络连接超时";
        }
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }
}
