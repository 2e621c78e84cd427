// Stand-in for Paper's server API: a loaded plugin.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    PluginMeta getPluginMeta();
    Server getServer();
    boolean isEnabled();
    File getDataFolder();
    Logger getLogger();
    FileConfiguration getConfig();
    // A file packed beside the plugin's plugin.yml, or null.
    InputStream getResource(String filename);
    void onEnable();
    void onDisable();
}
