package com.qx.wz.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the cloud POP HTTP API, on 127.0.0.1 only (port chosen by the system).
 * <p>
 * It reads each POPClient call (POST /{protocol}/{Service}/{method}, appKey and appSecret headers,
 * the arguments as a JSON array), records it, and refuses it: the appKey/appSecret check is the
 * SDK's licence, so every call gets HTTP 401 with {"code":401,"message":...}. A body that is not
 * a JSON array gets 400 with code 400. It issues no NTRIP account and no config.
 * <p>
 * {@link #shared()} starts one per class loader and sets the system property wz.pop.url to it.
 */
public class PopServerStub {
    public static final int REFUSED = 401;

    /** One received call. */
    public static class Call {
        public final String service;
        public final String method;
        public final String appKey;
        public final String appSecret;
        public final JSONArray args;

        Call(String service, String method, String appKey, String appSecret, JSONArray args) {
            this.service = service;
            this.method = method;
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.args = args;
        }
    }

    private static PopServerStub sShared;

    private final HttpServer server;
    private final List<Call> calls = new ArrayList<>();

    public PopServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized PopServerStub shared() throws IOException {
        if (sShared == null) {
            sShared = new PopServerStub();
            System.setProperty("wz.pop.url", sShared.baseUrl());
        }
        return sShared;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public synchronized void clear() {
        calls.clear();
    }

    /** Waits at most timeoutMs for a call of this method; returns it or null. */
    public synchronized Call await(String method, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Call c : calls) {
                if (c.method.equals(method)) return c;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        String service = parts.length >= 2 ? parts[parts.length - 2] : "";
        String method = parts.length >= 1 ? parts[parts.length - 1] : "";
        String appKey = ex.getRequestHeaders().getFirst("appKey");
        String appSecret = ex.getRequestHeaders().getFirst("appSecret");
        String body = readAll(ex.getRequestBody());
        int status;
        String answer;
        JSONArray args;
        try {
            args = JSON.parseArray(body);
        } catch (RuntimeException e) {
            args = null;
        }
        if (args == null) {
            status = 400;
            answer = "{\"code\":400,\"message\":\"body of " + service + "." + method + " is not a JSON array\"}";
        } else {
            synchronized (this) {
                calls.add(new Call(service, method, appKey, appSecret, args));
                notifyAll();
            }
            status = REFUSED;
            answer = "{\"code\":" + REFUSED + ",\"message\":\"appKey " + appKey + " is not authorised for "
                    + service + "." + method + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) != -1) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
