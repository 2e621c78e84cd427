// Stand-in for Paper's server API: the server itself: players, the world, commands and broadcasts.
package standin;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.*;
import java.util.stream.Collectors;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.*;

/**
 * Holds players by name, an online list, one world and four built-in commands in memory, with no
 * network; getWorlds gives only this one world, whereas a default Paper server also loads a nether
 * and an end.
 */
final class StandInServer implements Server {
    static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";
    private final File folder;
    private final Logger logger = Logger.getAnonymousLogger();
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final StandInPluginManager plugins = new StandInPluginManager(this);
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> records = new ConcurrentHashMap<>();   // by lower-case name
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();        // in join order
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(Component message) { print(plain(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };

    StandInServer(File folder, ServerLog log) {
        this.folder = folder;
        logger.setUseParentHandlers(false);
        logger.addHandler(log);
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    void print(String line) { logger.info(line); }

    StandInWorld world() { return world; }

    // The record of a name, made (never played) if new; the first spelling stays.
    StandInPlayer record(String name) {
        return records.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new StandInPlayer(this, name, StandInPlayer.offlineId(name)));
    }

    StandInPlayer online(String name) {
        StandInPlayer p = records.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    void login(StandInPlayer p) {
        p.login();
        online.add(p);
    }

    void logout(StandInPlayer p) {
        online.remove(p);
        p.logout();
    }

    @Override public String getName() { return "Paper"; }
    @Override public String getMinecraftVersion() { return "1.21.4"; }
    @Override public Logger getLogger() { return logger; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInPluginManager getPluginManager() { return plugins; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public double[] getTPS() { return scheduler.tps(); }
    @Override public double getAverageTickTime() { return scheduler.averageTickTime(); }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    /**
     * The player limit is fixed at 20 here, while Paper reads it from the server configuration.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public File getWorldContainer() { return folder; }
    @Override public Player getPlayerExact(String name) { return online(name); }

    // Printed once; every player and the console count as receivers.
    @Override
    public int broadcast(Component message) {
        // No permission is checked here, whereas Paper delivers a broadcast only to senders
        // holding the bukkit.broadcast.user node and returns how many got it.
        print("[broadcast] " + plain(message));
        return online.size() + 1;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return records.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElseGet(() -> new StandInPlayer(this, null, id));
    }

    // A record made only by perm/op, never joined, was not seen.
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandInPlayer p = records.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.hasPlayedBefore() ? p : null;
    }

    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new CommandSender() {
            @Override public void sendMessage(Component message) { feedback.accept(message); }
            @Override public boolean hasPermission(String permission) { return true; }
            @Override public String getName() { return "FeedbackSender"; }
        };
    }

    // The server's own commands and the node a player needs for each; "" for none.
    private static final Map<String, String> BUILT_IN = Map.of("list", "", "say", "minecraft.command.say",
            "kick", "minecraft.command.kick", "ban", "minecraft.command.ban");

    // Plugin commands first, then the server's own, as commands that run through dispatchCommand.
    @Override
    public CommandMap getCommandMap() {
        return label -> {
            PluginCommand pc = plugins.command(label);
            String name = label.toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", ""), node = BUILT_IN.get(name);
            return pc != null || node == null ? pc : new Command(name) {
                @Override public String getPermission() { return node; }
                @Override public boolean execute(CommandSender sender, String l, String[] args) {
                    return dispatchCommand(sender, l + " " + String.join(" ", args));
                }
            };
        };
    }

    // Plugin commands (name, alias, "plugin:label"), then the server's own. False for an unknown one.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.strip().replaceFirst("^/", "");
        String[] parts = line.split("\\s+");
        String label = parts[0].toLowerCase(Locale.ROOT), text = line.substring(parts[0].length()).strip();
        PluginCommand pc = plugins.command(label);
        if (pc != null) return pc.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        String name = label.replaceFirst("^minecraft:", ""), node = BUILT_IN.get(name);
        if (node == null) {
            sender.sendMessage(Component.text(UNKNOWN_COMMAND));
            return false;
        }
        if (!node.isEmpty() && !sender.hasPermission(node)) {
            sender.sendMessage(Component.text("You do not have permission to use this command."));
            return true;
        }
        switch (name) {
            case "list" -> sender.sendMessage(Component.text("There are " + online.size() + " of a max of " + getMaxPlayers()
                    + " players online: " + online.stream().map(Player::getName).collect(Collectors.joining(", "))));
            case "say" -> broadcast(Component.text("[" + (sender instanceof Player p ? p.getName() : "Server") + "] " + text));
            // No ban list is kept: a ban kicks with the BANNED cause.
            default -> {
                StandInPlayer target = parts.length > 1 ? online(parts[1]) : null;
                boolean ban = name.equals("ban");
                String reason = parts.length > 2 ? line.split("\\s+", 3)[2] : (ban ? "Banned" : "Kicked") + " by an operator";
                if (target == null) sender.sendMessage(Component.text("No player was found"));
                else kick(target, ban ? PlayerKickEvent.Cause.BANNED : PlayerKickEvent.Cause.KICK_COMMAND, Component.text(reason));
            }
        }
        return true;
    }

    // Unless a plugin cancels the kick, the player leaves.
    void kick(StandInPlayer p, PlayerKickEvent.Cause cause, Component reason) {
        PlayerKickEvent e = new PlayerKickEvent(p, cause, reason);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        print(p.getName() + " lost connection: " + plain(e.reason()));
        quit(p);
    }

    // The quit event sees the player still online.
    void quit(StandInPlayer p) {
        plugins.callEvent(new PlayerQuitEvent(p));
        logout(p);
        // The leave line is fixed text here, while in Paper it is the quit event's message, which
        // a plugin may change or clear.
        broadcast(Component.text(p.getName() + " left the game"));
    }
}
