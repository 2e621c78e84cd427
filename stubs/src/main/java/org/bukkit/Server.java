// Stand-in for Paper's server API: the server that Bukkit forwards to.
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

public interface Server {
    String getName();
    String getMinecraftVersion();
    Logger getLogger();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    int broadcast(Component message);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandMap getCommandMap();
    // A sender with every permission whose messages go to feedback.
    CommandSender createCommandSender(Consumer<? super Component> feedback);
    ConsoleCommandSender getConsoleSender();
    double[] getTPS();
    double getAverageTickTime();
    boolean isPrimaryThread();
    int getMaxPlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    // Never null: a blank never-played profile for an unknown id.
    OfflinePlayer getOfflinePlayer(UUID id);
    // Null for a name never seen.
    OfflinePlayer getOfflinePlayerIfCached(String name);
    // The server folder.
    File getWorldContainer();
}
