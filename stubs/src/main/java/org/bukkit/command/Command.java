// Stand-in for Paper's server API: a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    // Null when anyone may run it.
    public String getPermission() { return null; }

    public boolean testPermissionSilent(CommandSender target) {
        String p = getPermission();
        // Unlike Bukkit, a ';'-separated permission list is checked as one string.
        return p == null || p.isEmpty() || target.hasPermission(p);
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
