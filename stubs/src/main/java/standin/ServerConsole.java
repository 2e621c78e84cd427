// Stand-in server console that loads the plugin.
package standin;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.*;
import java.util.*;
import java.util.logging.Level;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.*;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.*;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Console lines become the server's own events, then their normal effect. Each line runs on the
 * main thread and run() returns when it is done, except "chat": Paper fires AsyncChatEvent off the
 * main thread, so it fires on the calling thread.
 */
public final class ServerConsole {
    private record Done(NamespacedKey getKey, AdvancementDisplay getDisplay) implements Advancement {}

    // The arguments of each line; <required>, [optional].
    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "<player>"), Map.entry("quit", "<player>"), Map.entry("kick", "<player> <CAUSE> [reason]"),
            Map.entry("chat", "<player> <text>"), Map.entry("cmd", "<player> </command>"), Map.entry("death", "<player> [message]"),
            Map.entry("advancement", "<player> <key> [title]"), Map.entry("perm", "<player> <node> <true|false>"),
            Map.entry("op", "<player>"), Map.entry("vanish", "<player> <true|false>"),
            Map.entry("spawn", "<ENTITY_TYPE> <count> <x> <z>"), Map.entry("lag", "<seconds>"),
            Map.entry("tab", "<player|console> </command> [args]"));
    private static final Set<String> NEEDS_ONLINE = Set.of("quit", "kick", "chat", "cmd", "death", "advancement", "vanish");

    private final StandInServer server;
    private final ServerLog log;
    private boolean stopped;

    private ServerConsole(StandInServer server, ServerLog log) {
        this.server = server;
        this.log = log;
    }

    // A server in folder, with every plugin whose plugin.yml is on the class path enabled.
    public static ServerConsole start(File folder) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A server is already running");
        File dir = folder.getAbsoluteFile();
        ServerLog log = new ServerLog(new File(dir, "logs/latest.log"));
        StandInServer server = new StandInServer(dir, log);
        Bukkit.setServer(server);
        ServerConsole console = new ServerConsole(server, log);
        long t0 = System.nanoTime();
        try {
            // As on a real server, plugins load and enable before the first tick.
            server.getScheduler().start(() -> {
                server.print("Starting minecraft server version " + server.getMinecraftVersion());
                server.getPluginManager().loadAll(ServerConsole.class.getClassLoader());
                server.getPluginManager().enableAll();
                server.print(String.format(Locale.ROOT, "Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - t0) / 1e9));
            });
        } catch (RuntimeException e) {
            console.stop();
            throw e;
        }
        return console;
    }

    // A copy of every line printed so far.
    public List<String> output() { return log.lines(); }

    // Waits until n more ticks have run (not from the main thread).
    public void awaitTicks(int n) { server.getScheduler().runAndWait(n, () -> { }); }

    public void run(String line) {
        String l = line.strip(), usage;
        String[] w = l.split("\\s+");
        String verb = w[0].toLowerCase(Locale.ROOT);
        if (l.isEmpty()) return;
        if (verb.equals("stop")) {
            stop();
            return;
        }
        synchronized (this) {
            if (stopped) throw new IllegalStateException("The server has stopped");
        }
        if ((usage = USAGE.get(verb)) != null && w.length < usage.split("<").length) {
            server.print("Usage: " + verb + " " + usage);
            return;
        }
        boolean needsOnline = NEEDS_ONLINE.contains(verb) || verb.equals("tab") && !w[1].equalsIgnoreCase("console");
        StandInPlayer p = needsOnline ? server.online(w[1]) : null;
        if (needsOnline && p == null) {
            server.print("No player named " + w[1] + " is online");
            return;
        }
        try {
            if (verb.equals("chat")) chat(p, rest(l, 2));
            else server.getScheduler().runAndWait(0, () -> line(verb, w, l, p));
        } catch (IllegalArgumentException e) {
            server.print("Cannot run '" + l + "': " + e.getMessage());
        } catch (RuntimeException e) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + l, e);
        }
    }

    // Disables the plugins in reverse order, ends the main thread and clears Bukkit's server.
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        try {
            server.getScheduler().runAndWait(0, () -> {
                server.print("Stopping server");
                server.getPluginManager().disableAll();
                // Players still online are saved as leaving; plugins are gone, so no events.
                server.getOnlinePlayers().forEach(p -> server.logout((StandInPlayer) p));
                server.getScheduler().shutdown();
            });
            server.getScheduler().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            Bukkit.setServer(null);
            log.close();
        }
    }

    // The words after the first n, spacing kept.
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static boolean bool(String v) {
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) throw new IllegalArgumentException("not true or false: " + v);
        return Boolean.parseBoolean(v);
    }

    private void line(String verb, String[] w, String l, StandInPlayer p) {
        StandInPluginManager pm = server.getPluginManager();
        switch (verb) {
            case "join" -> join(server.record(w[1]));
            case "quit" -> server.quit(p);
            case "kick" -> server.kick(p, PlayerKickEvent.Cause.valueOf(w[2].toUpperCase(Locale.ROOT)),
                    Component.text(w.length > 3 ? rest(l, 3) : "Kicked by an operator"));
            case "cmd" -> {
                String text = rest(l, 2);
                PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text.startsWith("/") ? text : "/" + text);
                // Logged before plugins see it, so swallowed commands show too.
                server.print(p.getName() + " issued server command: " + e.getMessage());
                pm.callEvent(e);
                if (!e.isCancelled()) dispatch(p, e.getMessage());
            }
            case "death" -> {
                PlayerDeathEvent e = new PlayerDeathEvent(p, Component.text(w.length > 2 ? rest(l, 2) : p.getName() + " died"));
                pm.callEvent(e);
                if (e.deathMessage() != null) server.broadcast(e.deathMessage());
            }
            case "advancement" -> {
                // With a title: shown and announced. Without: hidden, with a null message.
                String title = rest(l, 3);
                NamespacedKey key = w[2].contains(":") ? new NamespacedKey(w[2].split(":", 2)[0], w[2].split(":", 2)[1]) : NamespacedKey.minecraft(w[2]);
                PlayerAdvancementDoneEvent e = new PlayerAdvancementDoneEvent(p, new Done(key, title.isEmpty() ? null : () -> Component.text(title)),
                        title.isEmpty() ? null : Component.text(p.getName() + " has made the advancement [" + title + "]"));
                pm.callEvent(e);
                if (e.message() != null) server.broadcast(e.message());
            }
            // perm and op work on offline records too, even before a first join.
            case "perm" -> {
                server.record(w[1]).setPermission(w[2], bool(w[3]));
                server.print("Set " + w[2] + " to " + w[3] + " for " + server.record(w[1]).getName());
            }
            case "op" -> {
                server.record(w[1]).setOp(true);
                server.print("Made " + server.record(w[1]).getName() + " a server operator");
            }
            case "vanish" -> {
                p.setVanished(bool(w[2]));
                server.print(p.getName() + (bool(w[2]) ? " is now vanished" : " is now visible"));
            }
            case "spawn" -> {
                EntityType type = EntityType.valueOf(w[1].toUpperCase(Locale.ROOT));
                int count = Integer.parseInt(w[2]), x = Integer.parseInt(w[3]), z = Integer.parseInt(w[4]);
                if (count < 1 || count > 100_000) throw new IllegalArgumentException("count must be 1 to 100000");
                server.world().spawn(type, count, x, z);
                server.print("Spawned " + count + " " + type + " at " + x + ", " + z);
            }
            // The completions of the typed arguments; a line ending at the label completes one empty argument.
            case "tab" -> {
                String[] cmd = rest(l, 2).replaceFirst("^/", "").split("\\s+");
                PluginCommand pc = pm.command(cmd[0]);
                CommandSender sender = p != null ? p : server.getConsoleSender();
                if (pc == null) sender.sendMessage(Component.text(StandInServer.UNKNOWN_COMMAND));
                else server.print(pc.tabComplete(sender, cmd[0], cmd.length > 1 ? Arrays.copyOfRange(cmd, 1, cmd.length) : new String[]{""}).toString());
            }
            // Holds the main thread: no tick runs meanwhile.
            case "lag" -> {
                try {
                    Thread.sleep((long) (Math.max(0, Double.parseDouble(w[1])) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            default -> {
                ServerCommandEvent e = new ServerCommandEvent(server.getConsoleSender(), l.replaceFirst("^/", ""));
                pm.callEvent(e);
                if (!e.isCancelled()) dispatch(server.getConsoleSender(), e.getCommand());
            }
        }
    }

    // Any result but ALLOWED keeps the player out.
    private void join(StandInPlayer p) {
        if (p.isOnline()) throw new IllegalArgumentException(p.getName() + " is already online");
        // Only PlayerLoginEvent decides entry here; a real Paper server first fires
        // AsyncPlayerPreLoginEvent off the main thread, and this stub never calls that event.
        PlayerLoginEvent login = new PlayerLoginEvent(p, PlayerLoginEvent.Result.ALLOWED);
        server.getPluginManager().callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            server.print(p.getName() + " was refused: " + login.getResult());
            return;
        }
        server.login(p);
        server.print(p.getName() + " logged in");
        server.getPluginManager().callEvent(new PlayerJoinEvent(p));
        // The broadcast text is fixed, so a PlayerJoinEvent listener that changes or clears the
        // join message has no effect here, whereas Paper broadcasts the event's join message and
        // skips it when it is null.
        server.broadcast(Component.text(p.getName() + " joined the game"));
    }

    private void chat(StandInPlayer p, String text) {
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        server.getPluginManager().callEvent(e);
        // The event's renderer and viewer set are ignored: everyone gets the fixed "<name> "
        // prefix plus the possibly edited message, where Paper renders the message per viewer for
        // the viewers left in the event.
        if (!e.isCancelled()) server.broadcast(Component.text("<" + p.getName() + "> ").append(e.message()));
    }

    // A failing command is logged as an error; a player is told something went wrong.
    private void dispatch(CommandSender sender, String line) {
        try {
            server.dispatchCommand(sender, line);
        } catch (CommandException e) {
            server.getLogger().log(Level.SEVERE, e.getMessage(), e.getCause());
            if (sender instanceof StandInPlayer) sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    // args[0]: the server folder, default "run". Reads console lines until "stop" or the end of input.
    public static void main(String[] args) throws InterruptedException {
        ServerConsole console = start(new File(args.length > 0 ? args[0] : "run"));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop"); ) console.run(line);
            } catch (IOException e) {
                console.server.getLogger().log(Level.SEVERE, "Console input failed", e);
            } finally {
                console.stop();
            }
        }, "Server console handler");
        reader.start();
        reader.join();
        System.exit(0);
    }
}
