// Stand-in for Paper's server API: the loaded plugins and their listeners.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    // Handlers run by priority on the calling thread; their exceptions are logged.
    void callEvent(Event event);
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
}
