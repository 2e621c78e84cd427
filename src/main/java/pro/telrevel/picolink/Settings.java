/*
 * Holds the plugin's switches, limits, command names and incident thresholds as public mutable
 * fields. The constructor reads each value from a Bukkit FileConfiguration with a default and
 * clamps numbers into fixed ranges. applyRemote then lays a JSON object from the panel over those
 * values and changes only the keys that are present, except message templates, which it rebuilds
 * on every call. Private helpers normalize command names and string lists, and read JSON values
 * loosely, falling back to the current value when a value is missing or malformed. Callers read
 * the fields, or use template(), after one or both loading steps have run.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/** Feature switches and text loaded from config.yml. */
public final class Settings {

    public String gatewayUrl;
    public String language;

    /**
     * Thirteen feature flags. The constructor reads them from the features section of the config
     * file, and applyRemote can override them from its features, events and console objects.
     */
    public boolean chatToDiscord, chatFromDiscord, joinLeave, deaths, advancements,
            startStop, status, linking, roleSync, nickSync, console, punishments, queries;

    /**
     * Refresh period in seconds. It is at least 15 from the config file and between 15 and 3600
     * when set remotely.
     */
    public int statusInterval;

    public String discordName;
    public String avatarUrl;
    /**
     * Chat length limit, always kept within 16..1000 by both loading paths.
     */
    public int maxLength;
    public boolean ignoreCancelled, hideVanished;

    /**
     * Entries are lowercased, trimmed and lose one leading slash, so "/Say " is stored as "say".
     */
    public Set<String> consoleAllowed;
    public String auditFile;

    /**
     * Normalized the same way as consoleAllowed.
     */
    public Set<String> punishCommands;
    public boolean includeKicks;

    public Set<String> syncGroups;

    /**
     * Chat rates per second, each floored at 0.2 with no upper bound.
     */
    public double chatOutPerSecond;
    public double chatInPerSecond;

    /** Message templates pushed by the panel. */
    public final Map<String, String> templates = new HashMap<>();

    /**
     * Stored as given, without lowercasing. The constructor copies the strings unchanged, and
     * remote entries are trimmed and cut to 40 characters.
     */
    public Set<String> ignoredPrefixes = new HashSet<>();
    /**
     * Lowercased when read from the config file. Remote values are only trimmed and cut to 40
     * characters.
     */
    public Set<String> mutedWords = new HashSet<>();

    /**
     * Field defaults that the constructor always overwrites. They apply only if the fields are
     * read before construction finishes.
     */
    public String commandLinkName = "link";
    public String commandAdminName = "picolink";
    public String commandDiscordName = "discord";

    public List<String> commandLinkAliases = List.of();
    /**
     * "plink" is also the fallback whenever no usable admin alias remains after normalization.
     */
    public List<String> commandAdminAliases = List.of("plink");
    public List<String> commandDiscordAliases = List.of();
    public boolean commandLinkEnabled = true, commandAdminEnabled = true, commandDiscordEnabled = false;
    public String commandDiscordText = "";

    /** Anti-raid / anomaly detection thresholds. */
    public static final class IncidentCfg {
        public boolean enabled;
        public int sampleSeconds = 5, cooldownMinutes = 10;

        public boolean tps = true;
        public double tpsBelow = 15.0;
        public int tpsSeconds = 60;

        public boolean mspt = true;
        public double msptAbove = 50.0;
        public int msptSeconds = 60;

        public boolean freeze = true;
        public int freezeSeconds = 10;

        public boolean memory = true;
        public int memPercent = 90, gcMsPerMinute = 1500;

        public boolean entities = true;
        public int entityJumpPercent = 50;

        public boolean chunks = true;
        public int chunkJumpPercent = 50;

        public boolean playerDrop = true;
        public int playerDropCount = 3, playerDropSeconds = 60;

        public boolean loginFlood = true;
        public int loginsPerMinute = 30, failedLoginsPerMinute = 10;

        public boolean errors = true;
        public int errorsPerMinute = 10;

        public boolean disk = true;
        public int diskFreePercent = 5, diskFreeMb = 500;

        /** Regex patterns for log-based incidents. */
        public List<String> logPatterns = List.of();
    }

    /**
     * A single instance that both loading paths mutate in place rather than replace.
     */
    public final IncidentCfg incidents = new IncidentCfg();

    /**
     * Each read supplies a default, and numeric values are clamped, so a missing or out-of-range
     * key still leaves a usable value. Call applyRemote afterwards to apply panel overrides on
     * top.
     */
    public Settings(FileConfiguration c) {
        gatewayUrl = c.getString("gateway-url", "wss://gateway.example/link/ws").trim();
        language = c.getString("language", "en").trim().toLowerCase(Locale.ROOT);

        chatToDiscord = c.getBoolean("features.chat-to-discord", true);
        chatFromDiscord = c.getBoolean("features.chat-from-discord", true);
        joinLeave = c.getBoolean("features.join-leave", true);
        deaths = c.getBoolean("features.deaths", true);
        advancements = c.getBoolean("features.advancements", true);
        startStop = c.getBoolean("features.server-start-stop", true);
        status = c.getBoolean("features.status", true);
        linking = c.getBoolean("features.account-linking", true);
        roleSync = c.getBoolean("features.role-sync", true);
        nickSync = c.getBoolean("features.nickname-sync", true);
        console = c.getBoolean("features.remote-console", false);
        punishments = c.getBoolean("features.punishments", true);
        queries = c.getBoolean("features.queries", true);

        // Only a floor is applied here. For example, 5 becomes 15 and 7200 stays 7200.
        statusInterval = Math.max(15, c.getInt("status-interval-seconds", 60));

        discordName = c.getString("chat.discord-name", "{name}");
        avatarUrl = c.getString("chat.avatar-url", "https://mc-heads.net/avatar/{uuid}/64");
        // Two-sided clamp: 5 becomes 16, 2000 becomes 1000 and 256 is kept.
        maxLength = Math.max(16, Math.min(1000, c.getInt("chat.max-length", 256)));
        ignoreCancelled = c.getBoolean("chat.ignore-cancelled", true);
        hideVanished = c.getBoolean("chat.hide-vanished", true);

        // Bukkit returns an empty list for a missing path, so an absent section gives an empty
        // set.
        consoleAllowed = lower(c.getStringList("remote-console.allowed-commands"));
        auditFile = c.getString("remote-console.log-file", "audit.log");

        punishCommands = lower(c.getStringList("punishments.commands"));
        includeKicks = c.getBoolean("punishments.include-kicks", true);

        syncGroups = lower(c.getStringList("role-sync.groups"));

        chatOutPerSecond = Math.max(0.2, c.getDouble("rate-limits.chat-to-discord-per-second", 4.0));
        chatInPerSecond = Math.max(0.2, c.getDouble("rate-limits.chat-from-discord-per-second", 3.0));

        ignoredPrefixes = new HashSet<>(c.getStringList("filters.ignored-prefixes"));
        mutedWords = lower(c.getStringList("filters.muted-words"));

        // An invalid or too-long name falls back to the literal default rather than to the field's
        // current value.
        commandLinkName = commandName(c.getString("commands.link.name", "link"), "link");
        commandLinkAliases = names(c.getStringList("commands.link.aliases"));
        commandLinkEnabled = c.getBoolean("commands.link.enabled", true);
        commandAdminName = commandName(c.getString("commands.admin.name", "picolink"), "picolink");
        commandAdminAliases = names(c.getStringList("commands.admin.aliases"));
        // An alias list that is empty after normalization reverts to "plink", so the admin command
        // always has at least one alias.
        if (commandAdminAliases.isEmpty()) {
            commandAdminAliases = List.of("plink");
        }
        commandAdminEnabled = c.getBoolean("commands.admin.enabled", true);
        commandDiscordName = commandName(c.getString("commands.discord.name", "discord"), "discord");
        commandDiscordAliases = names(c.getStringList("commands.discord.aliases"));
        commandDiscordEnabled = c.getBoolean("commands.discord.enabled", false);
        commandDiscordText = c.getString("commands.discord.text", "Discord: https://discord.gg/");

        incidents.enabled = c.getBoolean("incidents.enabled", true);
        // Each threshold is clamped to its own range. For example, a sample period of 1 becomes 2
        // and 100 becomes 60.
        incidents.sampleSeconds = clamp(c.getInt("incidents.sample-seconds", 5), 2, 60);
        incidents.cooldownMinutes = clamp(c.getInt("incidents.cooldown-minutes", 10), 1, 120);
        incidents.tps = c.getBoolean("incidents.tps.enabled", true);
        // A double clamp, so 20.0 becomes 19.9 and 0.5 becomes 1.0.
        incidents.tpsBelow = clamp(c.getDouble("incidents.tps.below", 15.0), 1.0, 19.9);
        incidents.tpsSeconds = clamp(c.getInt("incidents.tps.seconds", 60), 10, 900);
        incidents.mspt = c.getBoolean("incidents.mspt.enabled", true);
        incidents.msptAbove = clamp(c.getDouble("incidents.mspt.above", 50.0), 5.0, 5000.0);
        incidents.msptSeconds = clamp(c.getInt("incidents.mspt.seconds", 60), 10, 900);
        incidents.freeze = c.getBoolean("incidents.freeze.enabled", true);
        incidents.freezeSeconds = clamp(c.getInt("incidents.freeze.seconds", 10), 3, 300);
        incidents.memory = c.getBoolean("incidents.memory.enabled", true);
        incidents.memPercent = clamp(c.getInt("incidents.memory.percent", 90), 50, 100);
        incidents.gcMsPerMinute = clamp(c.getInt("incidents.memory.gc-ms-per-minute", 1500), 100, 60000);
        incidents.entities = c.getBoolean("incidents.entities.enabled", true);
        incidents.entityJumpPercent = clamp(c.getInt("incidents.entities.percent", 50), 10, 1000);
        incidents.chunks = c.getBoolean("incidents.chunks.enabled", true);
        incidents.chunkJumpPercent = clamp(c.getInt("incidents.chunks.percent", 50), 10, 1000);
        incidents.playerDrop = c.getBoolean("incidents.player-drop.enabled", true);
        incidents.playerDropCount = clamp(c.getInt("incidents.player-drop.players", 3), 2, 500);
        incidents.playerDropSeconds = clamp(c.getInt("incidents.player-drop.seconds", 60), 10, 600);
        incidents.loginFlood = c.getBoolean("incidents.login-flood.enabled", true);
        incidents.loginsPerMinute = clamp(c.getInt("incidents.login-flood.logins-per-minute", 30), 5, 10000);
        incidents.failedLoginsPerMinute = clamp(c.getInt("incidents.login-flood.failed-per-minute", 10), 3, 10000);
        incidents.errors = c.getBoolean("incidents.errors.enabled", true);
        incidents.errorsPerMinute = clamp(c.getInt("incidents.errors.per-minute", 10), 1, 10000);
        incidents.disk = c.getBoolean("incidents.disk.enabled", true);
        incidents.diskFreePercent = clamp(c.getInt("incidents.disk.free-percent", 5), 1, 50);
        incidents.diskFreeMb = clamp(c.getInt("incidents.disk.free-mb", 500), 50, 100000);
        incidents.logPatterns = c.getStringList("incidents.log-patterns");
        // An empty or missing pattern list at startup is replaced by two built-in regular
        // expressions. applyRemote does not restore these.
        if (incidents.logPatterns.isEmpty()) {
            incidents.logPatterns = List.of("\\[kalkan\\]\\s*SALDIRI MODU", "PolskaProxyGuard");
        }
    }

    /**
     * The minimum is applied last, so it wins if the bounds are swapped. Example: clamp(0, 2, 60)
     * gives min(60, 0) = 0, then max(2, 0) = 2.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Normalizes command aliases: lowercased, [a-z0-9_-], at most 20 chars, deduped. */
    private static List<String> names(List<String> in) {
        List<String> out = new ArrayList<>();
        for (String s : in) {
            // Null becomes empty and is skipped. Otherwise the entry is trimmed, lowercased and
            // stripped of characters outside a-z, 0-9, underscore and hyphen, so " My-Cmd! "
            // becomes "my-cmd".
            String v = s == null ? "" : s.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
            // Entries longer than 20 characters are dropped, not truncated. The duplicate check
            // keeps the first occurrence, so the input order is preserved.
            if (!v.isEmpty() && v.length() <= 20 && !out.contains(v)) {
                out.add(v);
            }
        }
        return out;
    }

    private static Set<String> lower(List<String> in) {
        Set<String> out = new HashSet<>();
        for (String s : in) {
            if (s != null && !s.isBlank()) {
                // Only one leading slash is removed, so "//x" becomes "/x". Blank and null entries
                // are skipped, and duplicates collapse because the result is a set.
                out.add(s.trim().toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
            }
        }
        return out;
    }

    /**
     * Returns an empty string, never null, for a key that applyRemote did not fill. Callers can
     * use the result directly.
     */
    public String template(String key) {
        String s = templates.get(key);
        return s == null ? "" : s;
    }

    /**
     * Applies panel settings pushed over the gateway; only keys that are present override the current values.
     */
    public void applyRemote(JsonObject d) {
        if (d == null) return;
        // obj returns an empty object for a missing or non-object section, so every has() check
        // below is false and a missing section changes nothing.
        JsonObject f = obj(d, "features"), ev = obj(d, "events"), chat = obj(d, "chat"), filters = obj(d, "filters"),
                cons = obj(d, "console"), statusObj = obj(d, "status"), cmds = obj(d, "commands");

        String lang = str(d, "language");
        // A remote language is lowercased but not trimmed. An empty or non-string value keeps the
        // current language.
        if (!lang.isEmpty()) language = lang.toLowerCase(Locale.ROOT);

        // The combined "chat" feature sets both chat directions. The event-level keys that follow
        // are applied afterwards, so they take precedence when both are present.
        if (f.has("chat")) chatToDiscord = bool(f, "chat", chatToDiscord);
        if (f.has("chat")) chatFromDiscord = bool(f, "chat", chatFromDiscord);
        if (ev.has("chatToDiscord")) chatToDiscord = bool(ev, "chatToDiscord", chatToDiscord);
        if (ev.has("chatFromDiscord")) chatFromDiscord = bool(ev, "chatFromDiscord", chatFromDiscord);
        if (ev.has("joinLeave")) joinLeave = bool(ev, "joinLeave", joinLeave);
        if (ev.has("deaths")) deaths = bool(ev, "deaths", deaths);
        if (ev.has("advancements")) advancements = bool(ev, "advancements", advancements);
        if (ev.has("startStop")) startStop = bool(ev, "startStop", startStop);
        if (f.has("status")) status = bool(f, "status", status);
        if (f.has("link")) linking = bool(f, "link", linking);
        if (f.has("roles")) roleSync = bool(f, "roles", roleSync);
        if (f.has("nick")) nickSync = bool(f, "nick", nickSync);
        if (f.has("console")) console = bool(f, "console", console);
        if (f.has("punish")) punishments = bool(f, "punish", punishments);
        if (f.has("queries")) queries = bool(f, "queries", queries);

        // A present but null or non-string value reads as "", which replaces the current name with
        // an empty string.
        if (chat.has("discordName")) discordName = str(chat, "discordName");
        if (chat.has("avatarUrl")) avatarUrl = str(chat, "avatarUrl");
        // num falls back to the current value for unparsable input, and the result is then clamped
        // to the same 16..1000 range as the config file.
        if (chat.has("maxLength")) maxLength = Math.max(16, Math.min(1000, num(chat, "maxLength", maxLength)));
        if (chat.has("ignoreCancelled")) ignoreCancelled = bool(chat, "ignoreCancelled", ignoreCancelled);
        if (chat.has("hideVanished")) hideVanished = bool(chat, "hideVanished", hideVanished);
        if (chat.has("rateOut")) chatOutPerSecond = Math.max(0.2, dbl(chat, "rateOut", chatOutPerSecond));
        if (chat.has("rateIn")) chatInPerSecond = Math.max(0.2, dbl(chat, "rateIn", chatInPerSecond));

        JsonObject tpl = obj(d, "templates");
        // Cleared on every call, even when no templates object is sent. In that case every key is
        // removed and template() returns "" for each one.
        templates.clear();
        // Only these nine keys are copied. Other keys in the templates object are ignored, and
        // empty values are left out.
        for (String k : new String[]{
                "join", "leave", "death", "advancement", "start", "stop",
                "punish", "discordToMc", "webhookName"
        }) {
            String v = str(tpl, k);
            if (!v.isEmpty()) templates.put(k, v);
        }

        // A present but non-array value gives an empty list from strings and so clears the set.
        if (filters.has("ignoredPrefixes")) ignoredPrefixes = new HashSet<>(strings(filters, "ignoredPrefixes"));
        if (filters.has("mutedWords")) mutedWords = new HashSet<>(strings(filters, "mutedWords"));
        // Remote console commands go through lower, so they match the startup normalization of
        // this set.
        if (cons.has("allowed")) consoleAllowed = lower(strings(cons, "allowed"));
        // Applied after the features object, so console.enabled wins over features.console when
        // both are present.
        if (cons.has("enabled")) console = bool(cons, "enabled", console);
        // Clamped to 15..3600. For example, 5 becomes 15 and 7200 becomes 3600.
        if (statusObj.has("interval")) statusInterval = Math.max(15, Math.min(3600, num(statusObj, "interval", statusInterval)));

        JsonObject link = obj(cmds, "link"), admin = obj(cmds, "admin"), discord = obj(cmds, "discord");
        // The fallback is the current name, so an invalid remote name keeps whatever name was
        // already in effect.
        if (link.has("name")) commandLinkName = commandName(str(link, "name"), commandLinkName);
        // An empty array clears the link aliases. Only the admin aliases get a fallback.
        if (link.has("aliases")) commandLinkAliases = names(strings(link, "aliases"));
        if (link.has("enabled")) commandLinkEnabled = bool(link, "enabled", commandLinkEnabled);
        if (admin.has("name")) commandAdminName = commandName(str(admin, "name"), commandAdminName);
        if (admin.has("aliases")) commandAdminAliases = names(strings(admin, "aliases"));
        // As in config.yml, no usable alias falls back to "plink".
        if (commandAdminAliases.isEmpty()) commandAdminAliases = List.of("plink");
        if (admin.has("enabled")) commandAdminEnabled = bool(admin, "enabled", commandAdminEnabled);
        if (discord.has("name")) commandDiscordName = commandName(str(discord, "name"), commandDiscordName);
        if (discord.has("aliases")) commandDiscordAliases = names(strings(discord, "aliases"));
        if (discord.has("enabled")) commandDiscordEnabled = bool(discord, "enabled", commandDiscordEnabled);
        // Copied as sent. A null or non-string value sets the text to "".
        if (discord.has("text")) commandDiscordText = str(discord, "text");

        // A missing incidents object leaves every threshold unchanged, because obj returns an
        // empty object.
        JsonObject inc = obj(d, "incidents");
        if (inc.has("enabled")) incidents.enabled = bool(inc, "enabled", incidents.enabled);
        if (inc.has("sampleSeconds")) incidents.sampleSeconds = clamp(num(inc, "sampleSeconds", incidents.sampleSeconds), 2, 60);
        if (inc.has("cooldownMinutes")) incidents.cooldownMinutes = clamp(num(inc, "cooldownMinutes", incidents.cooldownMinutes), 1, 120);

        // det is reused for each detector sub-object. A missing sub-object skips that detector's
        // updates, and the ranges match the constructor's.
        JsonObject det = obj(inc, "tps");
        if (det.has("enabled")) incidents.tps = bool(det, "enabled", incidents.tps);
        if (det.has("below")) incidents.tpsBelow = clamp(dbl(det, "below", incidents.tpsBelow), 1.0, 19.9);
        if (det.has("seconds")) incidents.tpsSeconds = clamp(num(det, "seconds", incidents.tpsSeconds), 10, 900);

        det = obj(inc, "mspt");
        if (det.has("enabled")) incidents.mspt = bool(det, "enabled", incidents.mspt);
        if (det.has("above")) incidents.msptAbove = clamp(dbl(det, "above", incidents.msptAbove), 5.0, 5000.0);
        if (det.has("seconds")) incidents.msptSeconds = clamp(num(det, "seconds", incidents.msptSeconds), 10, 900);

        det = obj(inc, "freeze");
        if (det.has("enabled")) incidents.freeze = bool(det, "enabled", incidents.freeze);
        if (det.has("seconds")) incidents.freezeSeconds = clamp(num(det, "seconds", incidents.freezeSeconds), 3, 300);

        det = obj(inc, "memory");
        if (det.has("enabled")) incidents.memory = bool(det, "enabled", incidents.memory);
        if (det.has("percent")) incidents.memPercent = clamp(num(det, "percent", incidents.memPercent), 50, 100);
        if (det.has("gcMsPerMinute")) incidents.gcMsPerMinute = clamp(num(det, "gcMsPerMinute", incidents.gcMsPerMinute), 100, 60000);

        det = obj(inc, "entities");
        if (det.has("enabled")) incidents.entities = bool(det, "enabled", incidents.entities);
        if (det.has("percent")) incidents.entityJumpPercent = clamp(num(det, "percent", incidents.entityJumpPercent), 10, 1000);

        det = obj(inc, "chunks");
        if (det.has("enabled")) incidents.chunks = bool(det, "enabled", incidents.chunks);
        if (det.has("percent")) incidents.chunkJumpPercent = clamp(num(det, "percent", incidents.chunkJumpPercent), 10, 1000);

        det = obj(inc, "playerDrop");
        if (det.has("enabled")) incidents.playerDrop = bool(det, "enabled", incidents.playerDrop);
        if (det.has("players")) incidents.playerDropCount = clamp(num(det, "players", incidents.playerDropCount), 2, 500);
        if (det.has("seconds")) incidents.playerDropSeconds = clamp(num(det, "seconds", incidents.playerDropSeconds), 10, 600);

        det = obj(inc, "loginFlood");
        if (det.has("enabled")) incidents.loginFlood = bool(det, "enabled", incidents.loginFlood);
        if (det.has("loginsPerMinute")) incidents.loginsPerMinute = clamp(num(det, "loginsPerMinute", incidents.loginsPerMinute), 5, 10000);
        // The remote key is "failedPerMinute", but it updates failedLoginsPerMinute with a clamp
        // of 3..10000.
        if (det.has("failedPerMinute")) incidents.failedLoginsPerMinute = clamp(num(det, "failedPerMinute", incidents.failedLoginsPerMinute), 3, 10000);

        det = obj(inc, "errors");
        if (det.has("enabled")) incidents.errors = bool(det, "enabled", incidents.errors);
        if (det.has("perMinute")) incidents.errorsPerMinute = clamp(num(det, "perMinute", incidents.errorsPerMinute), 1, 10000);

        det = obj(inc, "disk");
        if (det.has("enabled")) incidents.disk = bool(det, "enabled", incidents.disk);
        if (det.has("freePercent")) incidents.diskFreePercent = clamp(num(det, "freePercent", incidents.diskFreePercent), 1, 50);
        if (det.has("freeMb")) incidents.diskFreeMb = clamp(num(det, "freeMb", incidents.diskFreeMb), 50, 100000);

        if (inc.has("logPatterns")) {
            List<String> pats = strings(inc, "logPatterns");
            // An empty array, or one with only blank or non-string entries, clears the patterns
            // and does not bring back the startup defaults. Entries are trimmed and cut to 40
            // characters by strings.
            incidents.logPatterns = pats.isEmpty() ? List.of() : pats;
        }
    }

    private static String commandName(String s, String fallback) {
        // Characters outside a-z, 0-9, underscore and hyphen are removed after lowercasing, so
        // "Link!" becomes "link". An empty result, or one longer than 20 characters, returns the
        // fallback unchanged.
        String v = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "");
        return v.isEmpty() || v.length() > 20 ? fallback : v;
    }

    private static JsonObject obj(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Never returns null. A missing key or a non-object value gives a fresh empty object, so
        // chained has() checks stay valid.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        // Objects, arrays, JSON null and missing keys all read as "". Numbers and booleans come
        // back as their string form.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k, boolean fb) {
        try {
            // Any exception from Gson conversion falls back to fb, and so does a non-primitive
            // value. The current setting therefore survives bad input.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : fb;
        } catch (Exception e) {
            return fb;
        }
    }

    private static int num(JsonObject o, String k, int fb) {
        try {
            // Unparsable strings throw inside Gson and return fb. Objects and arrays fail the
            // primitive check and also return fb.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsInt() : fb;
        } catch (Exception e) {
            return fb;
        }
    }

    private static double dbl(JsonObject o, String k, double fb) {
        try {
            // Same fallback rules as num, but reads a double.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : fb;
        } catch (Exception e) {
            return fb;
        }
    }

    private static List<String> strings(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(k);
        // A missing key or a non-array value gives an empty list, which callers treat as clearing
        // the target.
        if (e == null || !e.isJsonArray()) return out;
        JsonArray a = e.getAsJsonArray();
        for (JsonElement x : a) {
            if (x.isJsonPrimitive()) {
                String s = x.getAsString().trim();
                // Non-primitive elements are skipped, and each string is trimmed. Blank results
                // are dropped, and longer strings keep only their first 40 characters.
                if (!s.isEmpty()) out.add(s.length() > 40 ? s.substring(0, 40) : s);
            }
        }
        return out;
    }
}
