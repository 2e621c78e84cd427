/*
 * Serves the bot's remote console and read-only queries that arrive over the gateway. A console
 * command must pass the settings switch, length, control-character, blocklist and allowlist
 * checks. It then runs on the main thread through a sender that captures its output. Every
 * outcome, refused or run, goes through consoleDone, which writes the audit entry and replies with
 * console_result. Queries are also answered on the main thread, as query_result. The plugin reuses
 * players() and tps() for its status messages.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Удалённые возможности для бота:
 *   [*] удалённая консоль со списком разрешённых команд и журналом аудита,
 *   [*] запросы о состоянии сервера, игроках и данных об игроке.
 */
public final class Remote {

    //Команды, которые никогда не выполняются удалённо, даже если они есть в списке разрешённых.
    private static final Set<String> DANGEROUS = Set.of(
            "op", "deop", "stop", "restart", "reload", "rl",
            "lp", "luckperms", "pex", "sudo", "execute", "perm",
            "permissions", "plugman", "console", "script", "skript");

    private final PicoLinkPlugin plugin;

    public Remote(PicoLinkPlugin plugin) {
        this.plugin = plugin;
        // Handlers are registered here, so the plugin must create this object after its gateway.
        plugin.gateway().on("console", this::console);
        plugin.gateway().on("query", this::query);
    }

    private void console(JsonObject d) {
        String id = Gateway.str(d, "id");
        String command = Gateway.str(d, "command").trim();
        // A leading slash is dropped so that /say and say are checked and run the same way.
        if (command.startsWith("/")) command = command.substring(1);
        String by = Gateway.str(d, "by");

        Settings s = plugin.settings();
        if (!s.console) {
            consoleDone(id, by, command, false, plugin.lang().plain("console-disabled"));
            return;
        }
        //Первое слово команды; для проверки опасных команд без префикса плагина.
        String first = command.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // The namespace prefix is stripped only for the blocklist; the allowlist is matched
        // against the full first word. For example, minecraft:stop gives first = minecraft:stop
        // and bare = stop, so the command is refused.
        String bare = first.contains(":") ? first.substring(first.indexOf(':') + 1) : first;
        if (command.isEmpty() || command.length() > 256
                || command.chars().anyMatch(ch -> ch < 32)
                || DANGEROUS.contains(bare)
                || !s.consoleAllowed.contains(first)) {
            consoleDone(id, by, command, false, plugin.lang().plain("console-denied"));
            return;
        }

        String cmd = command;
        Bukkit.getScheduler().runTask(plugin, () -> {
            StringBuilder out = new StringBuilder();
            CommandSender sender = Bukkit.createCommandSender(c -> {
                // Length is checked before appending, so output stops growing once it reaches 4000
                // characters, though the last message can push it past that.
                if (out.length() < 4000) out.append(Bridge.plain(c)).append('\n');
            });
            boolean ok;
            try {
                // dispatchCommand returns false when no command matches. An exception is reduced
                // to its class name in the output.
                ok = Bukkit.dispatchCommand(sender, cmd);
            } catch (Exception e) {
                ok = false;
                out.append("Error: ").append(e.getClass().getSimpleName());
            }
            consoleDone(id, by, cmd, ok, out.toString().trim());
        });
    }

    private void consoleDone(String id, String by, String command, boolean ok, String output) {
        audit(by, command, ok ? "ran" : "refused/failed", output);
        JsonObject r = new JsonObject();
        r.addProperty("id", id);
        r.addProperty("ok", ok);
        // The reply is capped at 1800 characters plus an ellipsis, while the audit line keeps its
        // own 200 character excerpt.
        r.addProperty("output", output.length() > 1800 ? output.substring(0, 1800) + "..." : output);
        plugin.gateway().send("console_result", r);
    }

    //Записывает каждую удалённую команду в журнал аудита и в лог сервера.
    private synchronized void audit(String by, String command, String result, String output) {
        try {
            File f = new File(plugin.getDataFolder(), plugin.settings().auditFile);
            //Файл журнала должен лежать внутри папки плагина.
            if (!f.getCanonicalPath().startsWith(plugin.getDataFolder().getCanonicalPath() + File.separator)) {
                f = new File(plugin.getDataFolder(), "audit.log");
            }
            try (PrintWriter w = new PrintWriter(new FileWriter(f, true))) {
                // Writes one tab-separated line per call: time, discord:user, result, command and
                // output. Whitespace is turned into spaces so no field can break the line, and the
                // output is cut to 200 characters after runs of whitespace are collapsed.
                w.printf("%s\tdiscord:%s\t%s\t%s\t%s%n",
                        LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
                        by.replaceAll("\\s", " "), result,
                        command.replaceAll("\\s", " "),
                        output.replaceAll("\\s+", " ")
                                .substring(0, Math.min(200, output.replaceAll("\\s+", " ").length())));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("PicoLink: cannot write the audit log: " + e.getMessage());
        }
        // The server log gets the same record even when the file write failed.
        plugin.getLogger().info("PicoLink remote console by Discord user " + by + ": /" + command + " -> " + result);
    }

    private void query(JsonObject d) {
        String id = Gateway.str(d, "id");
        String kind = Gateway.str(d, "kind");
        String arg = Gateway.str(d, "arg");

        // Disabled queries are refused directly in the handler, without scheduling a task.
        if (!plugin.settings().queries) {
            answer(id, error("queries are switched off on this server"));
            return;
        }
        //Запросы читают состояние Bukkit, поэтому выполняются в главном потоке.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Unknown kinds still get an answer, an error object, so each request id receives a
            // reply.
            JsonObject data = switch (kind) {
                case "players" -> players();
                case "tps" -> tps();
                case "whois" -> whois(arg);
                default -> error("unknown query");
            };
            answer(id, data);
        });
    }

    private void answer(String id, JsonObject data) {
        data.addProperty("id", id);
        plugin.gateway().send("query_result", data);
    }

    private static JsonObject error(String m) {
        JsonObject o = new JsonObject();
        o.addProperty("error", m);
        return o;
    }

    private static boolean vanished(Player p) {
        // True if any metadata value stored under vanished is true, whichever plugin set it.
        return p.getMetadata("vanished").stream().anyMatch(v -> v.asBoolean());
    }

    /** Список игроков онлайн и максимум игроков. Скрытые (vanish) игроки не учитываются, если так настроено. */
    public JsonObject players() {
        JsonObject o = new JsonObject();
        JsonArray list = new JsonArray();
        int count = 0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (plugin.settings().hideVanished && vanished(p)) continue;
            count++;
            // online counts every visible player, but only the first 100 names are listed.
            if (list.size() < 100) list.add(p.getName());
        }
        o.addProperty("online", count);
        o.addProperty("max", Bukkit.getMaxPlayers());
        o.add("players", list);
        return o;
    }

    /** Игроки, TPS, MSPT, память, время работы, чанки и сущности, версия сервера. */
    public JsonObject tps() {
        JsonObject o = players();
        JsonArray tps = new JsonArray();
        // Each TPS value is capped at 20 and rounded to two decimals, so 20.03 is reported as 20.0
        // and 19.876 as 19.88.
        for (double v : Bukkit.getTPS()) tps.add(Math.round(Math.min(20, v) * 100.0) / 100.0);
        o.add("tps", tps);  // TPS за 1, 5 и 15 минут
        o.addProperty("mspt", Math.round(Bukkit.getAverageTickTime() * 100.0) / 100.0);

        Runtime rt = Runtime.getRuntime();
        // Used memory is allocated heap minus free heap. The MB figures are whole mebibytes, from
        // integer division.
        o.addProperty("memUsedMb", (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024));
        o.addProperty("memMaxMb", rt.maxMemory() / (1024 * 1024));
        o.addProperty("uptimeSec", ManagementFactory.getRuntimeMXBean().getUptime() / 1000);

        int chunks = 0, entities = 0;
        for (World w : Bukkit.getWorlds()) {
            chunks += w.getLoadedChunks().length;
            entities += w.getEntityCount();
        }
        o.addProperty("chunks", chunks);
        o.addProperty("entities", entities);
        o.addProperty("version", Bukkit.getMinecraftVersion());
        o.addProperty("software", Bukkit.getName());
        return o;
    }

    /**
     * Looks a player up by UUID or by name and reports profile data, or returns an error object
     * reading not found.
     */
    private JsonObject whois(String name) {
        OfflinePlayer op = null;
        try {
            // A valid UUID always yields an OfflinePlayer, so the name lookup below runs only when
            // parsing fails.
            op = Bukkit.getOfflinePlayer(UUID.fromString(name));
        } catch (IllegalArgumentException notUuid) {
        }
        //Не UUID: ищем по имени среди игроков онлайн и в кэше.
        if (op == null) {
            // Names must be 1 to 20 letters, digits, underscores or dots before any lookup is
            // tried.
            if (!name.matches("[A-Za-z0-9_.]{1,20}")) return error("not found");
            Player online = Bukkit.getPlayerExact(name);
            op = online != null ? online : Bukkit.getOfflinePlayerIfCached(name);
        }
        // A player who never joined and is not online counts as not found, even when the UUID
        // parsed.
        if (op == null || (!op.hasPlayedBefore() && !op.isOnline())) return error("not found");
        JsonObject o = new JsonObject();
        o.addProperty("uuid", op.getUniqueId().toString());
        o.addProperty("name", op.getName() == null ? name : op.getName());
        // A hidden vanished player is reported as offline since their last login.
        boolean shown = op.isOnline()
                && (op.getPlayer() == null || !plugin.settings().hideVanished || !vanished(op.getPlayer()));
        o.addProperty("online", shown);
        o.addProperty("firstPlayed", op.getFirstPlayed());
        // lastSeen is the current time for a shown player, the last login for a hidden online one,
        // and the recorded last-seen time otherwise.
        o.addProperty("lastSeen", shown ? System.currentTimeMillis() : op.isOnline() ? op.getLastLogin() : op.getLastSeen());
        try {
            // The statistic counts ticks, so dividing by 20 and then 60 gives minutes: 72000 ticks
            // is 60. If it throws, playMinutes is left out.
            o.addProperty("playMinutes", op.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20 / 60);
        } catch (Exception ignored) {
        }
        o.addProperty("banned", op.isBanned());
        Player p = shown ? op.getPlayer() : null;
        // Groups and town are read only for online players that are shown.
        if (p != null) {
            JsonArray g = new JsonArray();
            plugin.hooks().groups(p).forEach(g::add);
            o.add("groups", g);
            String town = plugin.hooks().town(p);
            if (!town.isEmpty()) o.addProperty("town", town);
        }
        return o;
    }
}
