/*
 * Holds one OkHttpClient with 60-second connect and read timeouts, created on the first
 * getInstance call and reused by every request. downloadFile streams a URL into a file
 * asynchronously and reports through a DownloadListener2. postJson and postJsonWithAuth send a
 * JSON body and block until the reply arrives, so on Android they must run off the main thread.
 * The two differ in the Authorization header and in how they report a non-success status.
 */
package app.sync;

import com.garrilin.smart.app.MyApplication;
import com.garrilin.smart.utils.LogModel;
import com.garrilin.ytsmartopen.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpModel {
    private static OkHttpModel instance;
    private final OkHttpClient client;

    public static OkHttpModel getInstance() {
        if (instance==null) {
            instance=new OkHttpModel();
        }
        return instance;
    }
    private OkHttpModel() {
        client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60,TimeUnit.SECONDS)
                .build();
    }
    /**
     * Returns at once, and the callbacks run later on the client's worker thread, not the
     * caller's. The directory is created if it is missing, and FileOutputStream replaces any
     * existing contents of the file.
     */
    public void downloadFile(String url, String dir, String fileName, final DownloadListener2 listener) {
        Request request = new Request.Builder().url(url).build();
        getInstance().client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = null;
                BufferedInputStream bis=null;
                File file;

                File fileDir= new File(dir);
                if (!fileDir.exists()){
                    fileDir.mkdirs();
                }
                file=new File(fileDir,fileName);
                try {
                    // A non-success status reports onError and writes nothing to the file.
                    if (!response.isSuccessful()) {
                        response.close();
                        listener.onError(new IOException("Unexpected code " + response));
                        return;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        // no body: nothing is written, the target file is still reported
                        listener.onComplete(file);
                        return;
                    }
                    long total = body.contentLength();
                    is = body.byteStream();
                    fos = new FileOutputStream(file);
                    bis=new BufferedInputStream(is);
                    long sum = 0;
                    while ((len = bis.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Gives the percent of bytes received so far: with total 4096 and sum
                        // 1024, 1024 / 4096 * 100 gives 25. onProgress fires once per chunk of up
                        // to 2048 bytes.
                        int progress = (int) (sum * 1.0f / total * 100);
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    listener.onComplete(file);
                } catch (Exception e) {
                    listener.onError(e);
                } finally {
                    // Close failures are only printed, because the listener has already been given
                    // the outcome.
                    try {
                        if (fos!=null){
                            fos.close();
                        }
                        if (is != null) is.close();
                        if (bis!=null) bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sends a blocking POST with a UTF-8 JSON body. A connection or timeout IOException becomes an
     * Exception whose message is the localized retry text, a newline and the original message. A
     * non-success status throws with the same text and the response line. On success the body is
     * read as a string and closed.
     */
    public String postJson(String url, String bodyJson) throws Exception{
        Response response;
        RequestBody body=RequestBody.create(bodyJson, MediaType.get("application/json;charset=UTF-8"));
        Request request=new Request.Builder().url(url)
                .post(body)
                .build();
        try {
            response=getInstance().client.newCall(request).execute();
        } catch (IOException e){
            LogModel.printLog("YT**OkHttpModel",e);
            throw(new Exception(MyApplication.getAppContext().getString(R.string.network_error_retry)
                    +"\n"+e.getMessage()));
        }
        if (response.isSuccessful()) {
            ResponseBody responseBody;
            responseBody=response.body();
            String str=responseBody.string();
            responseBody.close();
            response.close();
            return str;
        } else {
            throw (new Exception(MyApplication.getAppContext().getString(R.string.network_error_retry)+"\nUnexpected code " + response));
        }
    }

    /**
     * Sends the same request as postJson plus an Authorization header holding authToken as given,
     * with no scheme prefix added. Unlike postJson, a non-success status returns null instead of
     * throwing, so callers must check for null.
     */
    public String postJsonWithAuth(String url, String bodyJson,String authToken) throws Exception{
        Response response;
        RequestBody body=RequestBody.create(bodyJson, MediaType.get("application/json;charset=UTF-8"));
        Request request=new Request.Builder().url(url)
                .addHeader("Authorization",authToken)
                .post(body)
                .build();
        try {
            response=client.newCall(request).execute();
        } catch (IOException e){
            throw(new Exception(MyApplication.getAppContext().getString(R.string.network_error_retry)
                    +"\n"+e.getMessage()));
        }
        if (response.isSuccessful()) {
            ResponseBody responseBody;
            responseBody=response.body();
            String str=responseBody.string();
            responseBody.close();
            response.close();
            return str;
        } else {
            return null;
        }
    }

    /**
     * Callbacks for downloadFile: onProgress gets a percent per chunk, onComplete gets the target
     * file on success, and onError gets the failure status or exception. All of them run on the
     * client's worker thread.
     */
    public interface DownloadListener2 {
        void onComplete(File path);

        void onError(Exception e);

        void onProgress(int progress);
    }
}
