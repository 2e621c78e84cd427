/*
 * Bridges Minecraft and the gateway in both directions. Bukkit listeners at MONITOR priority turn
 * chat, join, quit, death, advancement, start/stop and punishment activity into JSON messages sent
 * through the gateway. Gateway subscriptions ("dchat", "link_code", "link_result") are turned into
 * in-game messages, each scheduled onto the server thread. Two rate limiters, rebuilt by reload,
 * throttle chat in each direction. The recentTargets map is shared by punishCommand and onKick so
 * that one punishment is not posted twice.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * The Bukkit <-> TelreVel bridge: captures chat/lifecycle/link events and
 * forwards them to the gateway, and renders Discord chat back in-game. All
 * formatting lives here; filtering (prefix + muted words + rate limits) too.
 */
public final class Bridge implements Listener {

    /**
     * Shared serializer that flattens components to unformatted text for the gateway and for
     * filtering.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    /**
     * Settings, gateway, language and hooks are read through the plugin on every use, so values
     * reloaded later take effect without rebuilding this object.
     */
    private final PicoLinkPlugin plugin;
    /**
     * Not final: reload swaps in new limiters; chatOut throttles game-to-Discord chat and chatIn
     * throttles Discord-to-game chat.
     */
    private RateLimiter chatOut;
    private RateLimiter chatIn;

    /** A player punished by a moderation command is reported by the command
     *  and again by PlayerKickEvent; the last punishCommand timestamp per
     *  target name, so the kick leg can be skipped. */
    private final Map<String, Long> recentTargets = new ConcurrentHashMap<>();

    public Bridge(PicoLinkPlugin plugin) {
        this.plugin = plugin;
        // Must run before any listener or subscription fires, because the limiters are null until
        // it does.
        reload();
        // Discord -> Minecraft subscriptions.
        Gateway g = plugin.gateway();
        // Subscription handlers may run off the server thread, so every in-game action below is
        // scheduled through runTask.
        g.on("dchat", this::onDiscordChat);
        g.on("link_code", d -> toPlayer(d, "link-code", Placeholder.unparsed("code", Gateway.str(d, "code"))));
        g.on("link_result", d -> {
            // Only the exact string "true" counts as success; any other value takes the failure
            // branch with the "error" field as the reason.
            if (Gateway.str(d, "ok").equals("true")) {
                toPlayer(d, "link-ok", Placeholder.unparsed("user", Gateway.str(d, "user")));
                // Re-send the player info once the account is linked.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The player is looked up inside the task, so nothing is sent if they left in
                    // the meantime.
                    Player p = player(d);
                    if (p != null) sendPlayerInfo(p);
                });
            } else {
                toPlayer(d, "link-failed", Placeholder.unparsed("reason", Gateway.str(d, "error")));
            }
        });
    }

    public void reload() {
        Settings s = plugin.settings();
        // The second argument is twice the per-second rate, with a floor of 2: a rate of 0.5 gives
        // 2, and a rate of 5 gives 10.
        this.chatOut = new RateLimiter(s.chatOutPerSecond, Math.max(2, s.chatOutPerSecond * 2.0));
        this.chatIn = new RateLimiter(s.chatInPerSecond, Math.max(2, s.chatInPerSecond * 2.0));
    }

    private Settings cfg() { return plugin.settings(); }
    private Gateway gw() { return plugin.gateway(); }

    /**
     * Null maps to "", so callers can call isBlank, trim or replace without null checks.
     */
    static String plain(Component c) { return c == null ? "" : PLAIN.serialize(c); }

    /** Vanished players (metadata "vanished") must not be broadcast. */
    private static boolean vanished(Player p) {
        // Any true value counts, since several plugins may each attach a "vanished" value.
        for (MetadataValue v : p.getMetadata("vanished")) if (v.asBoolean()) return true;
        return false;
    }

    private JsonObject who(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.getUniqueId().toString());
        o.addProperty("name", p.getName());
        // The avatar field is the configured URL template with {uuid} and {name} filled in for
        // this player.
        String av = cfg().avatarUrl
                .replace("{uuid}", p.getUniqueId().toString())
                .replace("{name}", p.getName());
        o.addProperty("avatar", av);
        return o;
    }

    /** Message template, or the language fallback if the key is blanked. */
    private String tpl(String key, String langKey, String... kv) {
        // The kv arguments are key/value pairs; if the count is odd, the loop condition drops the
        // trailing key. A blank template falls back to the language entry, which receives the same
        // pairs.
        String t = cfg().template(key);
        if (t.isEmpty()) return plugin.lang().plain(langKey, kv);
        for (int i = 0; i + 1 < kv.length; i += 2) t = t.replace("{" + kv[i] + "}", kv[i + 1]);
        return t;
    }

    /** Returns true if the message must not be forwarded. */
    private boolean filtered(String text) {
        // Null is treated as empty. Prefixes are matched case-sensitively against the trimmed
        // text, while muted words are case-insensitive substrings: the word "bad" blocks "BADGE".
        // Empty entries are skipped because "" would match every message.
        String t = text == null ? "" : text.trim();
        for (String p : cfg().ignoredPrefixes) if (!p.isEmpty() && t.startsWith(p)) return true;
        String low = t.toLowerCase(Locale.ROOT);
        for (String w : cfg().mutedWords) if (!w.isEmpty() && low.contains(w.toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private void event(String type, Player p, String text) {
        // A null player produces an event with no uuid, name or avatar; serverStart and serverStop
        // rely on this.
        JsonObject d = p == null ? new JsonObject() : who(p);
        d.addProperty("type", type);
        d.addProperty("text", text);
        gw().send("event", d);
    }

    private Player player(JsonObject d) {
        // A missing or malformed uuid throws inside the try and becomes null, the same as an
        // offline player.
        try { return Bukkit.getPlayer(UUID.fromString(Gateway.str(d, "uuid"))); }
        catch (Exception e) { return null; }
    }

    private void toPlayer(JsonObject d, String key, TagResolver... r) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = player(d);
            if (p != null) plugin.lang().send(p, key, r);
        });
    }

    // ---- role/nick sync --------------------------------------------------

    /** Sends the player's synced permission groups + display-name opt flag. */
    public void sendPlayerInfo(Player p) {
        Settings s = cfg();
        // Nothing is sent when both role sync and nick sync are off.
        if (!s.roleSync && !s.nickSync) return;
        JsonObject d = who(p);
        JsonArray groups = new JsonArray();
        if (s.roleSync) {
            for (String g : plugin.hooks().groups(p)) {
                String low = g.toLowerCase(Locale.ROOT);
                // Group names are lower-cased before matching; an empty syncGroups list lets every
                // group through.
                if (s.syncGroups.isEmpty() || s.syncGroups.contains(low)) groups.add(low);
            }
            // The "groups" field is present only when roleSync is on, while the "nick" flag below
            // is always sent.
            d.add("groups", groups);
        }
        d.addProperty("nick", s.nickSync);
        gw().send("player", d);
    }

    // ---- Minecraft -> Discord --------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChat(AsyncChatEvent e) {
        Settings s = cfg();
        if (!s.chatToDiscord || !gw().remote("chat")) return;
        // At MONITOR priority the cancel state is final; cancelled messages are still forwarded
        // when ignoreCancelled is false.
        if (e.isCancelled() && s.ignoreCancelled) return;
        // The token is taken before the blank and filter checks, so messages dropped by those
        // checks still count against the rate.
        if (!chatOut.tryAcquire()) return;   // drop, never queue unbounded

        Player p = e.getPlayer();
        String text = plain(e.message());
        if (text.isBlank() || filtered(text)) return;
        // Text is cut to maxLength characters; words are not preserved.
        if (text.length() > s.maxLength) text = text.substring(0, s.maxLength);

        // The town hook is called only when the name template uses {town}; otherwise the
        // replacement is a no-op.
        String name = s.discordName
                .replace("{name}", p.getName())
                .replace("{display}", plain(p.displayName()))
                .replace("{world}", p.getWorld().getName())
                .replace("{town}", s.discordName.contains("{town}") ? plugin.hooks().town(p) : "");
        // Optional placeholder pass through the hooks.
        name = plugin.hooks().placeholders(p, name);

        JsonObject d = who(p);
        // Removes legacy section-sign codes left by placeholder expansion, e.g. "§aSteve" becomes
        // "Steve".
        d.addProperty("display", name.replaceAll("§[0-9a-fk-orx]", "").trim());
        d.addProperty("message", text);
        gw().send("chat", d);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (cfg().joinLeave && !(cfg().hideVanished && vanished(p))) {
            event("join", p, tpl("join", "join",
                    "player", p.getName(), "server", serverName()));
        }
        // Send the role/nick info shortly after joining.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (p.isOnline()) sendPlayerInfo(p);
        }, 40L);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        if (cfg().joinLeave && !(cfg().hideVanished && vanished(p))) {
            event("leave", p, tpl("leave", "leave", "player", p.getName(), "server", serverName()));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent e) {
        if (!cfg().deaths) return;
        Component msg = e.deathMessage();
        // A null death message means another plugin suppressed it, and then nothing is posted.
        if (msg == null) return;   // suppressed death message
        String text = cfg().template("death");
        String plain = plain(msg);
        // A blank "death" template sends the vanilla message as is; otherwise {player}, {text} and
        // {server} are filled in.
        text = text.isEmpty() ? plain
                : text.replace("{player}", e.getEntity().getName())
                      .replace("{text}", plain).replace("{server}", serverName());
        event("death", e.getEntity(), text);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        if (!cfg().advancements) return;
        if (e.message() == null) return;   // suppressed announcement
        AdvancementDisplay display = e.getAdvancement().getDisplay();
        // Advancements without a display fall back to the key's path as their title.
        String title = display != null ? plain(display.title()) : e.getAdvancement().getKey().getKey();
        String text = tpl("advancement", "advancement",
                "player", e.getPlayer().getName(), "advancement", title, "server", serverName());
        JsonObject d = who(e.getPlayer());
        d.addProperty("type", "advancement");
        d.addProperty("text", text);
        // The bare title is sent alongside the formatted text so the gateway can use either.
        d.addProperty("advancement", title);
        gw().send("event", d);
    }

    public void serverStart() {
        if (cfg().startStop) event("start", null, tpl("start", "server-start", "server", serverName()));
    }

    public void serverStop() {
        if (cfg().startStop) event("stop", null, tpl("stop", "server-stop", "server", serverName()));
    }

    private static String serverName() { return Bukkit.getServer().getName(); }

    // ---- punishments -----------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        punishCommand(e.getPlayer(), e.getPlayer().getName(), e.getMessage());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent e) {
        // Commands typed at the console report the actor as "Console".
        punishCommand(e.getSender(), e.getSender() instanceof Player p ? p.getName() : "Console", e.getCommand());
    }

    private void punishCommand(CommandSender sender, String actor, String line) {
        Settings s = cfg();
        if (!s.punishments) return;
        // Player commands arrive with a leading slash and console commands without one; both are
        // normalised here.
        String l = line.startsWith("/") ? line.substring(1) : line;
        // A limit of 3 keeps the reason whole: "/ban Steve griefing spawn" splits into ["ban",
        // "Steve", "griefing spawn"].
        String[] parts = l.trim().split("\\s+", 3);
        // A command with no target argument is never reported.
        if (parts.length < 2) return;
        String label = parts[0].toLowerCase(Locale.ROOT);
        int colon = label.indexOf(':');                 // strip namespace (minecraft:ban)
        if (colon >= 0) label = label.substring(colon + 1);
        if (!s.punishCommands.contains(label)) return;
        // The server denies a command its sender lacks the permission for, so that one is not reported.
        Command c = Bukkit.getCommandMap().getCommand(label);
        // A label not found in the command map is still reported; only a known command the sender
        // may not run is skipped.
        if (c != null && !c.testPermissionSilent(sender)) return;

        // Stores the lower-cased target with the current time so onKick can recognise the kick
        // that follows.
        recentTargets.put(parts[1].toLowerCase(Locale.ROOT), System.currentTimeMillis());

        JsonObject d = new JsonObject();
        d.addProperty("kind", label);
        d.addProperty("target", parts[1]);
        d.addProperty("actor", actor);
        // Reasons are capped at 300 characters; a missing reason is sent as "".
        d.addProperty("reason", parts.length > 2 ? cut(parts[2], 300) : "");
        gw().send("punish", d);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onKick(PlayerKickEvent e) {
        Settings s = cfg();
        if (!s.punishments || !s.includeKicks) return;
        String cause = e.getCause().name();
        // Any cause outside these four is ignored.
        if (!List.of("KICK_COMMAND", "PLUGIN", "BANNED", "IP_BANNED").contains(cause)) return;
        String name = e.getPlayer().getName();
        // remove consumes the entry, so it suppresses at most one kick. A ban at time t followed
        // by a kick 1200 ms later is skipped; a kick 6000 ms later is posted. Entries for targets
        // that are never kicked remain in the map.
        Long at = recentTargets.remove(name.toLowerCase(Locale.ROOT));
        if (at != null && System.currentTimeMillis() - at < 5000) return;   // already posted via command
        JsonObject d = new JsonObject();
        // Both BANNED and IP_BANNED are posted as "ban"; the other two causes are posted as
        // "kick".
        d.addProperty("kind", cause.contains("BANNED") ? "ban" : "kick");
        d.addProperty("target", name);
        d.addProperty("actor", "");
        d.addProperty("reason", cut(plain(e.reason()), 300));
        gw().send("punish", d);
    }

    /**
     * Truncates to at most n characters; shorter strings are returned unchanged.
     */
    private static String cut(String s, int n) { return s.length() > n ? s.substring(0, n) : s; }

    // ---- Discord -> Minecraft --------------------------------------------

    private void onDiscordChat(JsonObject d) {
        // A message refused by the rate limiter is dropped, not queued.
        if (!cfg().chatFromDiscord || !chatIn.tryAcquire()) return;
        // Control characters are removed from the author, which is capped at 32. In the message
        // they become spaces so words do not run together.
        String author = cut(Gateway.str(d, "author").replaceAll("[\\p{Cntrl}]", ""), 32);
        String message = cut(Gateway.str(d, "message").replaceAll("[\\p{Cntrl}]", " "), cfg().maxLength);
        if (message.isBlank() || filtered(message)) return;
        TextColor color = TextColor.fromHexString(Gateway.str(d, "color"));
        // A missing or invalid hex string yields null. Both that case and pure black are replaced
        // with white.
        if (color == null || color.value() == 0) color = TextColor.color(0xFFFFFF);
        final TextColor c = color;
        // Tag resolvers escape both substitutions -> no Discord-injected tags.
        String tpl = cfg().template("discordToMc");
        if (tpl.isEmpty()) tpl = plugin.lang().raw("discord-chat");
        // The braces become MiniMessage tags, and the unparsed placeholders resolve them, so text
        // from Discord is never parsed as markup.
        tpl = tpl.replace("{author}", "<author>").replace("{message}", "<message>");
        Component line = MiniMessage.miniMessage().deserialize(tpl,
                Placeholder.unparsed("author", author),
                Placeholder.unparsed("message", message),
                TagResolver.resolver("author_color",
                        Tag.styling(st -> st.color(c))));
        // Broadcast is scheduled on the server thread because this handler may run on the
        // gateway's thread.
        Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcast(line));
    }
}
