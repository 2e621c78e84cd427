// Stand-in for the PlaceholderAPI plugin: present so the server enables it as a plugin.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        getLogger().info("Stand-in: expands %player_name% only.");
    }
}
