/*
 * Each test boots its own server, and usually a gateway, because these tests start, stop, relink
 * or disconnect the plugin; down() tears both down after every test. Together they follow a link
 * from a fresh install through setup with bad and good codes, then disconnection, server stop,
 * settings that must survive a restart, and the retries after the gateway goes away.
 */
package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.GatewayStandIn;
import standin.ServerConsole;

/** Jobs that need a server of their own: start-up, setup, disconnect, stop, settings, gateway link. */
class LifecycleTest extends Harness {

    @AfterEach
    void down() { shutdown(); }

    @Test
    void startUp() throws Exception {
        // With no gateway and no config, the plugin must write a default config.yml and ask to be
        // linked.
        dir = Files.createTempDirectory("picolink");
        server = ServerConsole.start(dir.toFile());
        line("[PicoLink] Not linked yet: run /minecraft link in Discord, then /picolink setup <code>.");
        assertTrue(Files.readString(data("config.yml").toPath()).contains("gateway-url:"));
    }

    @Test
    void serverSetup() throws Exception {
        boot("");
        run("picolink setup");
        line("Usage: /picolink setup <code>");
        run("picolink setup AB!-1");
        line("That code doesn't look right");
        // A code that is well formed but unknown reports the reason the claim failed.
        run("picolink setup ZZZZ-ZZZZ");
        line("Setup failed: unknown setup code");
        // Marks first, so the claim frame found below belongs to this setup.
        mark();
        run("picolink setup " + gw.code());
        frame("claim", d -> has(d, "code", gw.code()));
        line("Linked to the Discord server Test Guild.");
        assertTrue(data("secret.yml").exists());
        frame("status", d -> true); // connected
    }

    @Test
    void disconnect() throws Exception {
        bootLinked("");
        run("join Nia");
        mark();
        run("picolink disconnect");
        line("Disconnected from Discord; secret.yml deleted.");
        assertFalse(data("secret.yml").exists());
        run("picolink status");
        line("Not linked yet: run /minecraft link in Discord");
        run("chat Nia still there?");
        // After a disconnect, chat must no longer be forwarded.
        noFrame("chat", d -> true, 1000);
    }

    @Test
    void serverStartStop() throws Exception {
        bootLinked("");
        frame("event", d -> has(d, "type", "start") && has(d, "text", "Paper has started"));
        mark();
        server.stop();
        frame("event", d -> has(d, "type", "stop") && has(d, "text", "Paper has stopped"));
        // The final status flags the server as stopping.
        frame("status", d -> d.has("stopping") && d.get("stopping").getAsBoolean());
    }

    @Test
    void panelSettings() throws Exception {
        bootLinked("");
        send("settings", "{\"templates\":{\"join\":\"{player} arrived at {server}\"}}");
        assertTrue(frame("settings_ack", d -> true).get("ok").getAsBoolean());
        assertTrue(Files.readString(data("settings.yml").toPath()).contains("arrived at"));
        server.stop(); // the saved settings survive a restart
        mark();
        server = ServerConsole.start(dir.toFile());
        // The new server's output starts empty, so the line mark left over from the old server is
        // reset.
        lineMark = 0;
        line("PicoLink: connected to Test Guild");
        run("join Pat");
        frame("event", d -> has(d, "type", "join") && has(d, "text", "Pat arrived at Paper"));
        // a linked start: a world already full when first counted (late, after a lag) is no surge
        run("spawn ZOMBIE 600 0 0");
        run("lag 2");
        // Waits the full 9 s to be sure no entity_explosion incident is reported.
        noFrame("incident", d -> has(d, "kind", "entity_explosion"), 9000);
    }

    @Test
    void gatewayLink() throws Exception {
        bootLinked("");
        int port = gw.port();
        gw.stop();
        // The lost-link reason is whatever the closed socket reported; it is read from the log
        // line and must then appear in the status.
        String why = line("gateway link lost: ").split("gateway link lost: ")[1];
        run("picolink status");
        line("Not connected: " + why);
        gw = new GatewayStandIn(port, "Test Guild").start(); // same port, but it never issued our token
        mark();
        // dropped() scheduled this retry 5 s after the loss and doubled the backoff to 10 s.
        JsonObject hello = frame("hello", d -> true); // retried after 5 s
        assertEquals(plugin().secret().serverId(), hello.get("serverId").getAsString());
        assertFalse(hello.get("token").getAsString().isEmpty());
        // console is off because this test's config does not enable remote-console.
        assertFalse(hello.getAsJsonObject("features").get("console").getAsBoolean());
        // The new gateway refuses the token, so refuse() records its error text, and the next
        // retry is scheduled 10 s out while the backoff doubles to 20 s.
        line("gateway link lost: unknown server or token");
        run("picolink status");
        line("Not connected: unknown server or token");
        Thread.sleep(3000); // the backoff doubled: the next try comes 10 s after the refusal
        mark();
        // frame() waits up to 10 s, which together with the 3 s sleep covers the 10 s retry.
        frame("hello", d -> true);
        mark();
        run("picolink setup " + gw.code());
        JsonObject status = frame("status", d -> true);
        // Setup succeeds, yet lastError still holds the refusal, because a welcome does not clear
        // it.
        assertEquals("unknown server or token", status.get("lastError").getAsString());
        // The error list also keeps the first loss.
        assertTrue(status.getAsJsonArray("errors").toString().contains(why));
    }
}
