/*
 * Turns service-interface calls into HTTP POSTs. getProxy wraps an interface in a dynamic proxy
 * whose handler builds the path from the interface's simple name and the method name. call() sends
 * the JSON-encoded arguments with the policy's credentials as headers, reads the whole response,
 * and returns its text. The handler then parses that text into the method's generic return type.
 * Every failure path ends in WzException: a missing base address, an I/O error or timeout, or an
 * empty body.
 */
package com.cyrenex.android.net;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.qx.wz.exception.WzException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client of the POP HTTP API. getProxy gives an implementation of a service interface whose every
 * call is one HTTP POST to {baseUrl}/{protocol}/{Service}/{method}, with the arguments as a JSON
 * array in the body and the policy's appKey and appSecret as headers. The JSON answer becomes the
 * method's return type. A call that gets no answer throws WzException.
 */
public class POPClient {
    /**
     * The connect timeout is 10 s and the read timeout 20 s; expiry of either surfaces as an
     * IOException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    private static final int READ_TIMEOUT_MS = 20 * 1000;
    /**
     * The error code used when there is no HTTP status to report.
     */
    private static final int NO_ANSWER = -1;

    private final Context mContext;
    private final POPClientPolicy mPolicy;

    public POPClient(Context context, POPClientPolicy policy) {
        mContext = context;
        mPolicy = policy;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProxy(Class<T> service) {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // Object methods such as toString, equals and hashCode run on the handler itself
                // and never go over HTTP.
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                // Only the simple name is used, so same-named interfaces from different packages
                // reach the same endpoint.
                String answer = call(service.getSimpleName(), method.getName(), args);
                // The generic return type keeps type arguments, so a List<Foo> result is parsed
                // into Foo elements.
                return JSON.parseObject(answer, method.getGenericReturnType());
            }
        };
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, handler);
    }

    private String call(String service, String method, Object[] args) {
        // The check comes before any connection is made, so an unset property fails at once with
        // code -1.
        if (mPolicy.baseUrl == null || mPolicy.baseUrl.isEmpty()) {
            throw new WzException(NO_ANSWER, "POP base address not set (" + POPClientPolicy.BASE_URL_PROPERTY + ")");
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mPolicy.baseUrl + "/" + mPolicy.protocol + "/" + service + "/" + method);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("appKey", mPolicy.appKey);
            conn.setRequestProperty("appSecret", mPolicy.appSecret);
            // A proxied no-argument method receives null args, which is sent as []; arguments
            // ("a", 2) become ["a",2].
            byte[] body = JSON.toJSONString(args == null ? new Object[0] : args).getBytes(StandardCharsets.UTF_8);
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            // The body is written and its stream closed before the response code is read.
            int status = conn.getResponseCode();
            // For 400 and above the error stream is read. It can be null when the server sent no
            // body, and that case is treated as empty.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String answer = is == null ? "" : readAll(is);
            // An empty body on any status throws with the HTTP status as its code. A non-empty
            // error body is returned and left to the JSON parse.
            if (answer.isEmpty()) {
                throw new WzException(status, "Empty answer from POP server, HTTP " + status);
            }
            return answer;
        } catch (IOException e) {
            throw new WzException(NO_ANSWER, "POP call " + service + "." + method + " failed", e);
        } finally {
            // The connection is released on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Collects all bytes first and decodes them as UTF-8 once, so a multi-byte character split
     * across 4 KB reads still decodes correctly.
     */
    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        is.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
