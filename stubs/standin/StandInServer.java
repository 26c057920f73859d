/*
 * Stand-in, on this machine, for two servers that can't be had here (JDK HttpServer):
 * - the game's app server: /token gives an access token for an authorization code it has not
 *   seen before, /user gives the user of a token it gave;
 * - the pay SDK's server: /pay is the pay page, whose buttons call the page's two JavaScript
 *   interfaces; /verify is the purchase check, which keeps what it got and answers unpaid.
 * Each start() serves both on a free port of 127.0.0.1; point Constants and UserEvents at url().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInServer {
    private final HttpServer server;
    private final Set<String> codesSeen = new HashSet<>();
    private final Map<String, String> userOfToken = new HashMap<>();
    /** The fields of the last purchase check that the pay server got. */
    public volatile Map<String, String> lastVerify;

    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/user", this::user);
        server.createContext("/pay", this::payPage);
        server.createContext("/verify", this::verify);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void token(HttpExchange ex) throws IOException {
        String code = fields(ex.getRequestURI().getRawQuery()).get("code");
        if (code == null || code.isEmpty() || !codesSeen.add(code)) {
            answer(ex, 400, "{\"error\":\"invalid authorization code\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        userOfToken.put(token, String.valueOf(360000 + codesSeen.size()));
        answer(ex, 200, "{\"access_token\":\"" + token + "\"}");
    }

    private synchronized void user(HttpExchange ex) throws IOException {
        String id = userOfToken.get(fields(ex.getRequestURI().getRawQuery()).get("access_token"));
        if (id == null) {
            answer(ex, 401, "{\"error\":\"invalid access token\"}");
        } else {
            answer(ex, 200, "{\"id\":\"" + id + "\"}");
        }
    }

    private void payPage(HttpExchange ex) throws IOException {
        Map<String, String> q = fields(ex.getRequestURI().getRawQuery());
        String model = Base64.getEncoder().encodeToString(("{\"user_id\":\"" + q.get("user_id")
                + "\",\"result\":\"unpaid\"}").getBytes(StandardCharsets.UTF_8));
        answer(ex, 200, "<html><head><title>儲值</title></head><body>"
                + "<button onclick=\"android_interface.depositResult(0,'" + model + "')\">儲值</button>"
                + "<button onclick=\"billing_interface.depositBillingResult('com.quavevex.dota.9s.000040')\">"
                + "Google Play</button></body></html>");
    }

    private void verify(HttpExchange ex) throws IOException {
        lastVerify = fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        answer(ex, 200, "{\"result\":0,\"message\":\"unpaid\"}");
    }

    private static Map<String, String> fields(String form) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
