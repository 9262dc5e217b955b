// Stand-in for the MyCloud web API (a cloud provisioning service that cannot be had), on loopback.
package com.torrotix.stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * The token, VM request and request status calls of the cloud API. A password grant for the configured user gives
 * a bearer token; a request of N items gets the next request number, and each item is a VM named
 * vm&lt;request&gt;-&lt;item&gt;, fulfilled at once. Paths are matched as sent, repeated slashes collapsed. Settings:
 * -Dcloud.port (8090, 0 = any free port), -Dcloud.user (cloudUser), -Dcloud.password (cloudPassword).
 */
public class CloudApiServer {
    private static final Pattern STATUS_PATH = Pattern.compile("/WebAPI/v3/requests/requestNumber/(\\d+)/itemNo/(\\d+)");

    /** The requests received, by request number. */
    public final Map<String, JSONObject> requests = new ConcurrentHashMap<String, JSONObject>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final String user;
    private final String password;

    public CloudApiServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CloudApiServer server = new CloudApiServer(Integer.getInteger("cloud.port", 8090),
                System.getProperty("cloud.user", "cloudUser"), System.getProperty("cloud.password", "cloudPassword"));
        System.out.println("[cloud] listening on http://localhost:" + server.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*", "").replaceAll("/+", "/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Matcher status = STATUS_PATH.matcher(path);
            if (path.equalsIgnoreCase("/webapi/token") && exchange.getRequestMethod().equals("POST")) {
                Map<String, String> form = form(body);
                if (!"password".equals(form.get("grant_type")) || !user.equals(form.get("username"))
                        || !password.equals(form.get("password"))) {
                    reply(exchange, 401, new JSONObject().put("error", "invalid_grant"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                reply(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer"));
            }
            else if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply(exchange, 401, new JSONObject().put("error", "invalid_token"));
            }
            else if (path.equals("/WebAPI/v3/requests") && exchange.getRequestMethod().equals("POST")) {
                String number = String.valueOf(1000 + requests.size() + 1);
                requests.put(number, new JSONObject(body));
                System.out.println("[cloud] request " + number + ": " + body);
                reply(exchange, 200, new JSONObject().put("id", number));
            }
            else if (status.matches() && exchange.getRequestMethod().equals("GET") && requests.containsKey(status.group(1))
                    && Integer.parseInt(status.group(2)) >= 1
                    && Integer.parseInt(status.group(2)) <= requests.get(status.group(1)).getJSONArray("items").length()) {
                JSONArray parameters = new JSONArray()
                        .put(new JSONObject().put("keyName", "txtVMNameOnPopup").put("keyValue", "vm" + status.group(1) + "-" + status.group(2)))
                        .put(new JSONObject().put("keyName", "txtPrivateIPAddressOnPopup").put("keyValue", "127.0.0.1"));
                reply(exchange, 200, new JSONObject().put("itemStatus", "Fulfilment Completed").put("businessParameters", parameters));
            }
            else {
                reply(exchange, 404, new JSONObject().put("error", "not found: " + path));
            }
        }
        catch (JSONException e) {
            try {
                reply(exchange, 400, new JSONObject().put("error", e.getMessage()));
            }
            catch (JSONException unexpected) {
                throw new IOException(unexpected);
            }
        }
        finally {
            exchange.close();
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
