// A plain stand-in for the Discord bot's gateway server: it pairs servers by setup code and relays typed frames.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class GatewayStandIn {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String[] FEATURES =
            {"chat", "events", "status", "link", "roles", "nick", "console", "punish", "queries", "incidents"};

    private final String guild;
    private final String code;
    private final Map<String, String> issued = new ConcurrentHashMap<>(); // serverId -> token
    private final Set<WebSocket> welcomed = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());
    private final CountDownLatch bound = new CountDownLatch(1);
    private volatile Exception bindError;
    private final WebSocketServer server;

    public GatewayStandIn(int port, String guild) {
        this.guild = guild;
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == 4) sb.append('-');
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        this.code = sb.toString();
        this.server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override public void onStart() { bound.countDown(); }
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int c, String reason, boolean remote) { welcomed.remove(conn); }
            @Override public void onMessage(WebSocket conn, String text) { handle(conn, text); }
            @Override public void onError(WebSocket conn, Exception e) {
                // An error without a connection before start means the listener could not bind.
                if (conn == null && bound.getCount() > 0) {
                    bindError = e;
                    bound.countDown();
                } else {
                    System.out.println("error: " + e);
                }
            }
        };
        server.setReuseAddr(true);
    }

    public GatewayStandIn start() {
        server.start();
        try {
            bound.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting", e);
        }
        if (bindError != null) throw new IllegalStateException("cannot listen: " + bindError, bindError);
        System.out.println("Gateway stand-in on ws://127.0.0.1:" + port() + "/link/ws");
        System.out.println("Setup code: " + code);
        return this;
    }

    public int port() { return server.getPort(); }

    public String code() { return code; }

    public List<JsonObject> received() {
        synchronized (received) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject frame : received) copy.add(frame.deepCopy());
            return copy;
        }
    }

    public void send(String type, JsonObject data) {
        for (WebSocket conn : welcomed) send(conn, type, data);
    }

    public void stop() {
        try {
            server.stop(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(WebSocket conn, String text) {
        JsonObject frame;
        try {
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("bad frame: " + text);
            return;
        }
        String type = str(frame, "type");
        JsonObject data = frame.has("data") && frame.get("data").isJsonObject()
                ? frame.getAsJsonObject("data") : new JsonObject();
        received.add(frame.deepCopy());
        System.out.println("<- " + type + " " + data);
        if (type.equals("claim")) {
            // The code matches case-insensitively, with hyphens ignored.
            String given = str(data, "code").toUpperCase().replace("-", "");
            if (!given.equals(code.replace("-", ""))) {
                reject(conn, "unknown setup code");
                return;
            }
            String serverId = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            issued.put(serverId, token);
            JsonObject claimed = new JsonObject();
            claimed.addProperty("serverId", serverId);
            claimed.addProperty("token", token);
            claimed.addProperty("guild", guild);
            send(conn, "claimed", claimed);
            welcome(conn);
        } else if (type.equals("hello")) {
            // Only a pair this stand-in issued is welcomed.
            if (!str(data, "token").equals(issued.get(str(data, "serverId")))) {
                reject(conn, "unknown server or token");
                return;
            }
            welcome(conn);
        }
    }

    private void welcome(WebSocket conn) {
        JsonObject features = new JsonObject();
        for (String f : FEATURES) features.addProperty(f, true);
        JsonObject data = new JsonObject();
        data.addProperty("guild", guild);
        data.add("features", features);
        send(conn, "welcome", data);
        welcomed.add(conn);
    }

    private void reject(WebSocket conn, String error) {
        JsonObject data = new JsonObject();
        data.addProperty("error", error);
        send(conn, "error", data);
        conn.close(1008, error);
    }

    private static void send(WebSocket conn, String type, JsonObject data) {
        if (!conn.isOpen()) return;
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        frame.add("data", data == null ? new JsonObject() : data);
        conn.send(frame.toString());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String guild = args.length > 1 ? String.join(" ", List.of(args).subList(1, args.length)) : "Test Guild";
        GatewayStandIn gateway = new GatewayStandIn(port, guild).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Each line is `type {json}`; the json is optional and defaults to {}.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+", 2);
            try {
                JsonObject data = parts.length > 1
                        ? JsonParser.parseString(parts[1]).getAsJsonObject() : new JsonObject();
                gateway.send(parts[0], data);
            } catch (RuntimeException e) {
                System.out.println("bad line, expected: type {json}");
            }
        }
        gateway.stop();
    }
}
