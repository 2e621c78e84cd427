// Stand-in for Paper's server API: creates, enables and disables JavaPlugins.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URL;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Init(Server server, PluginDescriptionFile description, URL base, File dataFolder) {}

    // Handed to the JavaPlugin constructor while the main class is created.
    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {}

    // base: the URL of the plugin.yml; resources resolve beside it.
    public static JavaPlugin load(Server server, PluginDescriptionFile d, URL base, ClassLoader loader) throws ReflectiveOperationException {
        PENDING.set(new Init(server, d, base, new File(server.getWorldContainer(), "plugins/" + d.getName())));
        try {
            return Class.forName(d.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static void enable(JavaPlugin plugin) {
        // onEnable runs even when the plugin is already enabled, and its exceptions reach the
        // caller; Bukkit skips the repeat and logs them.
        plugin.enabled = true;
        plugin.onEnable();
    }

    public static void disable(JavaPlugin plugin) {
        plugin.enabled = false;
        plugin.onDisable();
    }
}
