// Stand-in for Paper's server API: static access to the one running server.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.function.Consumer;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    // One server at a time; null clears it so another can start.
    public static void setServer(Server s) {
        // Paper's Bukkit throws on any second setServer, even with null, so there the server can
        // never be cleared or replaced.
        if (s != null && server != null) throw new UnsupportedOperationException("A server is already running");
        server = s;
    }

    public static String getName() { return server.getName(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static int broadcast(Component message) { return server.broadcast(message); }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
    public static CommandMap getCommandMap() { return server.getCommandMap(); }
    public static CommandSender createCommandSender(Consumer<? super Component> feedback) { return server.createCommandSender(feedback); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static double[] getTPS() { return server.getTPS(); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static int getMaxPlayers() { return server.getMaxPlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static OfflinePlayer getOfflinePlayerIfCached(String name) { return server.getOfflinePlayerIfCached(name); }
}
