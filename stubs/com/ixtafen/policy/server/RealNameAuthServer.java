/*
 * Stand-in for the real-name verification service that com.ixtafen.policy.util.EwAuthUtil calls: a
 * small local HTTP server. POST /token gives an access token for an app id; GET /idcard/verify,
 * with that token, checks the ID number and the name it is sent. Start it, then point the app at
 * it with the system property ewpolicy.authHost set to url().
 *
 * The check is that of a mainland resident ID number: 18 characters of the right shape, a known
 * province, a real birth date that is not in the future, and the check character of the weighted
 * sum; and a name.
 */
package com.ixtafen.policy.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class RealNameAuthServer {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    private static final String PROVINCES =
            "11 12 13 14 15 21 22 23 31 32 33 34 35 36 37 41 42 43 44 45 46 50 51 52 53 54 61 62 63 64 65";

    private final HttpServer server;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private RealNameAuthServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/idcard/verify", this::verify);
    }

    public static RealNameAuthServer start() throws IOException {
        RealNameAuthServer s = new RealNameAuthServer();
        s.server.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            String secret = request.optString("app_secret", "");
            // Any non-empty app_secret gets a token here, with no check of the secret against an
            // app id, unlike the real service, which checks the credentials it is given.
            if (!"POST".equals(exchange.getRequestMethod())
                    || !"client_credentials".equals(request.optString("grant_type")) || secret.isEmpty()) {
                reply(exchange, 400, json("error", "invalid_request"));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, json("data", json("access_token", token)));
        } catch (Exception e) {
            reply(exchange, 400, json("error", "invalid_request"));
        }
    }

    private void verify(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, json("error", "invalid_token"));
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String cardNo = query.getOrDefault("cardNo", "");
        String name = query.getOrDefault("realName", "").trim();
        // The name only has to be non-blank; it is never matched against the holder of the ID
        // number, unlike a real-name check, which compares the two.
        boolean pass = !name.isEmpty() && isValidIdCardNo(cardNo);
        reply(exchange, 200, json("data", json("pass", pass)));
    }

    static boolean isValidIdCardNo(String no) {
        if (!no.matches("[1-9]\\d{16}[0-9Xx]") || !PROVINCES.contains(no.substring(0, 2))) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        try {
            Date birthday = format.parse(no.substring(6, 14));
            if (birthday.after(new Date()) || birthday.before(format.parse("19000101"))) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (no.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(no.charAt(17));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
