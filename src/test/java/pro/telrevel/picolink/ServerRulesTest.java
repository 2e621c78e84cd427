package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.GatewayStandIn;

/** Rules in the plugin's private paths, through one running linked server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerRulesTest extends Harness {

    static long booted;
    static int ids;

    @BeforeAll
    static void up() throws Exception {
        bootLinked("""
                features: {remote-console: true}
                remote-console: {allowed-commands: [list, say, op, 'minecraft:op']}
                punishments: {commands: [ban]}
                chat: {max-length: 20}
                filters: {ignored-prefixes: ['!Hide'], muted-words: [BadWord]}
                commands: {link: {name: connect, aliases: [lnk]}}
                incidents: {log-patterns: [RAID-ALERT], player-drop: {enabled: false}, errors: {enabled: false},
                  memory: {enabled: false}, disk: {enabled: false}}
                """);
        booted = System.currentTimeMillis();
    }

    @AfterAll
    static void down() { shutdown(); }

    @BeforeEach
    void reset() { mark(); }

    /** The data of every frame of that type after the mark. */
    static List<JsonObject> after(String type) {
        List<JsonObject> all = gw.received();
        return all.subList(Math.min(frameMark, all.size()), all.size()).stream()
                .filter(f -> f.get("type").getAsString().equals(type)).map(f -> f.getAsJsonObject("data")).toList();
    }

    static List<String> chats(String name) {
        return after("chat").stream().filter(d -> has(d, "name", name)).map(d -> d.get("message").getAsString()).toList();
    }

    /** "ok output" of a remote console command by Discord user Mod. */
    static String console(String command) {
        String id = "c" + ++ids;
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("command", command);
        o.addProperty("by", "Mod");
        gw.send("console", o);
        JsonObject d = frame("console_result", x -> has(x, "id", id));
        return d.get("ok").getAsBoolean() + " " + d.get("output").getAsString();
    }

    /** The console's status line once it contains want, asked again for up to 4 s. */
    static String status(String want) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            lineMark = server.output().size();
            run("picolink status");
            for (String l : server.output().subList(lineMark, server.output().size())) if (l.contains(want)) return l;
            Thread.sleep(100);
        }
        return fail("status never showed " + want);
    }

    @Test
    void chatToDiscordPrefixesMutedWordsAndMaxLength() {
        run("join Cara");
        for (String t : new String[]{"!Hide secret", "!hide shown", "a sUpErBADWORDy line", "0123456789abcdefghijKLM"}) {
            run("chat Cara " + t);
        }
        frame("chat", d -> has(d, "message", "0123456789abcdefghij"));
        assertEquals(List.of("!hide shown", "0123456789abcdefghij"), chats("Cara"));
    }

    @Test
    void chatToDiscordDropsABurstBeyondItsBucket() {
        push("{chat:{rateOut:0.5}}");
        try {
            run("join Rae");
            for (int i = 1; i <= 4; i++) run("chat Rae r" + i);
            run("join RaeEnd");
            frame("event", d -> has(d, "name", "RaeEnd"));
            assertEquals(List.of("r1", "r2"), chats("Rae"));
        } finally {
            push("{chat:{rateOut:4}}");
        }
    }

    @Test
    void chatFromDiscordFilteredCleanedAndCut() {
        send("dchat", "{author:'x',message:'!Hide no'}");
        send("dchat", "{author:'x',message:'so badword here'}");
        send("dchat", "{author:'Al\\u0007ex',message:'hi\\nthere 0123456789abcdef'}");
        String l = line("[Discord] ");
        assertTrue(l.endsWith("]: [broadcast] [Discord] Alex: hi there 0123456789a"), l);
    }

    @Test
    void commandRoutingRenamedAliasedDisabledRefusedNamespaced() {
        run("join Rita");
        run("cmd Rita /link");
        line("[to Rita] This command is now /connect.");
        run("cmd Rita /LNK");
        frame("link_start", d -> has(d, "name", "Rita"));
        push("{commands:{link:{enabled:false}}}");
        try {
            run("cmd Rita /connect");
            line("[to Rita] This command is disabled.");
        } finally {
            push("{commands:{link:{enabled:true}}}");
        }
        run("join Nils");
        run("perm Nils picolink.link false");
        run("cmd Nils /connect");
        line("[to Nils] You don't have permission to do that.");
        mark();
        run("cmd Nils /plink");
        line("[to Nils] You don't have permission to do that.");
        run("join Opal");
        run("op Opal");
        run("cmd Opal /minecraft:plink");
        line("[to Opal] Connected to Test Guild as server");
    }

    @Test
    void remoteConsoleRefusalsOutputAndAudit() throws Exception {
        push("{console:{enabled:false}}");
        try {
            assertEquals("false The remote console is switched off on this server.", console("list"));
        } finally {
            push("{console:{enabled:true}}");
        }
        String denied = "false That command is not allowed from Discord.";
        for (String c : new String[]{"kick Bob", "op Bob", "minecraft:op Bob", "minecraft:list",
                "say " + "x".repeat(253), "say a\tb", "say a\u0001b"}) {
            assertEquals(denied, console(c), c);
        }
        assertEquals("true ", console("say " + "y".repeat(252)));
        run("join Lou");
        String out = console("/list");
        assertTrue(out.startsWith("true There are ") && out.contains("Lou"), out);
        List<String> audit = Files.readAllLines(data("audit.log").toPath());
        assertTrue(audit.stream().anyMatch(l -> l.contains("\tdiscord:Mod\tran\tlist\tThere are ")), audit::toString);
        assertTrue(audit.stream().anyMatch(l -> l.endsWith("\tdiscord:Mod\trefused/failed\top Bob\t"
                + denied.substring(6))), audit::toString);
    }

    @Test
    void punishCommandThenKickIsPostedOnce() {
        for (String p : new String[]{"Mod", "Pun1", "Pun2", "Pun3"}) run("join " + p);
        run("perm Mod minecraft.command.ban true");
        run("cmd Mod /minecraft:ban PUN1 griefing the spawn"); // the ban kicks Pun1
        run("kick Pun2 IP_BANNED Go away");
        run("kick Pun3 TIMEOUT Timed out");
        run("join PunEnd");
        frame("event", d -> has(d, "name", "PunEnd"));
        assertEquals(List.of("ban PUN1 Mod griefing the spawn", "ban Pun2  Go away"), after("punish").stream()
                .map(d -> Gateway.str(d, "kind") + " " + Gateway.str(d, "target") + " " + Gateway.str(d, "actor")
                        + " " + Gateway.str(d, "reason")).toList());
    }

    @Test
    void incidentsLogPatternOpensOnceFreezeResolvesThenCoolsDown() throws Exception {
        // the detector starts tailing the log on its first pass, 2 s after enable
        Thread.sleep(Math.max(0, booted + 2500 - System.currentTimeMillis()));
        push("{incidents:{enabled:false}}");
        run("say RAID-ALERT zero");
        noFrame("incident", d -> has(d, "kind", "log_pattern"), 2800); // off in the panel
        push("{incidents:{enabled:true}}");
        for (int i = 0; i < 11; i++) run("join Tl" + i);
        run("say RAID-ALERT one");
        JsonArray tl = frame("incident", d -> has(d, "kind", "log_pattern") && has(d, "state", "open")).getAsJsonArray("timeline");
        // the 10 newest lines, the pattern's own last, then the metrics line
        assertEquals(11, tl.size());
        assertEquals("join Tl2", tl.get(0).getAsJsonObject().get("text").getAsString());
        assertTrue(tl.get(9).getAsJsonObject().get("text").getAsString().matches("log: .*RAID-ALERT one"), tl.toString());
        // past the 3 s gap between any two reports, so only the open incident can hold it back
        Thread.sleep(3200);
        mark();
        run("say RAID-ALERT two");
        noFrame("incident", d -> has(d, "kind", "log_pattern"), 2800);
        push("{incidents:{freeze:{seconds:3}}}");
        try {
            run("lag 6");
            JsonObject open = frame("incident", d -> has(d, "kind", "tick_freeze") && has(d, "state", "open"));
            JsonObject done = frame("incident", d -> has(d, "kind", "tick_freeze") && has(d, "state", "resolved"));
            assertEquals(open.get("since").getAsLong(), done.get("since").getAsLong());
            // resolved, so only the cooldown keeps a second freeze from opening again
            mark();
            run("lag 6");
            noFrame("incident", d -> has(d, "kind", "tick_freeze"), 1000);
        } finally {
            push("{incidents:{freeze:{seconds:10}}}");
        }
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void reconnectBacksOffFiveSeconds() throws Exception {
        int port = gw.port();
        long t0 = System.nanoTime();
        gw.stop();
        gw = new GatewayStandIn(port, "Test Guild").start();
        mark();
        String st = status("Not connected: ");
        assertFalse(st.substring(st.indexOf("Not connected: ") + 15).isBlank(), st);
        frame("hello", d -> true);
        double s = (System.nanoTime() - t0) / 1e9;
        assertTrue(s > 4.9 && s < 9.5, "first retry after " + s + " s");
    }
}
