// Stand-in for the Xiaomi login-validation server (it can't be had here): an HTTPS server on this
// machine that checks a sign-in as the game's check posts it (appId, session, uid, signature: an
// HMAC-SHA1 over the other three with the app's secret) and answers errcode 200 with the account's
// adult status (406 an adult, 409 a minor) or the errcode of what failed. Its certificate is made
// for localhost on start and becomes this JVM's trust store, read by the JDK's trust manager, which
// is made the default one, so that the app's HTTPS call trusts it.
package com.xiaomi.gamecenter.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request with HTTP status 200 and a JSON errcode body, non-POST requests included.
 * It checks, in order, the appId, then the HMAC over everything before the last "&signature=",
 * then that the session was opened by MiCommplatform in this same JVM for that uid. The real
 * service checks sessions issued by its own sign-in, not a map in the caller's process.
 */
public final class LoginValidateServer implements AutoCloseable {
    public static final String PATH = "/api/biz/service/loginvalidate";
    public static final int OK = 200;
    public static final int BAD_REQUEST = 1500;
    public static final int BAD_SESSION = 1515;
    public static final int UNKNOWN_APP = 1520;
    public static final int BAD_SIGNATURE = 1525;
    public static final int ADULT = 406;
    public static final int MINOR = 409;

    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final String appId;
    private final String appSecret;

    private LoginValidateServer(String appId, String appSecret) throws Exception {
        this.appId = appId;
        this.appSecret = appSecret;
        File keyStore = File.createTempFile("loginvalidate", ".p12");
        keyStore.delete();
        keyStore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Security.setProperty("ssl.TrustManagerFactory.algorithm", "SunX509");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** Starts a server that knows the app with this id and secret. */
    public static LoginValidateServer start(String appId, String appSecret) throws Exception {
        return new LoginValidateServer(appId, appSecret);
    }

    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "POST".equals(exchange.getRequestMethod()) ? check(body) : "{\"errcode\":" + BAD_REQUEST + "}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String check(String body) {
        int signatureAt = body.lastIndexOf("&signature=");
        if (signatureAt < 0) return "{\"errcode\":" + BAD_REQUEST + "}";
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        if (!appId.equals(form.get("appId"))) return "{\"errcode\":" + UNKNOWN_APP + "}";
        if (!hmacSha1(body.substring(0, signatureAt), appSecret).equals(form.get("signature"))) {
            return "{\"errcode\":" + BAD_SIGNATURE + "}";
        }
        String uid = MiCommplatform.sessionOwner(form.get("session"));
        if (uid == null || !uid.equals(form.get("uid"))) return "{\"errcode\":" + BAD_SESSION + "}";
        return "{\"errcode\":" + OK + ",\"adult\":" + (MiCommplatform.isAdult(uid) ? ADULT : MINOR) + "}";
    }

    private static String hmacSha1(String text, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
