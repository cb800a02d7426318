package com.pelrovo.tutu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

/** Shared test plumbing: the backend stand-in, waiting for the app's threads, a fresh user. */
public final class TestSupport {
    private static final Random RANDOM = new Random();
    private static final ProxySelector PROXIES = ProxySelector.getDefault();

    private TestSupport() {
    }

    public static void startBackend() {
        backend.BackendServer.start();
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("condition not reached within 10 s", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    public static String url(int stringId, Object... args) {
        return String.format(RuntimeEnvironment.getApplication().getString(stringId), args);
    }

    public static JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URI(url).toASCIIString()).openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        StringBuilder body = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            body.append(line);
        }
        reader.close();
        return new JSONObject(body.toString());
    }

    /** No answer: every HTTP connection goes through a proxy on a closed port, until restoreNetwork. */
    public static void cutNetwork() {
        proxyTo(new InetSocketAddress("127.0.0.1", 1));
    }

    /** A step of a test that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Runs the step while a backend takes each connection and never answers; the step must not wait for it. */
    public static void assertFreeWithSilentBackend(Step step) throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            proxyTo(silent.getLocalSocketAddress());
            long start = System.currentTimeMillis();
            step.run();
            assertTrue("waited for the backend", System.currentTimeMillis() - start < 5000);
            silent.setSoTimeout(5000);
            silent.accept().close(); // the request was made; closed unanswered, it fails as the network does
        } finally {
            restoreNetwork();
        }
    }

    private static void proxyTo(SocketAddress address) {
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    public static void restoreNetwork() {
        ProxySelector.setDefault(PROXIES);
    }

    /** Registers a new user through the backend's calls and stores what login stores; returns {id, phone}. */
    public static String[] newUser() throws Exception {
        String phone = "139" + (10000000 + RANDOM.nextInt(90000000));
        String code = get(url(R.string.loginGetVCode, phone)).getString("code");
        get(url(R.string.register, phone, phone, "测", "试", "test@example.com", code, "1"));
        get(url(R.string.registerVerifyByVCode, phone, code));
        code = get(url(R.string.loginGetVCode, phone)).getString("code");
        JSONObject user = get(url(R.string.loginByVCode, phone, code));
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit();
        for (String key : new String[]{"id", "firstName", "lastName", "roles", "beans", "email", "phone"}) {
            editor.putString(key, user.getString(key));
        }
        editor.putString("account", phone).putString("password", code)
                .putString("lat", "30.2741").putString("lon", "120.1551").commit();
        return new String[]{user.getString("id"), phone};
    }
}
