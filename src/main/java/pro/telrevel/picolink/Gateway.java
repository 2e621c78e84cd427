/*
 * Keeps one WebSocket link to the gateway alive. start() or claim() opens a connection through
 * connect(), and its Listener writes the hello or claim frame on open, then passes each complete
 * text message to receive(). A "welcome" frame marks the link connected, records the guild and the
 * remote feature switches, and runs the welcome handlers. "error" frames and closes go through
 * refuse() and dropped(), which record the reason and schedule a retry whose delay grows from 5 s
 * to at most 60 s. Every callback carries the generation it was made for, so stop(), claim() or a
 * newer attempt turns all older callbacks into no-ops, while outgoing frames are chained on one
 * future and written in call order.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * The WebSocket link to the Discord bot. Every frame is {"type": ..., "data": {...}}; frames other
 * than the handshake go to the handlers registered with on().
 */
public final class Gateway {

    private final PicoLinkPlugin plugin;
    private final HttpClient http = HttpClient.newHttpClient();
    /**
     * Retries run on this single daemon thread, so a pending reconnect never keeps the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PicoLink-gateway");
        t.setDaemon(true);
        return t;
    });
    /**
     * Keyed by frame type; the copy-on-write lists let receive() iterate while on() adds handlers
     * from another thread.
     */
    private final Map<String, List<Consumer<JsonObject>>> handlers = new ConcurrentHashMap<>();
    private final List<Runnable> welcomeHandlers = new CopyOnWriteArrayList<>();
    /**
     * Maps a feature name to the switch the last welcome sent; it is cleared on each welcome, so a
     * feature absent from it reads as on.
     */
    private final Map<String, Boolean> remote = new ConcurrentHashMap<>();
    /**
     * Holds the last ten reasons with a time stamp, oldest first, guarded by its own monitor
     * rather than by this object.
     */
    private final Deque<String> errors = new ArrayDeque<>();

    private volatile WebSocket ws;
    /**
     * running means a link is wanted and retries go on; connected turns true only on a welcome;
     * refused tells dropped() that refuse() already recorded the reason.
     */
    private volatile boolean running, connected, refused;
    private volatile String guild = "", lastError = "";
    /**
     * Set by claim() and then taken and cleared by the first welcome or drop, so the callback runs
     * at most once.
     */
    private volatile Consumer<String> claimDone;
    // Each connection attempt gets a number; callbacks of an older one are ignored.
    private volatile int generation;
    /**
     * Read and changed only under this object's lock, in dropped() and on a welcome.
     */
    private long backoffSeconds = 5;
    private ScheduledFuture<?> reconnect;
    /**
     * The tail of the outgoing chain, which each write() replaces under the lock.
     */
    private CompletableFuture<?> sending = CompletableFuture.completedFuture(null);

    public Gateway(PicoLinkPlugin plugin) { this.plugin = plugin; }

    public void on(String type, Consumer<JsonObject> handler) {
        handlers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void onWelcome(Runnable r) { welcomeHandlers.add(r); }

    public boolean connected() { return connected; }

    public String guildName() { return guild; }

    public String lastError() { return lastError; }

    public List<String> recentErrors() {
        synchronized (errors) { return new ArrayList<>(errors); }
    }

    /** False only when the last welcome switched that feature off on the Discord side. */
    public boolean remote(String feature) { return !Boolean.FALSE.equals(remote.get(feature)); }

    /** Connects with the stored secret, unless it is missing or the link is already running. */
    public synchronized void start() {
        if (running || !plugin.secret().configured()) return;
        running = true;
        JsonObject hello = handshake();
        hello.addProperty("serverId", plugin.secret().serverId());
        hello.addProperty("token", plugin.secret().token());
        connect("hello", hello);
    }

    /** Closes the link; nothing reconnects until start() or claim(). */
    public synchronized void stop() {
        running = false;
        connected = false;
        // Bumping the generation makes every callback of the closing socket return early,
        // including its onClose, so this close schedules no reconnect.
        generation++;
        if (reconnect != null) reconnect.cancel(false);
        WebSocket w = ws;
        ws = null;
        if (w != null) w.sendClose(WebSocket.NORMAL_CLOSURE, "bye").exceptionally(e -> null);
    }

    public synchronized void restart() {
        stop();
        start();
    }

    public void shutdown() {
        stop();
        timer.shutdownNow();
    }

    /** Claims a setup code; done gets null once welcomed, else the reason it failed. */
    public synchronized void claim(String code, Consumer<String> done) {
        // Ending the current link first means its late frames and close can no longer end this
        // claim.
        stop();
        running = true;
        // Set before connect(), so even a failure thrown inside connect() reaches done through
        // dropped().
        claimDone = done;
        JsonObject d = handshake();
        d.addProperty("code", code);
        connect("claim", d);
    }

    /** Sent in order while connected; dropped otherwise. */
    public void send(String type, JsonObject data) {
        WebSocket w = ws;
        // Frames sent before the welcome or while reconnecting are lost, not queued; the handshake
        // itself goes through write() directly.
        if (connected && w != null) write(w, type, data);
    }

    /** Waits at most ms for the queued frames to be written. */
    public void drain(long ms) {
        CompletableFuture<?> last;
        synchronized (this) { last = sending; }
        try {
            // Timeouts, interruptions and failed writes all end the wait silently.
            last.get(ms, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /** The value as text; "" when d or the key is missing, null, an array or an object. */
    public static String str(JsonObject d, String key) {
        if (d == null) return "";
        JsonElement e = d.get(key);
        // A primitive gives its string form, so 1 becomes "1" and false becomes "false"; JSON null
        // is not a primitive and gives "".
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private JsonObject handshake() {
        JsonObject d = new JsonObject();
        d.addProperty("plugin", plugin.getPluginMeta().getVersion());
        d.addProperty("protocol", 1);
        d.add("features", plugin.localFeatures());
        return d;
    }

    private synchronized void write(WebSocket w, String type, JsonObject data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        // A null data becomes {}, so every frame has the same shape.
        frame.add("data", data == null ? new JsonObject() : data);
        String text = frame.toString();
        // One frame at a time: the next is written once the previous has finished or failed.
        sending = sending.handle((r, e) -> null).thenCompose(x -> w.sendText(text, true));
    }

    private synchronized void connect(String type, JsonObject first) {
        // The number is taken under the lock, so callbacks of any earlier attempt see a mismatch.
        int gen = ++generation;
        // Cleared for each attempt, so its own close or failure is recorded unless refuse() sets
        // the flag again.
        refused = false;
        try {
            http.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(10))
                    .buildAsync(URI.create(plugin.settings().gatewayUrl), new Listener(gen, type, first))
                    .whenComplete((w, e) -> {
                        // A failed open, such as a timeout or a refused handshake, counts as a
                        // drop of this attempt and is retried like one.
                        if (e != null) dropped(gen, reason(e));
                    });
        } catch (Exception e) {
            // URI.create throws here on a malformed gateway-url, and that too is handled as a
            // drop.
            dropped(gen, reason(e));
        }
    }

    /** The first message down the cause chain, else the name of the failure under the wrappers. */
    private static String reason(Throwable e) {
        while (e instanceof CompletionException && e.getCause() != null) e = e.getCause();
        // Example: a CompletionException wrapping a ConnectException with the message "Connection
        // refused" gives "Connection refused"; if no throwable in the chain has a message, the
        // result is the unwrapped class name, such as "ConnectException".
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) return t.getMessage();
        }
        return e.getClass().getSimpleName();
    }

    private void error(String reason) {
        // lastError is never cleared, so it still shows the last failure after a later welcome.
        lastError = reason;
        synchronized (errors) {
            errors.addLast(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + reason);
            while (errors.size() > 10) errors.removeFirst();
        }
    }

    private void dropped(int gen, String reason) {
        Consumer<String> done;
        synchronized (this) {
            // onError, onClose and a failed buildAsync can all report the same attempt; the
            // increment below makes only the first of them count.
            if (gen != generation) return;
            generation++;
            connected = false;
            ws = null;
            // An error frame already gave the reason; the close that follows adds nothing.
            if (!refused) error(reason);
            done = claimDone;
            claimDone = null;
            // A failed claim does not retry; a dropped link does, with a doubling delay.
            if (done != null) running = false;
            // Example: after a welcome, the first retry waits 5 s, then 10, 20 and 40 s, and 60 s
            // from then on until a welcome resets it.
            if (running) {
                reconnect = timer.schedule(this::retry, backoffSeconds, TimeUnit.SECONDS);
                backoffSeconds = Math.min(60, backoffSeconds * 2);
            }
        }
        // The log line and the claim callback run outside the lock, so a slow callback cannot
        // block other gateway calls.
        plugin.getLogger().warning("PicoLink: gateway link lost: " + lastError);
        if (done != null) done.accept(lastError);
    }

    private synchronized void retry() {
        // A stop() since scheduling leaves running false, and the retry then does nothing.
        if (!running) return;
        // Cleared so that start() does not return early; start() re-reads the secret, and if the
        // secret is gone the link stays stopped.
        running = false;
        start();
    }

    private void receive(int gen, WebSocket w, String text) {
        // Frames of a superseded connection are dropped unread.
        if (gen != generation) return;
        JsonObject frame;
        try {
            // Text that is not JSON, or whose top level is not an object, throws and is skipped.
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            plugin.getLogger().warning("PicoLink: bad gateway frame ignored.");
            return;
        }
        String type = str(frame, "type");
        // A missing or non-object data reads as {}, so handlers never get null.
        JsonObject d = frame.get("data") != null && frame.get("data").isJsonObject()
                ? frame.getAsJsonObject("data") : new JsonObject();
        switch (type) {
            case "claimed" -> {
                try {
                    // Only the credentials and the guild are stored here; connected is set by a
                    // welcome alone.
                    plugin.secret().save(str(d, "serverId"), str(d, "token"));
                    guild = str(d, "guild");
                } catch (Exception e) {
                    // If the credentials cannot be stored, the link is given up as refused, which
                    // also ends a pending claim with this reason.
                    refuse(gen, w, "cannot save secret.yml: " + reason(e));
                }
            }
            case "welcome" -> {
                // An empty guild in the welcome keeps the name from the claim answer or from an
                // earlier welcome.
                guild = str(d, "guild").isEmpty() ? guild : str(d, "guild");
                remote.clear();
                JsonObject f = d.get("features") != null && d.get("features").isJsonObject()
                        ? d.getAsJsonObject("features") : new JsonObject();
                // Only "false", as text or as JSON false, switches a feature off; any other value,
                // including 0, leaves it on.
                for (String k : f.keySet()) remote.put(k, !"false".equals(str(f, k)));
                Consumer<String> done;
                synchronized (this) {
                    connected = true;
                    backoffSeconds = 5;
                    done = claimDone;
                    claimDone = null;
                }
                plugin.getLogger().info("PicoLink: connected to " + guild + ".");
                // Welcome handlers and the claim callback run on the listener's thread, outside
                // the lock.
                for (Runnable r : welcomeHandlers) r.run();
                if (done != null) done.accept(null);
            }
            case "error" -> refuse(gen, w, str(d, "error"));
            default -> {
                // A type with no handler is ignored; a handler that throws is logged and does not
                // stop the others.
                for (Consumer<JsonObject> h : handlers.getOrDefault(type, List.of())) {
                    try {
                        h.accept(d);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "PicoLink: handler for " + type + " failed", e);
                    }
                }
            }
        }
    }

    /** The gateway refused: the reason is kept and the connection closed. */
    private void refuse(int gen, WebSocket w, String reason) {
        error(reason.isEmpty() ? "refused" : reason);
        refused = true;
        // dropped() runs before the close is sent, so the onClose that follows finds a newer
        // generation and is ignored.
        dropped(gen, lastError);
        w.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null);
    }

    private final class Listener implements WebSocket.Listener {
        private final int gen;
        private final String type;
        private final JsonObject first;
        /**
         * Collects the fragments of one text message until the last one arrives.
         */
        private final StringBuilder partial = new StringBuilder();

        Listener(int gen, String type, JsonObject first) {
            this.gen = gen;
            this.type = type;
            this.first = first;
        }

        @Override
        public void onOpen(WebSocket w) {
            synchronized (Gateway.this) {
                // A socket that opens after stop() or after a newer connect() is closed at once
                // and never becomes ws.
                if (gen != generation) {
                    w.sendClose(WebSocket.NORMAL_CLOSURE, "").exceptionally(e -> null);
                    return;
                }
                ws = w;
            }
            // The first frame goes out through write() because send() refuses until a welcome sets
            // connected.
            write(w, type, first);
            // Asks for the first message; onText asks for each next one, so messages arrive one at
            // a time and in order.
            w.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                receive(gen, w, text);
            }
            w.request(1);
            // Returning null is allowed because the text was already copied into partial.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket w, int code, String why) {
            // Example: code 1000 with the reason "bye" becomes "closed (1000: bye)", and an empty
            // reason gives "closed (1000)".
            dropped(gen, "closed (" + code + (why == null || why.isEmpty() ? "" : ": " + why) + ")");
            return null;
        }

        @Override
        public void onError(WebSocket w, Throwable e) {
            dropped(gen, reason(e));
        }
    }
}
