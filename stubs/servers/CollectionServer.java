/*
 * Stand-in for the tracking agent's outside collection server (FID, CONFIG, V5DATA, V3DATA, REG),
 * served on this machine. It makes and keeps a fid per app and device, answers each app's config
 * with the strategy it holds, checks, decodes and keeps the uploaded data, and answers the
 * registration with the country of this machine's locale.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenratra.sdk.dataacqu.utils.HashUtils;
import com.zenratra.sdk.dataacqu.utils.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class CollectionServer {

    public final HttpServer server;
    /** "appId/did" to the fid made for that device. */
    public final Map<String, String> fids = new ConcurrentHashMap<>();
    /** appId to the strategy that CONFIG answers; apps not set get defaultStrategy(). */
    public final Map<String, JSONObject> strategies = new ConcurrentHashMap<>();
    /** The decoded payloads, {"u":[...],"e":[...]}, each kept once. */
    public final List<JSONObject> v5Payloads = new CopyOnWriteArrayList<>();
    public final List<JSONObject> v3Payloads = new CopyOnWriteArrayList<>();
    public final Set<String> receivedHashes = ConcurrentHashMap.newKeySet();
    public volatile String country = Locale.getDefault().getCountry().isEmpty() ? "ZZ" : Locale.getDefault().getCountry();

    /** Listens on 127.0.0.1 at port, 0 for any free one. */
    public CollectionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL that DataAgent.init takes (or the EAS_SERVER_URL meta-data). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static JSONObject defaultStrategy() throws Exception {
        return new JSONObject().put("enable", 1).put("encodeGap", 25).put("encodeMount", 50)
                .put("disableEvents", "").put("filteringRules", "");
    }

    /** Paths end in "/<kind>/<appId>", or "/reg". */
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "";
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String last = path[path.length - 1];
            String kind = last.equals("reg") ? "reg" : path[path.length - 2];
            String body = HttpClient.readAll(exchange.getRequestBody());
            switch (kind) {
                case "fid":
                    JSONObject request = new JSONObject(body);
                    String did = request.optString("did");
                    if (!HashUtils.hash(did + last + "eas1").equals(request.optString("sign"))) {
                        status = 403;
                        break;
                    }
                    String fid = fids.computeIfAbsent(last + "/" + did, k -> UUID.randomUUID().toString());
                    answer = new JSONObject().put("fid", fid).put("appid", last).toString();
                    break;
                case "config":
                    JSONObject strategy = strategies.get(last);
                    answer = new JSONObject().put("strategy", strategy != null ? strategy : defaultStrategy()).toString();
                    break;
                case "v5data":
                    // time#attempt::delivered hash::hash#data, the time led by "<app>#<type>#".
                    status = keep(body.split("::", 3)[2], v5Payloads);
                    break;
                case "v3data":
                    status = keep(body.substring(body.indexOf('#') + 1), v3Payloads);
                    break;
                case "reg":
                    answer = country;
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** hashAndData is "md5#data", data being Base64 of gzip of the JSON. */
    public int keep(String hashAndData, List<JSONObject> payloads) throws Exception {
        String[] parts = hashAndData.split("#", 2);
        if (!HashUtils.hash(parts[1]).equals(parts[0])) {
            return 400;
        }
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(parts[1])));
        JSONObject payload = new JSONObject(HttpClient.readAll(in));
        if (receivedHashes.add(parts[0])) {
            payloads.add(payload);
        }
        return 200;
    }
}
