/*
 * Tests call Settings, SettingsStore, Secret and Gateway.str directly, with no running server.
 * Settings objects are built from YAML text through cfg, then changed with applyRemote on JSON
 * objects made by j. This lets each test check how config values and later panel pushes combine:
 * which keys a push overrides, what it clears and which ranges both paths keep. The store and
 * secret tests write into a fresh JUnit temporary folder, so each starts with no files.
 */
package pro.telrevel.picolink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rules of Settings, SettingsStore, Secret and Gateway.str, called directly. */
class SettingsRulesTest {

    /**
     * JUnit injects a new empty directory for each test and deletes it afterwards, so one file
     * test never sees another's files.
     */
    @TempDir
    Path tmp;

    /**
     * Reads YAML from a string, so no file is involved; an empty string gives an empty
     * configuration and so every default.
     */
    static Settings cfg(String yaml) {
        return new Settings(YamlConfiguration.loadConfiguration(new StringReader(yaml)));
    }

    /**
     * Gson's parseString is lenient, which is why the tests can use unquoted keys and
     * single-quoted strings; a JSON value that is not an object makes getAsJsonObject throw.
     */
    static JsonObject j(String json) { return JsonParser.parseString(json).getAsJsonObject(); }

    @Test
    void numbersAreClampedFromConfigAndPanel() {
        // Every value here is under its floor, so each assertion expects the lower bound rather
        // than the value given, e.g. a status interval of 5 becomes 15 and an inbound rate of -3
        // becomes 0.2, never zero or negative.
        Settings lo = cfg("""
                status-interval-seconds: 5
                chat: {max-length: 0}
                rate-limits: {chat-to-discord-per-second: 0, chat-from-discord-per-second: -3}
                incidents: {sample-seconds: 1, cooldown-minutes: 0, tps: {below: 0}, freeze: {seconds: 1}, player-drop: {players: 1}}
                """);
        assertEquals(15, lo.statusInterval);
        assertEquals(16, lo.maxLength);
        assertEquals(0.2, lo.chatOutPerSecond);
        assertEquals(0.2, lo.chatInPerSecond);
        assertEquals(2, lo.incidents.sampleSeconds);
        assertEquals(1, lo.incidents.cooldownMinutes);
        assertEquals(1.0, lo.incidents.tpsBelow);
        assertEquals(3, lo.incidents.freezeSeconds);
        assertEquals(2, lo.incidents.playerDropCount);
        // Values over their ceilings: a max length of 5000 is cut to 1000, a cooldown of 999
        // minutes to 120, a TPS threshold of 50 to 19.9 and a free-disk percentage of 99 to 50.
        Settings hi = cfg("""
                chat: {max-length: 5000}
                incidents: {sample-seconds: 500, cooldown-minutes: 999, tps: {below: 50}, freeze: {seconds: 9999}, disk: {free-percent: 99}}
                """);
        assertEquals(1000, hi.maxLength);
        assertEquals(60, hi.incidents.sampleSeconds);
        assertEquals(120, hi.incidents.cooldownMinutes);
        assertEquals(19.9, hi.incidents.tpsBelow);
        assertEquals(300, hi.incidents.freezeSeconds);
        assertEquals(50, hi.incidents.diskFreePercent);

        // An empty config gives defaults only; the next assertion shows the default chat length is
        // 256.
        Settings s = cfg("");
        // A string where a number belongs is ignored: the value is neither reset to its default
        // nor clamped.
        s.applyRemote(j("{chat:{maxLength:'x'}}"));
        assertEquals(256, s.maxLength, "a non-number keeps the current value");
        // Panel keys are camelCase (maxLength, rateOut, rateIn) where the config uses kebab-case,
        // but the same ranges hold; an interval of 99999 s is capped at 3600.
        s.applyRemote(j("{chat:{maxLength:5,rateOut:0,rateIn:-1},status:{interval:99999},"
                + "incidents:{cooldownMinutes:0,freeze:{seconds:1000},memory:{percent:10}}}"));
        assertEquals(16, s.maxLength);
        assertEquals(0.2, s.chatOutPerSecond);
        assertEquals(0.2, s.chatInPerSecond);
        assertEquals(3600, s.statusInterval);
        assertEquals(1, s.incidents.cooldownMinutes);
        assertEquals(300, s.incidents.freezeSeconds);
        assertEquals(50, s.incidents.memPercent);
        // Pushed values are capped at the top too: 5000 becomes 1000, and an interval of 1 is
        // raised to 15.
        s.applyRemote(j("{chat:{maxLength:5000},status:{interval:1}}"));
        assertEquals(1000, s.maxLength);
        assertEquals(15, s.statusInterval);
    }

    @Test
    void panelPushOverridesOnlyTheKeysItHas() {
        // The leading slash, the capital letter and the trailing space of '/Ban ' are stripped, so
        // the allowed set holds "ban".
        Settings s = cfg("features: {deaths: false}\nchat: {discord-name: X}\n"
                + "remote-console: {allowed-commands: ['/Ban ']}");
        assertEquals(Set.of("ban"), s.consoleAllowed);
        // A push holding only events.joinLeave changes only that flag: deaths stays false from the
        // config, the discord name and console list stay as configured, and the other flags keep
        // their default of true.
        s.applyRemote(j("{events:{joinLeave:false}}"));
        assertFalse(s.joinLeave);
        assertFalse(s.deaths);
        assertTrue(s.advancements);
        assertTrue(s.chatToDiscord);
        assertEquals("X", s.discordName);
        assertEquals(Set.of("ban"), s.consoleAllowed);
        // features.chat sets both directions, events then override one
        s.applyRemote(j("{features:{chat:false},events:{chatFromDiscord:true}}"));
        assertFalse(s.chatToDiscord);
        assertTrue(s.chatFromDiscord);
        s.applyRemote(j("{features:{chat:true}}"));
        assertTrue(s.chatToDiscord);
        // console.enabled wins over features.console, either way round
        s.applyRemote(j("{features:{console:true},console:{enabled:false,allowed:[' /Say ']}}"));
        assertFalse(s.console);
        // Pushed console commands are normalised the same way, so ' /Say ' becomes "say".
        assertEquals(Set.of("say"), s.consoleAllowed);
        s.applyRemote(j("{features:{console:false},console:{enabled:true}}"));
        assertTrue(s.console);
    }

    @Test
    void templatesAreReplacedNotMerged() {
        Settings s = cfg("");
        // Unknown keys such as foo and empty values are dropped. Each push replaces the whole map,
        // so a push without templates empties it, and a template that is not there reads as "".
        s.applyRemote(j("{templates:{join:'J',leave:'L',foo:'F',death:''}}"));
        assertEquals(Map.of("join", "J", "leave", "L"), s.templates);
        s.applyRemote(j("{templates:{join:'J2'}}"));
        assertEquals(Map.of("join", "J2"), s.templates);
        assertEquals("", s.template("leave"));
        s.applyRemote(j("{}"));
        assertTrue(s.templates.isEmpty());
    }

    @Test
    void logPatternsEmptyConfigGivesBuiltInsEmptyPushClears() {
        // A missing list and an empty list in the config both give the same non-empty built-in
        // patterns. A push without logPatterns keeps the current list, while an empty pushed list
        // really clears it.
        List<String> builtIn = cfg("").incidents.logPatterns;
        assertFalse(builtIn.isEmpty());
        assertEquals(builtIn, cfg("incidents: {log-patterns: []}").incidents.logPatterns);
        Settings s = cfg("incidents: {log-patterns: ['a+']}");
        assertEquals(List.of("a+"), s.incidents.logPatterns);
        s.applyRemote(j("{incidents:{freeze:{seconds:5}}}"));
        assertEquals(List.of("a+"), s.incidents.logPatterns);
        s.applyRemote(j("{incidents:{logPatterns:[]}}"));
        assertEquals(List.of(), s.incidents.logPatterns);
    }

    @Test
    void commandNamesAreNormalisedWithFallbacks() {
        // Names are lower-cased and spaces and punctuation such as '!' are removed, while hyphens
        // stay: ' My Link! ' gives "mylink" and 'x y' gives "xy". Aliases that become equal (' L-1
        // ' and l-1) are kept once, and the long run of a's is rejected as an alias; as a discord
        // name it falls back to "discord". '!!!' and '???' normalise to nothing, so the admin name
        // and aliases fall back to "picolink" and "plink".
        Settings s = cfg("commands: {link: {name: ' My Link! ', aliases: [' L-1 ', l-1, 'x y', aaaaaaaaaaaaaaaaaaaaa]},"
                + " admin: {name: '!!!', aliases: ['???']}, discord: {name: aaaaaaaaaaaaaaaaaaaaa}}");
        assertEquals("mylink", s.commandLinkName);
        assertEquals(List.of("l-1", "xy"), s.commandLinkAliases);
        assertEquals("picolink", s.commandAdminName);
        assertEquals(List.of("plink"), s.commandAdminAliases);
        assertEquals("discord", s.commandDiscordName);
        // 'Pico Admin' becomes "picoadmin" by the same rule that cleans config names.
        s.applyRemote(j("{commands:{link:{name:'#!'},admin:{name:'Pico Admin'}}}"));
        assertEquals("mylink", s.commandLinkName, "an invalid name keeps the current one, not the default");
        assertEquals("picoadmin", s.commandAdminName);
    }

    @Test
    void settingsStoreRoundTripsAndReadsBadFilesAsNothing() throws Exception {
        // The data folder does not exist yet, so the first load finds no file and returns null.
        File dir = tmp.resolve("data").toFile();
        SettingsStore st = new SettingsStore(dir);
        assertNull(st.load());
        // The template holds a colon, braces and double quotes; reading it back equal shows they
        // survive being written to YAML.
        JsonObject d = j("{chat:{maxLength:99},templates:{join:'hi {player}: \"x\"'}}");
        st.save(d);
        assertEquals(d, new SettingsStore(dir).load());
        Path f = dir.toPath().resolve("settings.yml");
        // settings.yml holds the JSON as a string under settings-json. An empty file, a blank
        // string, text that is not JSON, a JSON array, a cut-off object and a YAML map in place of
        // the string must all load as null, not throw.
        for (String bad : new String[]{"", "settings-json: '  '", "settings-json: 'not json'",
                "settings-json: '[1,2]'", "settings-json: '{'", "settings-json: {a: 1}"}) {
            Files.writeString(f, bad);
            assertNull(st.load(), bad);
        }
    }

    @Test
    void secretNeedsBothFieldsAndClearDeletesIt() throws Exception {
        // Secret keeps its file as secret.yml directly in the folder it is given.
        File dir = tmp.toFile();
        Path f = tmp.resolve("secret.yml");
        assertFalse(new Secret(dir).configured());
        new Secret(dir).save("id-1", "tok-1");
        Secret back = new Secret(dir);
        assertTrue(back.configured());
        assertEquals("id-1", back.serverId());
        assertEquals("tok-1", back.token());
        // Owner read and write only. Files.getPosixFilePermissions throws
        // UnsupportedOperationException on a file system without POSIX attributes, so this check
        // needs one.
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(f));
        // Either field alone is not enough: a file with only the id or only the token leaves
        // Secret unconfigured.
        Files.writeString(f, "server-id: id-1\n");
        assertFalse(new Secret(dir).configured());
        Files.writeString(f, "token: tok-1\n");
        assertFalse(new Secret(dir).configured());
        // clear works on the instance that was loaded before the file was rewritten, and it
        // removes the file itself.
        back.clear();
        assertFalse(back.configured());
        assertFalse(Files.exists(f));
    }

    @Test
    void gatewayStrReadsOnlyPrimitives() {
        // A missing key, JSON null, an array, an object and a null object all give "", while
        // numbers and booleans come back as their text form.
        JsonObject d = j("{n:null,a:[1],o:{x:1},i:42,b:true,s:'t'}");
        for (String k : new String[]{"missing", "n", "a", "o"}) assertEquals("", Gateway.str(d, k), k);
        assertEquals("42", Gateway.str(d, "i"));
        assertEquals("true", Gateway.str(d, "b"));
        assertEquals("t", Gateway.str(d, "s"));
        assertEquals("", Gateway.str(null, "s"));
    }
}
