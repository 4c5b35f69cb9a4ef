/*
 * Fetches a parameter package as a JSON map of hex addresses to hex values and hands the parsed
 * entries, sorted by address, to a listener. loadParameterPackage does the work on a new thread.
 * In mock mode it reads a bundled asset; otherwise downloadPackage posts the user's device ID,
 * package code and user to the server synchronously. Outcomes reach the listener on that worker
 * thread, as onLoaded or as onFailure with a network, no-package or parse error.
 */
package com.garrilin.mnk.tools;

import android.content.Context;

import app.elevator.export.ParameterReadListener;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.model.NetResponse;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.PackageRequest;
import com.garrilin.mnk.model.database.User;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.smart.utils.StringUtils;
import com.garrilin.ytsmartopen.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * 参数包读取服务
 */

public abstract class ParameterPackageLoader {
    // 下载参数包
    private static byte[] downloadPackage(User user, String packageCode, ParameterReadListener listener) {
        // Returns the raw body on success, or null after it has already reported the failure to
        // the listener.
        byte[] responseData;
        ObjectMapper mapper = new ObjectMapper();
        PackageRequest params = new PackageRequest(user.getDeviceID(),
                packageCode, user.getUser());
        try {
            LogUtils.d("start download package", mapper.writeValueAsString(params));
            // The request body is the same JSON that is logged above.
            byte[] requestData = mapper.writeValueAsBytes(params);
            // 创建客户端请求
            OkHttpClient client = new OkHttpClient();
            // 创建请求体
            MediaType mediaType = MediaType.get("application/json");
            RequestBody requestBody = RequestBody.create(requestData, mediaType);
            // 创建请求
            Request request = new Request.Builder().url(com.garrilin.smart.app.MyApplication.baseUrl + "phone/param/downloadPackage.do")
                    .header("Content-Type", "application/json")
                    .post(requestBody)
                    .build();
            // 同步方式运行
            ResponseBody responseBody = client.newCall(request).execute().body();
            // 检查应答
            if(responseBody == null) {
                throw new IOException("response body is null");
            }
            responseData = responseBody.bytes();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onFailure(PackageErrors.Network, DialogManager.getString(R.string.network_failed));
            return null;
        }

        // 需要区分返回的数据到底是异常消息NetResponse， 还是原始的数据返回
        try {
            // A body that maps onto NetResponse is treated as a server error message and reported
            // as NoPackage. Any body that does not map falls through and is returned as package
            // data.
            NetResponse result = mapper.readValue(responseData, NetResponse.class);
            listener.onFailure(PackageErrors.NoPackage, result.getMessage());
            LogModel.i("YT**ParameterPackageLoader", "NetResponse," + result.getMessage());
            return null;
        }catch (Exception e) {
            LogUtils.d("not code/msg format data");
        }

        // 返回返回的数据
        LogUtils.d(String.format("got data from url: %s", com.garrilin.smart.app.MyApplication.baseUrl + "phone/param/downloadPackage.do"));
        return responseData;
    }

    public static void loadParameterPackage(final Context context, final User user,
                                            final String packageCode,
                                            final ParameterReadListener listener) {
        // 新建线程读取参数包
        new Thread(new Runnable() {
            @Override
            public void run() {
                ObjectMapper om = new ObjectMapper();
                List<PackageElement> dataList = new ArrayList<>();
                TypeReference<Map<String,String>> type = new TypeReference<Map<String,String>>() {};
                try {
                    // 读文件或网络请求
                    Map<String,String> map;
                    // AppContext must already be initialised here. If it is not, the resulting
                    // exception is caught below and reported as a parse failure.
                    if(AppContext.getInstance().isMockMode()) {
                        InputStream json_string = context.getAssets().open("parameter_package.param");
                        map = om.readerFor(type).readValue(json_string);
                    } else {
                        byte[] data = downloadPackage(user, packageCode, listener);
                        // On this path downloadPackage has already notified the listener.
                        if(data == null) return;
                        LogModel.i("YT**ParameterPackageLoader", "dn,"+StringUtils.ByteArrayToString(data));
                        map = om.readerFor(type).readValue(data);
                    }

                    // 加载表格
                    for (String key : map.keySet()) {
                        // Keys and values are hex text, so "0A00" mapped to "0010" becomes address
                        // 2560 with value 16.
                        int k = ConvertUtils.hexString2Int(key);
                        int v = ConvertUtils.hexString2Int(map.get(key));
                        dataList.add(new PackageElement(k, v));
                    }
                    Collections.sort(dataList, new Comparator<PackageElement>() {
                        @Override
                        public int compare(PackageElement left, PackageElement right) {
                            // Sorts ascending by address, so the listener gets entries in address
                            // order whatever order the JSON map had.
                            return left.address - right.address;
                        }
                    });
                    listener.onLoaded(dataList);
                } catch (Exception e) {
                    // Any failure while reading or converting, including bad hex, is reported as
                    // Parse. Its message is empty if no activity is current.
                    LogUtils.e(e);
                    LogModel.printLog("YT**ParameterPackageLoader", e);
                    listener.onFailure(PackageErrors.Parse, DialogManager.getString(R.string.parse_param_package));
                }
            }
        }).start();
    }
}
