/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback
 * (127.0.0.1:18765) with in-memory state seeded from stubs/backend/seed.json. The URL formats in
 * src/main/res/values/urls.xml point at it. This file is the HTTP plumbing; Api.java holds the
 * calls and their state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 18765;
    public static final String SEED = "stubs/backend/seed.json";
    public static final String BASE = "http://" + HOST + ":" + PORT;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static HttpServer server;
    private static Api api;

    /** Starts the server once; a port already taken means one is running already (another loader). */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            Api loaded = new Api(readSeed());
            HttpServer s = HttpServer.create();
            try {
                s.bind(new InetSocketAddress(HOST, PORT), 0);
            } catch (BindException e) {
                return;
            }
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(loaded, exchange);
                }
            });
            ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.setExecutor(pool);
            s.start();
            api = loaded;
            server = s;
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        if (server == null) {
            System.out.println("Port " + PORT + " is taken: a backend stand-in is already running at " + BASE + "/");
            return;
        }
        System.out.println("Backend stand-in listening on " + BASE + "/ (seed " + new File(SEED).getAbsolutePath() + ")");
        while (true) {
            Thread.sleep(60000L);
        }
    }

    static Api.Seed readSeed() throws IOException {
        Reader in = new InputStreamReader(Files.newInputStream(new File(SEED).toPath()), StandardCharsets.UTF_8);
        try {
            return GSON.fromJson(in, Api.Seed.class);
        } finally {
            in.close();
        }
    }

    private static void serve(Api a, HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/download/")) {
                String name = path.substring("/download/".length());
                File f = new File(new File(SEED).getParentFile(), name);
                if (name.equals(a.versionFile()) && f.isFile()) {
                    byte[] body = Files.readAllBytes(f.toPath());
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    send(ex, 200, body);
                } else {
                    send(ex, 404, json(Api.fail("文件不存在"), 404));
                }
                return;
            }
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String call = path.substring(path.lastIndexOf('/') + 1);
            Api.Answer answer = a.call(call, q);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(ex, answer.status, json(answer.body, answer.status));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, json(Api.fail("服务器错误：" + e), 500));
        } finally {
            ex.close();
        }
    }

    /** JSON with every non-ASCII character escaped, so the answer reads right in any client charset. */
    private static byte[] json(JsonObject body, int status) {
        String s = GSON.toJson(body);
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                b.append(c);
            } else {
                b.append(String.format("\\u%04x", (int) c));
            }
        }
        return b.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Lenient query parsing: split on '&' and the first '=', then decode %XX and '+' as UTF-8;
     * raw characters pass through (raw UTF-8 bytes arrive as one char per byte and are
     * reassembled), a stray '%' stays as it is.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v).trim());
        }
        return map;
    }

    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c == '+') {
                bytes.write(' ');
            } else if (c < 0x100) {
                bytes.write(c);
            } else {
                byte[] u = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(u, 0, u.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
