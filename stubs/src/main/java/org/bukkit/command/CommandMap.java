// Stand-in for Paper's server API: the server's commands by label.
package org.bukkit.command;

public interface CommandMap {
    // Null for an unknown label.
    Command getCommand(String name);
}
