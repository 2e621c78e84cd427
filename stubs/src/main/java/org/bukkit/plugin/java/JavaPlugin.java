// Stand-in for Paper's server API: the base of a plugin's main class.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private final JavaPluginLoader.Init init;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;
    volatile boolean enabled;

    protected JavaPlugin() {
        init = JavaPluginLoader.PENDING.get();
        // Only the server's loader creates plugins.
        if (init == null) throw new IllegalStateException(getClass().getName() + " must be loaded by the server");
        String prefix = "[" + getName() + "] ";
        logger = new Logger(getName(), null) {
            @Override public void log(LogRecord r) {
                r.setMessage(prefix + r.getMessage());
                super.log(r);
            }
        };
        logger.setParent(init.server().getLogger());
        init.description().getCommands().forEach((name, c) -> {
            List<String> aliases = PluginDescriptionFile.names(c.get("aliases"));
            Object perm = c.get("permission"), usage = c.get("usage");
            PluginCommand pc = new PluginCommand(name, aliases, perm == null ? null : perm.toString(), usage == null ? null : usage.toString(), this);
            for (String label : aliases) commands.put(label.toLowerCase(Locale.ROOT), pc);
            commands.put(name.toLowerCase(Locale.ROOT), pc);
        });
    }

    @Override public void onEnable() {}
    @Override public void onDisable() {}
    @Override public final String getName() { return init.description().getName(); }
    @Override public final PluginMeta getPluginMeta() { return init.description(); }
    @Override public final Server getServer() { return init.server(); }
    @Override public final boolean isEnabled() { return enabled; }
    // plugins/<name>/ in the server folder.
    @Override public final File getDataFolder() { return init.dataFolder(); }
    @Override public final Logger getLogger() { return logger; }

    // By name or alias from plugin.yml; null if it declares no such command.
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public InputStream getResource(String filename) {
        try {
            URLConnection c = new URL(init.base(), filename.replaceFirst("^/", "")).openConnection();
            c.setUseCaches(false);
            return c.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    // Copies the packed config.yml into the data folder unless one is there.
    public void saveDefaultConfig() {
        File out = new File(getDataFolder(), "config.yml");
        if (out.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // Without a packed config.yml this returns quietly, where Bukkit's saveResource throws
            // IllegalArgumentException.
            if (in == null) return;
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    // The packed config.yml gives the defaults for paths the file leaves out.
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                config.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException ignored) {
            }
        }
    }
}
