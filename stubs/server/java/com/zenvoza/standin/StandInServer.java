/*
 * Stands in for the app's server (application.apiUrl: myuser.php, listapi.php, order/..., update.php, html/..., pay/...)
 * and for the video platform's web endpoints acKwaiLogin calls (www.kuaishoupay.com /h5/..., www.gifshow.com /fw/user/...,
 * which reach this server through a redirect setting, so they are matched on path only). Binds 127.0.0.1 only.
 */
package com.zenvoza.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One request: path without the leading "/", form/query fields, uploaded files, the JSON body, and the base URL it came in on. */
    static class Req {
        String method, path, base, body = "", contentType = "";
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> headers = new HashMap<>();

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A reply: a JSON object, or raw bytes with a content type. */
    static class Resp {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;
        String log;
        Map<String, String> headers = new HashMap<>();

        static Resp bytes(int status, String type, byte[] bytes, String log) {
            Resp r = new Resp();
            r.status = status;
            r.type = type;
            r.bytes = bytes;
            r.log = log;
            return r;
        }

        static Resp html(String html) {
            return bytes(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), "html");
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store = new Store();

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port) {
        try {
            return new StandInServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last sms code getSmsCode stored for this phone, or null. */
    public String smsCodeFor(String phone) {
        synchronized (store) {
            Store.Sms s = store.sms.get(phone);
            return s == null ? null : s.code;
        }
    }

    /** The app_str.service_ver the start-up reply carries (default "1.0"). */
    public void setServiceVersion(String version) {
        synchronized (store) {
            store.serviceVersion = version;
        }
    }

    /** Sets an account's VIP experience (the server raises it only with payments, which the stand-in doesn't do). */
    public void setSvipExp(String userid, int svipExp) {
        synchronized (store) {
            Store.Account a = store.byId(Store.toInt(userid, 0));
            if (a != null) a.svipExp = svipExp;
        }
    }

    /** Settles the latest order pay/payapi.php recorded for an account, as a paid channel would; only tests call it. */
    public void settleLatestPay(String userid) {
        synchronized (store) {
            Store.Account a = store.byId(Store.toInt(userid, 0));
            if (a != null && !a.pays.isEmpty()) UserApi.settle(store, a, a.pays.get(a.pays.size() - 1));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8866;
        StandInServer s = start(port);
        System.out.println("standin: listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp resp;
        Req req = null;
        try {
            req = read(ex);
            synchronized (store) {
                resp = route(req);
            }
        } catch (Exception e) {
            resp = Resp.bytes(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), "500 " + e);
        }
        String path = req == null ? ex.getRequestURI().getPath() : req.path;
        String id = req == null ? "" : req.param("id");
        System.out.println("standin: " + path + " id=" + id + " -> " + resp.log);
        for (Map.Entry<String, String> h : resp.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.bytes.length == 0 ? -1 : resp.bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(resp.bytes);
        out.close();
    }

    private Resp route(Req r) {
        Object reply;
        if (r.path.equals("myuser.php")) reply = UserApi.handle(store, r);
        else if (r.path.equals("listapi.php")) reply = ListApi.handle(store, r);
        else if (r.path.equals("order/h_commpay.php") || r.path.equals("order/oquery.php")) reply = OrderApi.handle(store, r);
        else if (r.path.equals("update.php")) reply = UserApi.upload(store, r);
        else return Pages.handle(store, r);
        return json(reply);
    }

    static Resp json(Object reply) {
        Resp r = new Resp();
        r.bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        StringBuilder log = new StringBuilder();
        if (reply instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) reply;
            if (m.containsKey("msg")) log.append("msg=").append(m.get("msg"));
            if (m.get("code") != null && !Integer.valueOf(0).equals(m.get("code"))) log.append(" code=").append(m.get("code"));
            Object c = m.get("content");
            if (c != null) {
                String s = c.toString().replaceAll("<[^>]*>", "").replace('\n', ' ');
                log.append(" ").append(s.length() > 40 ? s.substring(0, 40) + ".." : s);
            }
            if (log.length() == 0) log.append("keys=").append(m.keySet());
        } else {
            log.append("json ").append(r.bytes.length).append("b");
        }
        r.log = log.toString().trim();
        return r;
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1" : host) + "/";
        for (String k : ex.getRequestHeaders().keySet()) r.headers.put(k.toLowerCase(), ex.getRequestHeaders().getFirst(k));
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        if (r.contentType.toLowerCase().startsWith("multipart/")) {
            multipart(r, body);
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
            if (!r.contentType.toLowerCase().contains("json")) form(r, r.body);
        }
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void form(Req r, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                r.params.put(k, v);
            } catch (Exception ignored) {
            }
        }
    }

    private static void multipart(Req r, byte[] body) {
        int b = r.contentType.indexOf("boundary=");
        if (b < 0) return;
        String boundary = r.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2;
            String name = attr(head, "name");
            String filename = attr(head, "filename");
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            if (name != null) {
                if (filename != null) r.files.put(name, data);
                else r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
