package com.garrilin.step.tool.bind;

import com.google.gson.Gson;
import com.garrilin.smart.app.MyApplication;
import com.garrilin.step.model.bean.EncryptionBody;
import com.garrilin.step.ttoperator.util.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The binary parts-certification frames (02 h1 h2 order body sum 03) and the IoT server calls that
 * decrypt and verify what the board sends. Inside a frame the bytes 02, 03 and 1B travel as 1B and
 * the byte plus 0x20 (ByteProtoUtil.decode234 undoes it); the sum is over the sent bytes after the
 * STX, ((sum & 0xFF) ^ 0x84) as 2 hex digits. The crypto stays on the server.
 */
public class IoTServerGenerate {

    private static final int STX = 0x02;
    private static final int ETX = 0x03;
    private static final int ESC = 0x1B;

    private final String order;
    private final int head1;
    private final int head2;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public IoTServerGenerate(String order, int head1, int head2) {
        this.order = order;
        this.head1 = head1;
        this.head2 = head2;
    }

    public IoTServerGenerate() {
        this("", 0, 0);
    }

    public void addBody(byte b) {
        body.write(b);
    }

    public byte[] build() {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(head1 & 0xFF);
        content.write(head2 & 0xFF);
        byte[] orderBytes = order.getBytes(StandardCharsets.ISO_8859_1);
        content.write(orderBytes, 0, orderBytes.length);
        byte[] bodyBytes = body.toByteArray();
        content.write(bodyBytes, 0, bodyBytes.length);

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        int sum = 0;
        for (byte raw : content.toByteArray()) {
            int b = raw & 0xFF;
            if (b == STX || b == ETX || b == ESC) {
                frame.write(ESC);
                sum += ESC;
                b += 0x20;
            }
            frame.write(b);
            sum += b;
        }
        byte[] check = String.format("%02X", (sum & 0xFF) ^ 0x84).getBytes(StandardCharsets.ISO_8859_1);
        frame.write(check, 0, 2);
        frame.write(ETX);
        return frame.toByteArray();
    }

    /** The board's challenge (QH body) to the server, which answers the PK body and the key. */
    public EncryptionBody defaultDecry(byte[] bytes, int statue, int value) {
        Map<String, Object> params = new HashMap<>();
        params.put("inBin", ByteUtil.bytesToHexString(bytes));
        params.put("statue", statue);
        params.put("value", value);
        return call("ec/defaultDecry", params);
    }

    /** What the board answered (QC body) to the server, which verifies it with the key. */
    public EncryptionBody decryVerify(byte[] bytes, String publicKey, int statue) {
        Map<String, Object> params = new HashMap<>();
        params.put("inBin", ByteUtil.bytesToHexString(bytes));
        params.put("publicKey", publicKey);
        params.put("statue", statue);
        return call("ec/decryVerify", params);
    }

    /** An encrypted EID page decrypted by the server, or null when it refuses. */
    public byte[] decryVerify(byte[] bytes, String publicKey) {
        EncryptionBody body = decryVerify(bytes, publicKey, 0);
        if (body == null || body.getStatus() != 200 || body.getResponse() == null) {
            return null;
        }
        return ByteUtil.hexStringToByte(body.getResponse());
    }

    private EncryptionBody call(String path, Map<String, Object> params) {
        try {
            return new Gson().fromJson(readRSFromServer(path, "POST", params), EncryptionBody.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One synchronous call to the server (a path on MyApplication.baseUrl): GET with the values as
     * query, or POST with them as JSON. The answer's text, or a DecryBean-shaped error when the
     * call fails.
     */
    public String readRSFromServer(String path, String method, Map<String, Object> params) {
        HttpURLConnection connection = null;
        try {
            String url = MyApplication.baseUrl + path;
            if ("GET".equals(method)) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    query.append(query.length() == 0 ? "?" : "&").append(e.getKey()).append('=')
                            .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
                url += query;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            if (!"GET".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new Gson().toJson(params).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                in.close();
            }
            return text.toString("UTF-8");
        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("code", 500);
            error.put("status", 500);
            error.put("message", e.toString());
            return new Gson().toJson(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
