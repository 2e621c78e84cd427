/*
 * Shared test scaffolding. boot() writes a config.yml that points at a fresh GatewayStandIn, then
 * starts a ServerConsole on a temporary directory, and the static fields hold both for the running
 * test class. Tests drive them with run() and send() and wait for results with frame() and line().
 * Those two look only past the counts that mark() recorded, so earlier traffic cannot satisfy a
 * later check. shutdown() clears everything before the next boot.
 */
package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Bukkit;

import standin.GatewayStandIn;
import standin.ServerConsole;

/** Starts the stand-in gateway and server with the plugin, and waits on what they see. */
abstract class Harness {

    static GatewayStandIn gw;
    static ServerConsole server;
    static Path dir;
    /**
     * Counts of received frames and output lines at the last mark; 0 means from the start.
     */
    static int frameMark, lineMark;

    /** A server whose config.yml points at a fresh gateway stand-in, plus the given lines. */
    static void boot(String config) throws Exception {
        gw = new GatewayStandIn(0, "Test Guild").start();
        dir = Files.createTempDirectory("picolink");
        Path cfg = dir.resolve("plugins/PicoLink/config.yml");
        Files.createDirectories(cfg.getParent());
        // The given config lines follow the gateway-url line in the same file.
        Files.writeString(cfg, "gateway-url: ws://127.0.0.1:" + gw.port() + "/link/ws\n" + config);
        server = ServerConsole.start(dir.toFile());
    }

    /** boot, then /picolink setup with the stand-in's code. */
    static void bootLinked(String config) throws Exception {
        boot(config);
        run("picolink setup " + gw.code());
        // Waiting for the linked line and then for a status frame means the link is up before any
        // test runs.
        line("Linked to the Discord server Test Guild");
        frame("status", d -> true);
    }

    static void shutdown() {
        if (server != null) server.stop();
        if (gw != null) gw.stop();
        server = null;
        gw = null;
        frameMark = lineMark = 0;
    }

    static PicoLinkPlugin plugin() { return (PicoLinkPlugin) Bukkit.getPluginManager().getPlugin("PicoLink"); }

    static File data(String name) { return dir.resolve("plugins/PicoLink/" + name).toFile(); }

    /** Frames and lines are looked for after the last mark. */
    static void mark() {
        frameMark = gw.received().size();
        lineMark = server.output().size();
    }

    static void run(String line) { server.run(line); }

    static void send(String type, String json) { gw.send(type, JsonParser.parseString(json).getAsJsonObject()); }

    /** A panel push, applied once settings_ack is back; marks after it. */
    static void push(String json) {
        mark();
        send("settings", json);
        // Marking before the push keeps an older settings_ack from ending the wait, and marking
        // after gives the test a clean starting point.
        frame("settings_ack", d -> true);
        mark();
    }

    /** The data of the first frame of that type after the mark that matches, within 10 s. */
    static JsonObject frame(String type, Predicate<JsonObject> match) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            List<JsonObject> all = gw.received();
            // Math.min keeps subList valid when the list is shorter than the mark, as after a new
            // server or gateway.
            for (JsonObject f : all.subList(Math.min(frameMark, all.size()), all.size())) {
                JsonObject d = f.getAsJsonObject("data");
                if (f.get("type").getAsString().equals(type) && match.test(d)) return d;
            }
        } while (pause(end));
        // fail always throws; its generic return type only satisfies the return statement.
        return fail("no " + type + " frame; got " + gw.received().subList(Math.min(frameMark, gw.received().size()), gw.received().size()));
    }

    /** Fails when a frame of that type matching arrives after the mark within ms. */
    static void noFrame(String type, Predicate<JsonObject> match, long ms) throws InterruptedException {
        // Waits the full time and then checks once, so every noFrame call takes at least ms.
        Thread.sleep(ms);
        List<JsonObject> all = gw.received();
        for (JsonObject f : all.subList(Math.min(frameMark, all.size()), all.size())) {
            if (f.get("type").getAsString().equals(type) && match.test(f.getAsJsonObject("data"))) fail("unexpected " + f);
        }
    }

    /** The first output line after the mark containing text, within 10 s. */
    static String line(String text) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            List<String> all = server.output();
            for (String l : all.subList(Math.min(lineMark, all.size()), all.size())) if (l.contains(text)) return l;
        } while (pause(end));
        return fail("no line with '" + text + "'");
    }

    static boolean has(JsonObject d, String key, String value) {
        // getAsString throws on an object or array value, which fails the test.
        return d.has(key) && d.get(key).getAsString().equals(value);
    }

    private static boolean pause(long end) {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        // The loop checks once more after the last sleep, so a match that arrives just before the
        // deadline is still found.
        return System.currentTimeMillis() < end;
    }
}
