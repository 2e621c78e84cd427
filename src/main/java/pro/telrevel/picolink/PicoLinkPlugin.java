/*
 * Plugin entry point that builds the shared components, wires them to the gateway connection and
 * runs their lifecycle. onEnable loads config.yml, lays the panel settings saved on disk over it,
 * then creates the helpers in an order where each can reach the ones made before it through the
 * plugin's accessors. Incoming gateway messages are routed by name to handlers, and most of those
 * move onto the main thread before touching server state. Status goes out on a repeating timer and
 * after each welcome. reloadAll and panel settings pushes rebuild the language, bridge, router and
 * timer in place, and onDisable sends a final stopping status while the link is up.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class PicoLinkPlugin extends JavaPlugin {

    private Settings settings;
    private Lang lang;
    private Secret secret;
    private Gateway gateway;
    private Hooks hooks;
    private Bridge bridge;
    private Remote remote;
    private CommandRouter router;
    private SettingsStore settingsStore;
    private Incidents incidents;
    private BukkitTask statusTask;
    /**
     * Set on the first welcome, so the server-start event is announced once per enable and not
     * again on every reconnect.
     */
    private boolean startAnnounced;

    //Время последней смены группы игрока, чтобы не слать его данные повторно.
    private final Map<UUID, Long> groupChanges = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        saveDefaultConfig();
        settings = new Settings(getConfig());
        //Сохранённые настройки с панели применяются поверх config.yml.
        settingsStore = new SettingsStore(getDataFolder());
        JsonObject saved = settingsStore.load();
        if (saved != null) settings.applyRemote(saved);
        lang = new Lang(this, settings.language);
        secret = new Secret(getDataFolder());
        hooks = new Hooks(this);
        gateway = new Gateway(this);
        bridge = new Bridge(this);
        // Remote is created after gateway because its constructor registers the console and query
        // handlers on it.
        remote = new Remote(this);

        getServer().getPluginManager().registerEvents(bridge, this);
        Commands cmds = new Commands(this);
        router = new CommandRouter(this, cmds);
        getServer().getPluginManager().registerEvents(router, this);
        // Both command names share one executor and tab completer; a name missing from plugin.yml
        // returns null and is skipped.
        for (String c : new String[]{"picolink", "link"}) {
            PluginCommand pc = getCommand(c);
            if (pc != null) {
                pc.setExecutor(cmds);
                pc.setTabCompleter(cmds);
            }
        }

        gateway.on("settings", this::remoteSettings);
        // runTask moves the handler onto the server's main thread, which the broadcast and the
        // Bukkit lookups in runTest and runCustom need.
        gateway.on("test", d -> Bukkit.getScheduler().runTask(this, () -> runTest(d)));
        gateway.on("incident_test", d -> {
            if (incidents != null) incidents.test();
        });
        gateway.on("custom", d -> Bukkit.getScheduler().runTask(this, () -> runCustom(d)));

        //При смене группы игрока через 2 секунды заново шлём его данные; повторы в течение 2 секунд пропускаются.
        hooks.onGroupChange(this, id -> {
            long now = System.currentTimeMillis();
            Long last = groupChanges.put(id, now);
            // The timestamp is replaced even when a change is skipped, so each change restarts the
            // 2 second window. Changes at 0, 1500 and 3000 ms send the data only once, because
            // 3000 - 1500 is under 2000.
            if (last != null && now - last < 2000) return;
            // 40 ticks at 20 ticks per second is the 2 second delay. The player is looked up again
            // because they may have left in the meantime.
            Bukkit.getScheduler().runTaskLater(this, () -> {
                Player p = Bukkit.getPlayer(id);
                if (p != null) bridge.sendPlayerInfo(p);
            }, 40L);
        });

        gateway.onWelcome(() -> Bukkit.getScheduler().runTask(this, () -> {
            if (!startAnnounced) {
                startAnnounced = true;
                bridge.serverStart();
            }
            // Each connection or reconnection sends status at once instead of waiting for the next
            // timer run.
            sendStatus();
            //После подключения шлём данные всех игроков онлайн.
            for (Player p : Bukkit.getOnlinePlayers()) bridge.sendPlayerInfo(p);
        }));

        // The timer starts even when the server is not linked; sendStatus returns early until the
        // gateway is connected.
        startStatusTask();

        incidents = new Incidents(this);
        incidents.start();

        // Without both a saved server id and a token, the gateway is not started until setup
        // stores them.
        if (secret.configured()) {
            gateway.start();
        } else {
            getLogger().info("Not linked yet: run /minecraft link in Discord, then /picolink setup <code>.");
        }
    }

    @Override
    public void onDisable() {
        // A null gateway means onEnable never got as far as creating it, so there is nothing to
        // stop.
        if (gateway == null) return;
        if (incidents != null) incidents.stop();
        // The stop event and a final status with stopping=true are sent only while connected.
        // drain is called before shutdown to give those sends time to go out.
        if (gateway.connected()) {
            bridge.serverStop();
            JsonObject d = remote.players();
            d.addProperty("stopping", true);
            gateway.send("status", d);
            gateway.drain(2000);
        }
        gateway.shutdown();
    }

    /**
     * Applies a settings push from the panel on the main thread. The values are laid over the
     * current settings, then each part that caches settings is rebuilt. The payload is stored so
     * the next start reloads it, and a settings_ack with the plugin version and protocol 1
     * confirms it.
     */
    private void remoteSettings(JsonObject d) {
        if (d == null) return;
        Bukkit.getScheduler().runTask(this, () -> {
            settings.applyRemote(d);
            lang = new Lang(this, settings.language);
            bridge.reload();
            // Restarted so that a changed statusInterval takes effect.
            startStatusTask();
            router.reload();
            //Сохраняем, чтобы настройки с панели пережили перезапуск.
            settingsStore.save(d);
            JsonObject ack = new JsonObject();
            ack.addProperty("ok", true);
            ack.addProperty("plugin", getPluginMeta().getVersion());
            ack.addProperty("protocol", 1);
            gateway.send("settings_ack", ack);
            getLogger().info("PicoLink: panel settings applied (" + settings.language
                    + ", status every " + settings.statusInterval + "s).");
        });
    }

    /**
     * Answers a panel test. Kind message broadcasts in game and echoes a start event to Discord,
     * kind status pushes a status now, and any other kind fails. Every branch sends back a
     * test_result with the same id.
     */
    private void runTest(JsonObject d) {
        String id = Gateway.str(d, "id");
        String kind = Gateway.str(d, "kind");
        String by = Gateway.str(d, "by");
        String message;
        boolean ok = true;
        if ("message".equals(kind)) {
            message = "Test message from the Discord panel" + (by.isEmpty() ? "" : " (" + by + ")");
            Bukkit.broadcast(MiniMessage.miniMessage().deserialize(
                    "<#5865F2>[PicoLink]</#5865F2> <green>" + MiniMessage.miniMessage().escapeTags(message) + "</green>"));
            if (gateway.connected()) {
                JsonObject ev = new JsonObject();
                ev.addProperty("type", "start");
                ev.addProperty("text", message);
                gateway.send("event", ev);
            }
        } else if ("status".equals(kind)) {
            sendStatus();
            message = "Status refreshed";
        } else {
            message = "Unknown test";
            ok = false;
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("kind", kind);
        r.addProperty("ok", ok);
        r.addProperty("message", message);
        gateway.send("test_result", r);
    }

    /**
     * Fills in a custom template for one player and returns it as custom_result under the request
     * id. The online flag reports whether the UUID matched a player on this server.
     */
    private void runCustom(JsonObject d) {
        String id = Gateway.str(d, "id");
        String template = Gateway.str(d, "template");
        String uuid = Gateway.str(d, "uuid");
        String name = Gateway.str(d, "name");
        Player p = null;
        try {
            // A malformed UUID throws and the exception is swallowed, leaving p null, so the
            // template is still filled in from the name that was sent.
            p = Bukkit.getPlayer(UUID.fromString(uuid));
        } catch (Throwable ignored) {
        }
        String text = template.replace("{player}", name)
                .replace("{name}", name)
                .replace("{uuid}", uuid)
                .replace("{server}", getServer().getName());
        // Plugin placeholders need a live Player, so offline players get only the four built-in
        // replacements.
        if (p != null) text = hooks.placeholders(p, text);

        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("text", text);
        r.addProperty("online", p != null);
        gateway.send("custom_result", r);
    }

    private void startStatusTask() {
        // Cancelling the previous timer first keeps a single status task across reloads.
        if (statusTask != null) statusTask.cancel();
        // The interval is in seconds with a 15 second floor and is converted at 20 ticks per
        // second: 10 becomes 300 ticks, and 60 becomes 1200.
        long ticks = Math.max(15, settings.statusInterval) * 20L;
        statusTask = Bukkit.getScheduler().runTaskTimer(this, this::sendStatus, ticks, ticks);
    }

    /**
     * The status payload is the full tps() snapshot plus the plugin version, protocol 1 and the
     * gateway's errors. The latest error and the recent-errors list are added only when present.
     */
    public void sendStatus() {
        if (!settings.status || !gateway.connected()) return;
        JsonObject d = remote.tps();
        d.addProperty("plugin", getPluginMeta().getVersion());
        d.addProperty("protocol", 1);
        String last = gateway.lastError();
        if (last != null && !last.isEmpty()) d.addProperty("lastError", last);
        List<String> errors = gateway.recentErrors();
        if (!errors.isEmpty()) {
            JsonArray arr = new JsonArray();
            errors.forEach(arr::add);
            d.add("errors", arr);
        }
        gateway.send("status", d);
    }

    /** Какие функции включены на этом сервере. */
    public JsonObject localFeatures() {
        JsonObject f = new JsonObject();
        // Each flag sums up a group of settings: chat is on if either direction is on, and events
        // is on if any of the four event kinds is.
        f.addProperty("chat", settings.chatToDiscord || settings.chatFromDiscord);
        f.addProperty("events", settings.joinLeave || settings.deaths || settings.advancements || settings.startStop);
        f.addProperty("status", settings.status);
        f.addProperty("link", settings.linking);
        f.addProperty("roles", settings.roleSync);
        f.addProperty("nick", settings.nickSync);
        f.addProperty("console", settings.console);
        f.addProperty("punish", settings.punishments);
        f.addProperty("queries", settings.queries);
        f.addProperty("incidents", settings.incidents.enabled);
        return f;
    }

    /** Перечитать config.yml и сохранённые настройки панели. */
    public void reloadAll() {
        // Rebuilds from disk in the same order as onEnable, so saved panel settings still override
        // config.yml after a reload.
        String oldUrl = settings.gatewayUrl;
        reloadConfig();
        settings = new Settings(getConfig());
        JsonObject saved = settingsStore.load();
        if (saved != null) settings.applyRemote(saved);
        lang = new Lang(this, settings.language);
        bridge.reload();
        router.reload();
        startStatusTask();
        // Only a linked server restarts the gateway; an unlinked one stays disconnected.
        if (secret.configured()) gateway.restart();
        if (!oldUrl.equals(settings.gatewayUrl)) {
            getLogger().info("gateway-url changed, reconnecting.");
        }
    }

    public Settings settings() { return settings; }
    public Lang lang() { return lang; }
    public Secret secret() { return secret; }
    public Gateway gateway() { return gateway; }
    public Hooks hooks() { return hooks; }
}
