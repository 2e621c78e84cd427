/*
 * Runs each plugin job once against a single linked server that all tests in the class share. up()
 * links that server with the remote console and role sync enabled. reset() marks before every
 * test, so each test waits only on frames and lines produced after it began. Console commands such
 * as join, chat, cmd and perm act as players, and send() plays the gateway's part; the assertions
 * check the frames the plugin writes back and the lines it prints. Tests that change shared state,
 * such as commandRouting, put it back before they end.
 */
package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One short test a job, through the plugin as the stand-in server enables it. */
class JobsTest extends Harness {

    @BeforeAll
    static void up() throws Exception {
        // Only list and say may run from the Discord console, and only the vip group is synced to
        // roles.
        bootLinked("features: {remote-console: true}\nremote-console: {allowed-commands: [list, say]}\n"
                + "role-sync: {groups: [vip]}\n");
    }

    @AfterAll
    static void down() { shutdown(); }

    @BeforeEach
    void reset() { mark(); }

    /**
     * Joins the player and reads its UUID from the join event, for tests that must address that
     * player by id.
     */
    private static String uuid(String player) {
        run("join " + player);
        return frame("event", d -> has(d, "name", player)).get("uuid").getAsString();
    }

    @Test
    void adminStatus() {
        run("picolink status");
        line("Connected to Test Guild as server " + plugin().secret().serverId());
    }

    @Test
    void reload() throws Exception {
        // The alias is appended after the existing lines, so the reload must re-read config.yml to
        // pick it up.
        Files.writeString(data("config.yml").toPath(), "commands: {admin: {aliases: [plx]}}\n", StandardOpenOption.APPEND);
        run("picolink reload");
        line("PicoLink reloaded.");
        // The reload reconnects: a new hello carries the stored server id, and a status frame
        // shows the link is back.
        frame("hello", d -> has(d, "serverId", plugin().secret().serverId()));
        frame("status", d -> true);
        mark();
        run("plx"); // the alias exists only in the re-read config.yml
        line("Connected to Test Guild");
    }

    @Test
    void tabCompletion() {
        List<String> got = plugin().getCommand("picolink").tabComplete(Bukkit.getConsoleSender(), "picolink", new String[]{"s"});
        // Only the subcommands starting with "s", in this order.
        assertEquals(List.of("setup", "status"), got);
    }

    @Test
    void commandRouting() {
        run("join Alex");
        // Renames the admin command, disables /link and turns /discord on with a template.
        push("{\"commands\":{\"admin\":{\"name\":\"pladmin\"},\"link\":{\"enabled\":false},"
                + "\"discord\":{\"enabled\":true,\"text\":\"{player} on {server}\"}}}");
        run("cmd Alex /picolink");
        // The old name now points players to the new one.
        line("[to Alex] This command is now /pladmin.");
        run("cmd Alex /pladmin");
        // Alex lacks the admin permission under the new name as well.
        line("[to Alex] You don't have permission to do that.");
        run("cmd Alex /link");
        line("[to Alex] This command is disabled.");
        run("cmd Alex /discord");
        // {player} and {server} are filled in, and this server calls itself Paper.
        line("[to Alex] Alex on Paper");
        run("pladmin status");
        // The console may still use the renamed command.
        line("Connected to Test Guild");
        // Restores the defaults so that later tests see the usual commands.
        push("{\"commands\":{\"admin\":{\"name\":\"picolink\"},\"link\":{\"enabled\":true},\"discord\":{\"enabled\":false}}}");
    }

    @Test
    void chatToDiscord() {
        run("join Steve");
        run("chat Steve hello there");
        JsonObject d = frame("chat", x -> has(x, "message", "hello there"));
        assertEquals("Steve", d.get("display").getAsString());
        // The avatar address embeds the player's UUID.
        assertTrue(d.get("avatar").getAsString().contains(d.get("uuid").getAsString()));
    }

    @Test
    void chatFromDiscord() {
        send("dchat", "{\"author\":\"Bob\",\"message\":\"hi from discord\",\"color\":\"#ff5555\"}");
        line("[broadcast] [Discord] Bob: hi from discord");
    }

    @Test
    void joinAndLeave() {
        run("join Jane");
        frame("event", d -> has(d, "type", "join") && has(d, "text", "Jane joined Paper"));
        run("quit Jane");
        frame("event", d -> has(d, "type", "leave") && has(d, "text", "Jane left Paper"));
    }

    @Test
    void death() {
        run("join Dan");
        run("death Dan Dan fell from a high place");
        frame("event", d -> has(d, "type", "death") && has(d, "name", "Dan") && has(d, "text", "Dan fell from a high place"));
    }

    @Test
    void advancement() {
        run("join Ada");
        run("advancement Ada story/mine_stone Stone Age");
        JsonObject d = frame("event", x -> has(x, "type", "advancement") && has(x, "name", "Ada"));
        assertEquals("Stone Age", d.get("advancement").getAsString());
        assertEquals("Ada has made the advancement Stone Age", d.get("text").getAsString());
    }

    @Test
    void statusReport() {
        run("join Tess");
        send("test", "{\"id\":\"s1\",\"kind\":\"status\"}");
        // Waits for the status that lists Tess, since an earlier status frame may come from before
        // the join.
        JsonObject d = frame("status", x -> x.getAsJsonArray("players").toString().contains("Tess"));
        for (String k : List.of("online", "tps", "mspt", "memUsedMb", "memMaxMb", "uptimeSec", "chunks", "entities", "version", "plugin", "protocol"))
            assertTrue(d.has(k), k);
        // tps carries three values.
        assertEquals(3, d.getAsJsonArray("tps").size());
    }

    @Test
    void accountLinking() {
        String id = uuid("Lee");
        server.awaitTicks(45); // past the join's own player frame
        run("cmd Lee /link");
        // /link with no code asks the gateway for a code for this player.
        frame("link_start", d -> has(d, "uuid", id) && has(d, "name", "Lee"));
        send("link_code", "{\"uuid\":\"" + id + "\",\"code\":\"K7Q2X\"}");
        // The code from the gateway is relayed to the player in chat.
        line("[to Lee] Your link code is K7Q2X.");
        run("cmd Lee /link K7Q2X");
        line("[to Lee] Checking your code");
        frame("link_claim", d -> has(d, "uuid", id) && has(d, "code", "K7Q2X"));
        // Marks here so the player frame checked below comes from the link result, not from the
        // join.
        mark();
        send("link_result", "{\"uuid\":\"" + id + "\",\"ok\":true,\"user\":\"lee_dc\"}");
        line("[to Lee] Linked to Discord as lee_dc.");
        frame("player", d -> has(d, "uuid", id));
    }

    @Test
    void roleSync() {
        // The permissions are set before the join, so the first player frame already carries them.
        run("perm Rob group.vip true");
        run("perm Rob group.builder true");
        run("join Rob");
        JsonObject d = frame("player", x -> has(x, "name", "Rob"));
        // group.builder is left out because role-sync.groups lists only vip.
        assertEquals("[\"vip\"]", d.get("groups").toString()); // role-sync.groups: [vip]
        assertTrue(d.get("nick").getAsBoolean());
    }

    @Test
    void punishments() throws Exception {
        for (String p : new String[]{"Mod", "Zed", "Eve"}) run("join " + p);
        run("perm Mod minecraft.command.kick true");
        // Eve has no kick permission.
        run("cmd Eve /kick Zed trolling"); // denied by the server
        run("cmd Mod /kick Zed spamming chat");
        // Only Mod's kick is posted, with Mod as the actor and the rest of the command as the
        // reason.
        frame("punish", d -> has(d, "kind", "kick") && has(d, "target", "Zed") && has(d, "actor", "Mod")
                && has(d, "reason", "spamming chat"));
        // neither the denied command nor the kick that Mod's command made is posted
        noFrame("punish", d -> has(d, "target", "Zed") && !has(d, "actor", "Mod"), 500);
    }

    @Test
    void remoteConsole() throws Exception {
        // list is on the allowed-commands list in up().
        send("console", "{\"id\":\"c1\",\"command\":\"list\",\"by\":\"Mia\"}");
        JsonObject d = frame("console_result", x -> has(x, "id", "c1"));
        assertTrue(d.get("ok").getAsBoolean());
        assertTrue(d.get("output").getAsString().contains("players online"));
        // The audit log records who ran what, tab-separated, with the Discord user prefixed by
        // "discord:".
        assertTrue(Files.readString(data("audit.log").toPath()).contains("discord:Mia\tran\tlist"));
    }

    @Test
    void query() {
        String id = uuid("Quinn");
        send("query", "{\"id\":\"q1\",\"kind\":\"whois\",\"arg\":\"Quinn\"}");
        JsonObject d = frame("query_result", x -> has(x, "id", "q1"));
        assertEquals(id, d.get("uuid").getAsString());
        assertTrue(d.get("online").getAsBoolean());
        run("vanish Quinn true"); // hidden, so shown as offline since the login
        send("query", "{\"id\":\"q2\",\"kind\":\"whois\",\"arg\":\"Quinn\"}");
        JsonObject h = frame("query_result", x -> has(x, "id", "q2"));
        run("vanish Quinn false");
        // A vanished player reads as offline, and their groups are withheld.
        assertFalse(h.get("online").getAsBoolean() || h.has("groups"), h::toString);
        // Quinn logged in only once, so the last-seen time shown while vanished equals the
        // first-played time.
        assertEquals(d.get("firstPlayed"), h.get("lastSeen"));
    }

    @Test
    void panelTest() {
        send("test", "{\"id\":\"t1\",\"kind\":\"message\",\"by\":\"Ann\"}");
        line("[broadcast] [PicoLink] Test message from the Discord panel (Ann)");
        frame("event", d -> has(d, "text", "Test message from the Discord panel (Ann)"));
        frame("test_result", d -> has(d, "id", "t1") && has(d, "kind", "message"));
    }

    @Test
    void customText() {
        String id = uuid("Cara");
        // {player} and {server} are filled in, and %player_name% is expanded as well.
        send("custom", "{\"id\":\"u1\",\"template\":\"{player} on {server}: %player_name%\",\"uuid\":\"" + id + "\",\"name\":\"Cara\"}");
        JsonObject d = frame("custom_result", x -> has(x, "id", "u1"));
        assertEquals("Cara on Paper: Cara", d.get("text").getAsString());
        assertTrue(d.get("online").getAsBoolean());
    }

    @Test
    void incidentTest() {
        send("incident_test", "{}");
        // Waits for the incident flagged as a test rather than a real one.
        JsonObject d = frame("incident", x -> x.has("test") && x.get("test").getAsBoolean());
        assertEquals("test", d.get("kind").getAsString());
        assertTrue(d.getAsJsonObject("metrics").has("tps"));
    }
}
