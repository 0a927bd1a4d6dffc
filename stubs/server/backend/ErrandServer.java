/*
 * Stand-in for the errand app's backend, which cannot be had here: a small HTTP server on this
 * machine that does the real work for every request the app sends. Each request is a form-encoded
 * POST to "/" + the request class's name without "Request" (LoginRequest -> /login); each answer
 * is JSON {"code": int, "msg": string, "data": ...}, code 0 meaning success.
 * Start: see README ("mvn -q test-compile exec:java ..."), or ErrandServer.start(port) in tests.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ErrandServer {

    /** One endpoint: takes the posted fields, returns the answer's "data" (null for none). */
    public interface Route {
        Object handle(Map<String, String> p) throws Fail;
    }

    /** A refused request: answered with this code and message. */
    public static class Fail extends Exception {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final Store store = new Store();
    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer http;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8686;
        start(port);
        System.out.println("errand backend stand-in on http://localhost:" + port);
    }

    /** Starts a server with fresh data on 127.0.0.1; port 0 takes a free one. */
    public static ErrandServer start(int port) throws IOException {
        ErrandServer s = new ErrandServer();
        Accounts.register(s);
        Addresses.register(s);
        Orders.register(s);
        Coupons.register(s);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String path, Route route) {
        routes.put(path, route);
    }

    /** Parses a form body; values are URL-decoded (a caller that did not encode keeps its text). */
    public static Map<String, String> form(String body) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String v = pair.substring(eq + 1);
            try {
                v = URLDecoder.decode(v, "UTF-8");
            } catch (Exception ignored) {
                // a lone % stays as sent
            }
            p.put(pair.substring(0, eq), v);
        }
        return p;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        Route route = routes.get(ex.getRequestURI().getPath());
        try {
            if (route == null) throw new Fail(404, "没有这个接口");
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p;
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                p = Multipart.parse(body, type);
            } else {
                p = form(new String(body, StandardCharsets.UTF_8));
            }
            Object data;
            synchronized (store) {
                data = route.handle(p);
            }
            answer.put("code", 0);
            answer.put("msg", "成功");
            if (data != null) answer.put("data", data);
        } catch (Fail f) {
            answer.put("code", f.code);
            answer.put("msg", f.getMessage());
        } catch (RuntimeException e) {
            answer.put("code", 500);
            answer.put("msg", "参数错误");
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // the app judges an avatar upload by its HTTP status alone: a refused one is answered 400
        boolean refusedUpload = ex.getRequestURI().getPath().equals("/vip/modifyVipImg") && !answer.get("code").equals(0);
        ex.sendResponseHeaders(refusedUpload ? 400 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
