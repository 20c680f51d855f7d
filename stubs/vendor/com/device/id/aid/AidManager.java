/*
 * Stand-in for the vendor device-id SDK's aid client (no Maven Central package provides it).
 * Compiled with the main sources so UTDevice builds, and kept out of the library jar.
 * It asks the aid service named by the system property device.id.aid.url (no default) with the
 * app key, auth code and utdid, and returns the aid only from a successful answer. Without the
 * setting, or on any refusal or error, there is no aid.
 */
package com.device.id.aid;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ut.device.AidCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AidManager {

    public static final String URL_PROPERTY = "device.id.aid.url";

    private static AidManager sInstance;

    public static synchronized AidManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AidManager();
        }
        return sInstance;
    }

    public String getAid(String appKey, String authCode, String utdid) {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.isEmpty()) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            String body = "appKey=" + enc(appKey) + "&authCode=" + enc(authCode) + "&utdid=" + enc(utdid);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject answer;
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                answer = JSON.parseObject(buf.toString("UTF-8"));
            }
            if (answer == null || answer.getIntValue("code") != 0) {
                return null;
            }
            return answer.getString("aid");
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public void getAidAsync(final String appKey, final String authCode, final String utdid,
            final AidCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String aid = getAid(appKey, authCode, utdid);
                if (callback != null) {
                    callback.onAid(aid);
                }
            }
        }, "AidManager").start();
    }

    private static String enc(String s) throws Exception {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }
}
